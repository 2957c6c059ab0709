/*
 * Resolves BlackBerry downloads from the user agent. Custom patterns are tried first; if none
 * matches, the device model and OS version are parsed from the user agent and matched against the
 * registry's OS and device lists. parseClientInfo tries the "BlackBerry<model>/<version>" form,
 * then the form with a separate "Version/" token, then a model-only regex. getInfoByDeviceModel
 * walks every OS whose minimum version the client meets, preferring an exact device id and
 * otherwise a wildcard series such as "97xx". It returns the download, fallback, touch and build
 * values in a map. Regex overrides from properties take effect only when init compiles them.
 */
package com.wellato.download.util.agents;

import com.wellato.download.core.ApplicationException;
import com.wellato.download.util.PlatformProxy;
import com.wellato.download.util.VersionComparator;
import com.wellato.download.util.registry.App;
import com.wellato.download.util.registry.Device;
import com.wellato.download.util.registry.OS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class BlackBerryAgent extends AbstractPlatformAgent{
	
	private static final Logger logger = Logger
			.getLogger(BlackBerryAgent.class);
	public final static String platform = "BLACKBERRY";
	public final static String SUPPORTS_TOUCH_KEY = "supports_touch";
	public final static String DOWNLOAD_APP_KEY = "download_app";
	public final static String FALLBACK_APP_KEY = "fallback_app";
	public final static String BUILD_FOR_KEY = "buildfor";
	private static boolean isDebugEnabled = false; 

	static{
		 // Debug state is read once when the class loads, so the guarded debug calls do not see
		 // later changes to the logger level.
		 isDebugEnabled=logger.isDebugEnabled();
    }
	
	
	
	protected String regex = "(?i)BLACKBERRY";
	protected String bb60Regex = "(BlackBerry(\\s)*?(\\d)++[a-zA-Z]*){1}?.*(Version/((\\d\\.)*+\\d*)){1}?";
	protected String bbRegex = "(BlackBerry(\\d)++[a-zA-Z]*){1}/((\\d\\.)*+\\d*){1}";
	/**
	 * Case-insensitive and allows "_" in the model. It is used only when neither regex above
	 * yields a model.
	 */
	protected String modelRegex = "((?i)BlackBerry(\\s)*?(\\d)++[_a-zA-Z]*){1}";
	protected Pattern platformIdentifier;
	protected Pattern pattern = null;
	protected Pattern pattern60 = null;
	protected Pattern patternModelRegex = null;
    

	@Override
	public Pattern getPlatformRegexPattern() {
		return platformIdentifier;
	}

	@Override
	public String getPlatform() {
		return this.platform;
	}	
	
    public String getBbRegex() {
		return bbRegex;
	}

	public void setBbRegex(String bbRegex) {
		this.bbRegex = bbRegex;
	}

	public String getBb60Regex() {
		return bb60Regex;
	}

	public void setBb60Regex(String bb60Regex) {
		this.bb60Regex = bb60Regex;
	}

	@Override
	public void loadRegexProperties(Properties props) {
		
		// Keys are prefixed with the platform name, e.g. "BLACKBERRY.bbRegex"; a missing key keeps
		// the current value, including one set through the setters.
		if(props.size()>0){
			String bbregex = props.getProperty( getPlatform() + ".bbRegex");
			this.bbRegex = bbregex == null?this.bbRegex:bbregex;
			
			String bb60regex = props.getProperty( getPlatform() + ".bb60Regex");
			this.bb60Regex = bb60regex == null?this.bb60Regex:bb60regex;
			
			String pregex = props.getProperty( getPlatform() + ".regex");
			this.regex = pregex == null?this.regex:pregex;
			
			String modelregex = props.getProperty( getPlatform() + ".modelRegex");
			this.modelRegex = modelregex == null?this.modelRegex:modelregex;
			
		}
		
	}
	
	
	
	@Override
	public void init(){
		this.platformIdentifier = Pattern.compile(regex);
		pattern = Pattern.compile(this.bbRegex);	
		pattern60 = Pattern.compile(this.bb60Regex);
		this.patternModelRegex = Pattern.compile(this.modelRegex);
		
	}
	
	protected Properties parseClientInfo(String userAgent) {

		String model = null;
		String osVersion = null;

		// Compiles lazily when init has not run. patternModelRegex has no such fallback, so a user
		// agent that yields no model here still needs init to have run first.
		if (this.pattern == null) {
			this.pattern = Pattern.compile(this.bbRegex);
		}
		Matcher matcher = this.pattern.matcher(userAgent);
		
		if (matcher.find()) {
			if(isDebugEnabled)
				logger.debug("found a match with regex" + this.bbRegex);
			String userAgentMatch = matcher.group(0);

			model = userAgentMatch.substring(this.getPlatform().length(),
					userAgentMatch.indexOf('/'));

			osVersion = userAgentMatch.substring(userAgentMatch.indexOf('/') + 1);

		} else {

		    if (this.pattern60 == null) {
		    	this.pattern60 = Pattern.compile(this.bb60Regex);
			}
			Matcher matcher60 = this.pattern60.matcher(userAgent);
			
			if (matcher60.find()) {
				if(isDebugEnabled)
					logger.debug("found a match with regex" + this.bb60Regex);
				
				for (int i = 1; i <= matcher60.groupCount(); i++) {
				    String groupStr = matcher60.group(i);
				    
				    if (groupStr == null || groupStr.length() == 0) {
				      continue;
				    }

				    
				    if ((model == null)
				      && (groupStr.toUpperCase().indexOf(
				    		  this.getPlatform()) > -1)) {
				    	String uppCase = groupStr.toUpperCase();
				    	int beginIdx = uppCase.indexOf(
				    			this.getPlatform())
				    			+ this.getPlatform().length();
				    	model = uppCase.substring(beginIdx).trim();
				    } else if ((osVersion == null) && (groupStr.startsWith("Version/"))) {
				      int beginIdx = groupStr.indexOf("Version/") + "Version/".length();
				      osVersion = groupStr.substring(beginIdx);
				    }

				    if ((model != null) && (osVersion != null))
				    {
				      break;
				    }
				}	
			}
			
		}

		if (model == null) {
			// Model-only fallback, e.g. "blackberry 9800" gives "9800"; the OS version stays
			// unset.
			Matcher modelMatch = this.patternModelRegex.matcher(userAgent);
			if (modelMatch.find()) {
				model = modelMatch.group(0).substring(this.getPlatform().length())
						.trim();
			}
		}

		// Keys are set only when found, so callers get null from getProperty for anything
		// unresolved.
		Properties clientProperties = new Properties();

		if (model != null) {
			clientProperties.setProperty("model", model);
		}

		if (osVersion != null) {
			clientProperties.setProperty("osVersion", osVersion);
		}

		return clientProperties;

	}	

	@Override
	public String getDownloadableApp(String userAgent, String appid,String version)
			throws ApplicationException {
		String downloadableApp = "";
		PlatformProxy proxy = this.getPlatformProxy(); 
		// A non-empty custom-pattern result is returned at once and skips model parsing.
		downloadableApp = getAppByCustomPattern(userAgent, proxy, appid,version);
		if (downloadableApp != null && !"".equals(downloadableApp)) {
			return downloadableApp;
		}
		
		Properties props =parseClientInfo(userAgent);
		String model = props.getProperty("model");
		String osVersion = props.getProperty("osVersion");
		if((osVersion==null  || osVersion.length()==0) && isDebugEnabled){
			logger.debug("Could not resolve client OS Version for user agent: "+ userAgent );
		}else{
			if(isDebugEnabled){
				logger.debug("Resolved client OS version as: "+osVersion);
			}	
		}
		try{
			proxy.rlock.lock();
			// Without a model no lookup happens, and the "" from the custom-pattern step is
			// returned. A missing osVersion is passed on as null, so getInfoByDeviceModel does not
			// filter out any OS.
			if(model != null && model.length() != 0){
				downloadableApp = getDownloadableUrl(model, osVersion, appid, version);
			}
			
		}finally{
			proxy.rlock.unlock();
		}
		return downloadableApp;
	}
	
	@Override
	public String getDownloadableUrl(String bestMatchModelId, String osVersion, String appid,
			String version) throws ApplicationException {
		// Only a non-empty device downloadable gets the prefix and version; "" or null from the
		// lookup is returned as is.
		String downloadableApp = getDownloadableByDeviceModel(bestMatchModelId, osVersion, appid);
		if (downloadableApp != null && !"".equals(downloadableApp)) {
			PlatformProxy proxy = this.getPlatformProxy();
			String prefix = proxy.getUrlPrefix();
			String appUrlPrefix = getUrlPrefix(proxy, appid);
			if (appUrlPrefix != null) {
				prefix = appUrlPrefix;
			}

			List<App> appsList = proxy.getApps();
			if (appsList == null || appsList.size() == 0) {
				//TODO: Handle the error
				return "";
			}
			//validate app-name
			App appVal = validateAppEntry(appsList, appid);
			if (appVal == null) {
				//TODO: Handle the error
				logger.error("App entry not found");
				return "";
			}
			//validate app-version
			String validatedVersion = validateVersion(appVal, version);
			if (validatedVersion == null) {
				//TODO: Handle the error
				return "";
			}

			// E.g. prefix "dl/", version "5.0" listed for the app and downloadable "bb.jad" give
			// "dl/5.0/bb.jad".
			String downloadableUrl = prefix + validatedVersion
					+ downloadableApp;
			if (isDebugEnabled) {
				logger.debug("downloadable App: " + downloadableApp);
			}
			return downloadableUrl;
		} else {
			return downloadableApp;
		}
	}
	
	
	public String getDownloadableByDeviceModel(String model, String osVersion, String appid)
			throws ApplicationException {
		// Passes no release suffix, so any "${-rel}" placeholder stays in the name.
		Map<String, String> deviceModelInfo = getInfoByDeviceModel(model, osVersion, appid, null);
		return deviceModelInfo.get(BlackBerryAgent.DOWNLOAD_APP_KEY);
	}
	
	public Map<String, String> getInfoByDeviceModel(String model, String osVersion, String appid, String releaseSuffix)
			throws ApplicationException {
		Map<String, String> appInfoMap  = new HashMap<String, String>();
		String downloadableApp = "";
		String fallBackApp = "";
		String supportsTouch = "";
		String buildFor = "";
		PlatformProxy proxy = this.getPlatformProxy();
		List<OS> osList = proxy.getOs();
		// A null OS list returns an empty map, so getDownloadableByDeviceModel yields null rather
		// than "".
		if (osList == null) {
			logger.error("oslist is null");
			return appInfoMap;
		}
		// A probe holding only the device id; indexOf below finds an entry equal to it under
		// Device.equals.
		Device currentDevice = new Device();
		currentDevice.setDeviceId(model);
		VersionComparator comparator = new VersionComparator();
		// Every OS is visited, and a match in a later qualifying OS overwrites the values from
		// earlier ones, so the last qualifying OS with a match decides.
		for (OS knownOS : osList) {
			if (osVersion != null) {
				
				// Skips an OS whose minimum version compares greater than the client's version;
				// with a null osVersion no OS is skipped.
				if (comparator.compare(knownOS.getMinVersion(), osVersion) > 0) {
					continue;
				}
			}

			List<Device> devices = knownOS.getDevices();
			int index = devices.indexOf(currentDevice);
			if (index > -1) {
				Device match = devices.get(index);
				if (isDebugEnabled) {
					logger.debug("found a match for the device: "
							+ match.getDeviceId() + " , minOSVersion:"
							+ knownOS.getMinVersion());
				}
				// An exact match copies its values even when the downloadable is empty; only the
				// series path below throws in that case.
				downloadableApp = match.getDownloadableApp();
				fallBackApp = match.getFallBackApp();
				supportsTouch = match.getSupportsTouch();
				buildFor = match.getBuildFor();
				continue;

			} else {
				Device match = null;
				
				// Tries series from most specific to most generic. For "9700" it tries "970x",
				// "97xx", "9xxx", and the first hit wins. The full model is never retried here.
				for (int i = model.length() - 1; i >= 1; i--) {
					String deviceSeries = getDeviceSeries(model, i);
					// Since the test is series.startsWith(id), a registry id such as "97" or
					// "97xx" matches series "97xx". The order of the device list decides between
					// several matches.
					match = getDeviceMatch(devices, deviceSeries);
					if (match != null) {
						String downloadApp = match.getDownloadableApp();
						// fallback handling
						String fallApp = match.getFallBackApp();
						String supTouch = match.getSupportsTouch();
						String buildfor = match.getBuildFor();
						if(downloadApp == null || downloadApp.length() == 0){
							throw new ApplicationException(
									"Device Match found "
											+ match.getDeviceId()
											+ ". But no corresponding downloadable. Registry may be corrupted");
						}
						if (isDebugEnabled) {
							logger.debug("found a series match for the device: "
									+ match.getDeviceId()
									+ " , minOSVersion:"
									+ knownOS
											.getMinVersion());
						}
						downloadableApp = downloadApp;
						fallBackApp = fallApp;
						supportsTouch = supTouch;
						buildFor = buildfor;
						if (!"".equals(downloadableApp)) {
							break;
						}
					}
				}
			}
		}
		// Placeholders are replaced after the loop, so the app id and suffix apply to whichever OS
		// won.
		if(downloadableApp != null && !"".equals(downloadableApp)){
			downloadableApp = replaceAppToken(downloadableApp, appid, releaseSuffix);
		}
		if(fallBackApp != null && !"".equals(fallBackApp)){
			fallBackApp = replaceAppToken(fallBackApp, appid, releaseSuffix);
		}
		
		// Values that were never found stay "". Once the OS list is present, the map holds all
		// four keys.
		appInfoMap.put(BlackBerryAgent.SUPPORTS_TOUCH_KEY, supportsTouch);
		appInfoMap.put(BlackBerryAgent.DOWNLOAD_APP_KEY, downloadableApp);
		appInfoMap.put(BlackBerryAgent.FALLBACK_APP_KEY, fallBackApp);
		appInfoMap.put(BlackBerryAgent.BUILD_FOR_KEY, buildFor);
		return appInfoMap;
	}

	
	
	/**
	 * Returns the first device whose non-empty id is a prefix of the series; a device with an
	 * empty id matches only an empty series.
	 */
	private Device getDeviceMatch(List<Device> devices, String series) {
	    
		for (Device d : devices) {
			String did = d.getDeviceId();
			if (series.startsWith(did) && (did.length() != 0)) {
				return d;
			}
			if ((series.length() == 0) && (did.length() == 0)) {
				return d;
			}
		}
		return null;
	}
	
	/**
	 * Keeps the first precisionCount characters and pads with "x" to the original length, e.g.
	 * ("9700", 2) gives "97xx". A count at or above the length returns the id unchanged.
	 */
	private String getDeviceSeries(String deviceid, int precisionCount) {
		int idLength = deviceid.length();
		char[] deviceseries = new char[idLength];
		
		for (int i = 0; i < idLength; ++i) {
			if (i < precisionCount) {
				deviceseries[i] = deviceid.charAt(i);
			} else {
				deviceseries[i] = 'x';
			}
		}
		StringBuilder builder  = new StringBuilder();
		builder.append(deviceseries);
		return builder.toString();
	}
	
	/**
	 * Applies the shared appid replacement, then swaps "${-rel}" for releaseSuffix through
	 * replaceAll, so "$" or "\" in the suffix is read as a group reference or escape. A null
	 * suffix leaves the placeholder in place.
	 */
	protected String replaceAppToken(String appName, String appid, String releaseSuffix) {
		appName = replaceAppToken(appName, appid);
		if (releaseSuffix != null) {
			appName = appName.replaceAll(releaseModeRegexPlaceHolder,
					releaseSuffix);
		}

		return appName;
	}


}
