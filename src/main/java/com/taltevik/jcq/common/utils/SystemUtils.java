/*
 * Static helpers that read facts about the local host: one IPv4 address to report for this
 * machine, and how full the disk partition is under a given path.
 */
package com.taltevik.jcq.common.utils;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {

    private static final Logger logger = LoggerFactory.getLogger(SystemUtils.class);

    private SystemUtils() {
    }

    /**
     * The first IPv4 address of an up, non-loopback interface; the loopback address if none.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the machine has no interfaces, so this null
            // check ends the loop in that case.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 addresses are skipped, so an interface that has only IPv6 addresses
                    // contributes nothing.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // A socket error while scanning is logged, and the method falls back to the loopback
            // address.
            logger.warn("got exception:{} when get local ip address", e.toString());
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * Used space of the partition holding the path, as a fraction from 0 to 1; -1 if the path does
     * not exist.
     */
    public static double getDiskSpaceUsedPercent(String fileName) {
        File file = new File(fileName);
        // getTotalSpace returns 0 for a path that does not exist, and the check below treats 0 the
        // same way.
        long totalSpace = file.getTotalSpace();
        if (!file.exists() || totalSpace == 0) {
            return -1;
        }
        // A partition of 100 GB with 25 GB free gives (100 - 25) / 100 = 0.75.
        return (double) (totalSpace - file.getFreeSpace()) / totalSpace;
    }
}
