/*
 * JAXB-bound bean for one os element of a platform registry. It keeps the minVersion attribute as
 * the text read, and the device child elements as a list.
 */
package com.wellato.download.util.registry;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An OS entry of a platform registry: the lowest OS version it applies to and its devices.
 */
public class OS implements Serializable {

    private static final long serialVersionUID = 1L;
    private String minVersion;
    private List<Device> devices;

    @XmlAttribute(name = "minVersion")
    public String getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    /**
     * Each device child element becomes one list entry, in document order.
     */
    @XmlElement(name = "device")
    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    /**
     * Gives only minVersion, not the devices, so printing an OS entry stays one short line.
     */
    @Override
    public String toString() {
        return "OS minVersion=" + minVersion;
    }

}
