/*
 * Holds the details a desktop client gives about a target device and checks whether they are
 * enough for its platform. Values come in through chained setters that turn null into an empty
 * string, and an empty string is what each check treats as missing. generateUserAgent can fill the
 * user agent by looking up the platform and device name in a PlatformDatabase. isComplete picks a
 * rule for the platform by comparing it with each agent class's platform name. Some of those rules
 * need the user agent, so the lookup or setUserAgent has to come before isComplete.
 */
package com.wellato.download.util.agents.dataobject;

import com.wellato.download.util.agents.AndroidAgent;
import com.wellato.download.util.agents.AndroidTabAgent;
import com.wellato.download.util.agents.BlackBerryAgent;
import com.wellato.download.util.agents.BlackBerryPlaybookAgent;
import com.wellato.download.util.agents.IPadAgent;
import com.wellato.download.util.agents.IPhoneAgent;
import com.wellato.download.util.agents.J2MEAgent;
import com.wellato.download.util.agents.WindowsAgent;
import com.wellato.download.util.registry.DatabaseRegistry.PlatformDatabase;
import com.wellato.download.util.registry.DatabaseRegistry.UADatabase;
import com.wellato.download.util.registry.DatabaseRegistry.UserAgent;

import java.io.Serializable;
import java.util.List;

public class DesktopDeviceObject implements Serializable {

    /**
     * Fields start as empty strings so the equals("") checks below can run on a fresh object
     * without a null check.
     */
    private String platform = "";
    private String osVersion = "";
    private String appID = "";
    private String appVersion = "";
    private String deviceName = "";
    private String userAgent = "";

    /**
     * A null or empty argument keeps the default empty platform, which matches none of the agents,
     * so isComplete returns false.
     */
    public DesktopDeviceObject(String platform) {
        if (platform != null && !platform.equals("")) {
            this.platform = platform;
        }
    }

    /**
     * Returns this so setters can be chained, e.g. new
     * DesktopDeviceObject(p).setAppId(a).setDeviceName(d); null becomes "" as in the other
     * setters.
     */
    public DesktopDeviceObject setPlatform(String platform) {
        if (platform == null) {
            platform = "";
        }
        this.platform = platform;
        return this;
    }

    public DesktopDeviceObject setOsVersion(String osVersion) {
        if (osVersion == null) {
            osVersion = "";
        }
        this.osVersion = osVersion;
        return this;
    }

    public DesktopDeviceObject setAppId(String appID) {
        if (appID == null) {
            appID = "";
        }
        this.appID = appID;
        return this;
    }

    public DesktopDeviceObject setAppVersion(String appVersion) {
        if (appVersion == null) {
            appVersion = "";
        }
        this.appVersion = appVersion;
        return this;
    }

    public DesktopDeviceObject setDeviceName(String deviceName) {
        if (deviceName == null) {
            deviceName = "";
        }
        this.deviceName = deviceName;
        return this;
    }

    public DesktopDeviceObject setUserAgent(String userAgent) {
        if (userAgent == null) {
            userAgent = "";
        }
        this.userAgent = userAgent;
        return this;
    }

    public String getPlatform() {
        return platform;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppId() {
        return appID;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Tests the agents in the order written, and the first whose platform name equals this
     * platform, ignoring case, decides the result; no match gives false. A fresh agent is built
     * for each comparison. For example, a BlackBerry object with appID and deviceName set but
     * osVersion empty returns false.
     */
    public boolean isComplete() {
        if (platform.equalsIgnoreCase((new AndroidAgent()).getPlatform())) {
            return isValidAndroid();
        } else if (platform.equalsIgnoreCase((new AndroidTabAgent()).getPlatform())) {
            return isValidAndroidTablet();
        } else if (platform.equalsIgnoreCase((new BlackBerryAgent()).getPlatform())) {
            return isValidBlackberry();
        } else if (platform.equalsIgnoreCase((new BlackBerryPlaybookAgent()).getPlatform())) {
            return isValidBlackberryPlaybook();
        } else if (platform.equalsIgnoreCase((new J2MEAgent()).getPlatform())) {
            // J2ME and Windows also need a non-empty user agent, supplied by setUserAgent or by a
            // matching generateUserAgent call.
            return isValidJ2ME() && (!userAgent.equals(""));
        } else if (platform.equalsIgnoreCase((new WindowsAgent()).getPlatform())) {
            return isValidWindows() && (!userAgent.equals(""));
        } else if (platform.equalsIgnoreCase((new IPhoneAgent()).getPlatform())) {
            return isValidIPhone();
        } else if (platform.equalsIgnoreCase((new IPadAgent()).getPlatform())) {
            return isValidIPad();
        }
        return false;
    }

    /**
     * Fills userAgent from the database for this platform and deviceName. If a list is null or
     * empty, or nothing matches, userAgent is left unchanged; a user agent without devices is
     * skipped. Returns this so calls can be chained.
     */
    public DesktopDeviceObject generateUserAgent(PlatformDatabase database) {
        List<UADatabase> uadList = database.getUADatabase();
        if (uadList == null || uadList.isEmpty()) {
            return this;
        }

        UADatabase userAgentList = null;
        for (UADatabase uad : uadList) {
            // The first entry whose name matches the platform, ignoring case, is used; later
            // entries with the same name are never looked at.
            if (uad.getName().equalsIgnoreCase(this.platform)) {
                userAgentList = uad;
                break;
            }
        }
        if (userAgentList == null) {
            return this;
        }

        List<UserAgent> uaList = userAgentList.getUserAgent();
        if (uaList == null || uaList.isEmpty()) {
            return this;
        }

        for (UserAgent ua : uaList) {
            List<String> deviceList = ua.getDevicesAsList();
            if (deviceList == null || deviceList.isEmpty()) {
                continue;
            }
            // Device names are matched exactly and with case, and the first user agent listing the
            // device wins. E.g. deviceName "X" matches an entry whose devices string was "A,X".
            if (deviceList.contains(this.deviceName)) {
                this.userAgent = ua.getUA();
                break;
            }
        }

        return this;

    }

    public String getUserAgent() {
        return this.userAgent;
    }

    /**
     * Android, Android tablet, Playbook, iPhone and iPad need only an app ID; J2ME and Windows
     * also need the device name, and BlackBerry needs the device name and OS version too.
     */
    private boolean isValidAndroid() {
        if (!appID.equals("")) {
            return true;
        }

        return false;
    }

    private boolean isValidAndroidTablet() {
        if (!appID.equals("")) {
            return true;
        }

        return false;
    }

    private boolean isValidBlackberry() {
        if (!appID.equals("") && !deviceName.equals("") && !osVersion.equals("")) {
            return true;
        }

        return false;
    }

    private boolean isValidBlackberryPlaybook() {
        if (!appID.equals("")) {
            return true;
        }

        return false;
    }

    private boolean isValidJ2ME() {
        if (!appID.equals("") && !deviceName.equals("")) {
            return true;
        }

        return false;
    }

    private boolean isValidWindows() {
        if (!appID.equals("") && !deviceName.equals("")) {
            return true;
        }

        return false;
    }

    private boolean isValidIPhone() {
        if (!appID.equals("")) {
            return true;
        }

        return false;
    }

    private boolean isValidIPad() {
        if (!appID.equals("")) {
            return true;
        }

        return false;
    }
}
