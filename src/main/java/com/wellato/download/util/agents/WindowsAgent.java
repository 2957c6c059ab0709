/*
 * Builds a Windows download URL from the registry behind the PlatformProxy, in the same order as
 * the iPhone lookup. That order is custom pattern first, then the first OS's first device, the
 * per-app URL prefix, and app and version validation, all under the proxy's read lock. The result
 * differs only in that the agent's folder and a slash are inserted after the version.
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

public class  WindowsAgent extends AbstractPlatformAgent {

    private static final Logger logger = Logger.getLogger(WindowsAgent.class);
    private static boolean isDebugEnabled = false;

    public static final String platform = "WINDOWS";

    /**
     * Case-insensitive default; loadRegexProperties may replace it, and init compiles whichever
     * value is current.
     */
    protected String regex = "(?i)Windows";
    
    protected Pattern platformIdentifier;


    public String getPlatform() {
        return platform;
    }

    public String getDownloadableApp(String userAgent, String appid, String version) throws ApplicationException {

        String downloadableApp = "";
        PlatformProxy proxy = getPlatformProxy();
        try {
            proxy.rlock.lock(); //read lock
            // A non-empty custom match is returned before any app or version check.
            downloadableApp = getAppByCustomPattern(userAgent, proxy, appid, version);
            if (!("".equals(downloadableApp))) {
                return downloadableApp;
            }
            List<OS> osList = proxy.getOs();
            if (null == osList || osList.isEmpty()) {
                logger.error("OS list from registry is null or empty");
                return downloadableApp;
            }

            // Only index 0 of each list is consulted.
            List<Device> devices = osList.get(0).getDevices();

            if (devices == null || devices.isEmpty()) {
                logger.error("Device list from registry is null or empty for os:" + osList.get(0));
                return downloadableApp;
            }
            String app = devices.get(0).getDownloadableApp();
            // An empty file name for a found device is treated as registry corruption and thrown
            // rather than returned as "".
            if (app == null || app.length() == 0) {
                throw new ApplicationException("Device Match found. But no corresponding downloadable. Registry may be corrupted");
            }
            downloadableApp = replaceAppToken(app, appid);
            if (isDebugEnabled) logger.debug("returning app: " + downloadableApp);

            String prefix = proxy.getUrlPrefix();
            // A non-null per-app prefix overrides the registry default.
            String appUrlPrefix = getUrlPrefix(proxy, appid);
            if (appUrlPrefix != null) {
                prefix = appUrlPrefix;
            }

            if (isDebugEnabled) logger.debug("url Prefix: " + prefix);
            List<App> appsList = proxy.getApps();
            if (null == appsList || appsList.size() == 0) {
                return "";
            }
            App appVal = validateAppEntry(appsList, appid);

            if (null == appVal) {
                logger.error("App entry not found");
                return "";
            }
            String validatedVersion = validateVersion(appVal, version);
            if (null == validatedVersion) {
                return "";
            }

            // Windows downloads live in a platform folder under the version path
            validatedVersion = validatedVersion.concat(getFolder()).concat("/");
            // With prefix "p/", version "1.0/", folder "win" and app "a.exe", this returns
            // "p/1.0/win/a.exe".
            return prefix + validatedVersion + downloadableApp;
        } finally {
            // Released in finally so every return path, including the exception above, frees the
            // read lock.
            proxy.rlock.unlock();
        }
    }

    public void init() {
        platformIdentifier = Pattern.compile(regex);
    }

    @Override
    public void loadRegexProperties(Properties properties) {
        if (properties.size() > 0) {
            // Read from the fixed WINDOWS.regex key; an absent key keeps the current regex.
            String pregex = properties.getProperty("WINDOWS.regex");
            this.regex = pregex == null ? this.regex : pregex;
        }
    }

    public Pattern getPlatformRegexPattern() {
        return platformIdentifier;
    }
}
