/*
 * Checks two registry paths against the running web app. The desktop agent's lookup by platform
 * and device name must give the same link that /download redirects to for the matching user agent.
 * A change written through an agent's PlatformProxy must reach the registry file and be served on
 * the next request. Both tests share one server and the RegistryUtil instance, set up once for the
 * class.
 */
package com.wellato.download;

import static org.junit.Assert.assertEquals;

import com.wellato.download.util.PlatformProxy;
import com.wellato.download.util.RegistryUtil;
import com.wellato.download.util.agents.DefaultDesktopAgent;
import com.wellato.download.util.agents.IPlatformAgent;
import com.wellato.download.util.agents.dataobject.DesktopDeviceObject;
import com.wellato.download.util.registry.Platform;

import java.io.File;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The desktop lookup by device name and the saving of an edited registry, on a copy of registry/. */
public class DesktopAndRegistryWriteTest {

    static WebAppServer app;
    static RegistryUtil registry;

    @BeforeClass
    public static void start() throws Exception {
        app = new WebAppServer();
        // This runs after the WebAppServer constructor has pointed registry.home at the copied
        // folder.
        registry = RegistryUtil.getInstance();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    static String download(String userAgent) throws Exception {
        // Returns only the Location header of the redirect, so the assertions compare URLs. An
        // answer without a Location header gives null.
        return app.get("/download?appid=WellatoApp", userAgent).location;
    }

    @Test
    public void desktopLookupByDeviceNameGetsTheDevicesDownload() throws Exception {
        DefaultDesktopAgent desktop = (DefaultDesktopAgent) registry.getIPlatformAgent("DEFAULT_DESKTOP");
        assertEquals(download(DownloadJobsTest.J2ME), desktop.getDownloadableLink(
                new DesktopDeviceObject("J2ME").setDeviceName("Nokia 6300").setAppId("WellatoApp")));
        assertEquals(download(DownloadJobsTest.WINDOWS), desktop.getDownloadableLink(
                new DesktopDeviceObject("WINDOWS").setDeviceName("PC").setAppId("WellatoApp")));
        assertEquals(download(DownloadJobsTest.BLACKBERRY_9700), desktop.getDownloadableLink(
                new DesktopDeviceObject("BLACKBERRY").setDeviceName("9700").setOsVersion("5.0.0").setAppId("WellatoApp")));
        assertEquals(DownloadJobsTest.PREFIX + "android/WellatoApp.apk",
                desktop.getDownloadableLink(new DesktopDeviceObject("ANDROID").setAppId("WellatoApp")));
        // ANDROID_TABLET is expected to match the phone user agent with type=tab, the request that
        // selects the Android tablet download.
        assertEquals(app.get("/download?type=tab&appid=WellatoApp", DownloadJobsTest.ANDROID).location,
                desktop.getDownloadableLink(new DesktopDeviceObject("ANDROID_TABLET").setAppId("WellatoApp")));
        // Incomplete: no app id, or a device that USERAGENT.xml does not name
        assertEquals("", desktop.getDownloadableLink(new DesktopDeviceObject("ANDROID")));
        assertEquals("", desktop.getDownloadableLink(new DesktopDeviceObject("ANDROID_TABLET")));
        assertEquals("", desktop.getDownloadableLink(
                new DesktopDeviceObject("J2ME").setDeviceName("Unknown phone").setAppId("WellatoApp")));
    }

    @Test
    public void writeRegistrySavesTheEditedRegistry() throws Exception {
        // The file is in this class's temporary copy, so the edit below never touches the shipped
        // registry/ folder.
        File file = new File(app.registryHome, "ANDROID.xml");
        Platform expected = registry.loadRegistry(file);
        // The expected tree is a fresh load with the same edit applied, so the comparison shows
        // that writeRegistry saved the proxy's change and nothing else.
        expected.getApp().get(0).addVersion("3.0");

        IPlatformAgent android = registry.getIPlatformAgent("ANDROID");
        PlatformProxy proxy = android.getPlatformProxy();
        proxy.getApps().get(0).addVersion("3.0");
        // The second loadRegistry below reads the file back from disk, not from the proxy in
        // memory.
        android.writeRegistry(proxy);

        assertEquals(xml(expected), xml(registry.loadRegistry(file)));
        // The app serves version 3.0 without a restart, so the written file is picked up by the
        // next request.
        assertEquals(DownloadJobsTest.PREFIX + "3.0/android/WellatoApp.apk",
                app.get("/download?appversion=3.0", DownloadJobsTest.ANDROID).location);
    }

    static String xml(Platform platform) throws Exception {
        StringWriter out = new StringWriter();
        // Marshalling both trees with the same JAXB setup gives comparable text, so the check
        // covers every attribute and the element order fixed by Platform's propOrder.
        JAXBContext.newInstance(Platform.class).createMarshaller().marshal(platform, out);
        return out.toString();
    }
}
