/*
 * Runs ConfigParser.parse and AwgConfig.toUserspaceString against one CRLF-joined sample config,
 * and builds each failing or edge-case input by text replacement on it. The tests share only CONF
 * and the key strings, so a replacement that no longer matches CONF exactly leaves the config
 * unchanged.
 */
package ru.renvilix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class ConfigParserTest {
    private static final String PRIV = "ERERERERERERERERERERERERERERERERERERERERERE=";
    private static final String PUB = "IiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiI=";
    private static final String PSK = "//////////////////////////////////////////8=";

    /**
     * Covers a key before any section, both comment markers, mixed-case keys, an empty DNS item
     * and an empty S3, which importsConf expects to be null.
     */
    private static final String CONF = String.join("\r\n",
            "Ignored = before any section",
            "[Interface]",
            "# comment",
            "PrivateKey = " + PRIV,
            "Address = 10.8.0.2/32, fd00::2/128",
            "DNS = 1.1.1.1,, 8.8.8.8",
            "Jc = 4",
            "jmin = 40",
            "JMAX = 70",
            "S1 = 15",
            "S2 = 30",
            "S3 = ",
            "H1 = 1",
            "H2 = 2",
            "H3 = 3",
            "H4 = 4",
            "I1 = <b 0xf6ab>",
            "",
            "[Peer]",
            "; comment",
            "PublicKey = " + PUB,
            "PresharedKey = " + PSK,
            "AllowedIPs = 0.0.0.0/0, ::/0",
            "Endpoint = localhost:51820",
            "PersistentKeepalive = 25",
            "");

    /**
     * Each key is expected as 32 repeated byte pairs, 64 hex characters in all.
     */
    private static String hex(String pair) {
        return pair.repeat(32);
    }

    /**
     * Returns the exception so that callers can assert its message.
     */
    private static IllegalArgumentException parseFails(String conf) {
        return assertThrows(IllegalArgumentException.class, () -> ConfigParser.parse(conf));
    }

    @Test
    public void importsConf() throws Exception {
        AwgConfig c = ConfigParser.parse(CONF);
        assertEquals(hex("11"), c.privateKeyHex);
        assertEquals(hex("22"), c.publicKeyHex);
        assertEquals(hex("ff"), c.preSharedKeyHex);
        assertEquals("[10.8.0.2/32, fd00::2/128]", c.addresses.toString());
        assertEquals(Arrays.asList("1.1.1.1", "8.8.8.8"), c.dns);
        // CONF has no MTU line, so 1280 is the value the parser must supply.
        assertEquals(1280, c.mtu);
        assertEquals("[0.0.0.0/0, ::/0]", c.routes.toString());
        // The host name is expected to be replaced by its resolved IPv4 address.
        assertEquals("127.0.0.1:51820", c.endpoint);
        assertEquals("25", c.persistentKeepalive);
        assertEquals(Integer.valueOf(70), c.jmax);
        assertNull(c.s3);
        assertEquals("<b 0xf6ab>", c.i1);
    }

    @Test
    public void rendersUserspaceString() throws Exception {
        // The expected text fixes the order: interface key and Amnezia values, no s3 line for the
        // empty S3, then replace_peers before the peer fields, with preshared_key last.
        assertEquals("private_key=" + hex("11") + "\n"
                + "jc=4\njmin=40\njmax=70\ns1=15\ns2=30\n"
                + "h1=1\nh2=2\nh3=3\nh4=4\n"
                + "i1=<b 0xf6ab>\n"
                + "replace_peers=true\n"
                + "public_key=" + hex("22") + "\n"
                + "allowed_ip=0.0.0.0/0\nallowed_ip=::/0\n"
                + "endpoint=127.0.0.1:51820\n"
                + "persistent_keepalive_interval=25\n"
                + "preshared_key=" + hex("ff") + "\n",
                ConfigParser.parse(CONF).toUserspaceString());
    }

    @Test
    public void ipv6EndpointIsBracketedAgain() throws Exception {
        AwgConfig c = ConfigParser.parse(CONF.replace("localhost:51820", "[::1]:51820"));
        // The IPv6 literal comes back in full uncompressed form and is wrapped in brackets again
        // before the port.
        assertEquals("[0:0:0:0:0:0:0:1]:51820", c.endpoint);
    }

    @Test
    public void parseRejectsBadConfig() {
        // Removing the line leaves a blank line, and the message names the key in lower case.
        assertEquals("Нет параметра publickey",
                parseFails(CONF.replace("PublicKey = " + PUB, "")).getMessage());
        assertEquals("Неверная сеть: 10.8.0.2",
                parseFails(CONF.replace("10.8.0.2/32", "10.8.0.2")).getMessage());
        assertEquals("Неверный Endpoint",
                parseFails(CONF.replace("localhost:51820", "localhost")).getMessage());
        // Only the exception type is checked here, not its message.
        parseFails(CONF.replace(PRIV, "not*base64"));
    }

    @Test
    public void renderNamesMissingAmneziaParameter() throws Exception {
        // A missing Jc still parses, and the error appears only when rendering.
        AwgConfig c = ConfigParser.parse(CONF.replace("Jc = 4", ""));
        IllegalArgumentException e =
                assertThrows(IllegalArgumentException.class, c::toUserspaceString);
        assertEquals("В конфигурации отсутствует Jc", e.getMessage());
    }

    @Test
    public void emptyOptionalAndZeroKeepaliveWriteNoLine() throws Exception {
        // A keepalive of 0 and an empty I1 must both leave their lines out of the output.
        AwgConfig c = ConfigParser.parse(CONF.replace("= 25", "= 0").replace("I1 = <b 0xf6ab>", "I1 ="));
        String s = c.toUserspaceString();
        assertTrue(s, !s.contains("persistent_keepalive_interval") && !s.contains("i1="));
    }
}
