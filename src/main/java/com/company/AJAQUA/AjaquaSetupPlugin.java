package com.company.AJAQUA;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Capacitor 플러그인 "AjaquaSetup": 기기 SoftAP 연결.
 */
@CapacitorPlugin(
    name = "AjaquaSetup",
    permissions = {
        @Permission(
            alias = "wifiScanLegacy",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            }
        ),
        @Permission(
            alias = "wifiScanNearby",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES,
            }
        ),
    }
)
public class AjaquaSetupPlugin extends Plugin {

    private static final int API_NEARBY_WIFI = 33;
    private static final long SCAN_MS = 8000;
    private static final long CONNECT_MS = 60000;
    private static final long CONNECT_MS_RODI = 300000;

    /** SoftAP 재시도 최대 횟수. */
    private static final int SOFTAP_RETRY_MAX = 4;

    private static final long SOFTAP_UNAVAILABLE_MIN_MS = 4000;
    /** ATO SoftAP SSID: AJ-AQUA- 뒤 16진수 4자리. */
    private static final Pattern ATO_AP = Pattern.compile("^AJ-AQUA-[0-9A-Fa-f]{4}$");

    private final Handler main = new Handler(Looper.getMainLooper());
    private PluginCall pending;
    private boolean connecting;
    private boolean settled;
    private boolean expectRodi;
    private Runnable connectTimeoutRunnable;
    private ConnectivityManager.NetworkCallback specifierCb;
    private ConnectivityManager.NetworkCallback rodiSpecifierCb;
    private String softApSpecSsid;
    private boolean softApSpecPrefix;
    private String softApSpecPass;
    private String softApSpecBssid;
    private int softApRetryCount;
    private final Object softApHttpLock = new Object();
    private final ExecutorService atoHomeLane = Executors.newSingleThreadExecutor();
    private final Object atoHomeLock = new Object();
    /** 폰을 5G 에서 떼어내려고 잠시 disable 한 netId 목록 (restoreDisabledHomeNetworks 에서 복구). */
    private final List<Integer> disabled5GNetIds = new ArrayList<>();
    private volatile boolean rodiSawSoftApSsid;
    private Runnable rodiSoftApArrivalWatch;
    private int rodiSoftApNoDhcpDrops;
    private volatile Network rodiSoftApNetwork;
    private volatile boolean softApGotAvailable = false;
    private volatile boolean softApRequestInFlight = false;
    private volatile boolean rodiPassFlipped = false;
    private volatile boolean softApLinkPending = false;
    /** 진행 중인 링크 시도의 세대번호. 재시도마다 증가해 이전 세대 스레드의 결과를 걸러낸다. */
    private volatile long softApLinkSeq = 0;
    private volatile long softApRequestStartedAt = 0;
    private volatile int softApUnavailableIgnores = 0;
    private volatile Network softApSpecifierNetwork;
    private volatile long softApPingGen = 0;
    /** RODI SoftAP 대기 스레드를 한 번에 하나만 돌리게 한다. */
    private volatile boolean rodiHttpPingInFlight = false;
    private volatile long rodiPrepOkAtMs = 0L;
    private final Object rodiPrepCacheLock = new Object();

    private JSObject rodiPrepCache;

