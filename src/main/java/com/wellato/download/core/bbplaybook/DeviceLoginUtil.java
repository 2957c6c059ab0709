/*
 * Logs in over HTTPS to the device's login.cgi and leaves a "dtmauth" session cookie in the cookie
 * store of the caller's HttpContext. doLogin first sends a GET without credentials and parses the
 * XML reply. Based on its status it either raises a failed-attempts error, falls back to a
 * multipart user/password POST (doOldLogin), or sends a hashed challenge answer built by PwCrypto
 * (doV2Login). The success paths end in checkLoginCookie. Element names pass through getKey, which
 * maps them to lower-case tag names when the reply's root is RIM_tablet_response.
 */
package com.wellato.download.core.bbplaybook;

import com.wellato.download.core.ApplicationException;
import com.wellato.download.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BestMatchSpec;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Logs in to a BlackBerry PlayBook tablet.
 * 
 */
public class DeviceLoginUtil {
	private static final Logger logger = Logger.getLogger(DeviceLoginUtil.class);
	private static boolean isDebugEnabled = logger.isDebugEnabled();
	/**
	 * Maps the logical element names used in the code to the tag names found under a
	 * RIM_tablet_response root. Replies with any other root use the logical names unchanged. Every
	 * key the methods look up is present here.
	 */
	private static final Map<String, String> rootKeys;
	static {
		rootKeys = new HashMap<String, String>();
		rootKeys.put("PasswdChallenge", "passwd_challenge");
		rootKeys.put("Success", "success");
		rootKeys.put("Denied", "denied");
		rootKeys.put("Error", "syserr");
		rootKeys.put("Status", "Status");
		rootKeys.put("RetriesRemaining", "retriesremaining");
		rootKeys.put("FailedAttempts", "failedattempts");
		rootKeys.put("Challenge", "challenge");
		rootKeys.put("Algorithm", "algorithm");
		rootKeys.put("ICount", "icount");
		rootKeys.put("Salt", "salt");
	}

	/**
	 * Logs and throws the error for a denied login.
	 * 
	 * @param failedAttempts
	 * @param remaining
	 * @throws ApplicationException
	 */
	private static void failedAttemptsError(int failedAttempts, int remaining) throws ApplicationException {
		// A remaining count of 0 means no tries are left. Otherwise the allowed total is rebuilt
		// as remaining + failedAttempts: 2 failed with 3 remaining gives "2 of 5".
		if (remaining == 0) {
			LogUtil.logError(
					logger,
					"Authentication failed. There have been too many failed attempts ("
							+ failedAttempts
							+ "). Please enter your password on the device to reset the failed attempts count and try again.");
			throw new ApplicationException(
					"Authentication failed. There have been too many failed attempts ("
							+ failedAttempts
							+ "). Please enter your password on the device to reset the failed attempts count and try again.");
		} else {
			LogUtil.logError(
					logger,
					"Authentication failed. There have been " + failedAttempts + " of "
							+ (remaining + failedAttempts) + " failed attempts.");
			throw new ApplicationException("Authentication failed. There have been " + failedAttempts + " of "
					+ (remaining + failedAttempts) + " failed attempts.");
		}
	}

