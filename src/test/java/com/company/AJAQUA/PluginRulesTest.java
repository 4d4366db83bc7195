/*
 * Checks AjaquaSetupPlugin's static rules by calling its private static methods through
 * reflection. The rules cover matching device SoftAP names, telling the two device kinds apart
 * from a reply body, private-address checks, picking the station address out of a status body, and
 * building and parsing an mDNS lookup. Each assertion pairs one input with its expected verdict,
 * so a rule change shows up as the cases it breaks.
 */
package com.company.AJAQUA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** The plugin's rules that the jobs rest on: which device a name or a body is, and address rules. */
public class PluginRulesTest {

    /**
     * The method is looked up by its exact parameter types, so a primitive parameter needs
     * int.class, and invoke with a null receiver works only for static methods.
     */
    private static Object rule(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = AjaquaSetupPlugin.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static boolean is(String name, String arg) throws Exception {
        // The result is cast to Boolean, so this helper suits only rules that return a boolean.
        return (Boolean) rule(name, new Class<?>[] {String.class}, arg);
    }

    @Test
    public void atoSoftApNamesAreAjAquaAndFourHexDigits() throws Exception {
        // Hex digits match in either case, and surrounding spaces and quotes, as an Android SSID
        // may carry, are stripped first; non-hex characters, five digits and null all fail.
        assertTrue(is("isAtoAp", "AJ-AQUA-1a2F"));
        assertTrue(is("isAtoAp", " \"AJ-AQUA-00FF\" "));
        assertFalse(is("isAtoAp", "AJ-AQUA-RODI"));
        assertFalse(is("isAtoAp", "AJ-AQUA-XYZ9"));
        assertFalse(is("isAtoAp", "AJ-AQUA-12345"));
        assertFalse(is("isAtoAp", null));
    }

    @Test
    public void bodiesTellAtoFromRodi() throws Exception {
        String rodi = "{\"product\":\"rodi\",\"tds\":12}";
        String ato = "{\"product\": \"ato\",\"ok\":true}";
        String atoKeys = "{\"lowIn\":false,\"ok\":true}";
        // A product field names the kind, but ATO sensor keys alone make an ATO body, and a
        // channels array alone makes an RO/DI one.
        assertTrue(is("looksLikeRodi", rodi));
        assertFalse(is("looksLikeAto", rodi));
        assertFalse(is("isAtoSoftApBody", rodi));
        assertTrue(is("looksLikeAto", ato));
        assertFalse(is("looksLikeRodi", ato));
        assertTrue(is("isAtoSoftApBody", atoKeys));
        assertFalse(is("looksLikeRodi", atoKeys));
        // ATO sensor keys win even over a product "rodi".
        assertFalse(is("looksLikeRodi", "{\"product\":\"rodi\",\"lowOut\":true}"));
        assertTrue(is("looksLikeRodi", "{\"channels\":[1]}"));
        assertFalse(is("looksLikeRodi", "{\"a\":1}"));
    }

    @Test
    public void lanUrlsArePrivateAddresses() throws Exception {
        // The private ranges are 10/8, 192.168/16 and 172.16/12, so 172.31 is inside and 172.32
        // outside; a .local host name gives no address and fails.
        assertTrue(is("isLanUrl", "http://192.168.0.5/json"));
        assertTrue(is("isLanUrl", "http://10.1.2.3/"));
        assertTrue(is("isLanUrl", "http://172.16.0.1/"));
        assertTrue(is("isLanUrl", "http://172.31.0.1/"));
        assertFalse(is("isLanUrl", "http://172.32.0.1/"));
        assertFalse(is("isLanUrl", "http://ajaqua-rodi.local/api/status"));
        // A house address must be in 192.168 but not in its .4 subnet, which the SoftAP uses in
        // these tests; the 172.16 range is refused.
        assertTrue(is("rodiHouseIp", "192.168.0.7"));
        assertFalse(is("rodiHouseIp", "192.168.4.7"));
        assertFalse(is("rodiHouseIp", "172.16.0.1"));
    }

    @Test
    public void theStaAddressComesFromAJoinedDevicesStatus() throws Exception {
        // ip is taken as given, but staIp counts only with mode sta; an address in the SoftAP
        // subnet, or a value that is not an address, gives null.
        assertEquals("192.168.0.50", rule("staIpFromBody", new Class<?>[] {String.class}, "{\"ip\":\"192.168.0.50\"}"));
        assertEquals("192.168.0.51", rule("staIpFromBody", new Class<?>[] {String.class}, "{\"staIp\":\"192.168.0.51\",\"mode\":\"sta\"}"));
        assertNull(rule("staIpFromBody", new Class<?>[] {String.class}, "{\"staIp\":\"192.168.0.51\"}"));
        assertNull(rule("staIpFromBody", new Class<?>[] {String.class}, "{\"ip\":\"192.168.4.1\"}"));
        assertNull(rule("staIpFromBody", new Class<?>[] {String.class}, "{\"ip\":\"home\"}"));
    }

    @Test
    public void mdnsQueryAndAnswerRoundTrip() throws Exception {
        byte[] q = (byte[]) rule("rodiMdnsQuery", new Class<?>[] {String.class}, "ajaqua-rodi.local");
        // 35 bytes: a 12-byte header, then the name as labels of 11 and 5 with their length bytes
        // and a zero end (19), then 2 type and 2 class bytes; q[5] is the low byte of the question
        // count.
        assertEquals(35, q.length);
        assertEquals(1, q[5]);
        // An answer: the question, then a compressed name, type A, class IN, TTL, length 4 and the address.
        byte[] a = java.util.Arrays.copyOf(q, q.length + 16);
        // Byte 7 is the low byte of the answer count, set to one for the appended record.
        a[7] = 1;
        byte[] rr = {(byte) 0xC0, 12, 0, 1, (byte) 0x80, 1, 0, 0, 0, 120, 0, 4, (byte) 192, (byte) 168, 0, 77};
        System.arraycopy(rr, 0, a, q.length, rr.length);
        assertEquals("192.168.0.77", rule("rodiMdnsAnswer", new Class<?>[] {byte[].class, int.class}, a, a.length));
        a[a.length - 2] = 4;
        assertNull(rule("rodiMdnsAnswer", new Class<?>[] {byte[].class, int.class}, a, a.length));
        assertNull(rule("rodiMdnsAnswer", new Class<?>[] {byte[].class, int.class}, a, a.length - 3));
    }
}
