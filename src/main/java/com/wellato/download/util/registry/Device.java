/*
 * Binds one device entry's id, supportstouch, downloadable, fallback and buildfor attributes as
 * strings through JAXB, with identity defined by the id alone.
 */
package com.wellato.download.util.registry;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

public class Device implements Serializable {

    private static final long serialVersionUID = 1L;
    private String deviceId;
    private String supportstouch;
    private String downloadableApp;
    private String fallBackApp;
    private String buildFor;

    @XmlAttribute(name = "id")
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @XmlAttribute(name = "supportstouch")
    public String getSupportsTouch() {
        return supportstouch;
    }

    public void setSupportsTouch(String supportstouch) {
        this.supportstouch = supportstouch;
    }

    @XmlAttribute(name = "downloadable")
    public String getDownloadableApp() {
        return downloadableApp;
    }

    public void setDownloadableApp(String downloadableApp) {
        this.downloadableApp = downloadableApp;
    }

    @XmlAttribute(name = "fallback")
    public String getFallBackApp() {
        return fallBackApp;
    }

    public void setFallBackApp(String fallBackApp) {
        this.fallBackApp = fallBackApp;
    }

    @XmlAttribute(name = "buildfor")
    public String getBuildFor() {
        return buildFor;
    }

    public void setBuildFor(String buildFor) {
        this.buildFor = buildFor;
    }

    /**
     * Uses only deviceId, matching equals, so devices with the same id hash alike even if other
     * attributes differ; deviceId must be set first or this throws NullPointerException.
     */
    @Override
    public int hashCode() {
        return deviceId.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Device)) {
            return false;
        }
        Device otherDevice = (Device)other;
        return deviceId.equals(otherDevice.getDeviceId());
    }

}
