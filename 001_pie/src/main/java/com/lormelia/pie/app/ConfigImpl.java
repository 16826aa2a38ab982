/*
 * Holds named string settings for an object exported over RMI, with the allowed names fixed by the
 * constructor. A Setting is created lazily the first time one of those names is looked up and is
 * then kept in a list. The typed getters read the string value through getSettingValue and fall
 * back to a caller's default when it is missing or cannot be parsed.
 */
package com.lormelia.pie.app;

import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ConfigImpl extends RemoteServer implements Config {
    private static final Logger logger = Logger.getLogger(ConfigImpl.class);

    /**
     * Filled on demand by getSetting; only names found in settingNames are added, and each at most
     * once.
     */
    private List settings = new ArrayList();

    /**
     * Transient, so it is excluded from Java serialization, although getSetting and getSettings
     * both read it.
     */
    private transient String[] settingNames;

    protected ConfigImpl(String settingNames[]) throws RemoteException {
        this.settingNames = settingNames;
        // Port 0 lets RMI pick any free port, and the object becomes remotely reachable as soon as
        // it is built.
        UnicastRemoteObject.exportObject(this, 0);
    }

    public String[] getSettingNames() {
        // Returns a copy, so callers cannot change the allowed names.
        return (String[])settingNames.clone();
    }

    public Config.Setting[] getSettings() {
        // Entries follow settingNames order, and fetching each one creates any Setting not yet in
        // the list.
        Config.Setting[] settings = new Config.Setting[settingNames.length];
        for (int i = 0; i < settingNames.length; ++i) {
            settings[i] = getSetting(settingNames[i]);
        }
        return settings;
    }

    protected int getIntSetting(String name, int defaultValue) {
        // For example "42" gives 42, while a missing value, an empty string or "abc" gives
        // defaultValue.
        Integer integer = getIntegerSetting(name);
        if (integer == null) {
            return defaultValue;
        }
        else {
            return integer.intValue();
        }
    }

    protected boolean getBoolSetting(String name, boolean defaultValue) {
        String value = getSettingValue(name);
        if(value == null) {
            return defaultValue;
        }
        else {
            // Only a case-insensitive "true" gives true; any other value, such as "yes", gives
            // false.
            return Boolean.valueOf(value).booleanValue();
        }
    }

    protected Integer getIntegerSetting(String name) {
        String stringSetting = getSettingValue(name);
        // An empty string counts as unset, so callers get their default instead of a parse error.
        if (stringSetting == null  || stringSetting.length() == 0) {
            return null;
        }
        else {
            try {
                return new Integer(stringSetting);
            } catch (NumberFormatException nfe) {
                logger.error("Could not parse '" + stringSetting + "' as an integer for setting '" + name + "'");
                return null;
            }
        }

    }

    public String getSettingValue(String name) {
        Config.Setting setting = getSetting(name);
        if (setting == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(name + " is null");
            }
            return null;
        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug(name + " is " + setting.getValue());
            }
            return setting.getValue();
        }
    }

    public void setSettingValue(String name, String value) {
        // name must be one of settingNames; for any other name getSetting returns null and this
        // call throws NullPointerException.
        getSetting(name).setValue(value);
    }

    private Config.Setting getSetting(String name) {
        // Held across both searches, so two threads can't each add a Setting for the same name.
        synchronized (this) {
            for (Iterator iter = settings.iterator(); iter.hasNext(); ) {
                Config.Setting setting = (Config.Setting)iter.next();
                if (name.equals(setting.getName())) {
                    return setting;
                }
            }

            // Reached only when no Setting exists yet for the name; it is created only if the name
            // is allowed.
            for (int i = 0; i < settingNames.length; ++i) {
                if (name.equals(settingNames[i])) {
                    Config.Setting setting = new Config.Setting(name);
                    settings.add(setting);
                    return setting;
                }
            }
        }

        return null;
    }
}
