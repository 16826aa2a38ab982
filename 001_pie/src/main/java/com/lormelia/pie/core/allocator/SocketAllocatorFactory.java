/*
 * Keeps handlers keyed by socket type and then by numeric version, and starts one SocketAllocator
 * thread per accepted socket, which looks its handler up here. Each type's versions sit in a
 * TreeMap, so the highest one can be offered to clients whose exact version is not registered.
 */
package com.lormelia.pie.core.allocator;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SocketAllocatorFactory {

    /**
     * Version strings need a dot with numbers on both sides. Major and minor compare as integers,
     * so 1.10 sorts after 1.9.
     */
    private static class Version implements Comparable {
        Integer major;
        Integer minor;

        public Version(String versionStr) {
            int divider = versionStr.indexOf('.');
            major = Integer.valueOf(versionStr.substring(0, divider));
            minor = Integer.valueOf(versionStr.substring(divider + 1));
        }

        public int compareTo(Object o) {
            Version other = (Version) o;
            int r = major.compareTo(other.major);
            if (r == 0) {
                return minor.compareTo(other.minor);
            }
            return r;
        }

        public String toString() {
            return new StringBuffer().append(major).append(".").append(minor).toString();
        }
    }

    private Map typeMap;


    public SocketAllocatorFactory() {
        typeMap = new HashMap();
    }

    public void allocateSocket(Socket socket) {
        new SocketAllocator(this, socket).start();
    }

    /**
     * Registering the same type and version again replaces the earlier handler.
     */
    public synchronized void addAllocator(String type, String version, AllocatorHandler handler) {
        TreeMap versionMap = (TreeMap) typeMap.get(type);
        Version v = new Version(version);
        if (versionMap == null) {
            versionMap = new TreeMap();
            typeMap.put(type, versionMap);
        }
        versionMap.put(v, handler);
    }


    public AllocatorHandler getAllocator(String type, String version) {
        TreeMap versionMap = (TreeMap) typeMap.get(type);
        Version v = new Version(version);
        if (versionMap == null)
            return null;
        return (AllocatorHandler) versionMap.get(v);
    }

    public String getBestVersion(String type) {
        TreeMap versionMap = (TreeMap) typeMap.get(type);
        if (versionMap == null)
            return null;
        // lastKey is the highest version. A type's map is only created together with its first
        // entry, so it is never empty here.
        return ((Version) versionMap.lastKey()).toString();
    }

}
