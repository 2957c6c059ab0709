package com.wellato.download;

import static com.wellato.download.DownloadJobsTest.ANDROID;
import static com.wellato.download.DownloadJobsTest.PREFIX;
import static com.wellato.download.DownloadJobsTest.assertRedirect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellato.download.WebAppServer.Response;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Starting the app before its registry home is there. */
public class RegistryStartupTest {

    static void assertErrorPage(Response response) {
        assertEquals(200, response.status);
        assertTrue(response.body, response.body.contains("<title>Download</title>"));
    }

    @Test
    public void theRegistryLoadsOnceItsHomeIsThere() throws Exception {
        // Neither registry.home nor middleware.home: the app still starts and shows the error page
        WebAppServer app = new WebAppServer(null);
        try {
            assertErrorPage(app.get("/download", ANDROID));
        } finally {
            app.stop();
        }
        // A registry home that appears after startup, without USERAGENT.xml: the next request loads it
        File home = new File(Files.createTempDirectory("late").toFile(), "registry");
        app = new WebAppServer(home);
        try {
            assertErrorPage(app.get("/download", ANDROID));
            WebAppServer.copyRegistry(home.toPath());
            Files.delete(new File(home, "USERAGENT.xml").toPath());
            assertRedirect(PREFIX + "android/WellatoApp.apk", app.get("/download", ANDROID));
        } finally {
            app.stop();
        }
    }
}
