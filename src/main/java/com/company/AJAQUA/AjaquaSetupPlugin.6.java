package com.company.AJAQUA;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Two permission aliases. The nearby alias adds NEARBY_WIFI_DEVICES to the location pair.
 */
@CapacitorPlugin(
        name = "AjaquaSetup",
        permissions = {
                @Permission(
                        alias = "wifiScanLegacy",
                        strings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                ),
                @Permission(
                        alias = "wifiScanNearby",
                        strings = {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.NEARBY_WIFI_DEVICES
                        }
                )
        }
)
public class AjaquaSetupPlugin extends Plugin {
    // pending is the call awaiting an answer, and settled marks it as answered. The volatile
    // fields are also written from worker threads.
    private PluginCall pending;
    private boolean expectRodi;
    private boolean settled;
    private boolean connecting;
    private volatile boolean softApGotAvailable = false;
    private volatile boolean softApRequestInFlight = false;
    private volatile Network softApSpecifierNetwork;
    private volatile Network rodiSoftApNetwork;
    private volatile boolean softApLinkPending = false;
    private volatile long softApLinkSeq = 0L;
    private int softApRetryCount = 0;
    private int rodiSoftApNoDhcpDrops = 0;
    private Runnable connectTimeoutRunnable;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean rodiSawSoftApSsid;

