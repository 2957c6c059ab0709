/*
 * Maps an iPhone request to a download URL from the platform registry held by the PlatformProxy.
 * Properties can override the regex before init compiles it. getDownloadableApp tries the custom
 * pattern first. Otherwise it takes the first OS's first device entry and joins prefix, validated
 * version and file name into one string, all under the proxy's read lock.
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

public class IPhoneAgent extends AbstractPlatformAgent {

    private static final Logger logger = Logger.getLogger(IPhoneAgent.class);
    private final String platform="IPHONE";
    private static boolean isDebugEnabled=false;

    static{
        // Captured once at class load, so later changes to the logger level do not reach the debug
        // checks.
        isDebugEnabled=logger.isDebugEnabled();
    }

    @Override
	public String getFolder() {
		return folder;
	}

    protected String regex = "(?i)IPHONE";
    
    
    protected Pattern platformIdentifier = null;

    public Pattern getPlatformRegexPattern() {
        return platformIdentifier;
    }

    public String getPlatform(){
        return platform;
    }

    public void init(){
        platformIdentifier = Pattern.compile(regex);
    }

    @Override
    public void loadRegexProperties(Properties props) {

        // The key follows getPlatform(), so IPadAgent reads IPAD.regex. A missing key keeps the
        // current regex, and this call must come before init to affect the compiled pattern.
        if(props.size() > 0) {
            String pregex = props.getProperty(getPlatform() + ".regex");
            this.regex = pregex == null ? this.regex : pregex;
        }


    }

    public String getDownloadableApp(String userAgent, String appid, String version) throws ApplicationException{
        String downloadableApp = "";
        PlatformProxy proxy = getPlatformProxy();
        try{
            proxy.rlock.lock(); //read lock

            // A non-empty custom-pattern match returns at once, skipping the app and version
            // checks below.
            downloadableApp = getAppByCustomPattern(userAgent, proxy, appid, version);
            if(!("".equals(downloadableApp))){
                return downloadableApp;
            }
            List<OS> osList = proxy.getOs();

            if(null == osList || osList.isEmpty()) {
                logger.error("OS list from registry is null or empty");
                return downloadableApp;
            }

            // Only the first OS and its first device are used; the user agent is not matched
            // against them.
            List<Device> devices = osList.get(0).getDevices();

            if(devices == null || devices.isEmpty()) {
                logger.error("Device list from registry is null or empty for os:" + osList.get(0));
                return downloadableApp;
            }

            String app = devices.get(0).getDownloadableApp();

            if(app == null || app.length() == 0) {
                throw new ApplicationException("Device Match found. But no corresponding downloadable. Registry may be corrupted");
            }

            downloadableApp = replaceAppToken(app, appid);
            if(isDebugEnabled) logger.debug("returning app: "+downloadableApp);

            String prefix = proxy.getUrlPrefix();

            String appUrlPrefix = getUrlPrefix(proxy, appid);
            // A per-app prefix, when present, replaces the registry-wide one.
            if (appUrlPrefix != null) {
                prefix = appUrlPrefix;
            }

            List<App> appsList = proxy.getApps();

            if(null == appsList || appsList.size() == 0){
                return "";
            }

            App appVal = validateAppEntry(appsList, appid);

            if(null == appVal)    {
                logger.error("App entry not found");
                return "";
            }

            String validatedVersion = validateVersion(appVal, version);
            if(null == validatedVersion){
                return "";
            }

            if(isDebugEnabled)logger.debug("url Prefix: "+prefix);
            // Plain concatenation adds no separators: prefix "p/", version "1.0/" and app "a.ipa"
            // give "p/1.0/a.ipa".
            return prefix+validatedVersion+downloadableApp;

        } finally {
            proxy.rlock.unlock();
        }

    }
}
