package com.lormelia.pie.app;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Named string settings of an application, dataset or connector. Extends Remote because
 * connector and application configs are reached over RMI as remote objects.
 */
public interface Config extends Remote {

    public String[] getSettingNames() throws RemoteException;

    public Config.Setting[] getSettings() throws RemoteException;

    public void setSettingValue(String name, String value) throws RemoteException;

    public String getSettingValue(String name) throws RemoteException;

    /**
     * One setting: a name and its value, saved with the configuration.
     */
    public static class Setting implements Serializable {
        private String name;
        private String value;

        /**
         * Used when a saved configuration is read back.
         */
        protected Setting() {
        }

        public Setting(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
