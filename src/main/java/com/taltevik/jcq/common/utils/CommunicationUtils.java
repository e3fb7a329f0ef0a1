/*
 * Turns Netty channel addresses and host:port strings into text or socket addresses, and checks
 * whether native epoll can be used. The channel helpers share formatChannelAddress; a null channel
 * or address gives the empty string.
 */
package com.taltevik.jcq.common.utils;

import io.netty.channel.Channel;
import io.netty.channel.epoll.Epoll;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class CommunicationUtils {
  public static String formatChannelAddress(String addr) {
    if (StringUtils.isEmpty(addr)) {
      return "";
    }
    // Keeps only what follows the last "/", so "name/ip:port" becomes "ip:port"; text without a
    // slash is returned unchanged.
    int index = addr.lastIndexOf("/");
    if (index >= 0) {
      return addr.substring(index + 1);
    }

    return addr;
  }

  public static String parseChannelRemoteAddr(final Channel channel) {
    if (null == channel) {
      return "";
    }
    SocketAddress remote = channel.remoteAddress();
    final String addr = remote != null ? remote.toString() : "";

    return formatChannelAddress(addr);
  }

  public static String parseChannelLocalAddr(final Channel channel) {
    if (null == channel) {
      return "";
    }
    SocketAddress local = channel.localAddress();
    final String addr = local != null ? local.toString() : "";

    return formatChannelAddress(addr);
  }

  public static String parseSocketAddressAddr(SocketAddress socketAddress) {
    if (socketAddress != null) {
      final String addr = socketAddress.toString();
      if (!StringUtils.isEmpty(addr)) {
        // Drops the first character unconditionally, unlike formatChannelAddress, which cuts at
        // the last slash.
        return addr.substring(1);
      }
    }
    return "";
  }

  public static String parseChannelAddress(Channel channel) {
    return String.format("localAddress: %s, remoteAddress: %s", parseChannelLocalAddr(channel), parseChannelRemoteAddr(channel));
  }

  public static SocketAddress string2SocketAddress(final String addr) {
    // More than two colon parts means everything before the last colon is the host, e.g.
    // "a:b:c:8080" gives host "a:b:c" and port 8080. A single part gets port 80.
    String[] s = addr.split(":");
    InetSocketAddress isa;
    if (s.length > 2) {
      isa = new InetSocketAddress(addr.substring(0, addr.lastIndexOf(":")), Integer.parseInt(s[s.length - 1]));
    } else if (s.length == 2) {
      isa = new InetSocketAddress(s[0], Integer.parseInt(s[1]));
    } else {
      isa = new InetSocketAddress(s[0], 80);
    }

    return isa;

  }

  public static boolean isEpollAvailable() {
    // Epoll is consulted only on Linux, detected from the os.name property.
    final boolean isLinux = System.getProperty("os.name") != null
            && System.getProperty("os.name").toLowerCase().contains("linux");
    return isLinux && Epoll.isAvailable();
  }
}
