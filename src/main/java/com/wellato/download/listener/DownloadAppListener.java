/*
 * Sets up logging and finds the registry directory when the web application starts, then starts
 * the registry. contextInitialized runs initLog4j first, and only after it asks RegistryUtil for
 * its singleton. initLog4j stores the resolved directory, region included, in the static
 * downloadRegistryHome, and RegistryUtil.init reads that value back. If logging setup fails, the
 * error goes to stderr and the registry is still loaded.
 */
package com.wellato.download.listener;

import com.wellato.download.core.ApplicationException;
import com.wellato.download.core.ErrorCode;
import com.wellato.download.util.LogUtil;
import com.wellato.download.util.RegistryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DownloadAppListener implements ServletContextListener {

	private static final Logger logger = Logger.getLogger(DownloadAppListener.class);
	private static final String LOG4J_CONFIG_FILENAME = "log4j.properties";
	/**
	 * Holds registry.home as read at class load. initLog4j overwrites it with the resolved
	 * directory, region included, and RegistryUtil.init reads it back through
	 * getDownloadRegistryHome.
	 */
	private static String downloadRegistryHome = System.getProperty(RegistryUtil.REGISTRYHOME);

	public void contextInitialized(ServletContextEvent sce) {
		try {
			ServletContext servletContext = sce.getServletContext();
			initLog4j(servletContext);
		} catch (ApplicationException ae) {
			// Log4j may not be configured at this point, so the failure is printed to stderr
			// instead of through the logger.
			ae.printStackTrace(System.err);
		}

		// This runs after initLog4j so that downloadRegistryHome already holds the directory with
		// the region added when RegistryUtil.init reads it.
		try {
			logger.info("Initialiazing RegistryUtil.");
			// Load the registry util at start up
			RegistryUtil.getInstance();
		} catch (ApplicationException ae) {
			LogUtil.logError(logger, ae);
		}
	}
	
	/**
	 * Resolves the config directory from registry.home, or failing that from middleware.home. A
	 * "region" init parameter adds a subdirectory: registry.home=/r with region=eu gives /r/eu.
	 * With neither property set it throws 15001.
	 */
	private void initLog4j(ServletContext servletContext) throws ApplicationException {
		String configPropDirName = System.getProperty(RegistryUtil.REGISTRYHOME);
		String region = servletContext.getInitParameter("region");
		if (configPropDirName == null) {
			// Fallback branch: the directory is built under middleware.home. The region goes
			// before the fixed suffix, so middleware.home=/m with region=eu gives
			// /m/eu/middleware/middleware-bootconfig/downloadHome.
			String middlewareHome = System.getProperty("middleware.home");
			if (region != null) {
				System.out.println("Obtained the region as : " +region);
				if (middlewareHome != null) {
					middlewareHome = new StringBuilder(middlewareHome ).append(File.separator).append(region).toString();
				}
			}
			if (middlewareHome != null) {
				String registryHome = new StringBuilder(middlewareHome).append(File.separator)
						.append("middleware").append(File.separator)
						.append("middleware-bootconfig").append(File.separator)
						.append("downloadHome").toString();
				// Publishes the derived path as registry.home for later readers of the property.
				// The registry.home branch below leaves the property unchanged and adds the region
				// only to the local value.
				System.setProperty(RegistryUtil.REGISTRYHOME, registryHome);
				configPropDirName = registryHome;
			}
		} else {
			if (region != null) {
				System.out.println("Obtained the region as :" +region);
				if (configPropDirName != null ) {
					configPropDirName = new StringBuilder(configPropDirName).append(File.separator).append(region).toString();
				}
			}
		} 

		// Assigned before the null check, so a failed lookup leaves the shared field null, and
		// RegistryUtil.init then falls back to its own lookup.
		downloadRegistryHome = configPropDirName;
		if (configPropDirName == null) {
			throw new ApplicationException(ErrorCode.REGISTRY_HOME_PROPERTY_NOT_FOUND, "System property registry.home not specified");
		}
		File configPropDir = new File(configPropDirName);
		// A missing directory is not an error here: log4j falls back to its basic console setup
		// and the method returns without reading a file.
		if (!configPropDir.exists()) {
			System.out.println("Directory " + configPropDirName
					+ " does not exist. Loading the default log4j configuration.");
			BasicConfigurator.configure();
			return;
		}

		Properties log4jProps = new Properties();
		File log4jConfigFile = new File(configPropDir, LOG4J_CONFIG_FILENAME);
		InputStream configResourceStream = null;
		System.out.println("Log4j Properties file is loading from " +log4jConfigFile);
		try {
			configResourceStream = new FileInputStream(log4jConfigFile);

			log4jProps.load(configResourceStream);

			// ndc.delimiter is an entry of this application, not of log4j. It is applied before
			// PropertyConfigurator so that LogUtil.buildNDC uses it from the first request.
			String ndcDelimiter = log4jProps.getProperty("ndc.delimiter");
			if (ndcDelimiter != null) {
				LogUtil.setNDCDelimiter(ndcDelimiter);
			}

			PropertyConfigurator.configure(log4jProps);
		} catch (FileNotFoundException ex) {
			System.err.println("Error loading the log4j configuration - " + log4jConfigFile.getAbsolutePath());
			ex.printStackTrace(System.err);
			System.err.println("Loading the default log4j configuration.");
			BasicConfigurator.configure();
		} catch (IOException ex) {
			System.err.println("Error reading the log4j configuration - " + log4jConfigFile.getAbsolutePath());
			ex.printStackTrace(System.err);
			System.err.println("Loading the default log4j configuration.");
			BasicConfigurator.configure();
		} finally {
			try {
				if (configResourceStream != null)
					configResourceStream.close();
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}
		}

	}

	/**
	 * No teardown: the RegistryUtil singleton and the log4j configuration set at startup stay in
	 * place.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent sce) {

	}

	/**
	 * @return the downloadRegistryHome
	 */
	public static String getDownloadRegistryHome() {
		return downloadRegistryHome;
	}

}
