/*
 * Resolves J2ME downloads only through the custom-pattern lookup, after checking that the app id
 * and version exist in the registry. The MIDP regex is case-sensitive by default and can be
 * replaced from the J2ME.regex property before init.
 */
package com.wellato.download.util.agents;

import com.wellato.download.core.ApplicationException;
import com.wellato.download.util.PlatformProxy;
import com.wellato.download.util.registry.App;

import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class J2MEAgent extends AbstractPlatformAgent {

    private static final Logger logger = Logger.getLogger(J2MEAgent.class);
    private static final boolean isDebugEnabled=logger.isDebugEnabled();
    public static final String platform="J2ME";
    protected String regex = "MIDP";
    protected Pattern platformIdentifier;

    public Pattern getPlatformRegexPattern() {
        return platformIdentifier;
    }
    @Override
    public void loadRegexProperties(Properties properties) {
        if(properties.size() > 0) {
            // Unlike in IPhoneAgent, the key is fixed rather than derived from getPlatform().
            String pregex = properties.getProperty("J2ME.regex");
            this.regex = pregex == null ? this.regex : pregex;
        }
    }

    public String getPlatform() {
        return platform;
    }

    public void init() {
        platformIdentifier = Pattern.compile(regex);
    }

    public String getDownloadableApp(String userAgent, String appid, String version) throws ApplicationException {
        PlatformProxy proxy = getPlatformProxy();
        try{
            // The read lock is held until finally, across validation and the pattern lookup.
            proxy.rlock.lock(); //read lock
            List<App> appsList = proxy.getApps();

            if(null == appsList || appsList.size() == 0){
                return "";
            }
            App appVal = validateAppEntry(appsList, appid);

            if(null == appVal)    {
                logger.error("App entry not found");
                return "";
            }
            // The validated version only gates the request; the caller's original version goes to
            // the custom pattern.
            String validatedVersion = validateVersion(appVal, version);
            if(null == validatedVersion)  {
                return "";
            }
            
           // There is no OS or device fallback here, so a failed pattern match returns "" to the
           // caller.
           return getAppByCustomPattern(userAgent,proxy,appid,version);
            
        } finally {
            proxy.rlock.unlock();
        }
    }
}
