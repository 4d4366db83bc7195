/*
 * Drives the app's device HTTP jobs and its search for a device on the home network through
 * AppRunner. The runner is fed JSON steps that declare a device kind with its SoftAP and LAN
 * loopback addresses, the phone's Wi-Fi connection and the network it sits on. Each test builds
 * its own runner, usually through a helper that puts the phone either on the device's access point
 * or on the home network. It then calls jobs by name with a JSON argument and a timeout in
 * milliseconds. Results are checked through the answer's data or error message and through which
 * network id the process is bound to.
 */
package com.company.AJAQUA;

import static com.company.AJAQUA.AppRunner.data;
import static com.company.AJAQUA.AppRunner.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device HTTP and finding a device at home, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHttpTest {

    /**
     * The device's access-point network: id 100, no internet. Tests that expect the process bound
     * to the SoftAP compare the bound network against this id.
     */
    private static final String AP_NET = "{\"phone\":\"network\",\"id\":\"100\",\"address\":\"192.168.4.2/24\",\"gateway\":\"192.168.4.1\",\"internet\":false}";
    /**
     * The home network: id 200 with internet, on the same /24 as the LAN address the device steps
     * declare, so the device's LAN side sits on the phone's subnet.
     */
    private static final String HOME_NET = "{\"phone\":\"network\",\"id\":\"200\",\"address\":\"127.0.0.9/24\",\"gateway\":\"127.0.0.1\",\"internet\":true}";
    /**
     * Connection to the home SSID; its IP and gateway match HOME_NET, and atHome sends it before
     * HOME_NET.
     */
    private static final String ON_HOME = "{\"phone\":\"connection\",\"ssid\":\"HomeNet\",\"ip\":\"127.0.0.9\",\"gateway\":\"127.0.0.1\"}";

    private AppRunner r;

    @After
    public void stop() {
        // A test can fail before it creates a runner, so r may be null; otherwise finish(0) runs
        // after every test, pass or fail.
        if (r != null) r.finish(0);
    }

    /**
     * Puts the phone on the device's SoftAP: declares the device, connects with the given SSID at
     * the access point's client and gateway addresses, then announces AP_NET.
     */
    private void phoneOn(String kind, String ssid) throws Exception {
        r = new AppRunner();
        r.step("{\"device\":\"" + kind + "\",\"softAp\":\"127.0.0.71\",\"lan\":\"127.0.0.72\"}");
        r.step("{\"phone\":\"connection\",\"ssid\":\"" + ssid + "\",\"ip\":\"192.168.4.2\",\"gateway\":\"192.168.4.1\"}");
        r.step(AP_NET);
    }

    /**
     * Same sequence as phoneOn but ending on the home Wi-Fi, so jobs must reach the device on its
     * LAN side.
     */
    private void atHome(String kind) throws Exception {
        r = new AppRunner();
        r.step("{\"device\":\"" + kind + "\",\"softAp\":\"127.0.0.71\",\"lan\":\"127.0.0.72\"}");
        r.step(ON_HOME);
        r.step(HOME_NET);
    }

    @Test
    public void httpGetAndPostReachTheAtoSoftAp() throws Exception {
        phoneOn("ato", "AJ-AQUA-1A2B");
        // The status 200 and the product field show that the GET reached the device at the SoftAP
        // gateway and that its reply came back as the data string.
        JSONObject got = data(r.answer("httpGet", "{\"url\":\"http://192.168.4.1/json\"}", 10000));
        assertEquals(200, got.getInt("status"));
        assertTrue(got.getString("data"), got.getString("data").contains("\"product\":\"ato\""));
        // The POST body is a JSON string inside the argument; the next GET shows its ssid, proving
        // the body reached the device.
        data(r.answer("httpPost", "{\"url\":\"http://192.168.4.1/wifi\",\"body\":\"{\\\"ssid\\\":\\\"HomeNet\\\"}\"}", 10000));
        got = data(r.answer("httpGet", "{\"url\":\"http://192.168.4.1/json\"}", 10000));
        assertTrue(got.getString("data"), got.getString("data").contains("\"ssid\":\"HomeNet\""));
        // A URL with no host counts as missing, like an argument with no url at all; both expect
        // the same message.
        assertEquals("url required", message(r.answer("httpGet", "{\"url\":\"http://\"}", 5000)));
        assertEquals("url required", message(r.answer("httpPost", "{}", 5000)));
    }

    @Test
    public void theRodiSoftApTakesOnlyItsOwnLane() throws Exception {
        phoneOn("rodi", "AJ-AQUA-RODI");
        // On the RO/DI SoftAP the generic GET and POST are refused, and httpGetRodi refuses the
        // /json URL; each refusal is checked by its exact Korean message.
        assertEquals("정수기 SoftAP는 httpGetRodi만 사용합니다.",
            message(r.answer("httpGet", "{\"url\":\"http://192.168.4.1/api/status\"}", 5000)));
        assertEquals("정수기 SoftAP는 httpPostRodi만 사용합니다.",
            message(r.answer("httpPost", "{\"url\":\"http://192.168.4.1/api/wifi\"}", 5000)));
        assertEquals("다른 SoftAP 주소에는 정수기 명령을 보내지 않습니다.",
            message(r.answer("httpGetRodi", "{\"url\":\"http://192.168.4.1/json\"}", 5000)));

        // A POST then a GET through the Rodi jobs round-trips the ssid, and the process stays
        // bound to network 100.
        data(r.answer("httpPostRodi", "{\"url\":\"http://192.168.4.1/api/wifi\",\"body\":\"{\\\"ssid\\\":\\\"HomeNet\\\"}\"}", 10000));
        JSONObject got = data(r.answer("httpGetRodi", "{\"url\":\"http://192.168.4.1/api/status\"}", 10000));
        assertTrue(got.getString("data"), got.getString("data").contains("\"ssid\":\"HomeNet\""));
        assertEquals("100", String.valueOf(r.cm.getBoundNetworkForProcess()));

        // A home address goes through the home network, with the SoftAP binding dropped.
        r.step(HOME_NET);
        got = data(r.answer("httpGetRodi", "{\"url\":\"http://127.0.0.72/api/status\"}", 10000));
        assertTrue(got.getString("data"), got.getString("data").contains("\"tds\""));
        assertNull(r.cm.getBoundNetworkForProcess());
        assertFalse(MainActivity.holdSoftApBind);
    }

    @Test
    public void prepareRodiSoftApHttpAnswersFromThePingThenFromItsCache() throws Exception {
        phoneOn("rodi", "AJ-AQUA-RODI");
        // The first prepare pings the device and reports the gateway and phone IP from the
        // connection step; the absence of a cached flag marks a fresh result.
        JSONObject first = data(r.answer("prepareRodiSoftApHttp", "{}", 10000));
        assertTrue(first.getBoolean("linked") && first.getBoolean("bound") && first.getBoolean("reachable"));
        assertEquals("192.168.4.1", first.getString("dhcpGw"));
        assertEquals("192.168.4.2", first.getString("phoneIp"));
        assertFalse(first.has("cached"));
        // prepareSoftApHttp, called second, answers cached and linked, so the Rodi prepare's
        // result is reused here.
        JSONObject second = data(r.answer("prepareSoftApHttp", "{}", 10000));
        assertTrue(second.getBoolean("cached") && second.getBoolean("linked"));

    }

    @Test
    public void prepareSoftApHttpOffTheRodiNamePingsAndReadsTheStatus() throws Exception {
        // No connection step is sent, so no SSID is declared; the device and AP_NET alone must let
        // prepare bind, ping and read the status.
        r = new AppRunner();
        r.step("{\"device\":\"rodi\",\"softAp\":\"127.0.0.71\",\"lan\":\"127.0.0.72\"}");
        r.step(AP_NET);
        JSONObject own = data(r.answer("prepareSoftApHttp", "{}", 15000));
        assertTrue(own.toString(), own.getBoolean("linked") && own.getBoolean("bound") && own.getBoolean("reachable"));
        assertTrue(own.getString("statusJson").contains("\"channels\""));
        assertFalse(own.has("cached"));
        assertEquals("100", String.valueOf(r.cm.getBoundNetworkForProcess()));
    }

    @Test
    public void prepareWithoutWifiIsNotLinked() throws Exception {
        r = new AppRunner();
        // With no device or network steps, both prepare jobs still answer with data rather than an
        // error, with linked and ok false.
        for (String m : new String[] {"prepareSoftApHttp", "prepareRodiSoftApHttp"}) {
            JSONObject d = data(r.answer(m, "{}", 15000));
            assertFalse(m, d.getBoolean("linked"));
            assertFalse(m, d.getBoolean("ok"));
        }
    }

    @Test
    public void findsTheAtoAtHomeByHintAndByDiscovery() throws Exception {
        atHome("ato");
        // A hint is tried as an address; base is the device's LAN URL and data is its reply, here
        // carrying an ATO sensor key.
        JSONObject byHint = data(r.answer("findAtoOnLan", "{\"hints\":[\"127.0.0.72\"]}", 15000));
        assertEquals("http://127.0.0.72", byHint.getString("base"));
        assertTrue(byHint.getString("data").contains("\"lowIn\""));
        // Without hints the device must be found some other way and yield the same base, and the
        // process ends bound to the home network, id 200.
        JSONObject byDiscovery = data(r.answer("findAtoOnLan", "{}", 15000));
        assertEquals("http://127.0.0.72", byDiscovery.getString("base"));
        assertEquals("200", String.valueOf(r.cm.getBoundNetworkForProcess()));
    }

    @Test
    public void findsTheRodiAtHomeByHint() throws Exception {
        atHome("rodi");
        JSONObject found = data(r.answer("findRodiOnLan", "{\"hints\":[\"127.0.0.72\"]}", 15000));
        assertEquals("http://127.0.0.72", found.getString("base"));
        assertTrue(found.getString("data").contains("\"product\":\"rodi\""));
        // A hint with a trailing slash is accepted, and the base comes back without it.
        JSONObject located = data(r.answer("locateRodiHome", "{\"hints\":[\"127.0.0.72/\"]}", 15000));
        assertEquals("http://127.0.0.72", located.getString("base"));
    }

    @Test
    public void hintsThatAnswerNothingReject() throws Exception {
        r = new AppRunner();
        // A home network on 127.0.1.x with no device declared, so the hinted address answers
        // nothing; the two find jobs get up to 60 seconds to give up.
        r.step("{\"phone\":\"connection\",\"ssid\":\"HomeNet\",\"ip\":\"127.0.1.9\"}");
        r.step("{\"phone\":\"network\",\"id\":\"200\",\"address\":\"127.0.1.9/24\",\"internet\":true}");
        String none = "{\"hints\":[\"127.0.1.100\"]}";
        assertEquals("급수기 집 주소 응답 없음", message(r.answer("findAtoOnLan", none, 60000)));
        assertEquals("집 와이파이에서 RO/DI를 찾지 못했습니다.", message(r.answer("findRodiOnLan", none, 60000)));
        assertEquals("집 와이파이에서 정수기를 찾지 못했습니다.", message(r.answer("locateRodiHome", none, 15000)));
        // With the phone on the RO/DI SoftAP SSID and a SoftAP-side IP, locateRodiHome fails with
        // no-home-ip instead of the not-found message.
        r.step("{\"phone\":\"connection\",\"ssid\":\"AJ-AQUA-RODI\",\"ip\":\"192.168.4.2\"}");
        assertEquals("no-home-ip", message(r.answer("locateRodiHome", none, 15000)));
    }
}
