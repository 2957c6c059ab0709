/*
 * Declares the contract each per-platform agent fulfils, from regex and folder configuration to
 * resolving a download for an app id and version.
 */
package com.wellato.download.util.agents;

import com.wellato.download.core.ApplicationException;
import com.wellato.download.util.PlatformProxy;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * One agent per platform. Agents with a regex compile it in init(); getDownloadableApp
 * returns "" when nothing matches.
 */
public interface IPlatformAgent {
    void init();
    Pattern getPlatformRegexPattern();
    String getFolder();
    String getRegistry();
    String getDownloadableApp(String userAgent, String appId, String appVersion) throws ApplicationException;
    String getDownloadableUrl(String deviceName, String platformVersion, String appId, String appVersion) throws ApplicationException;
    String validateAppId(String appId) throws ApplicationException;
    String getPlatform();
    String substituteUserAgent(String userAgent);
    /**
     * In the agents shown, a missing property keeps the default regex, and this must run before
     * init for the override to be compiled.
     */
    void loadRegexProperties(Properties properties);
    void loadFolderProperties(Properties properties);
    void loadRegistryProperties();
    String getDefaultApp();
    PlatformProxy getPlatformProxy();
    void setPlatformProxy(PlatformProxy platformProxy);
    void writeRegistry(PlatformProxy platformProxy) throws ApplicationException;
    /**
     * The agents shown treat "" from this as no match.
     */
    String getAppByCustomPattern(String userAgent, PlatformProxy platformProxy, String appId, String appVersion) throws ApplicationException;
}
