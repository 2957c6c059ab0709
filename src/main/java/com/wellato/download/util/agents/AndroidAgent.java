/*
 * Resolves Android downloads in two stages while holding the proxy's read lock. It tries the
 * proxy's custom user-agent patterns first, then takes the downloadable of the first device under
 * the first OS in the registry for any Android client. The regex read from properties is compiled
 * only when init runs, so loadRegexProperties must come before init for an override to take
 * effect.
 */
package com.wellato.download.util.agents;

import com.wellato.download.core.ApplicationException;
import com.wellato.download.util.PlatformProxy;
import com.wellato.download.util.registry.App;
import com.wellato.download.util.registry.Device;
import com.wellato.download.util.registry.OS;

import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class AndroidAgent extends AbstractPlatformAgent {
	
	private static final Logger logger = Logger.getLogger(AndroidAgent.class);
	private static boolean isDebugEnabled = false; 

	static{
		// Debug state is read once when the class loads, so the guarded debug calls do not see
		// later changes to the logger level.
		isDebugEnabled = logger.isDebugEnabled();
	}
	
	private final String platform = "ANDROID";
	
	protected String regex = "(?i)ANDROID";
	
	protected Pattern platformIdentifier = null;
	
	@Override
	public Pattern getPlatformRegexPattern() {
		return platformIdentifier;
	}

	@Override
	public String getPlatform() {
		return this.platform;
	}
	
	@Override
	public void init(){
		this.platformIdentifier = Pattern.compile(regex);
		
	}
	
	@Override
	public void loadRegexProperties(Properties	props){
		// Reads "<platform>.regex" and keeps the current regex when the key is missing.
		// getPlatform() can be overridden, so AndroidTabAgent reads "ANDROID_TABLET.regex".
		if(props.size() > 0){
			String pregex = props.getProperty(getPlatform() + ".regex");
			this.regex = pregex == null?this.regex:pregex;
		}
		
	}

	@Override
	public String getDownloadableApp(String userAgent, String appid, String version)
			throws ApplicationException {
		String downloadableApp = "";
		PlatformProxy proxy = this.getPlatformProxy(); 
		try{
			// Holds proxy.rlock for the whole lookup; the finally block releases it on every
			// return or throw.
			proxy.rlock.lock();
			downloadableApp = getAppByCustomPattern(userAgent, proxy, appid, version);
			
			if(!"".equals(downloadableApp)){
				return downloadableApp;
			}
			List<OS> oslist = proxy.getOs();
			if(oslist == null || oslist.isEmpty()){
				logger.error("OS list from registry is null or empty");
				return downloadableApp;
			}
			// Only the first OS and its first device are consulted; the client's model and OS
			// version are not matched here.
			List<Device> devices = oslist.get(0).getDevices();
			if(devices == null || devices.isEmpty()){
				logger.error("Device list from registry is null or empty for os:" + oslist.get(0));
				return downloadableApp;
			}
			String app = devices.get(0).getDownloadableApp();
			if(app == null || app.length() == 0){
				// A device without a downloadable is treated as a corrupt registry and thrown, not
				// returned as "".
				throw new ApplicationException("Device Match found. But no corresponding downloadable. Registry may be corrupted");
			}
			downloadableApp = replaceAppToken(app, appid);
			if(isDebugEnabled){
				logger.debug("returning app: " + downloadableApp);
			}
			String prefix = proxy.getUrlPrefix();
			// An app-specific prefix overrides the platform prefix. A null result, from an unknown
			// app or a null appid, keeps proxy.getUrlPrefix().
			String appUrlPrefix = getUrlPrefix(proxy, appid);
			if(appUrlPrefix != null){
				prefix = appUrlPrefix;
			}
			
			List<App> appsList = proxy.getApps();
			if(appsList == null || appsList.size() == 0){
				//TODO: Handle the error
				return "";
			}
			//validate app-name
			App appVal = validateAppEntry(appsList, appid);
			if(appVal == null){
				//TODO: Handle the error
				logger.error("App entry not found");
				return "";
			}
			//validate app-version
			String validatedVersion = validateVersion(appVal, version);
			if(validatedVersion == null){
				//TODO: Handle the error
				return "";
			}
			if(isDebugEnabled){
				logger.debug("url Prefix: " + prefix);
			}
			// E.g. prefix "dl/", version "2.0" listed for the app and downloadable "a1.apk" give
			// "dl/2.0/a1.apk". Unlike the custom-pattern path, no platform folder is added.
			return prefix + validatedVersion + downloadableApp;
		
		}finally{
			proxy.rlock.unlock();
		}
	}



}
