package com.wellato.download.core.bbplaybook;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A tablet serves HTTPS with a self-signed certificate, so the deployer accepts the certificate
 * that the tablet presents.
 */
public class DeployTrustManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
