package com.mibelor.app;

import android.preference.PreferenceManager;

import com.mibelor.standin.ApiServer;

import java.io.IOException;

/**
 * The app as installed on a device whose settings point at the stand-in server: before App starts,
 * the default preferences serverURL and imgURL name the server, and the JVM's HTTP proxy (reverse
 * geocoding, the freak header) and twitter4j's OAuth endpoints lead to it.
 */
public class StandInApp extends App {
    private static ApiServer server;

    public static synchronized ApiServer server() {
        if (server == null) {
            try {
                server = new ApiServer().start(Integer.getInteger("standin.port", 0));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String port = Integer.toString(server.getPort());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            String oauth = "http://127.0.0.1:" + port + "/oauth/";
            System.setProperty("twitter4j.oauth.consumerKey", "mibelor-android");
            System.setProperty("twitter4j.oauth.consumerSecret", "mibelor-android-secret");
            System.setProperty("twitter4j.oauth.requestTokenURL", oauth + "request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", oauth + "authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", oauth + "access_token");
        }
        return server;
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + server().getPort();
    }

    @Override
    public void onCreate() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("serverURL", baseUrl() + "/api/%s/%s.asmx/%s")
                .putString("imgURL", baseUrl()).commit();
        super.onCreate();
    }
}
