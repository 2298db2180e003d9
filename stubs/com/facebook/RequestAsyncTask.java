// Stand-in for the Facebook SDK 3 request task.
package com.facebook;

/**
 * Empty here, unlike the SDK's RequestAsyncTask, which is an AsyncTask.
 */
public class RequestAsyncTask {
}
