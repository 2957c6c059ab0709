/*
 * Shared string keys for platform names, request headers, parameters and attributes, and logging
 * context codes used by the download servlets.
 */
package com.wellato.download.core;

public class DownLoadConstants {
	
	public static final String ANDROID = "ANDROID";
	public static final String BLACKBERRY = "BLACKBERRY";
	public static final String BLACKBERRY_PLAYBOOK = "BLACKBERRY_PLAYBOOK";
	public static final String J2ME = "J2ME";
	public static final String WINDOWS = "WINDOWS";
	public static final String USER_AGENT_NDC_CODE = "UA";
	/**
	 * An optional parameter; its upper-cased value is appended to the platform with an underscore
	 * to select a variant agent.
	 */
	public static final String TYPE = "type";

	public static final String REFERER_HEADER = "referer";

	public static final String TIMESTAMP_NDC_CODE = "TS";

	public static final String REQUEST_ID = "requestID";

	public static final String NDC_DELIMITER = "ndc.delimiter";
	
	public static final String REDIRECT_URL="redirectUrl";
	public static final String SUCCESSFUL="successful";

	/**
	 * The header name DownloadServlet reads for the client's browser string.
	 */
	public static final String USER_AGENT = "user-agent";

	public static final String USERAGENT = "useragent";

	public static final String DETAILS = "details";
	
	/**
	 * The request parameter holding the requested application id; DownloadServlet also stores the
	 * resolved app id under this key as a request attribute.
	 */
	public static final String APPID = "appid";
	/**
	 * A fallback parameter, used when the user agent matches no registered platform regex.
	 */
	public static final String PLATFORM="platform";
	public static final String MESSAGE ="message";
	public static final String TABLET = "tab";
	
	public static final String KONY_DOWNLOAD = "konydownload";
	public static final String DEVICE_LOGIN = "devicelogin.jsp";
	

	public static final String MAX_CONNECTION = "maxConnection";

	/**
	 * The version passed to the agent; when it comes with a platform parameter, the deviceModel
	 * parameter replaces the user agent.
	 */
	public static final String APP_VERSION = "appversion";

	public static final String DEVICE_MODEL = "deviceModel";

}
