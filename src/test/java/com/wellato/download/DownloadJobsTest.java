/*
 * Drives /download end to end through a running copy of the web app, using one user-agent string
 * per device family, and checks the redirect each request gets or the page shown when there is no
 * file. The user agents, PREFIX and the assertion helpers are shared with the other test classes.
 * All tests share one server and one copied registry folder, so the IPAD.xml edit in
 * aChangedRegistryIsSeenOnTheNextRequest stays in place for the rest of the class.
 */
package com.wellato.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellato.download.WebAppServer.Response;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The device download jobs, through /download as web.xml maps it. */
public class DownloadJobsTest {

    /**
     * ANDROID_TABLET below differs from this string in the device name and in having no Mobile
     * token, and it is sent the tablet file.
     */
    static final String ANDROID = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * Android 4.4 is sent the legacy file through a custom pattern in the Android registry.
     */
    static final String ANDROID_4 = "Mozilla/5.0 (Linux; U; Android 4.4.2; en-us; Nexus 5) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
    static final String ANDROID_TABLET = "Mozilla/5.0 (Linux; Android 13; SM-X200) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1";
    static final String IPAD = "Mozilla/5.0 (iPad; CPU OS 16_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.6 Mobile/15E148 Safari/604.1";
    static final String WINDOWS = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    static final String J2ME = "Nokia6300/2.0 (05.00) Profile/MIDP-2.0 Configuration/CLDC-1.1";
    /**
     * Classic BlackBerry form: the model follows the name with no space, and the OS version
     * follows the slash.
     */
    static final String BLACKBERRY_9700 = "BlackBerry9700/5.0.0.351 Profile/MIDP-2.1 Configuration/CLDC-1.1";
    /**
     * WebKit BlackBerry form: the model follows "BlackBerry " and the OS version is the Version/
     * token.
     */
    static final String BLACKBERRY_9800 = "Mozilla/5.0 (BlackBerry; U; BlackBerry 9800; en) AppleWebKit/534.1+ (KHTML, like Gecko) Version/6.0.0.141 Mobile Safari/534.1+";
    /**
     * Public because PlaybookDeployTest, in another package, imports it.
     */
    public static final String PLAYBOOK = "Mozilla/5.0 (PlayBook; U; RIM Tablet OS 2.1.0; en-US) AppleWebKit/536.2+ (KHTML like Gecko) Version/7.2.1.0 Safari/536.2+";
    /**
     * No platform matches this desktop user agent, so requests with it get the 15007 error page.
     */
    static final String LINUX = "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0";
    /**
     * The URL prefix the shipped registry files give. Every expected redirect is this prefix plus
     * an optional version path and a file path.
     */
    static final String PREFIX = "https://downloads.example.com/";

    static WebAppServer app;

