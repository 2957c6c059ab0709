/*
 * Shared base for platform agents that turn a client's user agent, app id and version into a
 * download path. The folder property key and the registry file name are both built from
 * getPlatform(), so each subclass's platform name decides which keys and file it uses. Lookups go
 * through the PlatformProxy given to setPlatformProxy: the app id is checked against the proxy's
 * app list, the version against that app's versions, and the first custom pattern found in the
 * user agent supplies the downloadable, which is joined to a URL prefix. writeRegistry marshals
 * the proxy's platform back to an XML file under the registry home.
 */
package com.wellato.download.util.agents;

import com.wellato.download.core.ApplicationException;
import com.wellato.download.util.PlatformProxy;
import com.wellato.download.util.RegistryUtil;
import com.wellato.download.util.registry.App;
import com.wellato.download.util.registry.CustomPattern;
import com.wellato.download.util.registry.Platform;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Logger;

public abstract class AbstractPlatformAgent implements IPlatformAgent {
	private static final Logger logger = Logger
			.getLogger(AbstractPlatformAgent.class);
	private static boolean isDebugEnabled = false; 

	@Override
	public void loadRegexProperties(Properties props) {}
	
	@Override
	public void loadFolderProperties(Properties props) {
		
		// Reads "<platform>.dir", e.g. "ANDROID.dir" for the Android agent. An empty props leaves
		// the folder as "", while a non-empty props without the key sets it to null.
		if (props.size() > 0) {
			this.folder = props.getProperty(getPlatform()
					+ ".dir");
		}
		
		
	}
	
	@Override
	public void loadRegistryProperties() {
		// The registry file name is the platform name plus ".xml", e.g. "BLACKBERRY.xml";
		// writeRegistry puts it under the registry home.
		this.registry = getPlatform().concat(".xml");
		
	}

	protected static final String appPlaceHolder ="${appid}";
	/**
	 * Regex forms of the placeholders, escaped because "$", "{" and "}" are regex metacharacters.
	 * The release placeholder is used by BlackBerryAgent's three-argument replaceAppToken.
	 */
	protected static final String appregexPlaceHolder ="\\$\\{appid\\}";
	protected static final String releaseModeRegexPlaceHolder ="\\$\\{-rel\\}";

	@Override
	public String getDefaultApp() {
		return pProxy.getDefaultApp();
	}

	
	/**
	 * Must be set through setPlatformProxy before any lookup, since the lookup methods dereference
	 * it directly.
	 */
	protected PlatformProxy pProxy;
	public PlatformProxy getPlatformProxy() {
		return pProxy;
	}

	@Override
	public void setPlatformProxy(PlatformProxy pProxy) {
		this.pProxy = pProxy;
	}

	protected String folder = "";
	protected String registry = "";

	ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	ReentrantReadWriteLock.ReadLock rLock = lock.readLock();
	ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();
	
	@Override
	public String substituteUserAgent(String useragent) {
		
		// Returns the user agent unchanged; BlackBerryPlaybookAgent overrides this.
		return useragent;
	}
	
	/**
	 * Returns the name unchanged when it is null or has no "${appid}". A null appid falls back to
	 * the default app. The appid is inserted as it is; the default app goes through replaceAll, so
	 * "$" or "\" in it is read as a group reference or escape.
	 */
	protected String replaceAppToken(String appName, String appid){
		if(appName == null){
			return appName;
		}
		else if(appName.indexOf(appPlaceHolder) == -1){
			return appName;
		}

		if(appid == null){
			appName = appName.replaceAll(appregexPlaceHolder, getDefaultApp());
		}else{
			appName = appName.replaceAll(appregexPlaceHolder, Matcher.quoteReplacement(appid));
		}
		return appName;
	}

	@Override
	public String validateAppId(String appId) throws ApplicationException {
		// Returns the registered name for an exact, case-sensitive match, or null when none
		// matches. A null appId fails with NullPointerException in validateAppEntry, because it
		// calls appId.equals.
		PlatformProxy pProxy = getPlatformProxy();
		List<App> apps = pProxy.getApps();
		App app = validateAppEntry(apps, appId);
		if(app==null) return null;
		return app.getName();
	}
	
