/*
 * Binds a pattern element's value and downloadable attributes and keeps a compiled regex of the
 * value for matching.
 */
package com.wellato.download.util.registry;

import java.io.Serializable;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pattern")
public class CustomPattern implements Serializable {

    private static final long serialVersionUID = 1L;
    private String value;
    private String downloadable;
    private Pattern pattern;

    @XmlAttribute(name = "value")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        // The regex is compiled once per value here. A malformed value throws
        // PatternSyntaxException after value is already assigned, and getPattern stays null until
        // the first call.
        pattern = Pattern.compile(value);
    }

    @XmlAttribute(name = "downloadable")
    public String getDownloadable() {
        return downloadable;
    }

    public void setDownloadable(String downloadable) {
        this.downloadable = downloadable;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
