/*
 * Binds one user-agent string and the comma-separated devices it applies to, storing the devices
 * as a list that DesktopDeviceObject.generateUserAgent searches by exact name.
 */
package com.wellato.download.util.registry.DatabaseRegistry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UserAgent")
public class UserAgent implements Serializable {

    private static final long serialVersionUID = 1L;
    private String UA;
    private String devices;
    private List<String> devicesAsList;

    public UserAgent() {
        devicesAsList = new ArrayList<String>();
    }

    @XmlAttribute(name = "UA")
    public String getUA() {
        return UA;
    }

    public void setUA(String UA) {
        this.UA = UA;
    }

    @XmlAttribute(name = "devices")
    public String getDevices() {
        // Rebuilds the attribute from the list, so "A,B" read in comes back as "A,B", and an empty
        // list gives null.
        if (devicesAsList.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (String device : devicesAsList) {
            builder.append(device);
            builder.append(",");
        }
        // remove last comma
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    public void setDevices(String devices) {
        this.devices = devices;
        if (devices == null || "".equals(UA)) {
            this.devicesAsList = new ArrayList<String>();
        }
        if (devices != null) {
            // Splitting "A,,B" keeps the empty middle entry, while trailing commas are dropped;
            // the copy into an ArrayList allows addDevice and removeDevice.
            String[] deviceArr = devices.split(",");
            this.devicesAsList = new ArrayList<>(Arrays.asList(deviceArr));
        }
    }

    public void addDevice(String device) {
        this.devicesAsList.add(device);
    }

    /**
     * The list returned is the stored one, so edits through it change what getDevices writes.
     */
    public List<String> getDevicesAsList() {
        return this.devicesAsList;
    }

    public void removeDevice(String device) {
        // Removes every occurrence, so all duplicates of the same device go.
        for (Iterator<String> itr = this.devicesAsList.iterator(); itr.hasNext();) {
            String v = itr.next();
            if (v.equals(device)) {
                itr.remove();
            }
        }
    }

}
