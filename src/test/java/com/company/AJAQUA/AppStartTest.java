package com.company.AJAQUA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final ByteArrayOutputStream shown = new ByteArrayOutputStream();

    @Test
    public void startsAndThePluginAnswersThroughTheBridge() throws Exception {
        AppRunner r = new AppRunner(new PrintStream(shown, true));
        r.step(new JSONObject("{\"phone\":\"connection\",\"ssid\":\"Home\",\"ip\":\"192.168.0.23\"}"));
        JSONObject a = r.await(r.call("getPhoneWifiIp", null), 5000);
        assertTrue(a.toString(), a.getBoolean("success"));
        assertEquals("192.168.0.23", a.getJSONObject("data").getString("ip"));
        assertEquals("192.168.0", a.getJSONObject("data").getString("prefix"));
    }
}
