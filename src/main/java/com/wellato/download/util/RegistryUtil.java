/*
 * Builds and caches the platform registry. appdownload.properties in the registry home names one
 * agent class per platform. Each agent is created by reflection, loaded from the properties, and
 * given a PlatformProxy that holds the Platform unmarshalled from its registry XML. The agent map
 * and platform list are static, and the instance is a lazy singleton that init fills from the
 * directory DownloadAppListener resolved. reloadRegistry later compares file timestamps and swaps
 * in a newly parsed Platform under the proxy's write lock.
 */
package com.wellato.download.util;

import com.wellato.download.core.ApplicationException;
import com.wellato.download.core.ErrorCode;
import com.wellato.download.listener.DownloadAppListener;
import com.wellato.download.util.agents.DefaultDesktopAgent;
import com.wellato.download.util.agents.IPlatformAgent;
import com.wellato.download.util.registry.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * Loads all classes that implement IPlatformAgent, instantiates and caches
 * them in a map
 */
public class RegistryUtil {

	private static final Logger logger = Logger.getLogger(RegistryUtil.class);

	public static final String REGISTRYHOME = "registry.home";

	private static final List<String> platforms = new ArrayList<String>();
	/**
	 * The singleton is assigned only after loading succeeds, so after a failed load the next
	 * getInstance call tries again.
	 */
	private static RegistryUtil rutil = null;
	// Map of platform name to its IPlatformAgent implementation
	private static final Map<String, IPlatformAgent> agentMap = new HashMap<String, IPlatformAgent>();
	private static boolean isDebugEnabled = false;

	public void addPlatform(String platform) {
		platforms.add(platform);
	}

	private boolean status = false;
	private String registryHome = "";
	
	static {
		isDebugEnabled = logger.isDebugEnabled();
	}

	/**
	 * @return the registryHome
	 */
	public String getRegistryHome() {
		return registryHome;
	}

	public boolean isStatus() {
		return status;
	}

	public static synchronized RegistryUtil getInstance() throws ApplicationException {
		if (rutil == null) {
			RegistryUtil util = new RegistryUtil();
			util.init();
			rutil = util;
		}

		return rutil;
	}

	/**
	 * This overload loads from the given directory and skips the registry.home lookup in init. It
	 * marks status true even when the instance already existed.
	 */
	public static synchronized RegistryUtil getInstance(String registryHome) throws ApplicationException {
		if (rutil == null) {
			RegistryUtil util = new RegistryUtil();
			File registryHomeDir = new File(registryHome);

			if (!registryHomeDir.exists()) {
				throw new ApplicationException("The path" + registryHome + " does not exist");
			}
			util.loadPlatformProperties(registryHome);
			rutil = util;
		}

		rutil.status = true;
		return rutil;
	}

	private void init() throws ApplicationException {

		// The listener's value comes first because it includes the region subdirectory, which the
		// registry.home property does not.
		String rHome = DownloadAppListener.getDownloadRegistryHome();
		logger.debug("Registry home in RegistryUtils for loading xml files and properties " + rHome);
		if (rHome == null) {
			rHome = System.getProperty(REGISTRYHOME);
		}
		if (rHome == null) {
			String middlewareHome = System.getProperty("middleware.home");
			if (middlewareHome == null) {
				logger.error("System property registry.home not specified");
				throw new ApplicationException(ErrorCode.REGISTRY_HOME_PROPERTY_NOT_FOUND, "System property registry.home not specified");
			}

			// Example: with middleware.home=/m this gives
			// /m/middleware/middleware-bootconfig/downloadHome on a Unix file system.
			String registryHome = new StringBuilder(middlewareHome).append(File.separator).append("middleware")
					.append(File.separator).append("middleware-bootconfig").append(File.separator)
					.append("downloadHome").toString();

			System.setProperty(REGISTRYHOME, registryHome);
			this.registryHome = registryHome;
		} else {
			this.registryHome = rHome;
		}
		loadPlatformProperties(this.registryHome);

		status = true;
	}

