/*
 * Exercises the app's phone-side jobs through AppRunner: Wi-Fi scan lists, the 5 GHz check, Wi-Fi
 * permission requests, system settings screens, and emergency notifications together with the
 * alarm watch service. Phone state arrives as JSON steps, and each job's result comes back as an
 * answer. Side effects are read from the runner's shown log and from Robolectric's shadows of the
 * activity and the application. Each test creates its own runner.
 */
package com.company.AJAQUA;

import static com.company.AJAQUA.AppRunner.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Wi-Fi lists, phone facts, permissions, settings screens and emergency alerts. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {

    @Test
    public void listsTheDeviceApsAndTheHome24GhzAps() throws Exception {
        AppRunner r = new AppRunner();
        // The scan holds two device APs, a near-miss name, a home SSID seen twice at different
        // strengths, a 5 GHz network and an open network.
        r.step("{\"phone\":\"scan\",\"results\":["
            + "{\"ssid\":\"AJ-AQUA-RODI\",\"frequency\":2437,\"level\":-45},"
            + "{\"ssid\":\"AJ-AQUA-1A2B\",\"frequency\":2412,\"level\":-50},"
            + "{\"ssid\":\"AJ-AQUA-XYZ9\",\"frequency\":2412,\"level\":-50},"
            + "{\"ssid\":\"HomeNet\",\"caps\":\"[WPA2-PSK-CCMP][ESS]\",\"frequency\":2412,\"level\":-60},"
            + "{\"ssid\":\"HomeNet\",\"caps\":\"[WPA2-PSK-CCMP][ESS]\",\"frequency\":2412,\"level\":-40},"
            + "{\"ssid\":\"Home_5G\",\"caps\":\"[WPA2-PSK-CCMP][ESS]\",\"frequency\":5180,\"level\":-30},"
            + "{\"ssid\":\"Cafe\",\"caps\":\"[ESS]\",\"frequency\":2462,\"level\":-70}]}");
        // XYZ9 is not four hex digits, so only two device APs come back; in this data the RO/DI
        // one, also the stronger, is expected first.
        JSONObject d = data(r.answer("listAjaquaSoftAp", "{}", 10000));
        assertTrue(d.getBoolean("hasAto") && d.getBoolean("hasRodi"));
        JSONArray aps = d.getJSONArray("aps");
        assertEquals(2, aps.length());
        assertEquals("rodi", aps.getJSONObject(0).getString("kind"));
        assertEquals(-45, aps.getJSONObject(0).getInt("rssi"));
        assertEquals("AJ-AQUA-1A2B", aps.getJSONObject(1).getString("ssid"));
        assertEquals("ato", aps.getJSONObject(1).getString("kind"));

        // Only the ATO pattern (four hex digits) and the RO/DI name count as device APs.
        JSONArray home = data(r.answer("listHomeWifiAps", "{}", 10000)).getJSONArray("aps");
        // The home list drops both device APs and the 5180 MHz network, keeps one HomeNet (the -40
        // sighting) and keeps the near-miss XYZ9, three in all; the expected order follows falling
        // signal: -40, -50, -70.
        assertEquals(3, home.length());
        JSONObject first = home.getJSONObject(0);
        assertEquals("HomeNet", first.getString("ssid"));
        assertEquals(-40, first.getInt("rssi"));
        // Channels follow the 2.4 GHz rule (frequency - 2407) / 5, so 2412 gives 1 and 2462 gives
        // 11; secure is expected for the WPA2 entry and not for the bare [ESS] one.
        assertEquals(1, first.getInt("channel"));
        assertTrue(first.getBoolean("secure"));
        assertEquals("AJ-AQUA-XYZ9", home.getJSONObject(1).getString("ssid"));
        JSONObject second = home.getJSONObject(2);
        assertEquals("Cafe", second.getString("ssid"));
        assertEquals(11, second.getInt("channel"));
        assertFalse(second.getBoolean("secure"));
    }

    @Test
    public void tellsWhetherThePhoneIsOn5Ghz() throws Exception {
        AppRunner r = new AppRunner();
        // A 5180 MHz connection frequency answers on5g.
        r.step("{\"phone\":\"connection\",\"ssid\":\"HomeNet\",\"ip\":\"192.168.0.23\",\"frequency\":5180}");
        JSONObject d = data(r.answer("nudgePhoneTo24GForRodiSoftAp", "{}", 5000));
        assertTrue(d.getBoolean("ok") && d.getBoolean("on5g"));
        // With frequency 0 the 5G-marked name is expected to count as 5 GHz, while a 2412 MHz
        // frequency outweighs a 5G-looking name.
        r.step("{\"phone\":\"connection\",\"ssid\":\"Home-5G\",\"ip\":\"192.168.0.23\",\"frequency\":0}");
        assertTrue(data(r.answer("nudgePhoneTo24GForRodiSoftAp", "{}", 5000)).getBoolean("on5g"));
        r.step("{\"phone\":\"connection\",\"ssid\":\"Home5G\",\"ip\":\"192.168.0.23\",\"frequency\":2412}");
        assertFalse(data(r.answer("nudgePhoneTo24GForRodiSoftAp", "{}", 5000)).getBoolean("on5g"));
    }

    @Test
    public void ensureWifiPermsAsksUnlessGranted() throws Exception {
        AppRunner r = new AppRunner();
        // call starts the job without waiting and returns its id, so the grant step can answer the
        // prompt before await collects the result.
        String id = r.call("ensureWifiPerms", null);
        r.step("{\"phone\":\"permissions\",\"grant\":true,\"ms\":5000}");
        assertTrue(data(r.await(id, 5000)).getBoolean("granted"));
        // Once access is granted, a second call answers granted without a new prompt: the last
        // requested permission stays the same object.
        Object asked = shadowOf(r.activity).getLastRequestedPermission();
        assertTrue(data(r.answer("ensureWifiPerms", "{}", 5000)).getBoolean("granted"));
        assertTrue(asked == shadowOf(r.activity).getLastRequestedPermission());

        // After the permissions are revoked and the prompt is denied, the answer fails with the
        // permission message.
        shadowOf(r.app).denyPermissions(AppRunner.WIFI_PERMISSIONS);
        id = r.call("ensureWifiPerms", null);
        r.step("{\"phone\":\"permissions\",\"grant\":false,\"ms\":5000}");
        JSONObject a = r.await(id, 5000);
        assertFalse(a.getBoolean("success"));
        assertEquals("위치·근처 기기 권한을 허용해야 기기 와이파이에 연결할 수 있습니다.",
            a.getJSONObject("error").getString("message"));
    }

    @Test
    public void opensTheSettingsScreens() throws Exception {
        AppRunner r = new AppRunner();
        for (String m : new String[] {"openWifiSettings", "openNotificationSettings",
            "openFullScreenIntentSettings", "requestBatteryUnrestricted"}) {
            // Each settings job answers ok; the shown log then proves which intent each started
            // and that each names the app's package.
            assertTrue(m, data(r.answer(m, "{}", 5000)).getBoolean("ok"));
        }
        String shown = r.shown();
        assertTrue(shown.contains("activity started action=android.settings.WIFI_SETTINGS data=null"));
        assertTrue(shown.contains("activity started action=android.settings.APP_NOTIFICATION_SETTINGS data=null package=com.company.AJAQUA"));
        assertTrue(shown.contains("activity started action=android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT data=package:com.company.AJAQUA"));
        assertTrue(shown.contains("activity started action=android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS data=package:com.company.AJAQUA"));

        // Once the phone reports the app as battery-exempt, the job answers already and no further
        // activity is started.
        r.step("{\"phone\":\"batteryExempt\",\"on\":true}");
        JSONObject already = data(r.answer("requestBatteryUnrestricted", "{}", 5000));
        assertTrue(already.getBoolean("already"));
        assertNull(shadowOf(r.app).getNextStartedActivity());
    }

    @Test
    public void postsAndClearsEmergencyAlertsAndStopsTheWatch() throws Exception {
        AppRunner r = new AppRunner();
        data(r.answer("postEmergencyNotification", "{\"title\":\"ATO alarm\",\"body\":\"Water detected\"}", 5000));
        // An empty argument falls back to the default title and body on the emergency channel; the
        // third call posts on the info channel with emergency false.
        data(r.answer("postEmergencyNotification", "{}", 5000));
        data(r.answer("postEmergencyNotification", "{\"title\":\"Info\",\"body\":\"Filter\",\"channelId\":\"aj_aqua_info\",\"emergency\":false}", 5000));
        String shown = r.shown();
        assertTrue(shown.contains("notification posted channel=aj_aqua_ato_emergency title=ATO alarm text=Water detected"));
        assertTrue(shown.contains("notification posted channel=aj_aqua_ato_emergency title=AJ AQUA ATO text=비상 감지! 밸브가 차단되었습니다."));
        // Clearing cancels both alerts on the emergency channel but not the one on the info
        // channel.
        assertTrue(data(r.answer("clearEmergencyNotifications", "{}", 5000)).getBoolean("ok"));
        shown = r.shown();
        assertTrue(shown.contains("notification cancelled channel=aj_aqua_ato_emergency title=ATO alarm"));
        assertTrue(shown.contains("notification cancelled channel=aj_aqua_ato_emergency title=AJ AQUA ATO"));
        assertFalse(shown.contains("notification cancelled channel=aj_aqua_info"));

        // The watch service is expected to be stopped once already at start-up.
        Intent stoppedAtStart = shadowOf(r.app).getNextStoppedService();
        assertEquals(AtoEmgWatchService.class.getName(), stoppedAtStart.getComponent().getClassName());
        // Asking to enable the watch still answers enabled false in fcm_only mode, and the service
        // is stopped again.
        JSONObject watch = data(r.answer("setAtoAlarmWatch", "{\"enabled\":true}", 5000));
        assertTrue(watch.getBoolean("ok"));
        assertFalse(watch.getBoolean("enabled"));
        assertEquals("fcm_only", watch.getString("mode"));
        assertEquals(AtoEmgWatchService.class.getName(), shadowOf(r.app).getNextStoppedService().getComponent().getClassName());
    }
}