	/**
	 * Logs in to the device using the target's credentials.
	 * 
	 * @param context
	 * @param target
	 * @throws ApplicationException 
	 */
	public void doLogin(HttpContext context, Deployable target) throws ApplicationException {

		// This first request carries no credentials; the device's reply decides which login scheme
		// follows.
		HttpGet loginGet = new HttpGet("https://" + target.getTargetHost() + "/cgi-bin/login.cgi?request_version=1");

		try {
			HttpResponse httpResponse = HttpClientFactory.getHttpClient().execute(loginGet, context);
			if (httpResponse.getEntity() == null) {
				throw new ApplicationException("No response entity found");
			}

			Document xml = null;
			try {
				InputStream in = httpResponse.getEntity().getContent();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Turns off external entities and external DTD loading, so parsing the device's
				// reply reads only the response stream.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				xml = db.parse(in);
			} catch (Exception e) {
				LogUtil.logError(logger, new ApplicationException(e));
				 throw new ApplicationException(e);
			}
			// Drains the entity after parsing so the pooled connection is released before
			// doOldLogin or doV2Login sends the next request.
			EntityUtils.consume(httpResponse.getEntity());
			String status = getNodeValue(xml, "Status");

			// A missing status only logs, and doLogin returns normally without a cookie check. Any
			// status other than the four handled ones also falls through without error.
			if (status == null) {
				LogUtil.logError(logger,"Invalid respnse. status not present");
			} else if (getKey(xml, "Denied").equalsIgnoreCase(status)) {
				// If an element is absent, getNodeValue returns null and parseInt throws. The
				// outer catch turns that into an ApplicationException.
				int remaining = Integer.parseInt(getNodeValue(xml, "RetriesRemaining"));
				int failedAttempts = Integer.parseInt(getNodeValue(xml, "FailedAttempts"));
				failedAttemptsError(failedAttempts, remaining);
			} else if (getKey(xml, "Error").equalsIgnoreCase(status)) {
				doOldLogin(target, context);
			} else if (getKey(xml, "PasswdChallenge").equalsIgnoreCase(status)) {
				String challenge = getNodeValue(xml, "Challenge");
				int algorithm = Integer.parseInt(getNodeValue(xml, "Algorithm"));
				String salt = getNodeValue(xml, "Salt");
				int icount = Integer.parseInt(getNodeValue(xml, "ICount"));

				// A SHA-1 V1 challenge is answered with the plain password POST instead of a hash.
				if (algorithm == PwCrypto.ALGORITHM_SHA1_V1) {
					doOldLogin(target, context);

				} else {
					// PwCrypto reads the salt as hex cut to 8 bytes and uses the challenge
					// string's bytes as given. It returns upper-case hex, which goes straight into
					// the query string.
					String challengeData = PwCrypto.hashAndEncode(target.getPassword(), algorithm, salt, icount, challenge);
					doV2Login(target, context, challengeData);
				}
			} else if (getKey(xml, "Success").equalsIgnoreCase(status)) {
				checkLoginCookie(loginGet, httpResponse, context);
			}
		} catch (Exception e) {
			// Every failure is rewrapped here, including the ApplicationException from
			// failedAttemptsError, and the original message is kept.
			throw new ApplicationException(e.getMessage(), e);
		}
	}

