/*
 * JAXB-bound bean for one named platform in the user-agent database. The name attribute fills
 * name, and each UserAgent child element becomes one entry of the userAgent list.
 */
package com.wellato.download.util.registry.DatabaseRegistry;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The user agents of one platform in the user-agent database, found by its name.
 */
public class UADatabase implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private List<UserAgent> userAgent;

    @XmlAttribute(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The annotations sit on the getters, so JAXB binds this class through its accessors rather
     * than its private fields.
     */
    @XmlElement(name = "UserAgent")
    public List<UserAgent> getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(List<UserAgent> userAgent) {
        this.userAgent = userAgent;
    }

}