    private void retrySoftApConnection(String reason) {
        if (settled || softApSpecSsid == null) {
            return;
        }
        if (expectRodi) {
            String cur = currentSsid();
            // The name match is trimmed and case-insensitive. Already being on the RODI SoftAP
            // ends the retry without counting it.
            if (cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim())) {
                Log.w("AjaquaSetup",
                    "retrySoftAp skipped \u2014 already on RODI SoftAP ssid=" + cur + " reason=" + reason);
                return;
            }
        }
        // After SOFTAP_RETRY_MAX (4) counted retries the call fails, with separate messages for
        // RODI and ATO.
        if (softApRetryCount >= SOFTAP_RETRY_MAX) {
            finishErr(expectRodi
                ? "\uc815\uc218\uae30 \uc774\ub984\uc5d0\ub294 \ubd99\uc5c8\uc9c0\ub9cc \uc8fc\uc18c(192.168.4.x)\ub97c \ubc1b\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \u300c\ub2e4\uc2dc \uc2dc\ub3c4\u300d\ub97c \ub20c\ub7ec \uc8fc\uc138\uc694."
                : "ATO SoftAP\uc5d0 \uc5f0\uacb0\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. ATO \uc804\uc6d0\uc744 \ud655\uc778\ud55c \ub4a4 \u300c\ub2e4\uc2dc \uc2dc\ub3c4\u300d\ub97c \ub20c\ub7ec \uc8fc\uc138\uc694.");
            return;
        }
        softApRetryCount++;
        softApGotAvailable = false;
        softApLinkPending = false;
        // Bumping the generation makes any running link thread leave its loop at the next check,
        // before the new request is scheduled.
        softApLinkSeq += 1L;
        softApSpecifierNetwork = null;
        // The bind hold is released here and set again once a link thread binds a network.
        MainActivity.holdSoftApBind = false;
        Log.w("AjaquaSetup", "retrySoftAp " + reason + " n=" + softApRetryCount + " ssid=" + currentSsid());
        // RODI 는 두 번째 실패부터 수동 Wi-Fi 연결 안내로 넘긴다.
        if (expectRodi && softApRetryCount >= 2 && reason != null
            && (reason.contains("assoc-drop") || reason.contains("ping-no-ip") || reason.contains("onUnavailable"))) {
            beginRodiManualWifiFallback();
            return;
        }
        if (expectRodi) {
            dropRodiSpecifierOnly();
            startRodiSoftApArrivalWatch();
        } else {
            dropSpecifier();
        }
        if (connectTimeoutRunnable != null) {
            main.removeCallbacks(connectTimeoutRunnable);
        }
        // The next network request waits 2.5 s for RODI and 8 s for ATO.
        scheduleSoftApNetworkRequest(expectRodi ? 2500L : 8000L);
    }

    private void nudgeRodiSoftApDhcp() {
        Log.i("AjaquaSetup", "RODI SoftAP DHCP hold (no reconnect) \u2014 wait firmware OFFER");
    }

    private boolean phoneOn5GhzWifi() {
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null || wifi.getConnectionInfo() == null) {
                return false;
            }
            // Frequency is in MHz. Anything at or above 5000 counts as 5G, so 6 GHz networks count
            // too.
            if (wifi.getConnectionInfo().getFrequency() >= 5000) {
                return true;
            }
            // 주파수를 못 읽으면 SSID 이름으로 5G 여부를 추정한다.
            String ssid = currentSsid();
            if (ssid == null) {
                return false;
            }
            String up = ssid.toUpperCase();
            // "Home_5G" and "Home-5G" match here, but "Home5G" and "Home-5G-2" do not.
            return up.contains("_5G") || up.endsWith("-5G");
        } catch (Exception e) {
            return false;
        }
    }

    private void nudgePhoneTo24GForSoftAp() {
        disable5GHomeNetworks();
    }

    private void doNudgePhoneTo24GForRodiSoftAp() {
        if (!phoneOn5GhzWifi()) {
            return;
        }
        Log.i("AjaquaSetup", "RODI SoftAP: phone on 5G \u2014 keep WiFi up, no toggle");
    }

    @PluginMethod
    public void nudgePhoneTo24GForRodiSoftAp(PluginCall call) {
        // The work runs off the main thread. The call is resolved or rejected on the main looper.
        new Thread(() -> {
            try {
                doNudgePhoneTo24GForRodiSoftAp();
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("on5g", phoneOn5GhzWifi());
                main.post(() -> call.resolve(out));
            } catch (Exception e) {
                // Rejection uses fixed text when the exception has no message.
                main.post(() -> call.reject(e.getMessage() != null ? e.getMessage() : "rodi 24G nudge fail"));
            }
        }).start();
    }

    /** 현재 및 저장된 5G 집 네트워크를 disable 해 폰을 2.4G 로 옮긴다. 실패하면 Wi-Fi 를 껐다 켠다. */
    private void disable5GHomeNetworks() {
        // Nothing is disabled unless the phone is on 5G now, so the restore list is left as is.
        if (!phoneOn5GhzWifi()) {
            return;
        }
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                return;
            }
            // The list is cleared before the new ids are recorded.
            disabled5GNetIds.clear();
            Log.i("AjaquaSetup",
                "5G wifi before SoftAP ssid=" + currentSsid() + " freq=" + wifi.getConnectionInfo().getFrequency());
            int curId = wifi.getConnectionInfo().getNetworkId();
            if (curId != -1) {
                wifi.disableNetwork(curId);
                disabled5GNetIds.add(curId);
                Log.i("AjaquaSetup", "disabled current 5G netId=" + curId);
            }
            List<WifiConfiguration> list = wifi.getConfiguredNetworks();
            if (list != null) {
                for (WifiConfiguration cfg : list) {
                    if (cfg == null || cfg.SSID == null) {
                        continue;
                    }
                    // Saved SSIDs are stored with quotes, so the quotes are stripped before
                    // matching. The "5GHZ" check applies only to saved networks.
                    String name = cfg.SSID.replace("\"", "").trim();
                    String up = name.toUpperCase();
                    if ((!up.contains("_5G") && !up.endsWith("-5G") && !up.contains("5GHZ"))
                        || disabled5GNetIds.contains(cfg.networkId)) {
                        continue;
                    }
                    wifi.disableNetwork(cfg.networkId);
                    disabled5GNetIds.add(cfg.networkId);
                    Log.i("AjaquaSetup", "disabled saved 5G netId=" + cfg.networkId + " ssid=" + name);
                }
            }
            wifi.disconnect();
            try {
                wifi.saveConfiguration();
            } catch (Exception e) {}
            // Poll up to 40 × 200 ms = 8 s for the phone to leave 5G. If it has not, the Wi-Fi
            // toggle is the last resort.
            for (int attempt = 0; attempt < 40; attempt++) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {}
                if (!phoneOn5GhzWifi()) {
                    Log.i("AjaquaSetup",
                        "moved off 5G ssid=" + currentSsid() + " freq=" + wifi.getConnectionInfo().getFrequency());
                    return;
                }
            }
            Log.w("AjaquaSetup", "still on 5G after disable ssid=" + currentSsid());
            escape5GWithWifiToggle(wifi);
        } catch (Exception e) {
            Log.w("AjaquaSetup", "disable5GHomeNetworks " + e.getMessage());
        }
    }

    private void escape5GWithWifiToggle(WifiManager wifi) {
        if (wifi == null || !phoneOn5GhzWifi()) {
            return;
        }
        try {
            Log.i("AjaquaSetup", "wifi toggle to leave 5G ssid=" + currentSsid());
            wifi.setWifiEnabled(false);
            // Wait up to 30 × 100 ms = 3 s for Wi-Fi to report off, then pause 0.6 s before
            // turning it back on.
            for (int attempt = 0; attempt < 30; attempt++) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {}
                if (!wifi.isWifiEnabled()) {
                    break;
                }
            }
            try {
                Thread.sleep(600L);
            } catch (InterruptedException e) {}
            wifi.setWifiEnabled(true);
            // Wait up to 50 × 200 ms = 10 s for Wi-Fi to be on and joined to a network (id not -1)
            // that is not 5G.
            for (int attempt = 0; attempt < 50; attempt++) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {}
                if (wifi.isWifiEnabled() && wifi.getConnectionInfo() != null
                    && wifi.getConnectionInfo().getNetworkId() != -1 && !phoneOn5GhzWifi()) {
                    Log.i("AjaquaSetup",
                        "wifi toggle ok ssid=" + currentSsid() + " freq=" + wifi.getConnectionInfo().getFrequency());
                    return;
                }
            }
            Log.w("AjaquaSetup",
                "wifi toggle still 5G ssid=" + currentSsid() + " freq=" + wifi.getConnectionInfo().getFrequency());
        } catch (Exception e) {
            Log.w("AjaquaSetup", "escape5GWithWifiToggle " + e.getMessage());
        }
    }

    private void restoreDisabledHomeNetworks() {
        if (disabled5GNetIds.isEmpty()) {
            return;
        }
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                return;
            }
            for (Integer id : disabled5GNetIds) {
                // An id of -1 means no network and is skipped. Passing false re-enables the entry
                // without forcing a connection to it.
                if (id != null && id != -1) {
                    wifi.enableNetwork(id, false);
                    Log.i("AjaquaSetup", "re-enabled netId=" + id);
                }
            }
            // The ids are dropped once re-enabled, so a second restore does nothing.
            disabled5GNetIds.clear();
            wifi.saveConfiguration();
        } catch (Exception e) {}
    }

    /**
     * SoftAP 네트워크가 잡힌 뒤 백그라운드에서 링크를 확인한다.
     * RODI 는 192.168.4.x 주소를 받으면, ATO 는 ping 응답이 오면 finishOk 로 끝낸다.
     */
    private void proceedAfterSoftApAvailable(Network network, String ssidOrPrefix) {
        // Each call starts a new generation. The thread keeps `seq` and stops polling once a retry
        // or a newer call changes `softApLinkSeq`, so a stale thread cannot finish or retry the
        // call.
        long seq = softApLinkSeq += 1L;
        softApLinkPending = true;
        softApPingGen += 1L;
        // Fall back to the last specifier network. If that is also null, binding is skipped and
        // the checks run without a network.
        final Network net = network != null ? network : softApSpecifierNetwork;
        new Thread(() -> {
            // The RODI guard is checked and set inside the thread, not before `start()`. Only RODI
            // threads clear it in `finally`.
            if (expectRodi && rodiHttpPingInFlight) {
                Log.i("AjaquaSetup", "RODI ping already running \u2014 skip second");
                return;
            }
            if (expectRodi) {
                rodiHttpPingInFlight = true;
            }
            try {
                if (net != null) {
                    keepSoftApBound(net);
                    MainActivity.holdSoftApBind = true;
                    if (expectRodi) {
                        rodiSoftApNetwork = net;
                        softApSpecifierNetwork = net;
                    }
                }
                int max = 90;
                // There are at most 90 rounds. For RODI each round sleeps 350 ms, about 31.5 s in
                // all. ATO sleeps 400 ms per round, at least 36 s plus the ping time.
                for (int i = 0; i < max && !settled && seq == softApLinkSeq; i++) {
                    if (net != null) {
                        keepSoftApBound(net);
                    }
                    if (expectRodi) {
                        String ipNow = softApIpOn(net);
                        // If the bound network reports no 192.168.4.x address, fall back to the
                        // Wi-Fi interface address when that already looks like the SoftAP's.
                        if ((ipNow == null || !ipNow.startsWith("192.168.4.")) && wifiIpLooksSoftAp()) {
                            ipNow = wifiIpString();
                        }
                        if (ipNow != null && ipNow.startsWith("192.168.4.")) {
                            Log.i("AjaquaSetup", "RODI SoftAP IP ready \u2014 send wifi, no extra ping " + ipNow);
                            softApGotAvailable = true;
                            softApLinkPending = false;
                            main.post(() -> finishOk("AJ-AQUA-RODI"));
                            return;
                        }
                        try {
                            Thread.sleep(350L);
                        } catch (InterruptedException e) {}
                    } else {
                        String pingBody = pingSoftApOnNetwork(net);
                        boolean ipOk = expectRodi && (softApIpOn(net) != null
                            || (wifiIpLooksSoftAp() && "AJ-AQUA-RODI".equalsIgnoreCase(String.valueOf(currentSsid()))));
                        boolean tcpOk = false;
                        boolean rodiHttpOk = expectRodi && pingBody != null && pingBody.length() > 0
                            && !pingBody.contains("\"tcp\":true")
                            && (pingBody.contains("\"product\":\"rodi\"")
                                || pingBody.contains("\"product\": \"rodi\"")
                                || pingBody.contains("\"ok\":true")
                                || pingBody.contains("\"ok\": true")
                                || pingBody.contains("\"ping\""));
                        if (pingBody != null && (!expectRodi || rodiHttpOk)) {
                            Log.i("AjaquaSetup",
                                "SoftAP ping ok via network seq=" + seq + " retry=" + softApRetryCount
                                    + " ssid=" + currentSsid() + " gw=" + dhcpGatewayString() + " tcp=" + tcpOk
                                    + " ipOk=" + ipOk + " http=" + rodiHttpOk);
                            softApGotAvailable = true;
                            softApLinkPending = false;
                            String okName = "AJ-AQUA-RODI";
                            // ATO reports the given SSID or prefix when it is non-empty, otherwise
                            // the RODI name.
                            if (ssidOrPrefix != null && ssidOrPrefix.length() > 0) {
                                okName = ssidOrPrefix;
                            }
                            String s = okName;
                            main.post(() -> finishOk(s));
                            return;
                        }
                        if (i == 5 || i == 20 || i == 40 || i == 60) {
                            Log.w("AjaquaSetup",
                                "SoftAP ping wait i=" + i + " ssid=" + currentSsid() + " ip=" + wifiIpString()
                                    + " gw=" + dhcpGatewayString());
                        }
                        try {
                            Thread.sleep(expectRodi ? 350L : 400L);
                        } catch (InterruptedException e) {}
                    }
                }
                // A newer attempt or a settled call now owns the outcome, so this stale thread
                // posts nothing.
                if (seq != softApLinkSeq || settled) {
                    return;
                }
                softApLinkPending = false;
                // After the loop, RODI still succeeds if the SSID matches and any SoftAP address
                // is present.
                if (expectRodi && "AJ-AQUA-RODI".equalsIgnoreCase(String.valueOf(currentSsid()))
                    && (wifiIpLooksSoftAp() || softApIpOn(net) != null)) {
                    Log.i("AjaquaSetup", "RODI SoftAP IP present \u2014 keep link");
                    softApGotAvailable = true;
                    main.post(() -> finishOk("AJ-AQUA-RODI"));
                    return;
                }
                // The SSID is RODI but there is no 192.168.4.x address. The thread returns without
                // scheduling a retry, so the call stays open for other callbacks or timeouts to
                // settle.
                if (expectRodi && "AJ-AQUA-RODI".equalsIgnoreCase(String.valueOf(currentSsid()))) {
                    Log.w("AjaquaSetup", "RODI on name \u2014 keep window, no drop ip=" + wifiIpString());
                    return;
                }
                Log.w("AjaquaSetup",
                    "SoftAP ping timeout seq=" + seq + " ssid=" + currentSsid() + " gw=" + dhcpGatewayString()
                        + " phone=" + wifiIpString());
                main.post(() -> retrySoftApConnection("ping-timeout"));
            } catch (Exception e) {
                softApLinkPending = false;
                Log.w("AjaquaSetup", "proceedAfterSoftApAvailable " + e.getMessage());
                // An exception leads to a retry only while this thread's attempt is current and
                // the call is unsettled.
                if (seq == softApLinkSeq && !settled) {
                    main.post(() -> retrySoftApConnection("ping-exc"));
                }
            } finally {
                if (expectRodi) {
                    rodiHttpPingInFlight = false;
                }
            }
        }).start();
    }
}