	private void loadPlatformProperties(String rHome) throws ApplicationException {

		logger.info("Loading platforms, regex expressions , deployment and retrieval data ,and IPlatformAgents");
		File registryHomeDir = new File(rHome);

		if (!registryHomeDir.exists()) {
			throw new ApplicationException(ErrorCode.REGISTRY_HOME_DOES_NOT_EXIST, "registryhome directory does not exist.");
		}

		this.registryHome = rHome;

		File userAgentProps = new File(registryHomeDir, "appdownload.properties");
		if (!userAgentProps.exists()) {
			throw new ApplicationException(ErrorCode.CONFIGURATION_FILE_NOT_FOUND, "appdownload.properties not found");
		}

		FileInputStream fis = null;
		Properties props = new Properties();
		try {
			fis = new FileInputStream(userAgentProps);
			props.load(fis);

			Set keys = props.keySet();

			for (final Object o : keys) {
				String propKey = (String) o;
				String agentClass = null;

				// Only keys that contain ".agent" name agents, and the platform is the text before
				// the first match. "ios.agent" maps to "IOS" after upper-casing, and keys without
				// the marker are skipped.
				int agentIndex = propKey.indexOf(".agent");
				if (agentIndex == -1)
					continue;
				
				String platform = propKey.substring(0, agentIndex);
				agentClass = props.getProperty(propKey);

				if (agentClass == null || agentClass.length() == 0) {
					continue;
				}

				logger.info("Loading agent:" + agentClass);
				
				Class clazz = Class.forName(agentClass);
				IPlatformAgent agent = null;
				// The class is checked before instantiation, so a class that does not implement
				// IPlatformAgent is logged and skipped without failing the load.
				if (IPlatformAgent.class.isAssignableFrom(clazz)) {
					agent = (IPlatformAgent) clazz.newInstance();
				} else {
					logger.warn("Agent Implementation " + agentClass + " does not implement IPlatformAgent");
					continue;
				}

				// The proxy is built only after the agent has run these load and init calls,
				// because loadPlatformProxy resolves agent.getRegistry() against the registry
				// home.
				agent.loadRegexProperties(props);
				agent.loadFolderProperties(props);
				agent.loadRegistryProperties();
				agent.init();
				platform = platform.toUpperCase();
				PlatformProxy pProxy = loadPlatformProxy(agent);
				agent.setPlatformProxy(pProxy);
				// Map keys are upper-case, so lookups through getIPlatformAgent and reloadRegistry
				// must use the upper-cased name.
				agentMap.put(platform, agent);
				
				addPlatform(platform);
			}
			// Trims the platform list so that every name in it has an agent in the map.
			platforms.retainAll(agentMap.keySet());
			
			String loadDesktopAgent = props.getProperty("loadDesktopAgent", "false");
			if (Boolean.valueOf(loadDesktopAgent)) {
				// The default desktop agent goes into the map after the trim, so it can be looked
				// up but never appears in getPlatforms.
				agentMap.put("DEFAULT_DESKTOP", new DefaultDesktopAgent());
			}
		} catch (FileNotFoundException fne) {
			throw new ApplicationException(ErrorCode.APPDOWNLOAD_PROPERTIES_DOES_NOT_EXIST, "appdownload.properties does not exist", fne);
		} catch (IOException ie) {
			throw new ApplicationException("Error ocurred while reading " + userAgentProps.getPath());
		} catch (ClassNotFoundException ce) {
			throw new ApplicationException("Could not load agent class", ce);
		} catch (IllegalAccessException iae) {
			throw new ApplicationException("Could not instantiate agent class", iae);
		} catch (InstantiationException ie) {
			throw new ApplicationException("Could not instantiate agent class", ie);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ie) {
				logger.error("Error closing the input stream");
			}
		}
	}

	private PlatformProxy loadPlatformProxy(IPlatformAgent agent) throws ApplicationException {
		
		String rHome = getRegistryHome();
		if (rHome == null) {
			logger.error("System property registry.home not specified");
			throw new ApplicationException(ErrorCode.REGISTRY_HOME_PROPERTY_NOT_FOUND, "System property registry.home not specified");
		}
		File registryHomeDir = new File(rHome);
		if (!registryHomeDir.exists()) {
			logger.error("registryhome directory does not exist.");
			throw new ApplicationException(ErrorCode.REGISTRY_HOME_DOES_NOT_EXIST, "registryhome directory does not exist.");
		}
		File f = new File(registryHomeDir, agent.getRegistry());
		Platform p = loadRegistry(f);
		PlatformProxy pproxy = new PlatformProxy(p);
		// The file timestamp recorded here is the baseline that reloadRegistry compares against.
		pproxy.setLastModified(f.lastModified());
		return pproxy;
	}

	public Platform loadRegistry(File registry) throws ApplicationException {
		FileInputStream fis = null;
		Platform platform = null;
		logger.info("Loading registry: " + registry.getPath());
		try {
			fis = new FileInputStream(registry);
			platform = loadRegistry(fis);
		} catch(FileNotFoundException fnf) {
			logger.error("Could not find registry:" + registry.getPath());
			throw new ApplicationException(ErrorCode.REGISTRY_NOT_FOUND,"Could not find registry:" + registry.getPath(), fnf ) ;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.error("Error closing the input stream");
				}
			}
		}
		
		return platform;
	}
	
	/**
	 * This overload does not close the stream. The File overload above closes it in its finally
	 * block.
	 */
	public Platform loadRegistry(InputStream registryStream) throws ApplicationException {
		Platform platform = null;
		try {
			JAXBContext context = JAXBContext.newInstance(Platform.class);
			Unmarshaller um = context.createUnmarshaller();
			platform = (Platform) um.unmarshal(registryStream);
			
		} catch (JAXBException e) {
			logger.error("Error occurred while loading registry", e);
			throw new ApplicationException(ErrorCode.REGISTRY_NOT_PARSED, "Error occurred while loading registry", e);
		} 
		
		return platform;
	}

	public void reloadRegistry(String platform) throws ApplicationException {
		
		String rHome = getRegistryHome();
		File registryHomeDir = new File(rHome);

		if (!registryHomeDir.exists()) {
			throw new ApplicationException(ErrorCode.REGISTRY_HOME_DOES_NOT_EXIST, "Registry Home directory does not exist.");
		}

		// The registry file name comes from the agent, resolved against the current registry home.
		File registry = new File(rHome, RegistryUtil.getInstance().getIPlatformAgent(platform).getRegistry());
		IPlatformAgent agent = agentMap.get(platform);
		PlatformProxy pproxy = agent.getPlatformProxy();
		long lastModified = registry.lastModified();
		// Fast check without a lock: an unchanged or older file returns at once and never blocks
		// readers.
		if (lastModified <= pproxy.getLastModified()) {
			return;
		}
		try {
			// Holding the write lock makes the recheck, parse and swap one step for readers.
			// Parsing happens while readers of this platform are blocked.
			pproxy.wlock.lock();
			// Check again for the lastModified as the registry may have been
			// modified by a different thread
			if (lastModified > pproxy.getLastModified()) {
				if (isDebugEnabled) {
					logger.debug("Reloading the registry:" + registry.getPath());
				}
				Platform pform = loadRegistry(registry);
				pproxy.setPlatform(pform);
				pproxy.setLastModified(lastModified);
			} else {
				if (isDebugEnabled) {
					logger.debug("registry:" + registry.getPath() + " did not change");
				}
			}

		} finally {
			pproxy.wlock.unlock();
		}

	}

	public List<String> getPlatforms() {
		return platforms;
	}

	public IPlatformAgent getIPlatformAgent(String platform) {
		return agentMap.get(platform);
	}

}
