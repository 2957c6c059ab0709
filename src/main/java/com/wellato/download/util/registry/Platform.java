/*
 * JAXB root bean for one platform registry file. The platform element carries name, urlPrefix and
 * defaultApp as attributes, and its os, app and pattern children fill three lists.
 * RegistryUtil.loadRegistry reads such a file into this bean, and the tests marshal it back to
 * text to compare two trees.
 */
package com.wellato.download.util.registry;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of a platform registry file: the platform's name, its URL prefix and default app, its OS
 * entries, its apps and its custom user-agent patterns.
 */
@XmlRootElement(name = "platform")
@XmlType(propOrder = { "os", "app", "pattern" })
public class Platform implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private String urlPrefix;
    private String defaultApp;
    // propOrder in @XmlType lists these three list properties by name, so it also fixes the
    // marshalled child order: all os elements, then app, then pattern. Renaming one of these
    // properties without renaming it in propOrder makes JAXB reject the class.
    private List<OS> os;
    private List<App> app;
    private List<CustomPattern> pattern;

    @XmlAttribute(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // This is the start of each download URL built for the platform. The tests show that an app
    // can also carry its own urlPrefix, and that prefix is used for that app's links.
    @XmlAttribute(name = "urlPrefix")
    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    // Names the app used when a request or an ${appid} token gives none, as the replaceAppToken
    // check with a null id in AgentRulesTest shows.
    @XmlAttribute(name = "defaultApp")
    public String getDefaultApp() {
        return defaultApp;
    }

    public void setDefaultApp(String defaultApp) {
        this.defaultApp = defaultApp;
    }

    @XmlElement(name = "os")
    public List<OS> getOs() {
        return os;
    }

    public void setOs(List<OS> os) {
        this.os = os;
    }

    @XmlElement(name = "app")
    public List<App> getApp() {
        return app;
    }

    public void setApp(List<App> app) {
        this.app = app;
    }

    @XmlElement(name = "pattern")
    public List<CustomPattern> getPattern() {
        return pattern;
    }

    public void setPattern(List<CustomPattern> pattern) {
        this.pattern = pattern;
    }

}
