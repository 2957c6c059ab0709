/*
 * Unit tests of BlackBerryAgent and VersionComparator on the shipped registry/BLACKBERRY.xml, with
 * no server. They cover parsing BlackBerry user agents, choosing a device file by model and OS
 * version, building the URL, and the app id and version checks. Each test gets a fresh load of the
 * registry behind a PlatformProxy, so tests that add devices or remove versions change only their
 * own copy.
 */
package com.wellato.download.util.agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellato.download.core.ApplicationException;
import com.wellato.download.util.PlatformProxy;
import com.wellato.download.util.RegistryUtil;
import com.wellato.download.util.VersionComparator;
import com.wellato.download.util.registry.App;
import com.wellato.download.util.registry.Device;
import com.wellato.download.util.registry.Platform;

import java.io.File;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/** The rules the download jobs rest on: BlackBerry parsing and matching, versions, app checks. */
public class AgentRulesTest {

    private BlackBerryAgent blackBerry;
    private Platform platform;

    @Before
    public void loadShippedBlackBerryRegistry() throws Exception {
        // A plain RegistryUtil is used rather than the shared instance, and the file is read again
        // before every test. The agent sees edits made to this platform tree, which the device
        // tests rely on.
        platform = new RegistryUtil().loadRegistry(new File("registry/BLACKBERRY.xml"));
        blackBerry = new BlackBerryAgent();
        blackBerry.init();
        blackBerry.setPlatformProxy(new PlatformProxy(platform));
    }

    @Test
    public void blackBerryUserAgentsGiveModelAndOsVersion() {
        Properties classic = blackBerry.parseClientInfo("BlackBerry9700/5.0.0.351 Profile/MIDP-2.1 Configuration/CLDC-1.1");
        assertEquals("9700", classic.getProperty("model"));
        assertEquals("5.0.0.351", classic.getProperty("osVersion"));

        Properties webkit = blackBerry.parseClientInfo(
                "Mozilla/5.0 (BlackBerry; U; BlackBerry 9800; en) AppleWebKit/534.1+ (KHTML, like Gecko) Version/6.0.0.141 Mobile Safari/534.1+");
        assertEquals("9800", webkit.getProperty("model"));
        assertEquals("6.0.0.141", webkit.getProperty("osVersion"));

        // Only the model can be read here
        Properties modelOnly = blackBerry.parseClientInfo("Opera/9.80 (BlackBerry 9900; Opera Mini/7.0)");
        assertEquals("9900", modelOnly.getProperty("model"));
        assertNull(modelOnly.getProperty("osVersion"));
    }

    @Test
    public void blackBerryDeviceMatchByIdAndSeriesUnderAllowedOsEntries() throws Exception {
        // Exact id: the last OS entry that allows the version wins
        assertEquals("blackberry/A-9700-os45.jad", blackBerry.getDownloadableByDeviceModel("9700", "4.6", "A"));
        assertEquals("blackberry/A-9700.jad", blackBerry.getDownloadableByDeviceModel("9700", "5.0.0.351", "A"));
        // Series 98xx
        assertEquals("blackberry/A-98xx.jad", blackBerry.getDownloadableByDeviceModel("9810", "5.1", "A"));
        assertEquals("blackberry/A-98xx-os6.jad", blackBerry.getDownloadableByDeviceModel("9800", "6.0.0.141", "A"));
        // 99xx is listed from OS 7.0 only
        assertEquals("", blackBerry.getDownloadableByDeviceModel("9900", "6.0", "A"));
        assertEquals("blackberry/A-99xx-os7.jad", blackBerry.getDownloadableByDeviceModel("9900", "7.1", "A"));
        // Without an OS version every entry counts
        assertEquals("blackberry/A-99xx-os7.jad", blackBerry.getDownloadableByDeviceModel("9900", null, "A"));
        // The full URL: prefix, version path, file
        assertEquals("https://downloads.example.com/2.0/blackberry/WellatoApp-9700.jad",
                blackBerry.getDownloadableUrl("9700", "5.0", "WellatoApp", "2.0"));
        // Version 3.0 is not listed for WellatoApp, so the URL is empty rather than falling back
        // to the unversioned file.
        assertEquals("", blackBerry.getDownloadableUrl("9700", "5.0", "WellatoApp", "3.0"));
        // A more specific series wins over a generic one
        Device generic = new Device();
        // 9810 matches both 9xxx, with one fixed digit, and 98xx, with two. 98xx must still win
        // although 9xxx is inserted first in the same OS entry.
        generic.setDeviceId("9xxx");
        generic.setDownloadableApp("blackberry/${appid}-9xxx.jad");
        platform.getOs().get(1).getDevices().add(0, generic);
        assertEquals("blackberry/A-98xx.jad", blackBerry.getDownloadableByDeviceModel("9810", "5.1", "A"));
    }

    @Test
    public void aSeriesMatchWithoutDownloadableIsAnError() {
        // A 97xx series entry without a file, added to the first OS entry, makes the lookup for
        // 9720 throw an ApplicationException naming the entry, instead of returning empty.
        Device broken = new Device();
        broken.setDeviceId("97xx");
        platform.getOs().get(0).getDevices().add(broken);
        try {
            blackBerry.getDownloadableByDeviceModel("9720", "4.6", "A");
            fail("a series entry without a file must fail the lookup");
        } catch (ApplicationException expected) {
            assertTrue(expected.getMessage().contains("97xx"));
        }
    }

    @Test
    public void versionComparatorComparesFieldByFieldAsNumbers() {
        VersionComparator comparator = new VersionComparator();
        assertTrue(comparator.compare("4.5", "5.0.0.351") < 0);
        assertTrue(comparator.compare("10.0", "9.9") > 0);
        assertTrue(comparator.compare("6.0.0.141", "6.0.0.20") > 0);
        assertEquals(0, comparator.compare("5.0", "5.0.0.0"));
        // A single field is not a version: it sorts after the valid ones, on either side
        assertEquals(1, comparator.compare("7", "5.0"));
        assertEquals(-1, comparator.compare("5.0", "7"));
        assertEquals(0, comparator.compare("7", ""));
    }

    @Test
    public void appAndVersionChecks() throws Exception {
        App app = platform.getApp().get(0);
        // Returns the id when the registry lists the app, and null otherwise.
        assertEquals("WellatoApp", blackBerry.validateAppId("WellatoApp"));
        assertNull(blackBerry.validateAppId("Other"));
        // The result is the path segment for the URL: empty for no version, "2.0/" for a listed
        // version, and null for an unlisted one.
        assertEquals("", blackBerry.validateVersion(app, null));
        assertEquals("", blackBerry.validateVersion(app, ""));
        assertEquals("2.0/", blackBerry.validateVersion(app, "2.0"));
        assertNull(blackBerry.validateVersion(app, "3.0"));
        // After 1.0 and 2.0 are removed, the same 3.0 request gives the empty segment instead of
        // null.
        app.removeVersion("1.0");
        app.removeVersion("2.0");
        assertEquals("", blackBerry.validateVersion(app, "3.0"));
        // Without an app id the default app stands in for ${appid}
        assertEquals("WellatoApp.jad", blackBerry.replaceAppToken("${appid}.jad", null));
    }
}
