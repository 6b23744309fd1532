/*
 * Reads a .conf text into key/value maps for the [Interface] and [Peer] sections, then builds an
 * AwgConfig from them. Keys are converted from base64 to hex, and the Endpoint host is resolved to
 * an IP with a DNS lookup. Missing required keys throw IllegalArgumentException. Bad numbers, bad
 * base64 or an unresolvable host throw from the library calls. The AmneziaWG parameters are only
 * copied here, and AwgConfig.toUserspaceString checks them later.
 */
package ru.renvilix.vpn;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Разбирает стандартный WireGuard/AmneziaWG-конфиг .conf. */
final class ConfigParser {
    private ConfigParser() {
    }

    static AwgConfig parse(String text) throws Exception {
        Map<String, String> iface = new LinkedHashMap<>();
        Map<String, String> peer = new LinkedHashMap<>();
        Map<String, String> section = null;

        // Carriage returns are removed first, so CRLF files split the same way as LF files. Blank
        // lines and lines starting with '#' or ';' are skipped.
        for (String raw : text.replace("\r", "").split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            // Section headers match regardless of case. key=value lines that come before any
            // header are ignored because section is still null. A second [Peer] writes into the
            // same map, so its keys overwrite the first peer's.
            if (line.equalsIgnoreCase("[Interface]")) {
                section = iface;
            } else if (line.equalsIgnoreCase("[Peer]")) {
                section = peer;
            } else if (section != null) {
                // The split is on the first '=', so base64 padding stays in the value: "PrivateKey
                // = abc=" gives "privatekey" → "abc=". A line with no '=' (-1) or with a leading
                // '=' (0) is skipped.
                int eq = line.indexOf('=');
                if (eq < 1) continue;
                // Keys are lowercased with Locale.ROOT, which is why every lookup below uses
                // lowercase names. For a repeated key, the last value wins.
                section.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT),
                        line.substring(eq + 1).trim());
            }
        }

        AwgConfig c = new AwgConfig();
        c.privateKeyHex = keyToHex(req(iface, "privatekey"));
        c.publicKeyHex = keyToHex(req(peer, "publickey"));
        // The preshared key is optional. An empty value decodes to "", and AwgConfig then leaves
        // it out.
        if (peer.containsKey("presharedkey")) {
            c.preSharedKeyHex = keyToHex(peer.get("presharedkey"));
        }

        // Address and AllowedIPs are comma-separated lists. Each item is trimmed and passed to
        // parseCidr, which throws on a malformed entry.
        for (String a : req(iface, "address").split(",")) {
            c.addresses.add(parseCidr(a.trim()));
        }
        String dns = iface.get("dns");
        if (dns != null) {
            for (String d : dns.split(",")) {
                if (!d.trim().isEmpty()) c.dns.add(d.trim());
            }
        }
        // A non-numeric MTU throws NumberFormatException. A missing or empty one keeps the
        // default.
        String mtu = iface.get("mtu");
        if (mtu != null && !mtu.isEmpty()) c.mtu = Integer.parseInt(mtu);

        for (String r : req(peer, "allowedips").split(",")) {
            c.routes.add(parseCidr(r.trim()));
        }

        // Endpoint резолвим здесь в готовый IP.
        c.endpoint = resolveEndpoint(req(peer, "endpoint"));

        // The raw string is stored. Blank and "0" are filtered out when the output is built.
        c.persistentKeepalive = peer.get("persistentkeepalive");

        // A missing or blank value becomes null, and a non-numeric one throws
        // NumberFormatException.
        c.jc = intOrNull(iface.get("jc"));
        c.jmin = intOrNull(iface.get("jmin"));
        c.jmax = intOrNull(iface.get("jmax"));
        c.s1 = intOrNull(iface.get("s1"));
        c.s2 = intOrNull(iface.get("s2"));
        c.s3 = intOrNull(iface.get("s3"));
        c.s4 = intOrNull(iface.get("s4"));
        c.h1 = iface.get("h1");
        c.h2 = iface.get("h2");
        c.h3 = iface.get("h3");
        c.h4 = iface.get("h4");
        c.i1 = iface.get("i1");
        c.i2 = iface.get("i2");
        c.i3 = iface.get("i3");
        c.i4 = iface.get("i4");
        c.i5 = iface.get("i5");

        if (iface.containsKey("headerprotectionkey")) {
            c.headerProtectionKeyHex = keyToHex(iface.get("headerprotectionkey"));
        }
        c.contentPaddingAddition = iface.get("contentpaddingaddition");
        c.rekeyAfterTime = iface.get("rekeyaftertime");
        c.rekeyTimeout = iface.get("rekeytimeout");
        c.rejectAfterTime = iface.get("rejectaftertime");
        c.keepaliveTimeout = iface.get("keepalivetimeout");
        c.maxHandshakeAttempts = iface.get("maxhandshakeattempts");

        return c;
    }

    /**
     * Returns the trimmed value and treats a whitespace-only value as missing.
     */
    private static String req(Map<String, String> m, String k) {
        String v = m.get(k);
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalArgumentException("Нет параметра " + k);
        }
        return v.trim();
    }

    private static Integer intOrNull(String v) {
        return (v == null || v.trim().isEmpty()) ? null : Integer.valueOf(v.trim());
    }

    private static AwgConfig.Cidr parseCidr(String s) {
        int slash = s.lastIndexOf('/');
        if (slash < 1) {
            throw new IllegalArgumentException("Неверная сеть: " + s);
        }
        return new AwgConfig.Cidr(s.substring(0, slash),
                Integer.parseInt(s.substring(slash + 1)));
    }

    /** WireGuard-ключ: base64 -> hex. */
    private static String keyToHex(String base64) {
        // Whitespace is removed before decoding. The & 0xff masks sign extension so each byte
        // gives two digits: byte -1 → 255 → "ff". A 32-byte key therefore becomes 64 hex
        // characters.
        byte[] k = Base64.getDecoder().decode(base64.replaceAll("\\s+", ""));
        StringBuilder sb = new StringBuilder(k.length * 2);
        for (byte b : k) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    /** Резолвит host из Endpoint в IP. */
    private static String resolveEndpoint(String ep) throws Exception {
        String host;
        String port;
        // "[::1]:51820" gives host "::1" and port "51820". The host is taken up to the first ']',
        // and the port after the last ':'.
        if (ep.startsWith("[")) { // [ipv6]:port
            host = ep.substring(1, ep.indexOf(']'));
            port = ep.substring(ep.lastIndexOf(':') + 1);
        } else {
            // The split is on the last ':'. A missing colon (-1) or a leading colon (0) is
            // rejected.
            int colon = ep.lastIndexOf(':');
            if (colon < 1) throw new IllegalArgumentException("Неверный Endpoint");
            host = ep.substring(0, colon);
            port = ep.substring(colon + 1);
        }
        // getByName returns IP literals directly and does a DNS lookup for names. A failed lookup
        // propagates UnknownHostException.
        InetAddress ip = InetAddress.getByName(host);
        String hostIp = ip.getHostAddress();
        if (ip instanceof Inet4Address) return hostIp + ":" + port;
        return "[" + hostIp + "]:" + port;
    }
}
