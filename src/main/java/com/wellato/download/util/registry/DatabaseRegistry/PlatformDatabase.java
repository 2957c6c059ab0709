/*
 * Root of the XML platform database, holding the list of UADatabase entries that
 * DesktopDeviceObject.generateUserAgent searches.
 */
package com.wellato.download.util.registry.DatabaseRegistry;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PlatformDatabase")
public class PlatformDatabase implements Serializable {

    private static final long serialVersionUID = 1L;
    private String platforms;

    private List<UADatabase> uaDatabase;

    public PlatformDatabase() {

    }

    @XmlElement(name = "UADatabase")
    public List<UADatabase> getUADatabase() {
        return uaDatabase;
    }

    public void setUADatabase(List<UADatabase> uaDatabase) {
        this.uaDatabase = uaDatabase;
    }

}
