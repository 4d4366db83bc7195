package com.company.AJAQUA;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import java.util.List;

@CapacitorPlugin(
    name = "AjaquaSetup",
    permissions = {
        @Permission(alias = "wifiScanLegacy", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        }),
        @Permission(alias = "wifiScanNearby", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES,
        }),
    }
)
public class AjaquaSetupPlugin extends Plugin {

    private PluginCall pending;
    private final Handler main = new Handler(Looper.getMainLooper());

    private boolean connecting;
    private boolean expectRodi;
    private String softApSpecSsid;
    private boolean softApSpecPrefix;
    private String softApSpecPass;
    private String softApSpecBssid;

    // SoftAP 재시도 횟수.
    private int softApRetryCount;

    private volatile Network softApSpecifierNetwork;
    private volatile boolean softApGotAvailable = false;
    private volatile boolean softApRequestInFlight = false;
    private volatile boolean softApLinkPending = false;
    private volatile boolean rodiHttpPingInFlight = false;
    private volatile Network rodiSoftApNetwork;
    private boolean settled;

    @NonNull
    private static String scanSsid(android.net.wifi.ScanResult r) {
        // Never returns null. A blank SSID falls back to WifiSsid on API 33+, and otherwise gives
        // "".
        if (r == null) return "";
        String s = (r.SSID == null) ? "" : r.SSID.trim();
        if (s.length() > 0) return s;
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            try {
                android.net.wifi.WifiSsid ws = r.getWifiSsid();
                if (ws != null) {
                    String t = String.valueOf(ws).trim();
                    // The length check stops a lone quote character, which both starts and ends
                    // with a quote, from reaching substring(1, 0).
                    if (t.startsWith("\"") && t.endsWith("\"") && t.length() >= 2) {
                        t = t.substring(1, t.length() - 1);
                    }
                    return t.trim();
                }
            } catch (Exception ignored) {}
        }
        return "";
    }

    private static boolean scanHasNamedAp(List<android.net.wifi.ScanResult> results) {
        if (results == null) return false;
        for (android.net.wifi.ScanResult r : results) {
            String ssid = scanSsid(r);
            if ("AJ-AQUA-RODI".equalsIgnoreCase(ssid) || isAtoAp(ssid)) {
                return true;
            }
        }
        return false;
    }

    @PluginMethod
    public void listHomeWifiAps(final PluginCall call) {
        new Thread(() -> {
            com.getcapacitor.JSObject out = new com.getcapacitor.JSObject();
            com.getcapacitor.JSArray arr = new com.getcapacitor.JSArray();
            try {
                WifiManager wm = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    try { wm.startScan(); } catch (Exception ignored) {}
                    List<android.net.wifi.ScanResult> results = null;
                    long deadline = System.currentTimeMillis() + 3500L;
                    // startScan may be throttled or ignored, so cached results are polled every
                    // 300 ms for up to 3.5 s until some appear.
                    while (System.currentTimeMillis() < deadline) {
                        results = wm.getScanResults();
                        if (results != null && !results.isEmpty()) break;
                        try { Thread.sleep(300L); } catch (InterruptedException ignored) {}
                    }
                    // An empty list from the loop is kept as is; only null gets one more read.
                    if (results == null) {
                        results = wm.getScanResults();
                    }
                    java.util.HashMap<String, com.getcapacitor.JSObject> best =
                        new java.util.HashMap<>();
                    if (results != null) {
                        for (android.net.wifi.ScanResult r : results) {
                            String ssid = (r.SSID == null) ? "" : r.SSID.trim();
                            if (ssid.length() == 0) continue;
                            if ("AJ-AQUA-RODI".equalsIgnoreCase(ssid)) continue;
                            if (isAtoAp(ssid)) continue;
                            int f = r.frequency;
                            // Frequencies of 4900 MHz and up, or positive but below 2400, are
                            // dropped as non-2.4 GHz. A frequency of 0 is kept, and its channel
                            // stays 0.
                            boolean is5 = f >= 4900 || (f > 0 && f < 2400);
                            if (is5) continue;  // 앱은 2.4GHz 전용.
                            int ch = 0;
                            // Channel comes from the 5 MHz spacing: 2412 gives 1 and 2437 gives 6.
                            // Frequencies outside 2412..2484 report channel 0.
                            if (f >= 2412 && f <= 2484) ch = (f - 2407) / 5;
                            String cap = r.capabilities != null ? r.capabilities : "";
                            boolean secure = cap.contains("WPA") || cap.contains("PSK")
                                || cap.contains("EAP") || cap.contains("WEP");
                            com.getcapacitor.JSObject row = new com.getcapacitor.JSObject();
                            row.put("ssid", ssid);
                            row.put("rssi", r.level);
                            row.put("band", "2.4G");
                            row.put("channel", ch);
                            row.put("secure", secure);
                            com.getcapacitor.JSObject prev = best.get(ssid);
                            // Duplicate SSIDs collapse to the strongest row, so a network seen on
                            // several BSSIDs is listed once.
                            if (prev == null || r.level > prev.getInteger("rssi", -999)) {
                                best.put(ssid, row);
                            }
                        }
                    }
                    java.util.ArrayList<com.getcapacitor.JSObject> sorted =
                        new java.util.ArrayList<>(best.values());
                    // Strongest signal first; -999 only stands in for a missing rssi.
                    sorted.sort((a, b) -> Integer.compare(
                        b.getInteger("rssi", -999), a.getInteger("rssi", -999)));
                    for (com.getcapacitor.JSObject o : sorted) arr.put(o);
                }
            } catch (Exception e) {
                Log.w("AjaquaSetup", "listHomeWifiAps " + e.getMessage());
            }
            // The call always resolves with ok true. A missing WifiManager or an exception gives
            // an empty aps list, not a reject.
            out.put("ok", true);
            out.put("aps", arr);
            out.put("source", "phone");
            // Scanning and sleeping happen on the worker thread, and the call is resolved back on
            // the main looper.
            main.post(() -> call.resolve(out));
        }).start();
    }

    private void beginConnectAto(final PluginCall call) {
        // A second ATO request is rejected only while an earlier one is still unsettled. A settled
        // or abandoned attempt does not block a new one.
        if (softApRequestInFlight && pending != null && !settled) {
            Log.w("AjaquaSetup", "beginConnectAto ignored — already in flight");
            call.reject("이미 기기 연결 중입니다. 잠시만 기다려 주세요.");
            return;
        }
        // Clears any RODI target left from an earlier attempt, so this run is treated as ATO only.
        expectRodi = false;
        softApSpecSsid = null;
        softApSpecPrefix = false;
        softApSpecPass = null;
        softApSpecBssid = null;
        softApRetryCount = 0;

        pending = call;
        settled = false;
        connecting = false;
        softApGotAvailable = false;
        softApRequestInFlight = true;
        // 자동 rebind 차단.
        MainActivity.pauseWifiBind = true;

        // When the phone already sits on a SoftAP, that path finishes the call and no scan is
        // started.
        if (tryAlreadyOnAtoSoftAp()) return;

        new Thread(() -> {
            // The scan can block for up to 7 s, so it runs off the main thread.
            String[] found = findAtoSoftApFromScan(7000);
            String ssid = found[0];
            String pass = found[1];
            boolean rodiSeen = scanHasRodiSoftAp();
            main.post(() -> {
                // If the attempt was settled while scanning, the late scan result is dropped.
                if (settled) return;
                if (ssid != null && ssid.length() > 0) {
                    connecting = true;
                    Log.i("AjaquaSetup", "ATO SoftAP found ssid=" + ssid + " secured=" + (pass != null));
                    // The SSID is requested exactly, not as a prefix, and null is passed in place
                    // of the password found by the scan.
                    requestSoftAp(ssid, /*prefix*/ false, null);
                } else {
                    Log.w("AjaquaSetup", "ATO SoftAP missing rodiSeen=" + rodiSeen);
                    finishErr(atoScanFailMessage(rodiSeen));
                }
            });
        }).start();
    }

    private boolean tryAlreadyOnAtoSoftAp() {
        // SoftAP 대역 IP 이면 SSID 가 비어 있어도 ping 시도.
        if (!wifiIpLooksSoftAp() && !dhcpLooksSoftAp()) return false;
        String cur = currentSsid();
        // Being on the RODI SoftAP ends the ATO attempt with an error. It still returns true, so
        // the caller does not scan.
        if ("AJ-AQUA-RODI".equalsIgnoreCase(cur)) {
            Log.w("AjaquaSetup", "tryAlreadyOnAto — currently RODI SoftAP");
            finishErr("지금 급수기 SoftAP가 아닙니다. ATO SoftAP(AJ-AQUA-xxxx)를 켠 뒤 「다시 시도」를 눌러 주세요.");
            return true;
        }
        Log.i("AjaquaSetup", "already on SoftAP for ATO ip=" + wifiIpString() + " ssid=" + cur);
        softApGotAvailable = true;
        Network ap = wifiSoftAp();
        if (ap != null) keepSoftApBound(ap);
        // ping 후 완료 처리하는 공통 경로 사용.
        waitPingThenOk(ap, (cur != null && cur.length() > 0) ? cur : "AJ-AQUA-");
        return true;
    }

    @NonNull
    private String atoScanFailMessage(boolean rodiSeen) {
        // On API 33+ the location-off message wins over the power hints.
        if (android.os.Build.VERSION.SDK_INT >= 33 && !isLocationEnabled()) {
            return "휴대폰 「위치」를 켠 뒤 다시 시도해 주세요. (와이파이 기기 검색에 필요)";
        }
        if (rodiSeen) {
            return "ATO SoftAP(AJ-AQUA-xxxx)가 보이지 않습니다. ATO 전원을 확인한 뒤 「다시 시도」를 눌러 주세요.";
        }
        return "ATO SoftAP(AJ-AQUA-xxxx)가 없습니다. ATO 전원을 10초 안에 3번 켜 SoftAP를 켠 뒤 「다시 시도」를 눌러 주세요.";
    }

    private boolean scanHasRodiSoftAp() {
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return false;
            // Reads cached results only. It relies on the scan just run by findAtoSoftApFromScan.
            List<android.net.wifi.ScanResult> results = wm.getScanResults();
            if (results == null) return false;
            for (android.net.wifi.ScanResult r : results) {
                String ssid = scanSsid(r);
                if ("AJ-AQUA-RODI".equalsIgnoreCase(ssid)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private String[] findAtoSoftApFromScan(int maxWaitMs) {
        String[] out = new String[]{null, null};
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return out;
            try { wm.startScan(); } catch (Exception ignored) {}
            // Waits at least 800 ms, even for smaller maxWaitMs.
            long deadline = System.currentTimeMillis() + Math.max(800, maxWaitMs);
            while (System.currentTimeMillis() < deadline) {
                List<android.net.wifi.ScanResult> results = wm.getScanResults();
                if (results != null) {
                    for (android.net.wifi.ScanResult r : results) {
                        String ssid = (r.SSID == null) ? "" : r.SSID.trim();
                        // The first ATO match wins. Unlike listHomeWifiAps, WEP counts as open
                        // here, so out[1] stays null.
                        if (!isAtoAp(ssid)) continue;
                        out[0] = ssid;
                        String cap = r.capabilities != null ? r.capabilities : "";
                        if (cap.contains("WPA") || cap.contains("PSK") || cap.contains("EAP")) {
                            out[1] = "12345678";
                        } else {
                            out[1] = null;
                        }
                        return out;
                    }
                }
                try { Thread.sleep(350L); } catch (InterruptedException ignored) {}
            }
        } catch (Exception e) {
            Log.w("AjaquaSetup", "findAtoSoftApFromScan " + e.getMessage());
        }
        // {null, null} means no ATO SoftAP was found within the wait, or the scan failed.
        return out;
    }

    private boolean tryAlreadyOnRodiSoftAp(final PluginCall call) {
        // A repeat call while the ping runs returns true without resolving that call. Only the
        // first call's ping completes.
        if (rodiHttpPingInFlight && !settled) {
            Log.i("AjaquaSetup", "already on RODI — ping in flight, skip second");
            return true;
        }
        // After a successful connect, a repeat call resolves at once with already set, and no new
        // ping is made.
        if (settled && softApGotAvailable && rodiSoftApNetwork != null) {
            Log.i("AjaquaSetup", "already on RODI SoftAP — skip re-ping (settled)");
            if (call != null) {
                com.getcapacitor.JSObject out = new com.getcapacitor.JSObject();
                out.put("ok", true);
                out.put("ssid", "AJ-AQUA-RODI");
                out.put("product", "rodi");
                out.put("softAp", true);
                out.put("already", true);
                call.resolve(out);
            }
            return true;
        }

        String cur = currentSsid();
        boolean onApWifi = wifiIpLooksSoftAp() || dhcpLooksSoftAp();
        // Neither the IP nor the SSID matches, so the only hope is a 192.168.4.x address on some
        // other Network.
        if (!onApWifi && !"AJ-AQUA-RODI".equalsIgnoreCase(cur)) {
            // 모든 Network 에서 192.168.4.x LinkAddress 를 찾는다.
            Network byIp = findNetworkWithSoftApIp();
            if (byIp != null) {
                softApSpecifierNetwork = byIp;
                rodiSoftApNetwork = byIp;
                onApWifi = true;
            } else {
                return false;
            }
        }
        // The SSID matches but the address may not be assigned yet. Without one, this returns
        // false so the normal connect path runs.
        if (!onApWifi && "AJ-AQUA-RODI".equalsIgnoreCase(cur)) {
            // RODI SSID 에는 붙었지만 192.168.4.x 주소가 아직 없을 수 있다.
            Network byIp = findNetworkWithSoftApIp();
            if (byIp != null) {
                softApSpecifierNetwork = byIp;
                rodiSoftApNetwork = byIp;
                onApWifi = true;
            } else {
                Log.w("AjaquaSetup", "RODI SSID up but no 192.168.4.x yet ip=" + wifiIpString());
                return false;
            }
        }
        if (!onApWifi) return false;
        // An ATO SoftAP shares the 192.168.4.x range, so a leftover ATO link must not pass as
        // RODI.
        if (isAtoAp(cur)) {
            Log.w("AjaquaSetup", "tryAlreadyOnRodi — ATO SoftAP leftover, skip");
            return false;
        }

        // /wifi/status is tried first with 2 s, then /api/ping with 1.5 s. Either body may carry
        // the product field.
        String body = null;
        try {
            body = httpGetWithFallbacks("http://192.168.4.1/wifi/status", 2000);
        } catch (Exception ignored) {}
        if (body == null || body.length() == 0) {
            try {
                body = httpGetWithFallbacks("http://192.168.4.1/api/ping", 1500);
            } catch (Exception ignored) {}
        }
        // Matches the product field written with or without a space after the colon.
        boolean looksRodi = "AJ-AQUA-RODI".equalsIgnoreCase(cur)
            || (body != null && (body.contains("\"product\":\"rodi\"") || body.contains("\"product\": \"rodi\"")));
        if (!looksRodi) {
            Log.w("AjaquaSetup", "tryAlreadyOnRodi — not RODI (ssid=" + cur + ")");
            return false;
        }

        Log.i("AjaquaSetup", "already on RODI SoftAP ip=" + wifiIpString());
        stopRodiSoftApArrivalWatch();
        // With a null call, the existing pending call is kept and later settled by the ping.
        if (call != null) pending = call;
        settled = false;
        expectRodi = true;
        softApGotAvailable = true;
        softApRequestInFlight = true;
        softApLinkPending = true;
        MainActivity.pauseWifiBind = true;
        // SSID probe만으론 SoftAP 링크가 폰 기본 NetworkAgent가 아닐 수 있음 → 같은 Network에 직접 바인드.
        Network ap = softApSpecifierNetwork;
        // Preference order: the specifier network, then the last RODI network, then any network
        // with a SoftAP address, then the Wi-Fi SoftAP network.
        if (ap == null) ap = rodiSoftApNetwork;
        if (ap == null) ap = findNetworkWithSoftApIp();
        if (ap == null) ap = wifiSoftAp();
        if (ap != null) {
            softApSpecifierNetwork = ap;
            rodiSoftApNetwork = ap;
            keepSoftApBound(ap);
        }
        waitPingThenOk(ap, "AJ-AQUA-RODI");
        return true;
    }

    @Nullable
    private Network findNetworkWithSoftApIp() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            Network[] nets = cm.getAllNetworks();
            if (nets == null) return null;
            for (Network n : nets) {
                android.net.LinkProperties lp = cm.getLinkProperties(n);
                if (lp == null) continue;
                for (android.net.LinkAddress la : lp.getLinkAddresses()) {
                    java.net.InetAddress addr = la.getAddress();
                    if (!(addr instanceof java.net.Inet4Address)) continue;
                    String host = addr.getHostAddress();
                    // The first network with an IPv4 192.168.4.x address wins; IPv6 addresses are
                    // skipped.
                    if (host != null && host.startsWith("192.168.4.")) {
                        return n;
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private boolean ensurePhoneWifiOn() {
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return false;
            if (wm.isWifiEnabled()) return true;
            try {
                wm.setWifiEnabled(true);
            } catch (Exception ignored) {}
            // API 29+ 에서는 setWifiEnabled 가 동작하지 않으므로 짧게만 대기.
            for (int i = 0; i < 15; i++) {
                if (wm.isWifiEnabled()) return true;
                try { Thread.sleep(200L); } catch (InterruptedException ignored) {}
            }
            return wm.isWifiEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    private void openWifiTogglePanel() {
        try {
            Intent panel = new Intent(Settings.Panel.ACTION_WIFI);
            Activity act = getActivity();
            if (act != null) {
                act.startActivity(panel);
            } else {
                // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                panel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(panel);
            }
        } catch (Exception ignored) {}
    }

    @Nullable
    private String findRodiBssid() {
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return null;
            // The fresh scan is not awaited, so the BSSID comes from cached results and can be
            // null right after the RODI AP powers up.
            try { wm.startScan(); } catch (Exception ignored) {}
            List<android.net.wifi.ScanResult> results = wm.getScanResults();
            if (results == null) return null;
            for (android.net.wifi.ScanResult r : results) {
                String ssid = (r.SSID == null) ? "" : r.SSID.trim();
                if ("AJ-AQUA-RODI".equalsIgnoreCase(ssid) && r.BSSID != null && r.BSSID.length() > 0) {
                    return r.BSSID;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }


    @PermissionCallback
    private void onRodiWifiScanPerm(PluginCall call) {
        // The permission callback runs whether or not permission was granted, so it is checked
        // again here.
        if (!hasWifiScanPermission()) {
            call.reject("위치·근처 기기 권한을 허용해 주세요. (설정 → 앱 → AJ AQUA → 권한)");
            return;
        }
        expectRodi = true;
        resetSoftApAttempt();
        beginConnectRodi(call, true);
    }

    @PermissionCallback
    private void onWifiScanPerm(PluginCall call) {
        if (!hasWifiScanPermission()) {
            call.reject("위치·근처 기기 권한을 허용해 주세요. (설정 → 앱 → AJ AQUA → 권한)");
            return;
        }
        expectRodi = false;
        resetSoftApAttempt();
        // The slot cleanup may block, so it runs off the main thread, and beginConnectAto is
        // posted back to main afterwards.
        new Thread(() -> {
            // ATO 연결 전에 SoftAP 슬롯 정리.
            forceCleanSoftApSlot("perm-before-ato");
            main.post(() -> beginConnectAto(call));
        }).start();
    }

}
