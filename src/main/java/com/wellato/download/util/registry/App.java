/*
 * Holds one app entry bound by JAXB to XML attributes, keeping its versions as a list while
 * exposing them to XML as one comma-separated version attribute.
 */
package com.wellato.download.util.registry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class App implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private String urlPrefix;
    private String version;
    private List<String> appVersions;

    public App() {
        appVersions = new ArrayList<String>();
    }

    @XmlAttribute(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute(name = "urlPrefix")
    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    /**
     * Joins the list with commas and drops the trailing one, so ["1.0","2.0"] gives "1.0,2.0"; an
     * empty list gives null, and JAXB then writes no attribute.
     */
    @XmlAttribute(name = "version")
    public String getVersion() {
        if (appVersions.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (String appversion : appVersions) {
            builder.append(appversion);
            builder.append(",");
        }
        // remove last comma
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    public void setVersion(String version) {
        this.version = version;
        if (version == null || "".equals(name)) {
            this.appVersions=new ArrayList<String>();
        }
        if (version != null) {
            // String.split drops trailing empty parts, so "1.0,2.0," yields two versions; the
            // ArrayList copy lets add and remove work on the list.
            String[] versionArr = version.split(",");
            this.appVersions = new ArrayList<>(Arrays.asList(versionArr));
        }
    }

    public void addVersion(String version){
    	this.appVersions.add(version);    	
    }
    
    /**
     * Returns the stored list itself, so changes made through it show up in getVersion.
     */
    public List<String> getAppVersionsAsList() {
        return this.appVersions;
    }
    
    public void removeVersion(String version) {
    	// Removes every entry equal to the argument, not only the first.
    	for (Iterator<String> itr = this.appVersions.iterator(); itr.hasNext();) {
			String v = itr.next();
			if (v.equals(version)) {
				itr.remove();
			}
		}
    }

}
