package com.pax.gl.commhelper.impl;

import java.util.regex.Pattern;

/**
 * IPv4 address text checks.
 */
class IpUtils {
    private static final IpUtils INSTANCE = new IpUtils();
    private static final Pattern IPV4 =
            Pattern.compile("((25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)");

    private IpUtils() {
    }

    static IpUtils getInstance() {
        return INSTANCE;
    }

    /**
     * True only for four decimal octets 0-255 separated by dots, e.g. "192.168.0.1".
     */
    boolean isIpv4(String host) {
        return host != null && IPV4.matcher(host).matches();
    }

    /**
     * Trims the host and, for an IPv4 address, drops leading zeros of each octet
     * ("192.168.001.010" gives "192.168.1.10"); other hosts are returned trimmed.
     */
    String formatIpAddress(String host) {
        if (host == null)
            return null;
        String trimmed = host.trim();
        if (!isIpv4(trimmed))
            return trimmed;
        String[] octets = trimmed.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (String octet : octets) {
            if (sb.length() > 0)
                sb.append('.');
            sb.append(Integer.parseInt(octet));
        }
        return sb.toString();
    }
}