	/**
	 * Sends the hashed answer as challenge_data. A missing entity, an empty body, a parse failure,
	 * or a missing or Error status only logs and returns. In those cases doLogin also returns
	 * normally, with no cookie check.
	 */
	private void doV2Login(Deployable target, HttpContext context, String challengeData) throws IOException,
			IllegalStateException, SAXException, ParserConfigurationException, ApplicationException {
		HttpGet loginGet = new HttpGet("https://" + target.getTargetHost()
				+ "/cgi-bin/login.cgi?challenge_data=" + challengeData + "&request_version=1");

		HttpResponse httpResponse = HttpClientFactory.getHttpClient().execute(loginGet, context);

		if (httpResponse.getEntity() == null) {
			LogUtil.logError(logger,"Server did not respond");
			return;
		}

		Document xml = null;

		try {
			InputStream in = httpResponse.getEntity().getContent();

			// This is true only when the length is known to be zero. An unknown length (-1) still
			// goes on to parsing.
			if (httpResponse.getEntity().getContentLength() == 0) {
				LogUtil.logError(logger,"Error occurred. Device did not return any data");
				return;
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			xml = db.parse(in);
		} catch (Exception e) {
			LogUtil.logError(logger, new ApplicationException(e));
			return;
		}

		String status = getNodeValue(xml, "Status");
		// Unlike in doLogin, an Error status here is not a reason to fall back to doOldLogin.
		if (status == null || getKey(xml, "Error").equalsIgnoreCase(status)) {
			LogUtil.logError(logger, "Error occurred. status element not present");
			return;
		}

		if (getKey(xml, "Denied").equalsIgnoreCase(status)) {
			int remaining = Integer.parseInt(getNodeValue(xml, "RetriesRemaining"));
			int failedAttempts = Integer.parseInt(getNodeValue(xml, "FailedAttempts"));
			failedAttemptsError(failedAttempts, remaining);
		} else if (getKey(xml, "Success").equalsIgnoreCase(status)) {
			checkLoginCookie(loginGet, httpResponse, context);
			return;
		}
	}

	/**
	 * Posts user and passwd as multipart fields. Expect: 100-continue is turned off, so the body
	 * is sent with the headers. The body is consumed first, because checkLoginCookie reads only
	 * headers.
	 */
	private void doOldLogin(Deployable target, HttpContext context) throws IOException, ApplicationException {
		HttpPost loginPost = new HttpPost("https://" + target.getTargetHost() + "/cgi-bin/login.cgi");
		loginPost.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		MultipartEntity loginEntity = new MultipartEntity();
		loginEntity.addPart("user", new StringBody(target.getUsername()));
		loginEntity.addPart("passwd", new StringBody(target.getPassword()));
		loginPost.setEntity(loginEntity);

		HttpResponse response = HttpClientFactory.getHttpClient().execute(loginPost, context);
		if (response.getEntity() != null) {
			EntityUtils.consume(response.getEntity());
		}
		checkLoginCookie(loginPost, response, context);
	}

	/**
	 * Returns the first child node's value of the first matching element. It returns null when no
	 * such element exists or the element is empty.
	 */
	private static String getNodeValue(Document doc, String key) {
		String name = getKey(doc, key);
		NodeList nodeList = doc.getElementsByTagName(name);
		if (nodeList.getLength() > 0) {
			Node node = nodeList.item(0).getFirstChild();
			if (node != null) {
				return node.getNodeValue();
			}
		}
		return null;
	}

	private static String getKey(Document doc, String key) {
		// Checks the document's first child. If the reply begins with a comment or processing
		// instruction, that child is not the root, and the keys stay unmapped.
		if ("RIM_tablet_response".equals(doc.getFirstChild().getNodeName())) {
			key = rootKeys.get(key);
		}
		return key;
	}

	private static void checkLoginCookie(HttpRequest request, HttpResponse response, HttpContext context)
			throws ApplicationException {
		// A reply without a Set-Cookie header is reported as a wrong password.
		Header cookieHeader = response.getFirstHeader("Set-Cookie");
		if (cookieHeader == null) {
			LogUtil.logError(logger, "Authentication failed due to invalid password.");
			throw new ApplicationException("Authentication failed due to invalid password.");
		}

		// The caller must place a CookieStore in the context under ClientContext.COOKIE_STORE. If
		// the client already stored a dtmauth cookie, nothing more is done.
		CookieStore cookieStore = (CookieStore) context.getAttribute(ClientContext.COOKIE_STORE);
		for (Cookie cookie : cookieStore.getCookies()) {
			if ("dtmauth".equals(cookie.getName())) {
				return;
			}
		}
		URI uri = URI.create(request.getRequestLine().getUri());
		// getPort() is -1 when the URI names no port, as with the login URLs built here, so the
		// origin gets port 80, path "/" and a non-secure flag.
		CookieOrigin cookieOrigin = new CookieOrigin(uri.getHost(), (uri.getPort() == -1) ? 80 : uri.getPort(), "/",
				false);
		try {
			// Only the first Set-Cookie header is parsed, using BestMatchSpec against the origin
			// built above.
			List<Cookie> cookies = new BestMatchSpec().parse(cookieHeader, cookieOrigin);
			for (Cookie cookie : cookies) {
				if ("dtmauth".equals(cookie.getName()) && cookie instanceof BasicClientCookie) {
					// Make session cookie
					((BasicClientCookie) cookie).setExpiryDate(null);
					// The cookie's expiry was cleared above, so it is stored as a session cookie.
					cookieStore.addCookie(cookie);
					return;
				}
			}
		} catch (MalformedCookieException e) {
			// Skip invalid cookie
		}
		// Reached when the header has no dtmauth cookie, the cookie is not a BasicClientCookie, or
		// parsing failed.
		LogUtil.logError(logger, "Device clock is out of sync.");
		throw new ApplicationException("Device clock is out of sync.");
	}

}
