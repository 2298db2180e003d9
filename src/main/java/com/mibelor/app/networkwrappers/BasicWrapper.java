/*
 * Default API version and URL format, plus API and method names that subclasses set.
 */
package com.mibelor.app.networkwrappers;

public class BasicWrapper
{
    protected final String version = "v4_4";
    protected final String baseUrl = "https://api.messenger.example/api/%s/%s.asmx/%s"; // version, API name, method

    protected String apiName = null;
    protected String methodName = null;
}
