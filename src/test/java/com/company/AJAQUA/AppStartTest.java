/*
 * Tests MainActivity's own work through AppRunner: its start with channels and an answering
 * plugin, the Back exchange with the page, choosing which Wi-Fi the process is bound to, and
 * pushing the navigation-bar inset to the page. Each test makes its own runner and checks either
 * the runner's printed output or the process binding.
 */
package com.company.AJAQUA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.view.WindowInsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's own jobs: start, Back, Wi-Fi binding, nav-bar inset. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Network 200 has internet, and network 100 is a Wi-Fi network without it on 192.168.4.x.
     */
    private static final String HOME = "{\"phone\":\"network\",\"id\":\"200\",\"address\":\"192.168.0.23/24\",\"internet\":true}";
    private static final String SOFTAP = "{\"phone\":\"network\",\"id\":\"100\",\"address\":\"192.168.4.2/24\",\"internet\":false}";

    @Test
    public void startsWithChannelsAndThePluginAnswersThroughTheBridge() throws Exception {
        AppRunner r = new AppRunner();
        NotificationManager nm = (NotificationManager) r.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("aj_aqua_ato_emergency"));
        // Without a navigation-bar inset, the start already pushes the 48px minimum to the page.
        assertTrue(r.shown(), r.shown().contains("--safe-area-inset-bottom','48px'"));
        r.step("{\"phone\":\"connection\",\"ssid\":\"Home\",\"ip\":\"192.168.0.23\"}");
        JSONObject a = r.answer("getPhoneWifiIp", "{}", 5000);
        assertTrue(a.toString(), a.getBoolean("success"));
        assertEquals("192.168.0.23", a.getJSONObject("data").getString("ip"));
        // The prefix is the first three octets of the phone's Wi-Fi address.
        assertEquals("192.168.0", a.getJSONObject("data").getString("prefix"));
    }

    @Test
    public void backAsksThePage() throws Exception {
        AppRunner r = new AppRunner();
        r.step("{\"phone\":\"back\",\"answer\":\"ok\"}");
        r.step("{\"phone\":\"back\",\"answer\":\"toast\"}");
        r.step("{\"phone\":\"back\",\"answer\":\"toast\"}");
        assertEquals(1, count(r.shown(), "toast "));
        assertFalse(r.shown().contains("task moved to back"));
        r.step("{\"phone\":\"wait\",\"ms\":1600}");
        r.step("{\"phone\":\"back\",\"answer\":\"toast\"}");
        assertEquals(2, count(r.shown(), "toast "));
        r.step("{\"phone\":\"back\",\"answer\":\"exit\"}");
        assertTrue(r.shown().contains("task moved to back"));
    }

    @Test
    public void bindsTheInternetWifiOrTheHeldSoftAp() throws Exception {
        AppRunner r = new AppRunner();
        r.step(SOFTAP);
        r.step(HOME);
        r.step("{\"phone\":\"fire\",\"event\":\"available\",\"network\":\"200\",\"to\":\"registered\"}");
        // The available event on the activity's registered callback binds the network with
        // internet, 200.
        assertEquals("200", String.valueOf(r.cm.getBoundNetworkForProcess()));

        MainActivity.holdSoftApBind = true;
        MainActivity.suppressSoftApBindUntil = System.currentTimeMillis() + 60000;
        r.step("{\"phone\":\"fire\",\"event\":\"available\",\"network\":\"100\",\"to\":\"registered\"}");
        // With the hold set but suppressed for another 60 s, the SoftAP does not take the binding.
        assertEquals("200", String.valueOf(r.cm.getBoundNetworkForProcess()));
        MainActivity.suppressSoftApBindUntil = System.currentTimeMillis() - 1;
        r.step("{\"phone\":\"app\",\"to\":\"resume\"}");
        // Once the suppression has expired, a resume binds the held SoftAP, 100.
        assertEquals("100", String.valueOf(r.cm.getBoundNetworkForProcess()));

        // With two Wi-Fi networks and neither a SoftAP one, the hold is released and the internet
        // Wi-Fi is bound again.
        r.step("{\"phone\":\"network\",\"id\":\"100\",\"remove\":true}");
        r.step("{\"phone\":\"network\",\"id\":\"300\",\"address\":\"10.0.0.5/24\",\"internet\":false}");
        // After 100 is removed and 300 added without internet, losing 100 clears the hold, and 200
        // is bound again.
        r.step("{\"phone\":\"fire\",\"event\":\"lost\",\"network\":\"100\",\"to\":\"registered\"}");
        assertFalse(MainActivity.holdSoftApBind);
        assertEquals("200", String.valueOf(r.cm.getBoundNetworkForProcess()));

        // The bound Wi-Fi is lost and no other has internet: the process falls back to the default.
        r.step("{\"phone\":\"network\",\"id\":\"200\",\"remove\":true}");
        r.step("{\"phone\":\"fire\",\"event\":\"lost\",\"network\":\"200\",\"to\":\"registered\"}");
        // The lost event on 200 leaves no Wi-Fi with internet, so the process is unbound.
        assertEquals(null, r.cm.getBoundNetworkForProcess());

        r.step("{\"phone\":\"app\",\"to\":\"destroy\"}");
        assertEquals(null, r.cm.getBoundNetworkForProcess());
        assertTrue(r.shown().contains("bound network none"));
    }

    @Test
    public void pushesTheNavBarHeightInDpAtLeast48() throws Exception {
        AppRunner r = new AppRunner();
        float density = r.activity.getResources().getDisplayMetrics().density;
        r.activity.findViewById(android.R.id.content).dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, Math.round(96 * density))).build());
        r.step("{\"phone\":\"wait\",\"ms\":50}");
        assertTrue(r.shown(), r.shown().contains("--safe-area-inset-bottom','96px'"));
        r.activity.findViewById(android.R.id.content).dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, Math.round(20 * density))).build());
        r.step("{\"phone\":\"wait\",\"ms\":50}");
        String last = lastInset(r.shown());
        assertEquals("48px", last);
    }

    private static String lastInset(String shown) {
        // Returns the value from the last push in the output, or null if there was none.
        Matcher m = Pattern.compile("--safe-area-inset-bottom','([0-9]+px)'").matcher(shown);
        String last = null;
        while (m.find()) last = m.group(1);
        return last;
    }

    static int count(String s, String part) {
        int n = 0;
        // Searching again from i + 1 counts overlapping matches as well.
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) n++;
        return n;
    }
}
