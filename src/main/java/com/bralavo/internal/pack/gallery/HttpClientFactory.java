/*
 * Builds Apache HttpClient instances for HTTP and, optionally, HTTPS, and reports whether the
 * device has a connected network. Every createClient and createDefaultClient overload ends in the
 * three-argument createClient. That method builds default parameters when none are given,
 * registers socket schemes, and wraps them in a ThreadSafeClientConnManager so one client can
 * serve several threads. isNetworkConnected reads connectivity through the application context
 * returned by GalleryLibrary.
 */
package com.bralavo.internal.pack.gallery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory {

    public static HttpClient createClient(String userAgent) {
        // Plain HTTP only, with default parameters.
        return createClient(userAgent, false);
    }

    public static HttpClient createClient(String userAgent, boolean ssl) {
        return createClient(userAgent, ssl, null);
    }

    public static HttpClient createClient(String userAgent, boolean ssl,
            HttpParams params) {
        // The user agent is applied only when params is null; a caller passing its own params must
        // put any user agent in them.
        if (params == null) {
            params = new BasicHttpParams();
            // Defaults are HTTP/1.1 with a UTF-8 content charset.
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            // A null or empty user agent leaves the library's default header in place.
            if (!TextUtils.isEmpty(userAgent)) {
                HttpProtocolParams.setUserAgent(params, userAgent);
            }
        }
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // HTTP on port 80 is registered whether or not ssl is set.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        // Without ssl no https scheme is registered, so requests to https URLs through this client
        // cannot be routed.
        if (ssl) {
            X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            SSLSocketFactory sslSocketFactory = SSLSocketFactory
                    .getSocketFactory();
            sslSocketFactory.setHostnameVerifier(hostnameVerifier);
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
            // Also replaces the default verifier for every HttpsURLConnection in the process, and
            // this stays in effect after the call returns.
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        }
        // The manager and the client share the same params object.
        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(
                params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(ccm, params);
        return client;
    }

    public static HttpClient createDefaultClient(boolean ssl) {
        // Sends the fixed user agent "Android".
        return createClient("Android", ssl);
    }

    public static HttpClient createDefaultClient(boolean ssl, HttpParams params) {
        return createClient("Android", ssl, params);
    }

    public static boolean isNetworkConnected() {
        Context ctx = GalleryLibrary.getApplication();
        Object service = ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result = false;
        // instanceof already rules out null; a service of any other type leaves the result false.
        if (service != null && service instanceof ConnectivityManager) {
            ConnectivityManager connectivityManager = (ConnectivityManager) service;
            NetworkInfo activeNetwork = connectivityManager
                    .getActiveNetworkInfo();
            // False when there is no active network; true only if the active one reports
            // connected. getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
            result = activeNetwork != null && activeNetwork.isConnected();
        }
        return result;
    }

}
