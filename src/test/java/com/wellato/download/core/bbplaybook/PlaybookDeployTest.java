/*
 * Tests the PlayBook deploy page and DeployerUtil against a separate Java process run from
 * stubs/PlaybookTablet.java. That process accepts one password, allows two failed logins and saves
 * installed bars in a temporary folder. Setup launches it, waits until its log says it is
 * listening, and only then starts the web app. Most tests post the login form through the app,
 * while assertDeployFails calls DeployerUtil directly. The last test checks PwCrypto's hashing on
 * its own, without any network.
 */
package com.wellato.download.core.bbplaybook;

import static com.wellato.download.DownloadJobsTest.PLAYBOOK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellato.download.WebAppServer;
import com.wellato.download.core.ApplicationException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The PlayBook deploy job through /playbook/deploy, with the tablet stand-in running on
 * 127.0.0.1:443, and the login and install branches it rests on. The methods run in name order:
 * the stand-in counts failed logins across them, and the last one stops it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaybookDeployTest {

    /**
     * Passed to the tablet process as tablet.password. Deploys with it succeed until the
     * failed-attempt limit is reached.
     */
    static final String PASSWORD = "s3cret";

    static WebAppServer app;
    static Process tablet;
    static File tabletDir;
    static File tabletLog;

    @BeforeClass
    public static void start() throws Exception {
        tabletDir = Files.createTempDirectory("tablet").toFile();
        tabletLog = new File(tabletDir, "tablet.log");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Runs the single Java source file directly with the JDK launcher, and tablet.attempts=2
        // sets the limit that the d test expects. All of its output goes to tablet.log, which both
        // the startup wait and the install check read.
        tablet = new ProcessBuilder(java, "-Dtablet.password=" + PASSWORD, "-Dtablet.attempts=2",
                "-Dtablet.dir=" + tabletDir, "stubs/PlaybookTablet.java")
                .redirectErrorStream(true).redirectOutput(tabletLog).start();
        // Polls the log every 200 ms for up to 60 seconds. A process that exits early fails at
        // once, with its log as the message.
        long deadline = System.currentTimeMillis() + 60000;
        while (!tabletLog().contains("listening")) {
            if (!tablet.isAlive() || System.currentTimeMillis() > deadline) {
                fail("the tablet stand-in did not start: " + tabletLog());
            }
            Thread.sleep(200);
        }
        // The web app starts only after the tablet is listening, so the first deploy does not race
        // the tablet's startup.
        app = new WebAppServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        // destroy has no effect on a process that has already ended, as it has after the e test.
        tablet.destroy();
        app.stop();
    }

    static String tabletLog() throws Exception {
        return new String(Files.readAllBytes(tabletLog.toPath()), StandardCharsets.UTF_8);
    }

    static String deploy(String password) throws Exception {
        String page = app.post("/playbook/deploy", PLAYBOOK, "username=dev&passwd=" + password + "&appid=WellatoApp").body;
        // The result page carries its message in the first p element, and this returns that text,
        // e.g. "Successfully deployed Application" or a "15010:" error.
        return page.substring(page.indexOf("<p>") + 3, page.indexOf("</p>"));
    }

    /**
     * Zips the given entries into a temporary .bar file and passes it to DeployerUtil directly,
     * skipping the web page. The checked message is the exception's own text, which already
     * includes the 15010 prefix.
     */
    static void assertDeployFails(String expectedMessage, Map<String, String> manifest) throws Exception {
        File bar = File.createTempFile("app", ".bar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bar))) {
            for (Map.Entry<String, String> entry : manifest.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        Deployable deployable = new Deployable();
        deployable.setPassword(PASSWORD);
        deployable.setDeployableBar(bar);
        deployable.setTargetHost("localhost");
        try {
            new DeployerUtil().deployApp(deployable);
            fail("the deploy must fail");
        } catch (ApplicationException expected) {
            assertEquals(expectedMessage, expected.getMessage());
        }
    }

    @Test
    public void a_loginFormPostsBackWithTheAppId() throws Exception {
        // A GET shows the login form. The form must post back to the same path and carry appid as
        // a field, as deploy() relies on.
        String form = app.get("/playbook/deploy?appid=WellatoApp", PLAYBOOK).body;
        assertTrue(form, form.contains("action=\"/playbook/deploy\""));
        assertTrue(form, form.contains("name=\"appid\" value=\"WellatoApp\""));
        assertTrue(form, form.contains("name=\"username\"") && form.contains("name=\"passwd\""));
    }

    @Test
    public void b_deploysTheBarToTheTablet() throws Exception {
        // Success also needs the tablet's log line and a byte-for-byte copy of
        // registry/WellatoApp.bar saved under its package id.
        assertEquals("Successfully deployed Application", deploy(PASSWORD));
        assertTrue(tabletLog(), tabletLog().contains("installed package_id=com.wellato.app package_name=WellatoApp"));
        assertArrayEquals(Files.readAllBytes(new File("registry/WellatoApp.bar").toPath()),
                Files.readAllBytes(new File(tabletDir, "com.wellato.app.bar").toPath()));
    }

    @Test
    public void c_installFailsForABarWithoutPackageAttributesOrManifest() throws Exception {
        // Both bars fail with code 15010: the first with the text that comes from the manifest
        // lacking package attributes, the second with the tablet's install error.
        assertDeployFails("15010:Text may not be null", Map.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n"));
        // No manifest, no package parts: the tablet answers an Error: line
        assertDeployFails("15010:Error occurred while installing application", Map.of("app.txt", "x"));
    }

    @Test
    public void d_wrongPasswordIsDeniedUntilTooManyAttempts() throws Exception {
        // The first wrong password is counted as 1 of 2. The second reaches the limit, and after
        // that even the right password is refused with the same message.
        assertEquals("15010:Authentication failed. There have been 1 of 2 failed attempts.", deploy("wrong"));
        String tooMany = "15010:Authentication failed. There have been too many failed attempts (2). Please enter "
                + "your password on the device to reset the failed attempts count and try again.";
        assertEquals(tooMany, deploy("wrong"));
        assertEquals(tooMany, deploy(PASSWORD));
    }

    @Test
    public void e_refusedWhenTheTabletIsDown() throws Exception {
        // Stops the tablet, so the next deploy finds nothing listening. The message keeps the
        // 15010 prefix and contains "refused" from the failed connection.
        tablet.destroy();
        tablet.waitFor();
        String message = deploy(PASSWORD);
        assertTrue(message, message.startsWith("15010:") && message.contains("refused"));
    }

    @Test
    public void pwCryptoV1HashAndSaltDecoding() throws Exception {
        // Builds the expected v1 value by hand: first the SHA-1 of the password, then the SHA-1 of
        // the challenge followed by that hash, written as upper-case hex.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] passwordHash = sha1.digest("pw".getBytes());
        sha1.update("CH".getBytes());
        StringBuilder v1 = new StringBuilder();
        for (byte b : sha1.digest(passwordHash)) {
            v1.append(String.format("%02X", b));
        }
        // With ALGORITHM_SHA1_V1, the salt "00" and count 1 give exactly that two-step digest.
        assertEquals(v1.toString(), PwCrypto.hashAndEncode("pw", PwCrypto.ALGORITHM_SHA1_V1, "00", 1, "CH"));

        // A hex salt with its high bit set or with leading zeros gives the same 8 bytes
        byte[] salt = { (byte) 0x80, 1, 2, 3, 4, 5, 6, 7 };
        assertEquals(PwCrypto.hashAndEncode("pw".getBytes(), 2, salt, 3, "CH".getBytes()),
                PwCrypto.hashAndEncode("pw", 2, "8001020304050607", 3, "CH"));
        // "00FF" is two bytes of hex, yet it must equal the eight-byte array ending in 0xFF, so
        // short hex is filled with leading zero bytes up to eight.
        byte[] shortSalt = { 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF };
        assertEquals(PwCrypto.hashAndEncode("pw".getBytes(), 1, shortSalt, 2, "CH".getBytes()),
                PwCrypto.hashAndEncode("pw", 1, "00FF", 2, "CH"));
        // A count below one still hashes once
        assertEquals(PwCrypto.hashAndEncode("pw", 2, "01", 1, ""), PwCrypto.hashAndEncode("pw", 2, "01", 0, ""));
    }
}
