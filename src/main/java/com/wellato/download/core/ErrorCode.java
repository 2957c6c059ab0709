package com.wellato.download.core;

/**
 * Error codes used by the download servlets
 */
public class ErrorCode {
	
	// Registry home property was not found in system/env properties
	public static final int REGISTRY_HOME_PROPERTY_NOT_FOUND = 15001;

	// Registry was not found in registry home directory
	public static final int REGISTRY_NOT_FOUND = 15002;

	// Registry home that was read from system properties does not physically exist in the file system
	public static final int REGISTRY_HOME_DOES_NOT_EXIST = 15003;

	// The java properties file containing download mappings was not found
	public static final int APPDOWNLOAD_PROPERTIES_DOES_NOT_EXIST = 15004;
	
	// The xml document containing registry properties was not parsed into a java object
	public static final int REGISTRY_NOT_PARSED = 15005;
	
	// The servlet encountered a request without a user agent string
	public static final int USER_AGENT_NOT_PRESENT = 15006;
	
	// The user agent string does not match a supported platform in the registry
	public static final int UNSUPPORTED_PLATFORM = 15007;
	
	// No application in the registry matches the request
	public static final int APPLICATION_NOT_FOUND = 15008;
	
	//The configuration file was not located
	public static final int CONFIGURATION_FILE_NOT_FOUND= 15009;
	
	//Blackberry playbook deployment failed
	public static final int PLAYBOOK_DOWNLOAD_FAILED= 15010;
	
}
