/*
 * Part of the host stand-in: on a device, URL.openConnection() is served by Android's own HTTP
 * stack, which android-all holds but the JVM under Robolectric does not use. The app's calls
 * rely on it (they POST through getOutputStream() without setDoOutput, as Android allows), so
 * the host installs Android's handlers for http and https, and Android's host name check, once per
 * JVM.
 */
package com.fenmebex.kalash.stub;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class AndroidHttp {
    static boolean installed;

    public static synchronized void install() {
        if (!installed) {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new com.android.okhttp.HttpHandler()
                    : protocol.equals("https") ? new com.android.okhttp.HttpsHandler() : null);
            HttpsURLConnection.setDefaultHostnameVerifier(com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
            installed = true;
        }
    }
}
