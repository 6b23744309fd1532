/*
 * Holds the parsed AmneziaWG settings and turns them into the key=value text of the WireGuard
 * userspace protocol. ConfigParser fills the fields, and toUserspaceString checks the required
 * ones before writing anything. The required values are the keys, the endpoint, Jc, Jmin, Jmax,
 * S1, S2 and H1–H4. Interface-level keys are written first, then a single peer block.
 */
package ru.renvilix.vpn;

import java.util.ArrayList;
import java.util.List;

/**
 * Разобранный конфиг AmneziaWG; собирается в строку в WireGuard
 * userspace-формате (hex-ключи).
 */
final class AwgConfig {
    static final class Cidr {
        final String address;
        final int prefix;

        Cidr(String address, int prefix) {
            this.address = address;
            this.prefix = prefix;
        }

        @Override
        public String toString() {
            return address + "/" + prefix;
        }
    }

    /**
     * These keys hold lowercase hex rather than base64, because the output format takes hex.
     * ConfigParser converts them with keyToHex.
     */
    String privateKeyHex;
    String publicKeyHex;
    String preSharedKeyHex; // optional

    final List<Cidr> addresses = new ArrayList<>();

    // AmneziaWG obfuscation parameters
    Integer jc, jmin, jmax, s1, s2, s3, s4;
    /**
     * These are written exactly as given, with no parsing or range check.
     */
    String h1, h2, h3, h4;
    String i1, i2, i3, i4, i5;

    // AmneziaWG obfuscation header/content parameters (all optional)
    String headerProtectionKeyHex;
    String contentPaddingAddition;
    String rekeyAfterTime, rekeyTimeout, rejectAfterTime, keepaliveTimeout;
    String maxHandshakeAttempts;

    final List<String> dns = new ArrayList<>();
    /**
     * This default stays when the config has no MTU line. toUserspaceString never writes it, and
     * it never writes addresses or dns either.
     */
    int mtu = 1280;

    String endpoint;            // host:port (host already resolved to IP)
    String persistentKeepalive; // seconds
    final List<Cidr> routes = new ArrayList<>();

    /** Собирает строку в WireGuard userspace-формате. */
    String toUserspaceString() {
        // All checks run before the builder is created. A missing value throws
        // IllegalArgumentException instead of returning a partial string. An empty string counts
        // as missing.
        require(privateKeyHex, "PrivateKey");
        require(publicKeyHex, "PublicKey");
        require(endpoint, "Endpoint");
        // Обязательные параметры AmneziaWG.
        require(jc, "Jc");
        require(jmin, "Jmin");
        require(jmax, "Jmax");
        require(s1, "S1");
        require(s2, "S2");
        require(h1, "H1");
        require(h2, "H2");
        require(h3, "H3");
        require(h4, "H4");

        // replace_peers has to come before public_key. In the userspace protocol, public_key opens
        // a peer block, and every key after it applies to that peer.
        final StringBuilder s = new StringBuilder();
        line(s, "private_key", privateKeyHex);
        line(s, "jc", jc);
        line(s, "jmin", jmin);
        line(s, "jmax", jmax);
        line(s, "s1", s1);
        line(s, "s2", s2);
        optional(s, "s3", s3);
        optional(s, "s4", s4);
        line(s, "h1", h1);
        line(s, "h2", h2);
        line(s, "h3", h3);
        line(s, "h4", h4);
        optional(s, "i1", i1);
        optional(s, "i2", i2);
        optional(s, "i3", i3);
        optional(s, "i4", i4);
        optional(s, "i5", i5);
        optional(s, "header_protection_key", headerProtectionKeyHex);
        optional(s, "content_padding_addition", contentPaddingAddition);
        optional(s, "rekey_after_time", rekeyAfterTime);
        optional(s, "rekey_timeout", rekeyTimeout);
        optional(s, "reject_after_time", rejectAfterTime);
        optional(s, "keepalive_timeout", keepaliveTimeout);
        optional(s, "max_handshake_attempts", maxHandshakeAttempts);
        line(s, "replace_peers", "true");
        line(s, "public_key", publicKeyHex);
        // Each route becomes its own allowed_ip line, in list order. An empty list writes no
        // lines.
        for (Cidr r : routes) {
            line(s, "allowed_ip", r.toString());
        }
        line(s, "endpoint", endpoint);
        // A value of "25" writes the interval, while null, "" or "0" write nothing.
        if (persistentKeepalive != null && !persistentKeepalive.isEmpty()
                && !"0".equals(persistentKeepalive)) {
            line(s, "persistent_keepalive_interval", persistentKeepalive);
        }
        optional(s, "preshared_key", preSharedKeyHex);
        return s.toString();
    }

    /**
     * v is an Object, so Integer fields print as decimal text through append.
     */
    private static void line(StringBuilder s, String k, Object v) {
        s.append(k).append('=').append(v).append('\n');
    }

    /**
     * A null or empty value is skipped, so the key does not appear at all.
     */
    private static void optional(StringBuilder s, String k, Object v) {
        if (v != null && !v.toString().isEmpty()) {
            line(s, k, v);
        }
    }

    /**
     * A non-null Integer never prints as an empty string, so for the int parameters only null
     * fails this check.
     */
    private static void require(Object v, String name) {
        if (v == null || v.toString().isEmpty()) {
            throw new IllegalArgumentException("В конфигурации отсутствует " + name);
        }
    }

}
