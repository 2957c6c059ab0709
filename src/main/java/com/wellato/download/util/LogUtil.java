/*
 * Static logging helpers: error formatting that adds an error code, a per-request context string
 * for metric logging, and a download record written as a Properties block. The NDC delimiter is
 * shared mutable state, which DownloadAppListener sets from log4j.properties at startup. buildNDC
 * and logRequest read headers, parameters and attributes from the same HttpServletRequest, and
 * buildNDC also stores the generated requestID on it.
 */
package com.wellato.download.util;

import com.wellato.download.core.ApplicationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class LogUtil {
	/**
	 * Defaults to a newline. DownloadAppListener overrides it when log4j.properties defines
	 * ndc.delimiter.
	 */
	private static String NDC_DELIMITER = "\n";

	public static String getNDCDelimiter() {
		return NDC_DELIMITER;
	}

	public static void setNDCDelimiter(String delimiter) {
		NDC_DELIMITER = delimiter;
	}

	public static void logError(Logger logger, ApplicationException e) {
		int errorCode = e.getErrorCode();
		// A code of 0 means the exception carries no code, so only the message is logged. A code
		// of 42 would log "Code:42: " followed by the message.
		if (errorCode == 0) {
			logger.error(e.getMessage(), e);
		} else {
			logger.error("Code:" + errorCode + ": " + e.getMessage(), e);
		}

	}

	public static void logError(Logger logger, String message) {
		logger.error(message);
	}

	public static void logDebug(Logger logger, boolean isDebugEnabled, String message) {
		if (isDebugEnabled) {
			logger.debug(message);
		}
	}

	/**
	 * Build NDC - for metric logging
	 */
	public static String buildNDC(HttpServletRequest request) {
		StringBuilder buf = new StringBuilder();

		// Add a unique requestID to be used in all the log statements for
		// the request
		String requestID = UUID.randomUUID().toString();

		// The ID is stored on the request so that later code handling the same request can use the
		// same value in its log lines.
		request.setAttribute("requestID", requestID);
		String delimiter = getNDCDelimiter();

		// Each field is written as key=value followed by the delimiter, the last one included.
		// With the default delimiter and no headers, the string starts
		// "requestID=<uuid>\nUA=NA\nreferer=NA\n".
		buf.append("requestID").append("=").append(requestID).append(delimiter);

		String userAgent = request.getHeader("user-agent");
		userAgent = (userAgent != null ? userAgent : "NA");

		buf.append("UA").append("=").append(userAgent).append(delimiter);
		String referer = request.getHeader("referer");

		referer = (referer != null ? referer : "NA");
		buf.append("referer").append("=").append(referer).append(delimiter);
		buf.append("URL=").append(buildURL(request)).append(delimiter);
		buf.append("TS").append("=").append(System.currentTimeMillis()).append(delimiter);
		buf.append("REMOTEADDRESS").append("=").append(request.getRemoteAddr()).append(delimiter);

		return buf.toString();

	}

	private static String buildURL(HttpServletRequest req) {

		// getRequestURL does not include the query string, so the query string is added after "?"
		// to record the full request target.
		String reqUri = req.getRequestURL().toString();

		String queryString = req.getQueryString();

		if (queryString != null) {
			reqUri += "?" + queryString;
		}
		return reqUri;
	}

	public static void logRequest(Logger logger, String redirectUrl, HttpServletRequest request, String details) {

		boolean successful = false;
		// The download counts as successful only when a redirect URL exists and is not just
		// whitespace.
		if (redirectUrl != null && !"".equals(redirectUrl.trim())) {
			successful = true;
		}

		// A request parameter takes priority over an attribute of the same name set earlier in the
		// request.
		String appid = request.getParameter("appid");
		if (appid == null) {
			appid = (String) request.getAttribute("appid");
		}

		String userAgent = request.getHeader("user-agent");
		String platform = (String) request.getAttribute("platform");

		Properties downloadProperties = new Properties();

		// Nulls are replaced with empty strings because Properties rejects null values in
		// setProperty.
		if (platform == null) {
			platform = "";
		}
		downloadProperties.setProperty("platform", platform);

		if (redirectUrl == null) {
			redirectUrl = "";
		}

		if (userAgent == null) {
			userAgent = "";
		}

		downloadProperties.setProperty("redirectUrl", redirectUrl);
		downloadProperties.setProperty("successful", Boolean.toString(successful));
		downloadProperties.setProperty("useragent", userAgent);
		downloadProperties.setProperty("details", details);

		if (appid == null) {
			appid = "";
		}

		downloadProperties.setProperty("appid", appid);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// store writes the comment line and a timestamp comment line, then the escaped
			// key=value entries. The buffer is turned into a String and logged as one message.
			downloadProperties.store(out, "Interceptor generated Metrics");

			String metrics = new String(out.toByteArray());
			logger.info(metrics);
		} catch (IOException e) {
			logError(logger, "Error ocurred while closing inputstream");
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					logError(logger, "Error ocurred while closing inputstream");
				}
			}
		}
	}

}