	protected App validateAppEntry(List<App> apps, String appId) throws ApplicationException {
		// the last entry with a matching name wins
		App appEx = null;
		for(App app:apps){
			if(appId.equals(app.getName())){
				appEx = app;
			}
		}
		
		return appEx;
	}
	
	/**
	 * Returns "" when version is null or empty (a desktop lookup without a version) or the app
	 * lists no versions. Returns "<version>/" when it
	 * is listed, e.g. "2.0" gives "2.0/". Returns null when it is not listed, and callers treat
	 * that as a failure.
	 */
	protected String validateVersion(App app, String version) throws ApplicationException {
		List<String> versionList = app.getAppVersionsAsList();
		String result;
		if (version==null || version.isEmpty() || versionList.isEmpty()) {
			result = "";
		}
		else if (versionList.contains(version)) {
			result = version + "/";
		} else {
			result = null;
		}
		return result;
	}
	
	
	protected String getUrlPrefix(PlatformProxy pProxy, String appid){
		String prefix = null;
		if(appid == null){
			return prefix;
		}else if(appid.equals(pProxy.getDefaultApp())){
			prefix = pProxy.getUrlPrefix();
		}else{
			List<App> apps = pProxy.getApps();
			if (apps == null) {
				return prefix;
			}
			for(App app:apps){
				if(app.getName().equals(appid)){
					prefix = app.getUrlPrefix();
					break;
				}
			}
		}
		
		return prefix;
	}
	
	@Override
	public String getAppByCustomPattern(String userAgent, PlatformProxy pProxy, String appid,String version) throws ApplicationException{
		
		// Every failed check below returns "". The Android and BlackBerry agents read "" as no
		// match and go on to their own lookup.
		String downloadableApp = "";
		List<App> appsList = pProxy.getApps();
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
		
		// Adds the lowercased proxy name as a folder, e.g. version "2.0" and name "ANDROID" give
		// "2.0/android/". With no version the result is just "android/".
		validatedVersion = validatedVersion.concat(pProxy.getName().toLowerCase()+"/");


		List<CustomPattern> customPatterns = pProxy.getPatterns();
		Pattern p;
		Matcher m;
		String downloadable;
		CustomPattern cpattern;
		if(customPatterns != null){
			for(Iterator<CustomPattern> iterator = customPatterns.iterator();iterator.hasNext();) {
				cpattern	= iterator.next();
				p = cpattern.getPattern();
				m = p.matcher(userAgent);
				// find() matches anywhere in the user agent, and the first pattern in list order
				// that matches wins. When no pattern matches, the method returns "".
				if(m.find()){
					String prefix = getUrlPrefix(pProxy, appid);
					downloadable = cpattern.getDownloadable();
					downloadable = replaceAppToken(downloadable, appid);
					// E.g. prefix "dl/", "2.0/android/" and downloadable "a1.apk" give
					// "dl/2.0/android/a1.apk".
					downloadableApp = prefix + validatedVersion + downloadable;
					break;
				}
				
			}
			
		}
		
		return downloadableApp;
	}
	
	@Override
	public void writeRegistry(PlatformProxy proxy) throws ApplicationException {
		// A null registry home is rejected before any file is built. Otherwise the target file is
		// "<registry home><separator><platform>.xml".
		String registryHome = RegistryUtil.getInstance().getRegistryHome();
		if(registryHome == null){
			throw new ApplicationException("property registry.home not specified");
		}

		StringBuilder pathBuilder = new StringBuilder(registryHome);
		 pathBuilder.append(File.separator).append(getRegistry());
		 File registryFile = new File(pathBuilder.toString());
		 try{
			 JAXBContext context = JAXBContext.newInstance(Platform.class);
			 Marshaller marshaller = context.createMarshaller();
			 // Indented output; a JAXBException is rethrown as ApplicationException naming the
			 // target file.
			 marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			 marshaller.marshal(proxy.getPlatform(), registryFile);
		 }
		 catch(JAXBException je){
			 throw new ApplicationException("Error occurred while writing the registry file at "+registryFile);
		 }
	}
	
	@Override
	public String getFolder() {
		return folder;
	}

	public String getRegistry() {
		return registry;
	}
	
	@Override
	public String getDownloadableUrl(String bestMatchModelId, String osVersion, String appid,
			String version) throws ApplicationException {
		// The base returns null; BlackBerryAgent overrides this with its device-model lookup.
		return null;
	}
	
}
