/*
 * Handles Playbook clients with a single custom-pattern lookup on the registry platform, without
 * parsing a device model or OS version. substituteUserAgent replaces every user agent with one
 * fixed label, and getDownloadableApp adds the app id as a query parameter when it receives that
 * label. The result is the matched pattern's downloadable name. An unknown app or an unlisted
 * version returns "" even when a pattern matched.
 */
package com.wellato.download.util.agents;

import com.wellato.download.core.ApplicationException;
import com.wellato.download.util.PlatformProxy;
import com.wellato.download.util.registry.App;
import com.wellato.download.util.registry.CustomPattern;
import com.wellato.download.util.registry.Platform;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlackBerryPlaybookAgent extends AbstractPlatformAgent {

	/**
	 * The trailing group may repeat zero times, so "Playbook" in any case satisfies it on its own.
	 */
	private String regex = "((?i)Playbook)((?i)Blackberry)*";
	private Pattern platformIdentifier;

	@Override
	public void init() {
		this.platformIdentifier = Pattern.compile(this.regex);
	}

	@Override
	public void loadRegexProperties(Properties props) {
		// An empty props is not treated specially here; a missing "BLACKBERRY_PLAYBOOK.regex" key
		// keeps the current regex.
		String pregex = props.getProperty(this.getPlatform() + ".regex");
		regex = pregex == null ? regex : pregex;
	}

	@Override
	public String getPlatform() {
		return "BLACKBERRY_PLAYBOOK";
	}

	@Override
	public Pattern getPlatformRegexPattern() {
		return platformIdentifier;
	}

	@Override
	public String substituteUserAgent(String userAgent) {
		// Every user agent becomes the same fixed label, which getDownloadableApp recognises so it
		// can add the app id parameter.
		return "konydownload";
	}

	@Override
	public String getDownloadableApp(String useragent, String appid,
			String version) throws ApplicationException {
		
		PlatformProxy proxy = this.getPlatformProxy(); 
		Platform platform = proxy.getPlatform();
		// Reads the patterns from proxy.getPlatform(). The first pattern that finds a match in the
		// user agent wins; otherwise downloadable stays "".
		List<CustomPattern> custompatterns = platform.getPattern();
		Matcher matcher;
		CustomPattern cPattern;
		String downloadable = "";

		for(Iterator<CustomPattern> iterator = custompatterns.iterator();iterator.hasNext();) {
			cPattern = iterator.next();
			matcher = cPattern.getPattern().matcher(useragent);
			
			if(matcher.find()){
				downloadable = cPattern.getDownloadable();
				break;
			}
		}
		// Validate app-name
		List<App> appsList = proxy.getApps();
		if (appsList == null || appsList.size() == 0) {
			return "";
		}
		App appVal = validateAppEntry(appsList, appid);
		if (appVal == null) {
			return "";
		}
		// Validate app-version
		String validatedVersion = validateVersion(appVal, version);
		if (validatedVersion == null) {
			return "";
		}
		validatedVersion = validatedVersion.concat(this.getFolder()).concat(
				"/");

		// When no pattern matched, the "" has no placeholder and comes back unchanged.
		downloadable = replaceAppToken(downloadable, appid);
		// Only for the substituted label, when a pattern matched, is the app id added as a query
		// parameter, e.g. "x.bar?appid=a1".
		if ("konydownload".equals(useragent) && !"".equals(downloadable)) {
			downloadable = downloadable + "?appid=" + appid;
		}
		return downloadable;
	}

}