    @BeforeClass
    public static void start() throws Exception {
        app = new WebAppServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    /**
     * Only a 302 carries a Location header. Checking the status first makes a failed lookup show
     * up as a status mismatch rather than as a null location.
     */
    static void assertRedirect(String expected, Response response) {
        assertEquals(302, response.status);
        assertEquals(expected, response.location);
    }

    /**
     * When the platform is known but has no matching app or version, the answer is a 200 page, not
     * a redirect. The body is passed as the assertion message, so a failure prints the page.
     */
    static void assertNoApp(Response response) {
        assertEquals(200, response.status);
        assertTrue(response.body, response.body.contains("No application is available"));
    }

    @Test
    public void androidPhoneGetsItsDownloadVersionAndCustomPattern() throws Exception {
        // With no appid, the platform's default app is sent.
        assertRedirect(PREFIX + "android/WellatoApp.apk", app.get("/download", ANDROID));
        assertRedirect(PREFIX + "2.0/android/WellatoApp.apk", app.get("/download?appid=WellatoApp&appversion=2.0", ANDROID));
        // A version the app does not list gives the no-app page, not the unversioned file.
        assertNoApp(app.get("/download?appid=WellatoApp&appversion=9.9", ANDROID));
        assertRedirect(PREFIX + "android/WellatoApp-legacy.apk", app.get("/download?appid=WellatoApp", ANDROID_4));
        // A custom pattern with another app: that app's own prefix
        assertRedirect(PREFIX + "catalog/android/Catalog-legacy.apk", app.get("/download?appid=Catalog", ANDROID_4));
    }

    @Test
    public void androidWithTypeTabGetsTheTabletDownload() throws Exception {
        // type=tab turns the phone user agent into a tablet download. The tablet user agent below
        // gets the same file without the parameter.
        assertRedirect(PREFIX + "android-tablet/WellatoApp.apk", app.get("/download?type=tab", ANDROID));
        assertRedirect(PREFIX + "android-tablet/WellatoApp.apk", app.get("/download", ANDROID_TABLET));
    }

    @Test
    public void eachPlatformGetsItsOwnDownload() throws Exception {
        assertRedirect(PREFIX + "iphone/WellatoApp.ipa", app.get("/download", IPHONE));
        assertRedirect(PREFIX + "ipad/WellatoApp.ipa", app.get("/download", IPAD));
        assertRedirect(PREFIX + "windows/WellatoApp-setup.exe", app.get("/download", WINDOWS));
        assertRedirect(PREFIX + "j2me/WellatoApp-nokia.jad", app.get("/download", J2ME));
    }

    @Test
    public void blackBerryDevicesGetTheFileForModelAndOsVersion() throws Exception {
        assertRedirect(PREFIX + "blackberry/WellatoApp-9700.jad", app.get("/download", BLACKBERRY_9700));
        assertRedirect(PREFIX + "blackberry/WellatoApp-98xx-os6.jad", app.get("/download", BLACKBERRY_9800));
        // No space between the name and the model
        assertRedirect(PREFIX + "blackberry/WellatoApp-98xx-os6.jad", app.get("/download", BLACKBERRY_9800.replace("BlackBerry 9800", "BlackBerry9800")));
    }

    @Test
    public void playbookIsSentToTheDeployPage() throws Exception {
        // A PlayBook is redirected to the deploy page on this server with the appid carried over,
        // not to a file. Only the end of the path is checked because the host and port vary.
        Response response = app.get("/download?appid=WellatoApp", PLAYBOOK);
        assertEquals(302, response.status);
        assertTrue(response.location, response.location.endsWith("/playbook/deploy?appid=WellatoApp"));
    }

    @Test
    public void unknownAppAndErrorPages() throws Exception {
        assertNoApp(app.get("/download?appid=NoSuchApp", IPHONE));
        // A request without any User-Agent header gives error 15006. The unknown Linux agent gives
        // 15007, with or without an appid.
        assertTrue(app.get("/download", null).body.contains("Error:15006:"));
        assertTrue(app.get("/download", LINUX).body.contains("Error:15007:"));
        assertTrue(app.get("/download?appid=WellatoApp", LINUX).body.contains("Error:15007:"));
    }

    @Test
    public void platformParameterAndDeviceModelStandInForTheUserAgent() throws Exception {
        // The platform parameter names the registry directly, so an unknown desktop user agent
        // still gets the Android link.
        assertRedirect(PREFIX + "android/WellatoApp.apk", app.get("/download?platform=ANDROID&appid=WellatoApp", LINUX));
        // deviceModel is matched in place of the user agent, so "Android 4.4" picks the legacy
        // file, under the 2.0 version path.
        assertRedirect(PREFIX + "2.0/android/WellatoApp-legacy.apk",
                app.get("/download?platform=ANDROID&appid=WellatoApp&appversion=2.0&deviceModel=Android%204.4", LINUX));
    }

    @Test
    public void aChangedRegistryIsSeenOnTheNextRequest() throws Exception {
        // This first request proves that NewApp is unknown, so the later redirect can only come
        // from the edited file.
        assertNoApp(app.get("/download?appid=NewApp", IPAD));
        File registry = new File(app.registryHome, "IPAD.xml");
        String xml = new String(Files.readAllBytes(registry.toPath()), StandardCharsets.UTF_8);
        // Adds an app element just before the closing root tag. NewApp has its own urlPrefix,
        // which the expected redirect below starts with.
        Files.write(registry.toPath(), xml.replace("</platform>", "<app name=\"NewApp\" urlPrefix=\"" + PREFIX
                + "new/\"/></platform>").getBytes(StandardCharsets.UTF_8));
        // Sets the modification time five seconds in the future, so the edited file is dated
        // clearly later than the earlier read, even where file times are rounded.
        registry.setLastModified(System.currentTimeMillis() + 5000);
        assertRedirect(PREFIX + "new/ipad/NewApp.ipa", app.get("/download?appid=NewApp", IPAD));
    }

    @Test
    public void eachRequestWritesItsMetricsEntry() throws Exception {
        // The request is made only for its metrics entry, which is written to logs/metrics.log
        // under the registry home.
        app.get("/download?appid=Catalog", WINDOWS);
        String metrics = new String(Files.readAllBytes(new File(app.registryHome, "logs/metrics.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(metrics, metrics.contains("UA=" + WINDOWS + ";"));
        // An entry holds "UA=" plus the agent and a semicolon, and the appid followed by a
        // newline. Matching "appid=Catalog" with the newline means the name is not just the start
        // of a longer id.
        assertTrue(metrics, metrics.contains("appid=Catalog\n"));
    }
}
