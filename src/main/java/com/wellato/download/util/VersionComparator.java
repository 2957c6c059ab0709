package com.wellato.download.util;

import com.wellato.download.core.ApplicationException;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Orders dotted numeric version strings field by field, and the result is positive when the first
 * argument is the newer one.
 */
public class VersionComparator implements Comparator<String> {

	protected static final String MAJOR = "major";
	protected static final String MINOR = "minor";
	protected static final String PATCH = "patch";
	protected static final String REVISION = "revision";

	@Override
	public int compare(String currentVersion, String clientVersion) {

		try {
			Map<String, Integer> currentVersionMap = getVersion(currentVersion);
			Map<String, Integer> clientVersionMap = getVersion(clientVersion);

			// Compare Majors
			int majorComparison = currentVersionMap.get(MAJOR).compareTo(clientVersionMap.get(MAJOR));

			if (majorComparison != 0) {
				return majorComparison;
			}

			int minComparison = currentVersionMap.get(MINOR).compareTo(clientVersionMap.get(MINOR));

			if (minComparison != 0) {
				return minComparison;
			}

			int patchComparison = currentVersionMap.get(PATCH).compareTo(clientVersionMap.get(PATCH));

			if (patchComparison != 0) {
				return patchComparison;
			}

			int revisionComparison = currentVersionMap.get(REVISION).compareTo(clientVersionMap.get(REVISION));
			return revisionComparison;
		} catch (ApplicationException e) {
			// A version with fewer than two fields sorts after every valid one and equals another.
			return Boolean.compare(currentVersion.split("\\.").length < 2, clientVersion.split("\\.").length < 2);
		}

	}

	private Map<String, Integer> getVersion(String versionString) throws ApplicationException {
		
		String[] tokens = versionString.split("\\.");
		
		Map<String, Integer> versionMap = new HashMap<String, Integer>();
		if (tokens.length < 2)
			throw new ApplicationException("Invalid OS version");

		versionMap.put(MAJOR, Integer.parseInt(tokens[0]));
		versionMap.put(MINOR, Integer.parseInt(tokens[1]));

		if (tokens.length >= 3) {
			versionMap.put(PATCH, Integer.parseInt(tokens[2]));
		} else {
			versionMap.put(PATCH, 0);

		}
		if (tokens.length >= 4) {
			versionMap.put(REVISION, Integer.parseInt(tokens[3]));
		} else {
			versionMap.put(REVISION, 0);

		}

		return versionMap;

	}

}
