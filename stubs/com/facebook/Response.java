// Stand-in for the Facebook SDK 3 Graph response.
package com.facebook;

/**
 * Empty here, unlike the SDK's Response, which carries the Graph result and any error.
 */
public class Response {
}
