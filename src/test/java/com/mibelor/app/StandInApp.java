package com.mibelor.app;

import android.preference.PreferenceManager;

import com.mibelor.standin.ApiServer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The app as installed on a device whose settings point at the stand-in server: before App starts,
 * the default preferences serverURL and imgURL name the server, and the JVM's HTTP proxy (reverse
 * geocoding, the freak header) and twitter4j's OAuth endpoints lead to it. HTTPS requests (reverse
 * geocoding) are carried to the same proxy over plain HTTP, as the stand-in speaks no TLS.
 */
public class StandInApp extends App {
    /**
     * Shared by every caller in the JVM; server() sets it once and never clears it.
     */
    private static ApiServer server;

    public static synchronized ApiServer server() {
        if (server == null) {
            try {
                // The port comes from the standin.port system property, 0 when it is unset; the
                // properties below use whatever port the started server reports.
                server = new ApiServer().start(Integer.getInteger("standin.port", 0));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String port = Integer.toString(server.getPort());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            // A JVM-wide system property marks the handler factory as installed, because
            // URL.setURLStreamHandlerFactory throws an Error when called a second time.
            if (System.getProperty("standin.https") == null) {
                // Once per JVM: the factory can be set only once.
                System.setProperty("standin.https", "proxied");
                // Returning null for other protocols leaves them to the JDK's own handlers; an
                // https URL keeps its host, port and file but opens as http, so it goes through
                // the proxy set above.
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        // Records the host of the latest https request for later checks.
                        System.setProperty("standin.https.last", url.getHost());
                        return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
                    }
                });
            }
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