    /** 위치 서비스(GPS)가 켜져 있는지 확인합니다. */
    private boolean isLocationEnabled() {
        try {
            // From Android 9 LocationManager is asked. The LOCATION_MODE setting is read only if
            // that is unavailable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    return lm.isLocationEnabled();
                }
            }
            @SuppressWarnings("deprecation")
            int mode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            return mode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Exception e) {
            return true; // 조회 실패 시 켜진 것으로 간주
        }
    }

    @PluginMethod
    public void connectAtoSoftAp(PluginCall call) {
        // Checks run in this order: Android version, location (Android 13 and later only), phone
        // Wi-Fi, then scan permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("Android 10 이상에서만 자동 연결됩니다.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isLocationEnabled()) {
            call.reject("위치(GPS)를 켠 뒤 다시 시도해 주세요. SoftAP 연결에 위치가 필요합니다.");
            return;
        }
        if (!ensurePhoneWifiOn()) {
            call.reject("휴대폰 WiFi를 켠 뒤 「다시 시도」를 눌러 주세요.");
            return;
        }
        if (!hasWifiScanPermission()) {
            // Without permission the request is handed to the permission flow with the
            // onWifiScanPerm callback, and this call returns.
            requestWifiScanPermission(call, "onWifiScanPerm");
            return;
        }
        expectRodi = false;
        resetSoftApAttempt();
        // The clean-up runs off the main thread because it can sleep for about 8.6 s (40 polls of
        // 200 ms, then 600 ms). Only the final step is posted back to the main looper.
        new Thread(() -> {
            forceCleanSoftApSlot("before-ato");
            main.post(() -> {
                // Set again after the clean-up, because a RODI request that started while this
                // thread slept may have changed the shared flag.
                expectRodi = false;
                beginConnectAto(call);
            });
        }).start();
    }

    @PluginMethod
    public void connectRodiSoftAp(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("이 기기는 Android 10 이상이 필요합니다.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isLocationEnabled()) {
            call.reject("위치(GPS)를 켠 뒤 다시 시도해 주세요. SoftAP 연결에 위치가 필요합니다.");
            return;
        }
        if (!ensurePhoneWifiOn()) {
            call.reject("휴대폰 WiFi를 켠 뒤 「다시 시도」를 눌러 주세요.");
            return;
        }
        if (!hasWifiScanPermission()) {
            // The RODI flow resumes in onRodiWifiScanPerm after the permission prompt.
            requestWifiScanPermission(call, "onRodiWifiScanPerm");
            return;
        }

        expectRodi = true;
        resetSoftApAttempt();
        final PluginCall rodiCall = call;
        new Thread(() -> {
            // Preparation can sleep for about 2.5 s (15 polls of 150 ms, then 250 ms), so it runs
            // here, and the connect step is posted to the main looper.
            prepareRodiSoftApSlot();
            main.post(() -> beginConnectRodi(rodiCall, true));
        }).start();
    }

    /** addNetworks 진입점: Specifier 경로로 넘깁니다. */
    private void beginConnectRodiAddNetworks(PluginCall call) {
        beginConnectRodi(call, true);
    }

    @ActivityCallback
    private void onRodiWifiAddNetworks(PluginCall call, ActivityResult result) {
        // A result arriving after the attempt has been answered is ignored.
        if (settled) return;
        // A null result counts as cancelled. The code is only logged, because every outcome
        // continues on the Specifier path.
        int code = result != null ? result.getResultCode() : Activity.RESULT_CANCELED;
        Log.i("AjaquaSetup", "onRodiWifiAddNetworks result=" + code + " → Specifier");
        softApRequestInFlight = false;
        softApGotAvailable = false;
        pending = null;
        // Clears the attempt state so beginConnectRodi starts from a fresh, unanswered state.
        settled = false;
        if (call != null) beginConnectRodi(call, true);
    }

    /**
     * RODI 연결 전: 잔여 Specifier/바인드 정리, 저장된 RODI 프로파일만 제거하고 SoftAP 연결을 끊습니다.
     */
    private void prepareRodiSoftApSlot() {
        Log.i("AjaquaSetup", "prepareRodiSoftApSlot");
        MainActivity.pauseWifiBind = false;
        MainActivity.holdSoftApBind = false;
        // Unlike forceCleanSoftApSlot, which holds SoftAP binding off for 15 s, RODI preparation
        // lifts that hold at once.
        MainActivity.suppressSoftApBindUntil = 0L;
        softApGotAvailable = false;
        connecting = false;
        softApSpecifierNetwork = null;
        rodiSoftApNetwork = null;
        dropSpecifier();
        dropRodiSpecifierOnly();
        try {
            // Forgets the RODI profile before disconnecting and again afterwards, so the new
            // attempt starts with no RODI profile left. Failures are ignored in both passes.
            forgetSavedRodiOnly();
        } catch (Exception e) { /* ignore */ }
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.bindProcessToNetwork(null);
            }
        } catch (Exception e) { /* ignore */ }
        String cur = currentSsid();
        // Either the Wi-Fi IP or the DHCP info is enough to count as a SoftAP link.
        boolean softIp = wifiIpLooksSoftAp() || dhcpLooksSoftAp();
        // SSID는 RODI인데 SoftAP IP가 없으면 연결이 깨진 상태로 봅니다
        boolean rodiBrokenL2 = cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim()) && !softIp;
        if (softIp || isAtoAp(cur) || rodiBrokenL2) {
            disconnectAjaquaWifiIfNeeded();
            // Polls for at most 15 × 150 ms. It exits once there is no SoftAP IP, the SSID is not
            // an ATO AP, and the SSID is not RODI. String.valueOf turns a null SSID into "null",
            // which never matches.
            for (int i = 0; i < 15; i++) {
                if (!wifiIpLooksSoftAp() && !dhcpLooksSoftAp() && !isAtoAp(currentSsid())) {
                    String s2 = currentSsid();
                    if (!"AJ-AQUA-RODI".equalsIgnoreCase(String.valueOf(s2))) break;
                }
                disconnectAjaquaWifiIfNeeded();
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) { /* ignore */ }
            }
        }
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) { /* ignore */ }
        try {
            forgetSavedRodiOnly();
        } catch (Exception e) { /* ignore */ }
        Log.i("AjaquaSetup", "prepareRodiSoftApSlot done ssid=" + currentSsid() + " softIp=" + wifiIpLooksSoftAp());
    }

    /**
     * 저장 프로파일 제거 + AJ-AQUA WiFi disconnect 후 SoftAP 연결이 풀릴 때까지 기다립니다.
     */
    private void forceCleanSoftApSlot(String reason) {
        Log.i("AjaquaSetup", "forceCleanSoftApSlot " + reason);
        resetSoftApAttempt();
        MainActivity.pauseWifiBind = false;
        MainActivity.holdSoftApBind = false;
        // Blocks SoftAP binding for 15 s from now, while the slot is being torn down.
        MainActivity.suppressSoftApBindUntil = System.currentTimeMillis() + 15000L;
        softApGotAvailable = false;
        connecting = false;
        dropSpecifier();
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.bindProcessToNetwork(null);
            }
        } catch (Exception e) { /* ignore */ }
        forgetAjaquaSavedNetworks();
        disconnectAjaquaWifiIfNeeded();
        // Waits for at most 40 × 200 ms for the SoftAP link to drop, and disconnects again on each
        // pass. It then waits a further 600 ms.
        for (int i = 0; i < 40; i++) {
            if (!wifiIpLooksSoftAp() && !dhcpLooksSoftAp()) {
                String s = currentSsid();
                if (!isAjaquaSsid(s)) break;
            }
            disconnectAjaquaWifiIfNeeded();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) { /* ignore */ }
        }
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) { /* ignore */ }
        Log.i("AjaquaSetup", "forceClean done ssid=" + currentSsid() + " softIp=" + wifiIpLooksSoftAp()
                + " gw=" + dhcpGatewayString());
    }

    // Null or empty gives false. Quotes are stripped and case is ignored. Any SSID starting with
    // AJ-AQUA matches, RODI included.
    private static boolean isAjaquaSsid(String ssid) {
        if (ssid == null || ssid.length() == 0) return false;
        String s = ssid.replace("\"", "").trim();
        return "AJ-AQUA-RODI".equalsIgnoreCase(s)
                || isAtoAp(s)
                || s.toUpperCase().startsWith("AJ-AQUA");
    }

    private void disconnectAjaquaWifiIfNeeded() {
        String cur = currentSsid();
        boolean softIp = wifiIpLooksSoftAp() || dhcpLooksSoftAp();
        boolean ajaquaAp = isAjaquaSsid(cur);
        // Does nothing unless the IP looks like a SoftAP address or the SSID is an AJ-AQUA one.
        if (!softIp && !ajaquaAp) return;
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                Log.i("AjaquaSetup", "forceClean disconnect ssid=" + cur + " softIp=" + softIp);
                wifi.disconnect();
            }
        } catch (Exception e) { /* ignore */ }
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.bindProcessToNetwork(null);
            }
        } catch (Exception e) { /* ignore */ }
    }

    private void forgetAjaquaSavedNetworks() {
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ArrayList<WifiNetworkSuggestion> drop = new ArrayList<>();
                // De-duplicates by SSID across the three sources: live suggestions, scan results
                // and the current SSID.
                HashSet<String> seen = new HashSet<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        List<WifiNetworkSuggestion> existing = wifi.getNetworkSuggestions();
                        if (existing != null) {
                            for (WifiNetworkSuggestion s : existing) {
                                if (s == null) continue;
                                String name = s.getSsid();
                                if (isAjaquaSsid(name) && seen.add(name)) drop.add(s);
                            }
                        }
                    } catch (Exception e) {
                        Log.w("AjaquaSetup", "getNetworkSuggestions " + e.getMessage());
                    }
                }
                try {
                    List<ScanResult> results = wifi.getScanResults();
                    if (results != null) {
                        for (ScanResult r : results) {
                            if (r == null || r.SSID == null) continue;
                            // Scan SSIDs are unquoted and trimmed before matching and
                            // de-duplication.
                            String name = r.SSID.replace("\"", "").trim();
                            if (isAjaquaSsid(name) && seen.add(name)) {
                                drop.add(new WifiNetworkSuggestion.Builder().setSsid(name).build());
                            }
                        }
                    }
                } catch (Exception e) { /* ignore */ }
                String cur = currentSsid();
                // The current SSID is added even if the scan did not list it.
                if (isAjaquaSsid(cur) && seen.add(cur)) {
                    drop.add(new WifiNetworkSuggestion.Builder().setSsid(cur).build());
                }
                if (!drop.isEmpty()) {
                    // The removal status is only logged, and the clean-up continues whatever it
                    // returns.
                    int sug = wifi.removeNetworkSuggestions(drop);
                    Log.i("AjaquaSetup", "forget SoftAP suggestions n=" + drop.size() + " status=" + sug);
                }
            }
            // From Android 10 only suggestions are removed. The configured-network path below runs
            // only on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return;
            }
            @SuppressLint("MissingPermission")
            List<WifiConfiguration> list = wifi.getConfiguredNetworks();
            if (list == null) return;
            boolean changed = false;
            for (WifiConfiguration cfg : list) {
                if (cfg == null || cfg.SSID == null) continue;
                String name = cfg.SSID.replace("\"", "").trim();
                if (isAjaquaSsid(name)) {
                    wifi.removeNetwork(cfg.networkId);
                    changed = true;
                    Log.i("AjaquaSetup", "forget saved ssid=" + name);
                }
            }
            if (changed) wifi.saveConfiguration();
        } catch (Exception e) {
            Log.w("AjaquaSetup", "forgetAjaquaSavedNetworks " + e.getMessage());
        }
    }

    /**
     * RODI 저장 프로파일/suggestion만 정리합니다. ATO 네트워크는 건드리지 않습니다.
     */
    private void forgetSavedRodiOnly() {
        WifiManager wifi;
        try {
            wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return;
            // From Android 10 this returns after removing suggestions. saveConfiguration is
            // reached only on the older configured-network path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ArrayList<WifiNetworkSuggestion> drop = new ArrayList<>();
                drop.add(new WifiNetworkSuggestion.Builder().setSsid("AJ-AQUA-RODI").build());
                drop.add(new WifiNetworkSuggestion.Builder().setSsid("AJ-AQUA-RODI")
                        .setIsEnhancedOpen(false).build());
                // 보안 유형별로 남아 있을 수 있는 suggestion도 함께 지웁니다
                drop.add(new WifiNetworkSuggestion.Builder().setSsid("AJ-AQUA-RODI")
                        .setWpa2Passphrase("12345678").build());
                drop.add(new WifiNetworkSuggestion.Builder().setSsid("AJ-AQUA-RODI")
                        .setWpa3Passphrase("12345678").build());
                // From Android 11 the suggestions the platform actually holds for RODI are added
                // as well. Their SSIDs are trimmed and compared without regard to case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        List<WifiNetworkSuggestion> live = wifi.getNetworkSuggestions();
                        if (live != null) {
                            for (WifiNetworkSuggestion s : live) {
                                if (s == null) continue;
                                String ss = s.getSsid();
                                if (ss != null && "AJ-AQUA-RODI".equalsIgnoreCase(ss.trim())) {
                                    drop.add(s);
                                }
                            }
                        }
                    } catch (Exception eSug) {
                        Log.w("AjaquaSetup", "getNetworkSuggestions " + eSug.getMessage());
                    }
                }
                int sug = wifi.removeNetworkSuggestions(drop);
                Log.i("AjaquaSetup", "forget RODI suggestion status=" + sug);
                return;
            }
            @SuppressLint("MissingPermission")
            List<WifiConfiguration> list = wifi.getConfiguredNetworks();
            if (list == null) return;
            for (WifiConfiguration cfg : list) {
                if (cfg == null || cfg.SSID == null) continue;
                String name = cfg.SSID.replace("\"", "").trim();
                if (!"AJ-AQUA-RODI".equalsIgnoreCase(name)) continue;
                boolean removed = wifi.removeNetwork(cfg.networkId);
                Log.i("AjaquaSetup", "forget saved RODI netId=" + cfg.networkId + " removed=" + removed);
            }
        } catch (Exception e) {
            Log.w("AjaquaSetup", "forgetSavedRodiOnly " + e.getMessage());
            // A failure here skips saveConfiguration.
            return;
        }
        try {
            wifi.saveConfiguration();
        } catch (Exception e) { /* ignore */ }
    }

    @PluginMethod
    public void resetSoftApSlot(PluginCall call) {
        new Thread(() -> {
            forceCleanSoftApSlot("js-resetSoftApSlot");
            JSObject out = new JSObject();
            // Always reports ok, because forceCleanSoftApSlot swallows its own errors.
            out.put("ok", true);
            main.post(() -> call.resolve(out));
        }).start();
    }

    /**
     * 원하는 쪽(ATO/RODI)과 관계없이 SoftAP 슬롯 전체를 정리합니다.
     */
    private void clearStaleSoftApIfNotTarget(boolean wantRodi) {
        // wantRodi only changes the logged reason. The whole slot is cleaned either way.
        forceCleanSoftApSlot(wantRodi ? "stale-want-rodi" : "stale-want-ato");
    }

    // Starts a new attempt. It cancels the pending timeout and rejects a still-unanswered earlier
    // call. It also bumps softApLinkSeq, so each attempt gets a distinct value.
    private void resetSoftApAttempt() {
        if (connectTimeoutRunnable != null) {
            main.removeCallbacks(connectTimeoutRunnable);
            connectTimeoutRunnable = null;
        }
        if (pending != null && !settled) {
            PluginCall old = pending;
            pending = null;
            // Set before reject, so the old call is marked answered. It is cleared again below for
            // the new attempt.
            settled = true;
            try { old.reject("재시도로 이전 연결을 취소했습니다."); } catch (Exception e) { /* ignore */ }
        }
        settled = false;
        connecting = false;
        softApGotAvailable = false;
        softApRequestInFlight = false;
        softApRetryCount = 0;
        rodiSoftApNoDhcpDrops = 0;
        rodiSawSoftApSsid = false;
        softApLinkPending = false;
        softApLinkSeq++;
        softApSpecifierNetwork = null;
        dropSpecifier();
    }

    @PluginMethod
    public void listAjaquaSoftAp(PluginCall call) {
        new Thread(() -> {
            JSObject out = new JSObject();
            JSArray arr = new JSArray();
            boolean hasAto = false;
            boolean hasRodi = false;
            try {
                WifiManager wifi = (WifiManager) getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    try {
                        wifi.startScan();
                    } catch (Exception e) { /* ignore */ }
                    // Polls every 250 ms for up to 2.5 s until scanHasNamedAp accepts the results.
                    // A failed or throttled startScan still falls back to the cached results.
                    long deadline = System.currentTimeMillis() + 2500;
                    List<ScanResult> results = null;
                    while (System.currentTimeMillis() < deadline) {
                        results = wifi.getScanResults();
                        if (scanHasNamedAp(results)) break;
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) { /* ignore */ }
                    }
                    if (results == null) {
                        results = wifi.getScanResults();
                    }
                    if (results != null) {
                        for (ScanResult r : results) {
                            String name = scanSsid(r);
                            if (name.length() == 0) continue;
                            // RODI is matched first and skipped past, so an SSID is never listed
                            // twice.
                            if ("AJ-AQUA-RODI".equalsIgnoreCase(name)) {
                                hasRodi = true;
                                JSObject row = new JSObject();
                                row.put("ssid", name);
                                row.put("kind", "rodi");
                                row.put("rssi", r.level);
                                arr.put(row);
                                continue;
                            }
                            if (isAtoAp(name)) {
                                hasAto = true;
                                JSObject row = new JSObject();
                                row.put("ssid", name);
                                row.put("kind", "ato");
                                row.put("rssi", r.level);
                                arr.put(row);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("AjaquaSetup", "listAjaquaSoftAp " + e.getMessage());
            }
            out.put("aps", arr);
            out.put("hasAto", hasAto);
            out.put("hasRodi", hasRodi);
            call.resolve(out);
        }).start();
    }

}
