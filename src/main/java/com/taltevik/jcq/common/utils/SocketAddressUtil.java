/*
 * Converts between InetSocketAddress and "host:port" text. Null input or text without a usable
 * port gives null.
 */
package com.taltevik.jcq.common.utils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketAddressUtil {

    private static final Logger logger = LoggerFactory.getLogger(SocketAddressUtil.class);

    private static final String COLON_MARK = ":";

    private SocketAddressUtil() {
    }

    public static String socketAddressToString(InetSocketAddress socketAddress) {
        if (socketAddress == null) {
            return null;
        }
        // getHostAddress gives the IP text, not the host name, so the result has the form ip:port.
        return socketAddress.getAddress().getHostAddress() + COLON_MARK + socketAddress.getPort();
    }

    public static InetSocketAddress stringToSocketAddress(String socketAddress) {
        if (StringUtils.isEmpty(socketAddress)) {
            return null;
        }
        // Splitting at the last colon keeps the inner colons of IPv6 literals in the host part. No
        // colon, or a colon at the very end, returns null.
        int index = socketAddress.lastIndexOf(COLON_MARK);
        if (index < 0 || index == (socketAddress.length() - 1)) {
            return null;
        }
        try {
            String address = socketAddress.substring(0, index);
            String port = socketAddress.substring(index + 1);
            // getByName may do a name lookup. An unknown host or a non-numeric port is logged and
            // gives null, but a port outside 0 to 65535 makes the InetSocketAddress constructor
            // throw IllegalArgumentException out of this method.
            InetAddress inetAddress = InetAddress.getByName(address);
            return new InetSocketAddress(inetAddress, Integer.parseInt(port));
        } catch (UnknownHostException | NumberFormatException ex) {
            logger.info("String to SocketAddress exception,socketAddress is {}", socketAddress, ex);
        }
        return null;
    }
}
