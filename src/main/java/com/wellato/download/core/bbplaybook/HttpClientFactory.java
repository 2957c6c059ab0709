/*
 * Builds one shared HttpClient for HTTPS on port 443 and hands it to the login code. initialize
 * must run before getHttpClient, since the static field starts null; each further call replaces
 * the client. Connections are pooled by a thread-safe manager.
 */
package com.wellato.download.core.bbplaybook;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory {
    private static DefaultHttpClient httpClient = null;

    public static void initialize() throws Exception {
        TrustManager easyTrustManager = new DeployTrustManager();
        // Install Custom TrustManager
        SSLContext sslcontext = SSLContext.getInstance("SSL");
        // Installs DeployTrustManager as the only trust manager, with no key managers.
        sslcontext.init(null, new TrustManager[]{easyTrustManager}, new SecureRandom());
        SSLSocketFactory socketFactory = new SSLSocketFactory(sslcontext, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        Scheme httpsScheme = new Scheme("https", 443, socketFactory);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only https is registered, so the client can open no plain http connections.
        schemeRegistry.register(httpsScheme);

        // Pooled connections live at most 30 seconds. The pool allows up to 10 per route and 100
        // in total.
        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(schemeRegistry, 30 * 1000, TimeUnit.MILLISECONDS);
        ccm.setDefaultMaxPerRoute(10);
        ccm.setMaxTotal(100);
        httpClient = new DefaultHttpClient(ccm, new BasicHttpParams());

        HttpProtocolParams.setUserAgent(httpClient.getParams(), "QNXWebClient/1.0");
    }

    public static HttpClient getHttpClient() {
        // Re-sets the user agent on the shared params on every call. If initialize has not run,
        // this throws NullPointerException.
        HttpProtocolParams.setUserAgent(httpClient.getParams(), "QNXWebClient/1.0");
        return httpClient;
    }

}
