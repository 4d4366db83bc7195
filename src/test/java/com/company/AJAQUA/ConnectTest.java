/*
 * Tests the plugin's SoftAP calls through AppRunner: ATO and RO/DI joins, their rejections and
 * retries, and the release, reset, rebind and home-LAN calls, with the process binding they leave.
 * Each test builds its phone with phone(), which also stores the runner so the @After method can
 * finish it and stop any device started. Request logs are checked through logged(), which reads
 * Robolectric's log for the AjaquaSetup tag.
 */
package com.company.AJAQUA;

import static com.company.AJAQUA.AppRunner.data;
import static com.company.AJAQUA.AppRunner.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiNetworkSuggestion;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Connect, release and rebind: the SoftAP jobs, with the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * The home Wi-Fi as the phone's connection, with id 200 and internet; the SoftAP network is id
     * 100 on 192.168.4.x without internet.
     */
    private static final String HOME_NET = "{\"phone\":\"network\",\"id\":\"200\",\"address\":\"192.168.0.23/24\",\"gateway\":\"192.168.0.1\",\"internet\":true}";
    private static final String ON_HOME = "{\"phone\":\"connection\",\"ssid\":\"HomeNet\",\"ip\":\"192.168.0.23\",\"gateway\":\"192.168.0.1\"}";
    private static final String AP_NET = "{\"phone\":\"network\",\"id\":\"100\",\"address\":\"192.168.4.2/24\",\"gateway\":\"192.168.4.1\",\"internet\":false}";
    /**
     * Both events go to the plugin's request callbacks, not to MainActivity's.
     */
    private static final String AVAILABLE = "{\"phone\":\"fire\",\"event\":\"available\",\"network\":\"100\",\"to\":\"request\"}";
    private static final String UNAVAILABLE = "{\"phone\":\"fire\",\"event\":\"unavailable\",\"to\":\"request\"}";
    private static final String WAIT_REQUEST = "{\"phone\":\"waitRequest\",\"ms\":20000}";

    /** The open RO/DI suggestion, as the app makes it. */
    private static List<WifiNetworkSuggestion> rodiSuggestion() {
        // Tests add this before a call and then check that it is gone afterwards.
        return List.of(new WifiNetworkSuggestion.Builder().setSsid("AJ-AQUA-RODI").setIsAppInteractionRequired(true).build());
    }

    private AppRunner r;

    @After
    public void stop() {
        // finish(0) reports calls left open and stops the devices started for the test.
        if (r != null) r.finish(0);
    }

    private AppRunner phone(String kind, String scanSsid) throws Exception {
        r = new AppRunner();
        if (kind != null) r.step("{\"device\":\"" + kind + "\",\"softAp\":\"127.0.0.61\",\"lan\":\"127.0.0.62\"}");
        r.step(ON_HOME);
        r.step(HOME_NET);
        // The scan holds a single row, at 2437 MHz and -40.
        if (scanSsid != null) r.step("{\"phone\":\"scan\",\"results\":[{\"ssid\":\"" + scanSsid + "\",\"frequency\":2437,\"level\":-40}]}");
        return r;
    }

    @Test
    public void atoAsksForThePermissionThenJoinsTheScannedSoftAp() throws Exception {
        phone("ato", "AJ-AQUA-1A2B");
        String id = r.call("connectAtoSoftAp", null);
        // The call runs before the permission exists, so this step waits up to 5 s for the
        // plugin's request to reach the activity and then grants it.
        r.step("{\"phone\":\"permissions\",\"grant\":true,\"ms\":5000}");
        assertNotNull(shadowOf(r.activity).getLastRequestedPermission());
        r.step(WAIT_REQUEST);
        assertTrue(logged("requestNetwork SoftAP ssid=AJ-AQUA-1A2B bssid=off expectRodi=false"));
        r.step("{\"phone\":\"connection\",\"ssid\":\"AJ-AQUA-1A2B\",\"ip\":\"192.168.4.2\",\"gateway\":\"192.168.4.1\"}");
        r.step(AP_NET);
        r.step(AVAILABLE);
        JSONObject a = r.await(id, 20000);
        assertTrue(a.toString(), a.getBoolean("success"));
        assertEquals("AJ-AQUA-1A2B", a.getJSONObject("data").getString("ssid"));
        // The resolved join leaves the process bound to the SoftAP network, 100.
        assertEquals("100", String.valueOf(r.cm.getBoundNetworkForProcess()));
    }

    @Test
    public void atoRejectsADeniedPermissionAndAnOffLocation() throws Exception {
        phone(null, "AJ-AQUA-1A2B");
        String id = r.call("connectAtoSoftAp", null);
        r.step("{\"phone\":\"permissions\",\"grant\":false,\"ms\":5000}");
        // The denied permission rejects the open call; with location off, a new call is rejected
        // with the location message.
        assertTrue(message(r.await(id, 5000)).startsWith("위치·근처 기기 권한을 허용해 주세요."));
        r.step("{\"phone\":\"location\",\"on\":false}");
        assertTrue(message(r.answer("connectAtoSoftAp", "{}", 5000)).startsWith("위치(GPS)를 켠 뒤 다시 시도해 주세요."));
    }

    @Test
    public void atoMissingFromTheScanRejectsWithThePowerHint() throws Exception {
        phone(null, "AJ-AQUA-RODI");
        r.step("{\"phone\":\"permissions\",\"grant\":true}");
        // A scan that has only the RO/DI SoftAP gives one rejection message, and an empty scan
        // gives another.
        assertTrue(message(r.answer("connectAtoSoftAp", "{}", 20000)).startsWith("ATO SoftAP(AJ-AQUA-xxxx)가 보이지 않습니다."));
        r.step("{\"phone\":\"scan\",\"results\":[]}");
        assertTrue(message(r.answer("connectAtoSoftAp", "{}", 20000)).startsWith("ATO SoftAP(AJ-AQUA-xxxx)가 없습니다."));
    }

    @Test
    public void atoRetriesOnUnavailableThenRejects() throws Exception {
        phone(null, "AJ-AQUA-1A2B");
        r.step("{\"phone\":\"permissions\",\"grant\":true}");
        String id = r.call("connectAtoSoftAp", null);
        r.step(WAIT_REQUEST);
        // Each of four unavailable events leaves the call open and drops the request. Advancing
        // the looper clock 8000 ms brings back exactly one request, and the fifth unavailable
        // rejects the call.
        for (int retry = 1; retry <= 4; retry++) {
            r.step(UNAVAILABLE);
            assertNull(r.await(id, 0));
            assertTrue(r.requestCallbacks().isEmpty());
            r.step("{\"phone\":\"advance\",\"ms\":8000}");
            r.step(WAIT_REQUEST);
            assertEquals(1, r.requestCallbacks().size());
        }
        r.step(UNAVAILABLE);
        assertEquals("허용 창에서 AJ-AQUA 기기를 확인하고 「확인」을 눌러 주세요.", message(r.await(id, 5000)));
    }

    @Test
    public void rodiJoinsTheRequestedSoftAp() throws Exception {
        phone("rodi", "AJ-AQUA-RODI");
        r.step("{\"phone\":\"permissions\",\"grant\":true}");
        r.wifi.addNetworkSuggestions(rodiSuggestion());
        String id = r.call("connectRodiSoftAp", null);
        r.step(WAIT_REQUEST);
        assertTrue(logged("requestNetwork SoftAP ssid=AJ-AQUA-RODI bssid=off expectRodi=true"));
        r.step(AP_NET);
        r.step(AVAILABLE);
        JSONObject a = r.await(id, 20000);
        assertTrue(a.toString(), a.getBoolean("success"));
        JSONObject d = a.getJSONObject("data");
        assertEquals("AJ-AQUA-RODI", d.getString("ssid"));
        assertEquals("rodi", d.getString("product"));
        assertTrue(d.getBoolean("ok") && d.getBoolean("softAp"));
        // A resolved RO/DI join sets the SoftAP hold and removes the app's suggestion.
        assertTrue(MainActivity.holdSoftApBind);
        assertTrue(r.wifi.getNetworkSuggestions().isEmpty());
    }

    @Test
    public void rodiFinishesWhenASecondLinkCheckStartsBeforeTheAddress() throws Exception {
        phone(null, "AJ-AQUA-RODI");
        r.step("{\"phone\":\"permissions\",\"grant\":true}");
        String id = r.call("connectRodiSoftAp", null);
        r.step(WAIT_REQUEST);
        // Network 100 first has a 10.10.0.x address. A second available event comes 500 ms after
        // the first, and only after that does the 192.168.4.x address arrive; the call still
        // resolves as a SoftAP join.
        r.step("{\"phone\":\"network\",\"id\":\"100\",\"address\":\"10.10.0.2/24\",\"internet\":false}");
        r.step(AVAILABLE);
        r.step("{\"phone\":\"wait\",\"ms\":500}");
        r.step(AVAILABLE);
        r.step(AP_NET);
        assertTrue(data(r.await(id, 10000)).getBoolean("softAp"));
    }

    @Test
    public void rodiMissingFromTheScanRejectsAfterItsWait() throws Exception {
        phone(null, "HomeNet");
        r.step("{\"phone\":\"permissions\",\"grant\":true}");
        // With no RO/DI in the scan, the call is rejected within 45 s and leaves no network
        // request registered.
        JSONObject a = r.answer("connectRodiSoftAp", "{}", 45000);
        assertEquals("AJ-AQUA-RODI가 검색되지 않습니다. 「다시 시도」를 눌러 주세요.", message(a));
        assertTrue(r.requestCallbacks().isEmpty());
    }

    @Test
    public void releaseResetAndRebindLeaveTheBindingAsTheirCodeSays() throws Exception {
        phone(null, null);
        r.step(AP_NET);
        // The process is bound to the first network the manager lists; ap records that binding.
        r.cm.bindProcessToNetwork(r.cm.getAllNetworks()[0]);
        Object ap = r.cm.getBoundNetworkForProcess();

        JSONObject a = r.answer("releaseSoftAp", "{\"kind\":\"rodi\"}", 5000);
        assertEquals("rodi", a.getJSONObject("data").getString("kind"));
        // Releasing RO/DI without disconnect keeps the binding; with disconnect it unbinds.
        assertEquals(ap, r.cm.getBoundNetworkForProcess());
        r.answer("releaseSoftAp", "{\"kind\":\"rodi\",\"disconnect\":true}", 5000);
        assertNull(r.cm.getBoundNetworkForProcess());

        // Releasing with kind "ato" or "other" always unbinds.
        for (String kind : new String[] {"ato", "other"}) {
            r.cm.bindProcessToNetwork(r.cm.getAllNetworks()[0]);
            a = r.answer("releaseSoftAp", "{\"kind\":\"" + kind + "\"}", 5000);
            assertTrue(a.getJSONObject("data").getBoolean("ok"));
            assertNull(kind, r.cm.getBoundNetworkForProcess());
        }
        r.cm.bindProcessToNetwork(r.cm.getAllNetworks()[0]);
        r.wifi.addNetworkSuggestions(rodiSuggestion());
        r.step("{\"phone\":\"scan\",\"results\":[{\"ssid\":\"AJ-AQUA-1A2B\"}]}");
        // The reset unbinds the process and removes the RO/DI suggestion.
        assertTrue(r.answer("resetSoftApSlot", "{}", 15000).getJSONObject("data").getBoolean("ok"));
        assertNull(r.cm.getBoundNetworkForProcess());
        assertTrue(r.wifi.getNetworkSuggestions().isEmpty());

        a = r.answer("rebindHomeWifi", "{}", 5000);
        assertEquals("HomeNet", a.getJSONObject("data").getString("ssid"));
        assertEquals("200", String.valueOf(r.cm.getBoundNetworkForProcess()));

        r.cm.bindProcessToNetwork(null);
        MainActivity.holdSoftApBind = true;
        // prepareHomeLan clears the SoftAP hold and binds the home network, 200.
        assertTrue(r.answer("prepareHomeLan", "{}", 5000).getJSONObject("data").getBoolean("ok"));
        assertFalse(MainActivity.holdSoftApBind);
        assertEquals("200", String.valueOf(r.cm.getBoundNetworkForProcess()));
    }

    private static boolean logged(String part) {
        // True if any AjaquaSetup log message contains the given text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AjaquaSetup")) {
            if (item.msg.contains(part)) return true;
        }
        return false;
    }
}
