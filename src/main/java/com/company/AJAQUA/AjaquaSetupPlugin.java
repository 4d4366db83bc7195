/*
 * Bridges a web app, through Capacitor, to the Android Wi-Fi stack so a phone can join a device's
 * SoftAP on 192.168.4.x, exchange HTTP with it, and later find the device again on the home LAN.
 * Two lanes share one set of fields: expectRodi selects the RODI lane or the ATO lane, and a
 * connect call passes through permission checks, slot clean-up, a scan, a WifiNetworkSpecifier
 * request and a link check on a worker thread before finishOk or finishErr resolves or rejects the
 * single pending call. The settled flag makes those two finishers one-shot, while the generation
 * counters softApLinkSeq and softApPingGen let a newer worker thread cut off an older one. The
 * HTTP helpers choose a Network per request, serialize SoftAP traffic on softApHttpLock and
 * home-LAN GETs on atoHomeLock, bind the process to the chosen network, and update static bind
 * flags on MainActivity as they go.
 */
package com.company.AJAQUA;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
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
    // How long scanThenConnect waits for a scan-results broadcast before it picks from whatever
    // scan results the system already holds.
    private static final long SCAN_MS = 8000;
    // Timeout for an ATO SoftAP request. It is passed to requestNetwork on API 26 and above and is
    // also used for the main-thread connect timer, so both end after 60 s.
    private static final long CONNECT_MS = 60000;
    // RODI counterpart of the connect timeout, 300 s. beginRodiManualWifiFallback reuses it for
    // the manual settings path.
    private static final long CONNECT_MS_RODI = 300000;

    /** SoftAP 재시도 최대 횟수. */
    private static final int SOFTAP_RETRY_MAX = 4;

    // The specifier callback treats an onUnavailable that arrives sooner than this after
    // softApRequestStartedAt as the fast case.
    private static final long SOFTAP_UNAVAILABLE_MIN_MS = 4000;
    /** ATO SoftAP SSID: AJ-AQUA- 뒤 16진수 4자리. */
    private static final Pattern ATO_AP = Pattern.compile("^AJ-AQUA-[0-9A-Fa-f]{4}$");

    // Handler on the main looper. Worker threads post finishOk, finishErr, retrySoftApConnection
    // and most plugin results here, so those changes to the shared connect state run one at a time
    // on a single thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    // pending is the call awaiting an answer, and settled marks it as answered.
    private PluginCall pending;
    // Set once a specifier request has started for the current attempt. pickAndConnect returns
    // early on it, and prepareHomeLan and findAtoOnLan leave the bind flags alone while it or
    // softApRequestInFlight is set.
    private boolean connecting;
    private boolean settled;
    /** RO/DI lane active — enables extra DHCP/link diagnostics */
    private boolean expectRodi;
    // The single pending connect timer on main. Every place that posts a new timer removes this
    // one first, so at most one is scheduled.
    private Runnable connectTimeoutRunnable;
    // Callback of the ATO request. dropSpecifier unregisters it and also unbinds the process.
    private ConnectivityManager.NetworkCallback specifierCb;
    // The RODI request's callback is kept apart so that dropSpecifier, which also unbinds the
    // process, never tears down a RODI join; dropRodiSpecifierOnly removes only this one.
    private ConnectivityManager.NetworkCallback rodiSpecifierCb;
    // The four softApSpec fields describe the last SoftAP request: SSID or prefix, whether it is a
    // prefix pattern, passphrase and BSSID. retrySoftApConnection reissues exactly this request,
    // and a null SSID means there is nothing to retry.
    private String softApSpecSsid;
    private boolean softApSpecPrefix;
    private String softApSpecPass;
    private String softApSpecBssid;
    // SoftAP 재시도 횟수.
    private int softApRetryCount;
    // Held for HTTP exchanges with 192.168.4.x addresses and for prepareRodiSoftApHttp, so only
    // one SoftAP request through these paths is on the wire at a time.
    private final Object softApHttpLock = new Object();
    /** Single-thread lane for LAN (non-SoftAP) httpGet requests. */
    private final ExecutorService atoHomeLane = Executors.newSingleThreadExecutor();
    // Serializes home-LAN GETs made through atoHomeGet. SoftAP traffic uses softApHttpLock
    // instead.
    private final Object atoHomeLock = new Object();
    /** 폰을 5G 에서 떼어내려고 잠시 disable 한 netId 목록 (restoreDisabledHomeNetworks 에서 복구). */
    private final List<Integer> disabled5GNetIds = new ArrayList<>();
    // Set by the arrival watch once it has seen the RODI SSID. resetSoftApAttempt clears it for a
    // new attempt.
    private volatile boolean rodiSawSoftApSsid;
    // The repeating 2 s arrival-watch task on main, or null when none is scheduled.
    private Runnable rodiSoftApArrivalWatch;
    private int rodiSoftApNoDhcpDrops;
    // Network that most recently served as the RODI SoftAP. The HTTP helpers try it early, and it
    // is cleared when a request on it fails with ENONET or EPERM.
    private volatile Network rodiSoftApNetwork;
    // True once the current attempt has a working SoftAP link. It blocks repeated onAvailable
    // handling and makes the timers and onUnavailable stand down.
    private volatile boolean softApGotAvailable = false;
    // True from the start of a connect attempt until finishOk or finishErr. beginConnectAto and
    // beginConnectRodi refuse a second call while it is set and the pending call is unsettled.
    private volatile boolean softApRequestInFlight = false;
    private volatile boolean rodiPassFlipped = false;
    // True while a link-check or claim thread owns the attempt. onCapabilitiesChanged, the arrival
    // watch and the ATO onUnavailable path stay out while it is set.
    private volatile boolean softApLinkPending = false;
    /** 진행 중인 링크 시도의 세대번호. 재시도마다 증가해 이전 세대 스레드의 결과를 걸러낸다. */
    private volatile long softApLinkSeq = 0;
    // Wall-clock time of the latest requestNetwork call, used to measure the age of onUnavailable
    // reports.
    private volatile long softApRequestStartedAt = 0;
    // Count of onUnavailable reports for the current request, reset each time a request is issued.
    private volatile int softApUnavailableIgnores = 0;
    // Network that the specifier callback or a later probe settled on as the SoftAP. It is the
    // fallback network when a caller passes null.
    private volatile Network softApSpecifierNetwork;
    // Generation of waitPingThenOk threads. Each waitPingThenOk call and each
    // proceedAfterSoftApAvailable call increments it, and a thread whose captured value no longer
    // matches returns at its next check.
    private volatile long softApPingGen = 0;
    /** RODI SoftAP 대기 스레드를 한 번에 하나만 돌리게 한다. */
    private volatile boolean rodiHttpPingInFlight = false;
    // Time of the last linked result stored by rememberRodiPrepOk. copyRodiPrepCache serves the
    // cache only within 12 s of it.
    private volatile long rodiPrepOkAtMs = 0L;
    // Guards rodiPrepCache and rodiPrepOkAtMs together, so a reader never sees one updated without
    // the other.
    private final Object rodiPrepCacheLock = new Object();

    // The last prepareRodiSoftApHttp result that was linked, kept for the short cache window.
    private JSObject rodiPrepCache;

    // Reissues the stored SoftAP request after a failed link and counts the attempts. It runs on
    // main and does nothing once the attempt is settled or when nothing was requested.
    private void retrySoftApConnection(String reason) {
        if (settled || softApSpecSsid == null) {
            return;
        }
        // On the RODI lane a phone already on the RODI SSID is left alone, since dropping the
        // request would cut a join that may still get its address.
        if (expectRodi) {
            String cur = currentSsid();
            if (cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim())) {
                Log.w("AjaquaSetup",
                    "retrySoftAp skipped \u2014 already on RODI SoftAP ssid=" + cur + " reason=" + reason);
                return;
            }
        }
        // requestSoftAp starts the counter at 0, so with a maximum of 4 the calls at counts 0 to 3
        // reissue the request and the fifth call ends the attempt with a lane-specific error.
        if (softApRetryCount >= SOFTAP_RETRY_MAX) {
            finishErr(expectRodi
                ? "\uc815\uc218\uae30 \uc774\ub984\uc5d0\ub294 \ubd99\uc5c8\uc9c0\ub9cc \uc8fc\uc18c(192.168.4.x)\ub97c \ubc1b\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \u300c\ub2e4\uc2dc \uc2dc\ub3c4\u300d\ub97c \ub20c\ub7ec \uc8fc\uc138\uc694."
                : "ATO SoftAP\uc5d0 \uc5f0\uacb0\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. ATO \uc804\uc6d0\uc744 \ud655\uc778\ud55c \ub4a4 \u300c\ub2e4\uc2dc \uc2dc\ub3c4\u300d\ub97c \ub20c\ub7ec \uc8fc\uc138\uc694.");
            return;
        }
        // Bumping softApLinkSeq makes any running proceedAfterSoftApAvailable thread give up at
        // its next check. Clearing softApGotAvailable, the specifier network and the SoftAP hold
        // flag lets the next onAvailable be handled afresh.
        softApRetryCount++;
        softApGotAvailable = false;
        softApLinkPending = false;
        softApLinkSeq += 1L;
        softApSpecifierNetwork = null;
        MainActivity.holdSoftApBind = false;
        Log.w("AjaquaSetup", "retrySoftAp " + reason + " n=" + softApRetryCount + " ssid=" + currentSsid());
        // RODI 는 두 번째 실패부터 수동 Wi-Fi 연결 안내로 넘긴다.
        if (expectRodi && softApRetryCount >= 2 && reason != null
            && (reason.contains("assoc-drop") || reason.contains("ping-no-ip") || reason.contains("onUnavailable"))) {
            // For example, a second failure reported as ping-no-ip on the RODI lane lands here.
            // The first failure, or any reason not listed, still reissues the request.
            beginRodiManualWifiFallback();
            return;
        }
        // RODI removes only its own callback and restarts the arrival watch, so a join that
        // completes without a callback is still picked up. ATO drops its callback together with
        // the process binding.
        if (expectRodi) {
            dropRodiSpecifierOnly();
            startRodiSoftApArrivalWatch();
        } else {
            dropSpecifier();
        }
        // The old timer is removed here; issueSoftApNetworkRequest later posts a fresh one with
        // the full timeout.
        if (connectTimeoutRunnable != null) {
            main.removeCallbacks(connectTimeoutRunnable);
        }
        // RODI waits 2.5 s before the reissue and ATO waits 8 s. scheduleSoftApNetworkRequest
        // returns at once and does the work later on main and a worker thread.
        scheduleSoftApNetworkRequest(expectRodi ? 2500L : 8000L);
    }

    // Only writes a log entry. claimRodiSoftApWhenJoined calls it at two points while it waits,
    // and the link is left as it is.
    private void nudgeRodiSoftApDhcp() {
        Log.i("AjaquaSetup", "RODI SoftAP DHCP hold (no reconnect) \u2014 wait firmware OFFER");
    }

    // Reports whether the phone's current Wi-Fi looks like 5 GHz. A frequency of 5000 MHz or more
    // decides it, so 5180 gives true. Otherwise the SSID is tested for _5G or a -5G ending, so
    // 2437 MHz on "Home_5G" still gives true. Any failure gives false.
    private boolean phoneOn5GhzWifi() {
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null || wifi.getConnectionInfo() == null) {
                return false;
            }
            if (wifi.getConnectionInfo().getFrequency() >= 5000) {
                return true;
            }
            // 주파수를 못 읽으면 SSID 이름으로 5G 여부를 추정한다.
            String ssid = currentSsid();
            if (ssid == null) {
                return false;
            }
            String up = ssid.toUpperCase();
            return up.contains("_5G") || up.endsWith("-5G");
        } catch (Exception e) {
            return false;
        }
    }

    // ATO-lane step, run on a worker thread before each request. It may block for several seconds
    // while disable5GHomeNetworks waits.
    private void nudgePhoneTo24GForSoftAp() {
        disable5GHomeNetworks();
    }

    // RODI-lane counterpart of the nudge. It only writes a log entry when the phone is on 5 GHz
    // and changes no Wi-Fi settings.
    private void doNudgePhoneTo24GForRodiSoftAp() {
        if (!phoneOn5GhzWifi()) {
            return;
        }
        Log.i("AjaquaSetup", "RODI SoftAP: phone on 5G \u2014 keep WiFi up, no toggle");
    }

    // Exposes the RODI nudge to the web side. The check runs on a new thread, and the result (ok,
    // plus whether the phone is still on 5 GHz) is delivered through main.
    @PluginMethod
    public void nudgePhoneTo24GForRodiSoftAp(PluginCall call) {
        new Thread(() -> {
            try {
                doNudgePhoneTo24GForRodiSoftAp();
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("on5g", phoneOn5GhzWifi());
                main.post(() -> call.resolve(out));
            } catch (Exception e) {
                main.post(() -> call.reject(e.getMessage() != null ? e.getMessage() : "rodi 24G nudge fail"));
            }
        }).start();
    }

    /** 현재 및 저장된 5G 집 네트워크를 disable 해 폰을 2.4G 로 옮긴다. 실패하면 Wi-Fi 를 껐다 켠다. */
    private void disable5GHomeNetworks() {
        // Nothing changes when the phone is not on 5 GHz, and disabled5GNetIds stays as it was.
        if (!phoneOn5GhzWifi()) {
            return;
        }
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                return;
            }
            // Only ids disabled in this call are kept, so restoreDisabledHomeNetworks re-enables
            // exactly what this pass turned off.
            disabled5GNetIds.clear();
            Log.i("AjaquaSetup",
                "5G wifi before SoftAP ssid=" + currentSsid() + " freq=" + wifi.getConnectionInfo().getFrequency());
            // A network id of -1 means the phone has no current network.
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
                    String name = cfg.SSID.replace("\"", "").trim();
                    String up = name.toUpperCase();
                    // Saved names are upper-cased and tested for _5G, a -5G ending or 5GHZ. For
                    // example "Home_5G" and "office-5g" are disabled while "Home" is kept, and the
                    // current id is not added a second time.
                    if ((!up.contains("_5G") && !up.endsWith("-5G") && !up.contains("5GHZ"))
                        || disabled5GNetIds.contains(cfg.networkId)) {
                        continue;
                    }
                    wifi.disableNetwork(cfg.networkId);
                    disabled5GNetIds.add(cfg.networkId);
                    Log.i("AjaquaSetup", "disabled saved 5G netId=" + cfg.networkId + " ssid=" + name);
                }
            }
            // The disconnect makes the phone choose again among the networks still enabled.
            // saveConfiguration failures are ignored.
            wifi.disconnect();
            try {
                wifi.saveConfiguration();
            } catch (Exception e) {}
            // Polls up to 40 times at 200 ms, about 8 s, for the phone to leave 5 GHz before
            // falling back to toggling Wi-Fi.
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

    // Last resort for leaving 5 GHz. It switches Wi-Fi off and waits up to 3 s for it to report
    // off, pauses 600 ms, switches it on, then waits up to 10 s for a connected network that is
    // not 5 GHz. It only logs the outcome.
    private void escape5GWithWifiToggle(WifiManager wifi) {
        if (wifi == null || !phoneOn5GhzWifi()) {
            return;
        }
        try {
            Log.i("AjaquaSetup", "wifi toggle to leave 5G ssid=" + currentSsid());
            wifi.setWifiEnabled(false);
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

    // Re-enables every network id that disable5GHomeNetworks turned off, skipping -1, then clears
    // the list so a second call does nothing. enableNetwork is called with false, so other
    // networks stay enabled.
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
                if (id != null && id != -1) {
                    wifi.enableNetwork(id, false);
                    Log.i("AjaquaSetup", "re-enabled netId=" + id);
                }
            }
            disabled5GNetIds.clear();
            wifi.saveConfiguration();
        } catch (Exception e) {}
    }

    /**
     * SoftAP 네트워크가 잡힌 뒤 백그라운드에서 링크를 확인한다.
     * RODI 는 192.168.4.x 주소를 받으면, ATO 는 ping 응답이 오면 finishOk 로 끝낸다.
     */
    private void proceedAfterSoftApAvailable(Network network, String ssidOrPrefix) {
        // Takes a new link generation and marks a link check as pending. The thread below keeps
        // working only while softApLinkSeq still equals this value.
        long seq = softApLinkSeq += 1L;
        softApLinkPending = true;
        // Bumping softApPingGen stops any waitPingThenOk thread from an earlier path, so only this
        // check can finish the attempt.
        softApPingGen += 1L;
        // A null network falls back to the last specifier network, so the check still has
        // something to bind and probe.
        final Network net = network != null ? network : softApSpecifierNetwork;
        new Thread(() -> {
            // The RODI guard is checked and set inside the thread, not before `start()`. A newer
            // thread waits until the running one has left, which it does at its next check since
            // its generation is stale now. Only RODI threads clear it in `finally`.
            final boolean rodiGuard = expectRodi;
            while (rodiGuard && rodiHttpPingInFlight && seq == softApLinkSeq) {
                try { Thread.sleep(50L); } catch (InterruptedException e) {}
            }
            if (rodiGuard && seq != softApLinkSeq) {
                Log.i("AjaquaSetup", "RODI ping already running \u2014 skip second");
                return;
            }
            if (rodiGuard) {
                rodiHttpPingInFlight = true;
            }
            try {
                // The process binding is renewed before the loop and on each round, because other
                // paths unbind the process while this one waits.
                if (net != null) {
                    keepSoftApBound(net);
                    MainActivity.holdSoftApBind = true;
                    if (expectRodi) {
                        rodiSoftApNetwork = net;
                        softApSpecifierNetwork = net;
                    }
                }
                // 90 rounds. On RODI that is about 31.5 s of 350 ms sleeps; on ATO about 36 s of
                // 400 ms sleeps plus the time the HTTP probes take.
                int max = 90;
                for (int i = 0; i < max && !settled && seq == softApLinkSeq; i++) {
                    if (net != null) {
                        keepSoftApBound(net);
                    }
                    if (expectRodi) {
                        String ipNow = softApIpOn(net);
                        if ((ipNow == null || !ipNow.startsWith("192.168.4.")) && wifiIpLooksSoftAp()) {
                            ipNow = wifiIpString();
                        }
                        // On RODI an address alone finishes the attempt; no HTTP request is sent
                        // on this lane.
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
                        // On ATO, pingSoftApOnNetwork returns a short ok body as soon as port 80
                        // accepts a connection, otherwise the first non-empty body from its probe
                        // list. Any non-null body here finishes the attempt.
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
                            // The reported name is the one the request was made with, such as an
                            // exact AJ-AQUA- name or the bare prefix. AJ-AQUA-RODI is used only
                            // when none was given.
                            if (ssidOrPrefix != null && ssidOrPrefix.length() > 0) {
                                okName = ssidOrPrefix;
                            }
                            String s = okName;
                            main.post(() -> finishOk(s));
                            return;
                        }
                        // Progress is logged at rounds 5, 20, 40 and 60 only, to keep the log
                        // short.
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
                // After the loop, a newer generation or a finished attempt owns the outcome, so
                // this thread stops without touching state.
                if (seq != softApLinkSeq || settled) {
                    return;
                }
                softApLinkPending = false;
                // RODI still on its SSID with an address from either source is taken as a good
                // link, even though the loop ran out.
                if (expectRodi && "AJ-AQUA-RODI".equalsIgnoreCase(String.valueOf(currentSsid()))
                    && (wifiIpLooksSoftAp() || softApIpOn(net) != null)) {
                    Log.i("AjaquaSetup", "RODI SoftAP IP present \u2014 keep link");
                    softApGotAvailable = true;
                    main.post(() -> finishOk("AJ-AQUA-RODI"));
                    return;
                }
                // RODI on the SSID with no address returns here with no retry and no error,
                // leaving the link and the pending call as they are.
                if (expectRodi && "AJ-AQUA-RODI".equalsIgnoreCase(String.valueOf(currentSsid()))) {
                    Log.w("AjaquaSetup", "RODI on name \u2014 keep window, no drop ip=" + wifiIpString());
                    return;
                }
                Log.w("AjaquaSetup",
                    "SoftAP ping timeout seq=" + seq + " ssid=" + currentSsid() + " gw=" + dhcpGatewayString()
                        + " phone=" + wifiIpString());
                // Any other timeout reissues the request through retrySoftApConnection on main.
                main.post(() -> retrySoftApConnection("ping-timeout"));
            } catch (Exception e) {
                softApLinkPending = false;
                Log.w("AjaquaSetup", "proceedAfterSoftApAvailable " + e.getMessage());
                // An exception triggers a retry only when this thread is still the current
                // generation and the attempt is open.
                if (seq == softApLinkSeq && !settled) {
                    main.post(() -> retrySoftApConnection("ping-exc"));
                }
            } finally {
                // Only a thread that took the RODI guard releases it, so an ATO thread never
                // clears a RODI thread's flag.
                if (rodiGuard) {
                    rodiHttpPingInFlight = false;
                }
            }
        }).start();
    }

    /** 192.168.4.1:80 TCP 연결 확인. */
    private boolean softApTcpOk(Network net) {
        // Opens a TCP connection to port 80 of the SoftAP gateway through the given network, with
        // a 2 s timeout. Success means something is listening; try-with-resources closes the
        // socket.
        if (net == null) return false;
        try {
            try (Socket s = net.getSocketFactory().createSocket()) {
                s.connect(new InetSocketAddress(deviceHost("192.168.4.1"), 80), 2000);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** 지정한 네트워크에서 SoftAP 응답 확인 (RODI 기대 시 ATO 응답은 제외). */
    private String pingSoftApOnNetwork(Network network) {
        // A null network falls back to the last specifier network. With neither there is nothing
        // to probe, and null comes back.
        Network net = network != null ? network : softApSpecifierNetwork;
        if (net == null) return null;
        // RODI probing gives each path 1.5 s. A reply naming the ato product is skipped; one
        // carrying a rodi product, ok true or a ping key is returned as is.
        if (expectRodi) {
            String[] paths = {
                "http://192.168.4.1/api/ping",
                "http://192.168.4.1/wifi/status",
            };
            for (String u : paths) {
                try {
                    String data = httpGetOn(net, u, 1500);
                    if (data == null || data.length() == 0) continue;
                    String low = data.toLowerCase();
                    if (low.contains("\"product\":\"ato\"") || low.contains("\"product\": \"ato\"")) continue;
                    if (low.contains("\"product\":\"rodi\"") || low.contains("\"product\": \"rodi\"")
                            || low.contains("\"ok\":true") || low.contains("\"ok\": true")
                            || low.contains("\"ping\""))
                        return data;
                } catch (Exception ignored) {}
            }
            return null;
        }
        // ATO probing lets a successful TCP connect stand in for a reply. Otherwise the four paths
        // are tried in order with 2.5 s each, and the first non-empty body wins.
        if (softApTcpOk(net)) return "{\"ok\":true}";
        String[] paths = {
            "http://192.168.4.1/api/ping",
            "http://192.168.4.1/wifi/status",
            "http://192.168.4.1/api/status",
            "http://192.168.4.1/prov/info",
        };
        for (String u : paths) {
            try {
                String data = httpGetOn(net, u, 2500);
                if (data != null && data.length() > 0) return data;
            } catch (Exception ignored) {}
        }
        return null;
    }

    private String linkSummary(Network net) {
        if (net == null) return "net=null";
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "cm=null";
            LinkProperties lp = cm.getLinkProperties(net);
            if (lp == null) return "lp=null";
            StringBuilder sb = new StringBuilder();
            for (LinkAddress la : lp.getLinkAddresses()) {
                if (la.getAddress() instanceof Inet4Address) {
                    sb.append(la.getAddress().getHostAddress()).append(" ");
                }
            }
            for (RouteInfo r : lp.getRoutes()) {
                if (r.getGateway() != null) {
                    sb.append("gw=").append(r.getGateway().getHostAddress()).append(" ");
                }
            }
            return sb.toString().trim();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    // Decides whether a network handed to the specifier callback is the SoftAP rather than a home
    // network. Only Wi-Fi networks qualify, and the checks run from most to least direct.
    private boolean networkLooksLikeSoftAp(Network net, NetworkCapabilities caps) {
        if (net == null || caps == null) return false;
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return false;
        String ssid = currentSsid();
        // The phone's SSID settles it when it names one of the two lanes: on RODI an ATO name is
        // rejected and the RODI name accepted, and on ATO the reverse.
        if (expectRodi) {
            if (ssid != null && isAtoAp(ssid)) return false;
            if (ssid != null && "AJ-AQUA-RODI".equalsIgnoreCase(ssid)) return true;
        } else {
            if (ssid != null && "AJ-AQUA-RODI".equalsIgnoreCase(ssid)) return false;
            if (ssid != null && isAtoAp(ssid)) return true;
        }
        // Without a lane name, a 192.168.4.x address or a network without internet counts as
        // SoftAP. The link text is tested next: 192.168.45. is rejected because it does not
        // contain "192.168.4.", and 10.0. and 172. links are rejected too.
        boolean localOnly = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        String ip = softApIpOn(net);
        if (ip != null && ip.startsWith("192.168.4.")) return true;
        if (localOnly) return true;
        String link = linkSummary(net);
        if (link.contains("192.168.4.")) return true;
        if (link.contains("192.168.45.")) return false;
        if (link.contains("10.0.") || link.contains("172.")) return false;
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    // Entry point for both onAvailable and onCapabilitiesChanged. The early return stops a second
    // callback from starting another link check once the attempt is settled or has a link.
    private void onSoftApNetworkReady(Network net, String ssidOrPrefix) {
        if (settled || softApGotAvailable) return;
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm != null ? cm.getNetworkCapabilities(net) : null;
        // Guards against a callback that reports a home or internet network instead of the
        // requested SoftAP; the attempt keeps waiting.
        if (!networkLooksLikeSoftAp(net, caps)) {
            Log.w("AjaquaSetup", "SoftAP onAvailable ignored — home/internet net link=" + linkSummary(net));
            return;
        }

        // Before the check starts, the network is remembered, the RODI arrival watch is stopped
        // and the process is bound, so later HTTP calls go over the SoftAP.
        softApSpecifierNetwork = net;
        if (expectRodi) {
            rodiSoftApNetwork = net;
            stopRodiSoftApArrivalWatch();
        }
        keepSoftApBound(net);
        MainActivity.holdSoftApBind = true;
        boolean localOnly = caps != null
            && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        String ip = softApIpOn(net);
        // The connect timer is removed here. From now on the link check decides success, retry or
        // failure.
        if (connectTimeoutRunnable != null) main.removeCallbacks(connectTimeoutRunnable);
        Log.i("AjaquaSetup",
            "SoftAP onAvailable ssid=" + ssidOrPrefix
            + " localOnly=" + localOnly
            + " ip=" + ip
            + " link=" + linkSummary(net)
            + " retry=" + softApRetryCount
            + " phoneSsid=" + currentSsid()
            + " phoneGw=" + dhcpGatewayString());
        proceedAfterSoftApAvailable(net, ssidOrPrefix);
    }

    /** RODI SoftAP에 붙어 있거나 붙는 중이면 공용 httpGet으로 192.168.4.x 요청을 막음. */
    private boolean blockSharedSoftApHttpOnRodi(String url) {
        if (url == null || !url.contains("192.168.4.")) return false;
        String cur = currentSsid();
        if (cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim())) return true;
        return expectRodi && (rodiSoftApNetwork != null || softApGotAvailable);
    }

    // Plugin GET for any URL, resolved with status 200 and the body as data. RODI SoftAP addresses
    // are turned away so they go through httpGetRodi, and the request runs off the calling thread.
    @PluginMethod
    public void httpGet(PluginCall call) {
        String url = call.getString("url");
        int timeoutMs = call.getInt("timeoutMs", 1500);
        if (url == null || url.length() < 8) {
            call.reject("url required");
            return;
        }
        if (blockSharedSoftApHttpOnRodi(url)) {
            Log.w("AjaquaSetup", "httpGet blocked — RODI SoftAP lane only url=" + url);
            call.reject("정수기 SoftAP는 httpGetRodi만 사용합니다.");
            return;
        }
        // While a RODI join is underway and has no link yet, SoftAP GETs are refused rather than
        // sent.
        if (url.contains("192.168.4.") && expectRodi && !softApGotAvailable) {
            call.reject("정수기 선택 창이 붙는 중입니다.");
            return;
        }
        if (timeoutMs < 300) timeoutMs = 300;
        int httpTimeoutCap = (url != null && url.contains("192.168.4.")) ? 20000 : 8000;
        if (timeoutMs > httpTimeoutCap) timeoutMs = httpTimeoutCap;
        final int ms = timeoutMs;
        Runnable run = () -> {
            try {
                String out = httpGetWithFallbacks(url, ms);
                JSObject res = new JSObject();
                res.put("status", 200);
                res.put("data", out);
                call.resolve(res);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "http fail");
            }
        };
        // LAN(비 SoftAP) 요청은 전용 스레드, 나머지는 개별 스레드
        if (isLanUrl(url) && !url.contains("192.168.4.")) {
            atoHomeLane.execute(run);
        } else {
            new Thread(run).start();
        }
    }

    @PluginMethod
    public void httpGetRodi(PluginCall call) {
        rodiHttp(call, false);
    }

    @PluginMethod
    public void httpPostRodi(PluginCall call) {
        rodiHttp(call, true);
    }

    // Shared body of httpGetRodi and httpPostRodi. The default timeout is 8 s for POST and 4 s for
    // GET; the body defaults to {} and is sent only for POST.
    private void rodiHttp(PluginCall call, boolean isPost) {
        String url = call.getString("url");
        String body = call.getString("body", "{}");
        int timeoutMs = call.getInt("timeoutMs", isPost ? 8000 : 4000);
        if (url == null || url.length() < 8) {
            call.reject("url required");
            return;
        }
        // URLs on the ATO /json path are refused, so a RODI command is never sent to that kind of
        // device.
        if (isAtoDeviceUrl(url)) {
            call.reject("다른 SoftAP 주소에는 정수기 명령을 보내지 않습니다.");
            return;
        }
        final String reqBody = body == null ? "{}" : body;
        // Timeouts below 800 ms are raised, so 300 becomes 800.
        final int ms = Math.max(timeoutMs, 800);
        new Thread(() -> {
            try {
                String out = httpRodiSend(url, isPost ? reqBody : null, ms, isPost);
                JSObject res = new JSObject();
                res.put("status", 200);
                res.put("data", out);
                call.resolve(res);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "http fail");
            }
        }).start();
    }

    /** /json = ATO 전용 경로. RODI /api/* 명령은 통과. */
    private boolean isAtoDeviceUrl(String url) {
        if (url == null) return false;
        return url.contains("/json") && !url.contains("/api/");
    }

    /** SoftAP 주소는 전용 교환, 그 외는 바인딩 해제 후 홈 Wi-Fi 우선, 실패 시 기본 라우팅. */
    private String httpRodiSend(String url, String bodyOrNull, int ms, boolean isPost) throws Exception {
        // SoftAP URLs go to the serialized exchange; everything else is sent with the SoftAP
        // binding released.
        if (url != null && url.contains("192.168.4.")) {
            return httpRodiSoftApExchange(url, bodyOrNull, ms, isPost);
        }
        // Clearing the flags and unbinding the process keeps a home-LAN request from being routed
        // over the SoftAP link.
        MainActivity.holdSoftApBind = false;
        MainActivity.pauseWifiBind = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.bindProcessToNetwork(null);
        } catch (Exception ignored) {}
        Network home = wifiHome();
        // The .local name is replaced with a home address found over the home network, so the
        // request carries a literal IP.
        String u = rodiResolveLocal(url, home);
        Exception last = null;
        // The home network is tried first and the default route second. When both fail, the home
        // network's error is the one thrown.
        if (home != null) {
            try {
                return isPost ? httpPostOn(home, u, bodyOrNull, ms) : httpGetOn(home, u, ms);
            } catch (Exception e) {
                last = e;
            }
        }
        try {
            return isPost ? httpPostOn(null, u, bodyOrNull, ms) : httpGetOn(null, u, ms);
        } catch (Exception e) {
            throw last != null ? last : e;
        }
    }

    /** 홈 네트워크 DNS → NSD → mDNS A 순으로 RODI 집 IP만 찾음. */
    private String rodiResolveLocal(String url, Network home) throws Exception {
        if (url == null || !url.contains("ajaqua-rodi.local")) return url;
        String host = null;
        if (home != null) {
            try {
                InetAddress[] addrs = home.getAllByName("ajaqua-rodi.local");
                if (addrs != null) {
                    for (InetAddress a : addrs) {
                        if (a instanceof Inet4Address && rodiHouseIp(a.getHostAddress())) {
                            host = a.getHostAddress();
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        // DNS on the home network is tried first, then NSD for up to 2 s, then a direct mDNS query
        // for up to 1.5 s. The first house address stops the chain.
        if (host == null) host = rodiNsdIp(2000);
        if (host == null) host = rodiMdnsA("ajaqua-rodi.local", 1500);
        // The answer from any source must pass rodiHouseIp; otherwise the call fails with an
        // exception.
        if (host == null || !rodiHouseIp(host)) {
            throw new Exception("정수기 집 주소를 아직 못 찾았습니다.");
        }
        return url.replace("ajaqua-rodi.local", host);
    }

    private static boolean rodiHouseIp(String ip) {
        if (ip == null) return false;
        if (ip.startsWith("192.168.4.") || "192.168.45.131".equals(ip)) return false;
        return ip.startsWith("192.168.") || ip.startsWith("10.");
    }

    // Browses _http._tcp services, resolves those whose name contains ajaqua-rodi, and returns the
    // first IPv4 address that passes rodiHouseIp, or null. The one-element array and the latch
    // carry the answer out of the listener threads.
    private String rodiNsdIp(int ms) {
        final String[] found = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        final NsdManager nsd = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
        if (nsd == null) return null;
        final NsdManager.DiscoveryListener[] ref = new NsdManager.DiscoveryListener[1];
        ref[0] = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String t) {}
            @Override public void onDiscoveryStopped(String t) {}
            // A failed discovery start releases the latch at once, so the wait does not run to its
            // end.
            @Override public void onStartDiscoveryFailed(String t, int e) { done.countDown(); }
            @Override public void onStopDiscoveryFailed(String t, int e) {}
            @Override public void onServiceLost(NsdServiceInfo i) {}
            @Override public void onServiceFound(NsdServiceInfo info) {
                String name = info.getServiceName() == null ? "" : info.getServiceName();
                if (!name.toLowerCase().contains("ajaqua-rodi")) return;
                nsd.resolveService(info, new NsdManager.ResolveListener() {
                    @Override public void onResolveFailed(NsdServiceInfo s, int e) {}
                    @Override public void onServiceResolved(NsdServiceInfo r) {
                        InetAddress a = r.getHost();
                        if (a instanceof Inet4Address && rodiHouseIp(a.getHostAddress())) {
                            found[0] = a.getHostAddress();
                            done.countDown();
                        }
                    }
                });
            }
        };
        try {
            nsd.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, ref[0]);
            // Waits at least 500 ms even if a smaller limit is passed. Discovery is stopped in
            // finally whatever happened.
            done.await(Math.max(500, ms), TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        } finally {
            try { nsd.stopServiceDiscovery(ref[0]); } catch (Exception ignored) {}
        }
        return found[0];
    }

    /** 집 Wi-Fi에서 mDNS A 조회 — 유니캐스트 DNS 대신 224.0.0.251:5353 멀티캐스트. */
    private String rodiMdnsA(String fqdn, int ms) {
        // A multicast lock is taken because Android filters incoming multicast for apps that hold
        // none. It is not reference counted, so the single release in finally frees it.
        DatagramSocket sock = null;
        WifiManager.MulticastLock ml = null;
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                ml = wm.createMulticastLock("rodi-mdns");
                ml.setReferenceCounted(false);
                ml.acquire();
            }
            byte[] q = rodiMdnsQuery(fqdn);
            sock = new DatagramSocket();
            Network home = wifiHome();
            // The socket is bound to the home Wi-Fi network when there is one, so the query leaves
            // on the home link rather than on the SoftAP or mobile data.
            if (home != null) home.bindSocket(sock);
            sock.setSoTimeout(Math.max(400, ms));
            InetAddress group = InetAddress.getByName("224.0.0.251");
            sock.send(new DatagramPacket(q, q.length, group, 5353));
            byte[] buf = new byte[700];
            // Replies are read until the deadline or a receive timeout. Each reply is parsed and
            // the first house address wins; failures of any kind end in null.
            long deadline = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(pkt);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String ip = rodiMdnsAnswer(pkt.getData(), pkt.getLength());
                if (ip != null) return ip;
            }
        } catch (Exception ignored) {
        } finally {
            if (sock != null) sock.close();
            if (ml != null && ml.isHeld()) {
                try { ml.release(); } catch (Exception ignored) {}
            }
        }
        return null;
    }

    // Builds a one-question mDNS query: a 12-byte header, the name as length-prefixed labels
    // ending in a zero byte, then type and class. For "ajaqua-rodi.local" the labels take
    // 1+11+1+5+1 = 19 bytes and the packet 12+19+4 = 35.
    private static byte[] rodiMdnsQuery(String fqdn) {
        String[] parts = fqdn.split("\\.");
        int len = 1;
        for (String s : parts) len += s.length() + 1;
        byte[] out = new byte[12 + len + 4];
        int i = 0;
        // Header: id 0 and flags 0, as mDNS queries use, one question, and zero answer, authority
        // and additional records.
        out[i++] = 0; out[i++] = 0;
        out[i++] = 0; out[i++] = 0;
        out[i++] = 0; out[i++] = 1;
        out[i++] = 0; out[i++] = 0;
        out[i++] = 0; out[i++] = 0;
        out[i++] = 0; out[i++] = 0;
        for (String s : parts) {
            out[i++] = (byte) s.length();
            for (int c = 0; c < s.length(); c++) out[i++] = (byte) s.charAt(c);
        }
        out[i++] = 0;
        // Type A (1), then class 1 with its top bit set, which in mDNS asks the responder for a
        // unicast reply.
        out[i++] = 0; out[i++] = 1;
        out[i++] = (byte) 0x80; out[i++] = 1;
        return out;
    }

    // Reads the answer count from bytes 6 and 7, skips the single question, then walks the answer
    // records. It returns the first A record whose address passes rodiHouseIp, or null on short or
    // malformed data.
    private static String rodiMdnsAnswer(byte[] d, int n) {
        if (d == null || n < 12) return null;
        int an = ((d[6] & 0xff) << 8) | (d[7] & 0xff);
        if (an < 1) return null;
        int i = 12;
        // 질문 레코드 1개(이름 + type/class)를 건너뜀
        i = rodiMdnsSkipName(d, n, i);
        if (i < 0 || i + 4 > n) return null;
        i += 4;
        for (int a = 0; a < an && i + 10 < n; a++) {
            i = rodiMdnsSkipName(d, n, i);
            if (i < 0 || i + 10 > n) return null;
            int type = ((d[i] & 0xff) << 8) | (d[i + 1] & 0xff);
            int rdlen = ((d[i + 8] & 0xff) << 8) | (d[i + 9] & 0xff);
            i += 10;
            // A data length that runs past the received bytes ends the parse with null instead of
            // reading outside the packet.
            if (i + rdlen > n) return null;
            if (type == 1 && rdlen == 4) {
                String ip = (d[i] & 0xff) + "." + (d[i + 1] & 0xff) + "." + (d[i + 2] & 0xff) + "." + (d[i + 3] & 0xff);
                if (rodiHouseIp(ip)) return ip;
            }
            i += rdlen;
        }
        return null;
    }

    /** mDNS 이름 필드를 건너뛴 다음 위치 (압축 포인터는 2바이트), 실패 시 -1. */
    private static int rodiMdnsSkipName(byte[] buf, int len, int i) {
        // For example, labels 05 "local" 00 starting at i end at i+7, and a compression pointer
        // such as C0 0C ends at i+2. More than 20 labels, or running past len, gives -1.
        int guard = 0;
        while (i < len && guard++ < 20) {
            int lab = buf[i] & 0xFF;
            if (lab == 0) return i + 1;
            if ((lab & 0xC0) == 0xC0) return i + 2;
            i += lab + 1;
        }
        return -1;
    }

    // Takes the same lock as the shared SoftAP GET and POST helpers and prepareRodiSoftApHttp, so
    // RODI exchanges never overlap that SoftAP traffic.
    private String httpRodiSoftApExchange(String url, String body, int ms, boolean post) throws Exception {
        synchronized (softApHttpLock) {
            return httpRodiSoftApExchangeUnlocked(url, body, ms, post);
        }
    }

    /**
     * RO/DI SoftAP(192.168.4.x) GET/POST.
     */
    private String httpRodiSoftApExchangeUnlocked(String url, String body, int ms, boolean post) throws Exception {
        // POST: the bind flags are raised first, the timeout is at least 8 s, and candidate
        // networks are tried in a fixed order.
        if (post) {
            MainActivity.pauseWifiBind = true;
            MainActivity.holdSoftApBind = true;
            int softMs = Math.max(ms, 8000);
            Exception last = null;
            // A LinkedHashSet keeps the order in which entries were added and drops repeats, so a
            // network found by several rules is tried only once.
            java.util.LinkedHashSet<Network> tried = new java.util.LinkedHashSet<>();
            // The preferred network is the first available of: one with a 192.168.4.x address, the
            // wifiSoftAp pick, the remembered RODI network, the specifier network. After it come
            // the live SoftAP pick and then every Wi-Fi network.
            Network preferred = findNetworkWithSoftApIp();
            if (preferred == null) preferred = wifiSoftAp();
            if (preferred == null) preferred = rodiSoftApNetwork;
            if (preferred == null) preferred = softApSpecifierNetwork;
            if (preferred != null) tried.add(preferred);
            Network liveAp = wifiSoftAp();
            if (liveAp != null) tried.add(liveAp);
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        tried.add(n);
                    }
                }
            }
            for (Network n : tried) {
                if (n == null) continue;
                try {
                    String data = httpPostOn(n, url, body, softMs);
                    // A reply that looks like an ATO device does not count as success; the next
                    // candidate is tried and the error is kept.
                    if (data != null && isAtoSoftApBody(data)) {
                        last = new Exception("다른 SoftAP — 정수기 전송 금지");
                        continue;
                    }
                    // The network that answered becomes the remembered SoftAP network, and the
                    // process is bound to it.
                    rodiSoftApNetwork = n;
                    softApSpecifierNetwork = n;
                    keepSoftApBound(n);
                    return data;
                } catch (Exception e) {
                    last = e;
                    String em = e.getMessage() != null ? e.getMessage() : "";
                    // ENONET or EPERM on a network clears it from the remembered references, so
                    // later calls choose afresh.
                    if (em.contains("ENONET") || em.contains("EPERM")) {
                        if (n.equals(rodiSoftApNetwork)) rodiSoftApNetwork = null;
                        if (n.equals(softApSpecifierNetwork)) softApSpecifierNetwork = null;
                    }
                }
            }
            throw last != null ? last : new Exception("정수기 SoftAP(192.168.4.1) 응답 없음");
        }
        // GET: the timeout is at least 4 s, and only the address-based, live, remembered and
        // specifier networks are candidates, with no sweep over all Wi-Fi networks.
        int softMs = Math.max(ms, 4000);
        Exception last = null;
        java.util.LinkedHashSet<Network> tried = new java.util.LinkedHashSet<>();
        Network byIp = findNetworkWithSoftApIp();
        if (byIp != null) tried.add(byIp);
        Network live = wifiSoftAp();
        if (live != null) tried.add(live);
        if (rodiSoftApNetwork != null) tried.add(rodiSoftApNetwork);
        if (softApSpecifierNetwork != null) tried.add(softApSpecifierNetwork);
        // With no candidate at all, the call fails with a message asking the user to join
        // AJ-AQUA-RODI first.
        if (tried.isEmpty()) {
            throw new Exception("정수기 SoftAP 망이 없습니다. AJ-AQUA-RODI에 연결된 뒤 다시 시도해 주세요.");
        }
        final boolean onRodiAp = "AJ-AQUA-RODI".equalsIgnoreCase(currentSsid() == null ? "" : currentSsid().trim());
        for (Network n : tried) {
            if (n == null) continue;
            String ip = softApIpOn(n);
            // A network without a 192.168.4.x address is skipped unless the phone is on the RODI
            // SSID and it is one of the remembered networks. That covers a link whose address is
            // not listed yet.
            boolean keptRodiNet = onRodiAp
                    && (n.equals(rodiSoftApNetwork) || n.equals(softApSpecifierNetwork));
            if ((ip == null || !ip.startsWith("192.168.4.")) && !keptRodiNet) continue;
            try {
                if (!post) {
                    String data = httpGetOn(n, url, softMs);
                    // An empty or ATO-looking body counts as a failed candidate.
                    if (data == null || data.length() == 0 || isAtoSoftApBody(data)) {
                        last = new Exception("RO/DI SoftAP 응답 아님");
                        continue;
                    }
                    rodiSoftApNetwork = n;
                    softApSpecifierNetwork = n;
                    return data;
                }
                String probe = null;
                if (!onRodiAp) {
                    try {
                        probe = httpGetOn(n, "http://192.168.4.1/api/ping", 2000);
                    } catch (Exception ignored) {
                    }
                    if (probe == null || probe.length() == 0) {
                        try {
                            probe = httpGetOn(n, "http://192.168.4.1/wifi/status", 2500);
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (probe != null && isAtoSoftApBody(probe)) {
                    last = new Exception("다른 SoftAP — 정수기 전송 금지");
                    continue;
                }
                if (probe != null && probe.length() > 0
                        && !looksLikeRodi(probe)
                        && !probe.contains("\"ok\"")
                        && !"AJ-AQUA-RODI".equalsIgnoreCase(currentSsid())) {
                    last = new Exception("RO/DI SoftAP 확인 실패");
                    continue;
                }
                String data = httpPostOn(n, url, body, softMs);
                rodiSoftApNetwork = n;
                softApSpecifierNetwork = n;
                return data;
            } catch (Exception e) {
                last = e;
                String em = e.getMessage() != null ? e.getMessage() : "";
                if (em.contains("ENONET") || em.contains("EPERM")) {
                    if (n.equals(rodiSoftApNetwork)) rodiSoftApNetwork = null;
                    if (n.equals(softApSpecifierNetwork)) softApSpecifierNetwork = null;
                }
            }
        }
        throw last != null ? last : new Exception("정수기 SoftAP(192.168.4.1) 응답 없음");
    }

    // Classifies a SoftAP reply body. Any rodi product marker makes it not ATO, and an ato product
    // marker makes it ATO. Otherwise ATO-only keys such as lowIn, highIn or lowOut, or either of
    // two Korean status words, decide.
    private static boolean isAtoSoftApBody(String body) {
        if (body == null) return false;
        if (body.contains("\"product\":\"rodi\"") || body.contains("\"product\": \"rodi\"")) return false;
        if (body.contains("\"product\":\"ato\"") || body.contains("\"product\": \"ato\"")) return true;
        // ATO 전용 키
        return body.contains("\"lowIn\"") || body.contains("\"highIn\"")
                || body.contains("\"lowOut\"")
                || body.contains("물안") || body.contains("물밖");
    }

    // Unregisters only the RODI specifier callback. Unlike dropSpecifier it leaves the process
    // binding in place, so a bound RODI link keeps serving requests.
    private void dropRodiSpecifierOnly() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && rodiSpecifierCb != null) {
            try {
                cm.unregisterNetworkCallback(rodiSpecifierCb);
            } catch (Exception ignored) {}
        }
        rodiSpecifierCb = null;
    }

    // ==================== LAN HTTP ====================

    /**
     * SoftAP(192.168.4.x) 요청은 softApHttpLock으로 직렬화한다.
     */
    private String httpGetWithFallbacks(String reqUrl, int ms) throws Exception {
        // The SoftAP test is a plain substring check for 192.168.4. Home-LAN GETs are serialized
        // separately inside atoHomeGet.
        boolean softAp = reqUrl != null && reqUrl.contains("192.168.4.");
        if (softAp) {
            synchronized (softApHttpLock) {
                return httpGetWithFallbacksUnlocked(reqUrl, ms);
            }
        }
        return httpGetWithFallbacksUnlocked(reqUrl, ms);
    }

    // The GET fallback chain starts with the preferred network. LAN URLs then get the default
    // route, and SoftAP URLs get every other Wi-Fi network; SoftAP URLs never fall to the default
    // route.
    private String httpGetWithFallbacksUnlocked(String reqUrl, int ms) throws Exception {
        boolean softAp = reqUrl != null && reqUrl.contains("192.168.4.");
        // 가정용 LAN 요청은 SoftAP 바인드를 해제
        if (!softAp && isLanUrl(reqUrl)) {
            MainActivity.holdSoftApBind = false;
            MainActivity.pauseWifiBind = false;
            try {
                ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.bindProcessToNetwork(null);
            } catch (Exception ignored) {}
        }
        // The timeout is at least 4 s for SoftAP URLs and 2.5 s otherwise, so 1500 becomes 4000
        // for a SoftAP URL.
        int softMs = Math.max(ms, softAp ? 4000 : 2500);
        Exception last = null;
        // SoftAP URLs start from softApNetworkPreferred, LAN URLs from the home Wi-Fi, and other
        // URLs from no network at all.
        Network preferred = softAp
                ? softApNetworkPreferred()
                : (isLanUrl(reqUrl) ? networkForUrl(reqUrl) : null);
        if (preferred != null) {
            try {
                String body = (!softAp && isLanUrl(reqUrl))
                        ? atoHomeGet(preferred, reqUrl, softMs)
                        : httpGetOn(preferred, reqUrl, softMs);
                // A SoftAP success binds the process to that network, except while a RODI join is
                // underway without a link; then binding is left to the connect flow.
                if (softAp && !(expectRodi && softApRequestInFlight && !softApGotAvailable)) {
                    keepSoftApBound(preferred);
                }
                return body;
            } catch (Exception e) {
                last = e;
            }
        }
        // LAN URLs get one more try on the default route. When both attempts fail, the preferred
        // network's error is thrown.
        if (!softAp && isLanUrl(reqUrl)) {
            // LAN 요청은 기본 라우팅으로 한 번 더 시도 후 종료
            if (preferred == null) {
                return atoHomeGet(null, reqUrl, softMs);
            }
            try {
                return atoHomeGet(null, reqUrl, softMs);
            } catch (Exception e) {
                throw last != null ? last : e;
            }
        }
        // Other URLs end here: with no preferred network for them, the call fails with the last
        // error or "http fail".
        if (!softAp && !isLanUrl(reqUrl)) throw last != null ? last : new Exception("http fail");
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // SoftAP URLs try each remaining Wi-Fi network once, skipping the preferred one
            // already tried.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    if (preferred != null && n.equals(preferred)) continue;
                    try {
                        String body = httpGetOn(n, reqUrl, softMs);
                        if (softAp && !(expectRodi && softApRequestInFlight && !softApGotAvailable)) {
                            keepSoftApBound(n);
                        }
                        return body;
                    } catch (Exception e) {
                        last = e;
                    }
                }
            }
        }
        if (softAp) {
            throw last != null ? last : new Exception("SoftAP WiFi에서 192.168.4.1 응답 없음");
        }
        try {
            return httpGetOn(null, reqUrl, Math.max(ms, 3500));
        } catch (Exception e) {
            throw last != null ? last : e;
        }
    }

    // Uses softApHttpLock for SoftAP URLs only, like the GET counterpart.
    private String httpPostWithFallbacks(String reqUrl, String reqBody, int ms) throws Exception {
        boolean softAp = reqUrl != null && reqUrl.contains("192.168.4.");
        if (softAp) {
            synchronized (softApHttpLock) {
                return httpPostWithFallbacksUnlocked(reqUrl, reqBody, ms);
            }
        }
        return httpPostWithFallbacksUnlocked(reqUrl, reqBody, ms);
    }

    private String httpPostWithFallbacksUnlocked(String reqUrl, String reqBody, int ms) throws Exception {
        boolean softAp = reqUrl != null && reqUrl.contains("192.168.4.");
        // SoftAP POSTs get at least 8 s; other URLs use the timeout as given.
        int softMs = softAp ? Math.max(ms, 8000) : ms;
        Exception last = null;
        // The bind flags are raised before any SoftAP POST.
        if (softAp) {
            MainActivity.pauseWifiBind = true;
            MainActivity.holdSoftApBind = true;
        }
        Network preferred = softAp ? softApNetworkPreferred() : (isLanUrl(reqUrl) ? networkForUrl(reqUrl) : null);
        if (preferred != null) {
            try {
                String body = httpPostOn(preferred, reqUrl, reqBody, softMs);
                // A SoftAP success is remembered without rebinding here. A LAN success binds the
                // process to the home network that answered.
                if (softAp) {
                    softApSpecifierNetwork = preferred;
                    rodiSoftApNetwork = preferred;
                } else {
                    keepSoftApBound(preferred);
                }
                return body;
            } catch (Exception e) {
                last = e;
                Log.w("AjaquaSetup", "httpPost preferred fail url=" + reqUrl + " err=" + e.getMessage());
                if (softAp) {
                    String em = e.getMessage() != null ? e.getMessage() : "";
                    // ENONET or EPERM clears both remembered SoftAP networks, so the next call
                    // picks again.
                    if (em.contains("ENONET") || em.contains("EPERM")) {
                        rodiSoftApNetwork = null;
                        softApSpecifierNetwork = null;
                    }
                }
            }
        }
        // Non-LAN, non-SoftAP URLs stop after the preferred attempt.
        if (!softAp && !isLanUrl(reqUrl)) throw last != null ? last : new Exception("http fail");
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Candidates are the preferred network, then the live SoftAP pick for SoftAP URLs,
            // then every Wi-Fi network, each once and in that order.
            java.util.LinkedHashSet<Network> tried = new java.util.LinkedHashSet<>();
            if (preferred != null) tried.add(preferred);
            Network liveAp = softAp ? wifiSoftAp() : null;
            if (liveAp != null) tried.add(liveAp);
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    tried.add(n);
                }
            }
            for (Network n : tried) {
                if (n == null) continue;
                try {
                    String body = httpPostOn(n, reqUrl, reqBody, softMs);
                    // Whichever network answered becomes the process binding, for LAN and SoftAP
                    // URLs alike.
                    keepSoftApBound(n);
                    if (softAp) softApSpecifierNetwork = n;
                    return body;
                } catch (Exception e) {
                    last = e;
                }
            }
        }
        if (softAp) {
            throw last != null ? last : new Exception("SoftAP POST 실패");
        }
        // A LAN POST that failed on every Wi-Fi network gets a last try on the default route, and
        // that attempt's error is the one thrown.
        return httpPostOn(null, reqUrl, reqBody, softMs);
    }

    // Sends a JSON POST over the given network, or the default route when it is null. A null body
    // is sent as {}, the reply is read from the error stream for codes of 400 and above, and lines
    // are joined without newlines. Any non-2xx code throws "HTTP" plus the code.
    private static String httpPostOn(Network net, String url, String reqBody, int ms) throws Exception {
        URL u = deviceUrl(new URL(url));
        HttpURLConnection conn;
        if (net != null) {
            conn = (HttpURLConnection) net.openConnection(u);
        } else {
            conn = (HttpURLConnection) u.openConnection();
        }
        try {
            conn.setConnectTimeout(ms);
            conn.setReadTimeout(ms);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            
            String data = reqBody == null ? "{}" : reqBody;
            byte[] b = data.getBytes(StandardCharsets.UTF_8);
            conn.getOutputStream().write(b);
            
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (in != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
            }
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }

    // Binds the whole process to whatever network is passed, SoftAP or not, setting pauseWifiBind
    // first. Null is ignored and failures are swallowed.
    private void keepSoftApBound(Network n) {
        if (n == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            MainActivity.pauseWifiBind = true;
            cm.bindProcessToNetwork(n);
        } catch (Exception ignored) {}
    }

    // SoftAP URLs map to the preferred SoftAP network; anything else maps to the home Wi-Fi pick.
    private Network networkForUrl(String url) {
        if (url != null && url.contains("192.168.4.")) {
            return softApNetworkPreferred();
        }
        return wifiHome();
    }

    // A network that has a 192.168.4.x address right now wins and refreshes both remembered
    // references. Otherwise the order is the remembered RODI network, the specifier network, then
    // the wifiSoftAp scoring.
    private Network softApNetworkPreferred() {
        Network live = findNetworkWithSoftApIp();
        if (live != null) {
            rodiSoftApNetwork = live;
            softApSpecifierNetwork = live;
            return live;
        }
        if (rodiSoftApNetwork != null) return rodiSoftApNetwork;
        if (softApSpecifierNetwork != null) return softApSpecifierNetwork;
        return wifiSoftAp();
    }

    // ==================== SoftAP HTTP 헬퍼 ====================

    /**
     * SoftAP 망을 프로세스 기본 바인드로 고정하고 바인드 유지 플래그를 켠다.
     */
    private void bindSoftApForHttp(Network n) {
        if (n == null) return;
        keepSoftApBound(n);
        MainActivity.holdSoftApBind = true;
        MainActivity.pauseWifiBind = true;
    }

    /** 현재 SSID가 RO/DI SoftAP(AJ-AQUA-RODI)인지. */
    private boolean isRodiSoftApSsid() {
        String s = currentSsid();
        return s != null && "AJ-AQUA-RODI".equalsIgnoreCase(s.trim());
    }

    private static String ipv4FromInt(int addr) {
        return (addr & 0xFF) + "." + ((addr >> 8) & 0xFF) + "."
                + ((addr >> 16) & 0xFF) + "." + ((addr >> 24) & 0xFF);
    }

    /** SoftAP 클라이언트는 보통 게이트웨이가 192.168.4.1 */
    private boolean dhcpLooksSoftAp() {
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null || wifi.getDhcpInfo() == null) return false;
            String gw = ipv4FromInt(wifi.getDhcpInfo().gateway);
            return gw != null && gw.startsWith("192.168.4.");
        } catch (Exception ignored) {}
        return false;
    }

    private String dhcpGatewayString() {
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null || wifi.getDhcpInfo() == null) return "";
            return ipv4FromInt(wifi.getDhcpInfo().gateway);
        } catch (Exception ignored) {}
        return "";
    }

    /** Wi‑Fi 자기 IPv4 문자열, 실패 시 빈 문자열 */
    private String wifiIpString() {
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null || wifi.getConnectionInfo() == null) return "";
            return ipv4FromInt(wifi.getConnectionInfo().getIpAddress());
        } catch (Exception ignored) {}
        return "";
    }

    private boolean wifiIpLooksSoftAp() {
        String ip = wifiIpString();
        return ip != null && ip.startsWith("192.168.4.");
    }

    // Reads the SSID from the network's transport info, available from API 29, and compares it
    // with AJ-AQUA-RODI after removing quotes. Anything else gives false.
    private boolean networkSsidIsRodi(NetworkCapabilities caps) {
        if (caps == null || Build.VERSION.SDK_INT < 29) return false;
        try {
            Object ti = caps.getTransportInfo();
            if (!(ti instanceof WifiInfo)) return false;
            String ssid = ((WifiInfo) ti).getSSID();
            if (ssid == null) return false;
            ssid = ssid.replace("\"", "").trim();
            return "AJ-AQUA-RODI".equalsIgnoreCase(ssid);
        } catch (Exception ignored) {
            return false;
        }
    }

    // Picks the network most likely to be the SoftAP. An own 192.168.4.x address wins at once,
    // then a route with a 192.168.4.x gateway, then the RODI SSID. The weaker fallbacks apply only
    // when the phone's own state hints at a SoftAP.
    private Network wifiSoftAp() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            Network best = null;
            Network bySsid = null;
            Network byRoute = null;
            Network fallbackJoinNoInet = null;
            Network fallbackSingleWifi = null;
            int wifiCount = 0;
            // The hint comes from the phone's current connection: the RODI SSID, a 192.168.4.x
            // DHCP gateway or a 192.168.4.x Wi-Fi address.
            boolean rodiHint = isRodiSoftApSsid() || dhcpLooksSoftAp() || wifiIpLooksSoftAp();
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                wifiCount++;
                fallbackSingleWifi = n;
                String ipPref = ipv4Prefix(cm, n);
                if ("192.168.4".equals(ipPref)) {
                    best = n;
                    break;
                }
                try {
                    LinkProperties lp = cm.getLinkProperties(n);
                    if (lp != null && lp.getRoutes() != null) {
                        for (RouteInfo route : lp.getRoutes()) {
                            if (route.getGateway() == null) continue;
                            String gw = route.getGateway().getHostAddress();
                            if (gw != null && gw.startsWith("192.168.4.")) {
                                byRoute = n;
                            }
                        }
                    }
                } catch (Exception ignored) {}
                if (networkSsidIsRodi(caps)) bySsid = n;
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    fallbackJoinNoInet = n;
                }
            }
            if (best != null) return best;
            if (byRoute != null) return byRoute;
            if (bySsid != null) return bySsid;
            // For example, with a home network that has internet and a SoftAP network without an
            // address yet, the hint makes the network without internet the pick. Without the hint,
            // null comes back.
            if (rodiHint) {
                if (fallbackJoinNoInet != null) return fallbackJoinNoInet;
                if (wifiCount == 1) return fallbackSingleWifi;
                if (fallbackSingleWifi != null) return fallbackSingleWifi;
            }
            return null;
        } catch (Exception e) { return null; }
    }

    /** 인터넷 되는 집 Wi-Fi 우선, 없으면 SoftAP(192.168.4.x)가 아닌 아무 Wi-Fi */
    private Network wifiHome() {
        // When several Wi-Fi networks qualify, the last one in getAllNetworks order is kept, and
        // any one with internet beats those without.
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            Network internetWifi = null;
            Network anyHome = null;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                String p = ipv4Prefix(cm, n);
                if ("192.168.4".equals(p)) continue;
                anyHome = n;
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    internetWifi = n;
                }
            }
            return internetWifi != null ? internetWifi : anyHome;
        } catch (Exception e) { return null; }
    }

    // Returns the first three octets of the network's first usable IPv4 address, for example
    // "192.168.0" for 192.168.0.23. Loopback and link-local addresses are skipped, and null means
    // there is none.
    private static String ipv4Prefix(ConnectivityManager cm, Network n) {
        try {
            LinkProperties lp = cm.getLinkProperties(n);
            if (lp == null) return null;
            for (LinkAddress la : lp.getLinkAddresses()) {
                InetAddress addr = la.getAddress();
                if (addr instanceof Inet4Address) {
                    String host = addr.getHostAddress();
                    if (host == null || host.startsWith("127.") || host.startsWith("169.254.")) continue;
                    int last = host.lastIndexOf('.');
                    if (last > 0) return host.substring(0, last);
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private static boolean isLanUrl(String url) {
        if (url == null) return false;
        return url.contains("//192.168.")
            || url.contains("//10.")
            || url.contains("//172.16.")
            || url.contains("//172.17.")
            || url.contains("//172.18.")
            || url.contains("//172.19.")
            || url.contains("//172.2")
            || url.contains("//172.30.")
            || url.contains("//172.31.");
    }

    /** 집 LAN GET — 네트워크 전환 없이 atoHomeLock으로 직렬화 */
    private String atoHomeGet(Network net, String url, int ms) throws Exception {
        synchronized (atoHomeLock) {
            return httpGetOn(net, url, ms);
        }
    }

    /**
     * The device's fixed addresses (SoftAP 192.168.4.1, discovery broadcast 255.255.255.255) go to
     * the host that the system property ajaqua.deviceHost names, when it is set; it is unset on a
     * phone.
     */
    private static String deviceHost(String host) {
        String h = System.getProperty("ajaqua.deviceHost");
        boolean fixed = "192.168.4.1".equals(host) || "255.255.255.255".equals(host);
        return h != null && h.length() > 0 && fixed ? h : host;
    }

    private static URL deviceUrl(URL u) throws Exception {
        String h = deviceHost(u.getHost());
        return h.equals(u.getHost()) ? u : new URL(u.getProtocol(), h, u.getPort(), u.getFile());
    }

    // GETs over the given network, or the default route when it is null. Redirects are followed
    // and caching is turned off. A non-2xx code throws "HTTP" plus the code without reading the
    // body, and the body's lines are joined without newlines.
    private static String httpGetOn(Network net, String url, int ms) throws Exception {
        URL u = deviceUrl(new URL(url));
        HttpURLConnection c = net != null
            ? (HttpURLConnection) net.openConnection(u)
            : (HttpURLConnection) u.openConnection();
        try {
            c.setConnectTimeout(ms); c.setReadTimeout(ms); c.setInstanceFollowRedirects(true);
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Cache-Control", "no-cache");
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            InputStream in = c.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (in != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String ln;
                while ((ln = br.readLine()) != null) sb.append(ln);
                br.close();
            }
            return sb.toString();
        } finally { c.disconnect(); }
    }
    // GET on the default route, with no network chosen.
    private static String httpGetRaw(String url, int ms) throws Exception {
        return httpGetOn(null, url, ms);
    }

    // Checks whether port 80 of the host accepts a TCP connection within 500 ms, over the given
    // network or the default route. The socket is closed in every case.
    private static boolean port80(Network net, String host, int ms) {
        Socket s = null;
        try {
            s = net != null ? net.getSocketFactory().createSocket() : new Socket();
            s.connect(new InetSocketAddress(host, 80), 500);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (s != null) try { s.close(); } catch (Exception ignored) {}
        }
    }

    // Same test as isAtoSoftApBody, except that one more Korean status word also counts as an ATO
    // marker.
    private static boolean looksLikeAto(String body) {
        if (body == null) return false;
        if (body.contains("\"product\":\"rodi\"") || body.contains("\"product\": \"rodi\"")) return false;
        if (body.contains("\"product\":\"ato\"") || body.contains("\"product\": \"ato\"")) return true;
        return body.contains("\"lowIn\"") || body.contains("\"highIn\"") || body.contains("\"lowOut\"")
            || body.contains("물안") || body.contains("물밖") || body.contains("대기중");
    }

    // Needs at least 8 characters. An ATO-looking body passes only with the compact rodi product
    // marker, and bodies with lowIn, highIn or lowOut never pass. Otherwise a rodi product, a
    // channels key or a tds key is enough, so {"tds":12} passes and {"lowIn":1} does not.
    private static boolean looksLikeRodi(String body) {
        if (body == null || body.length() < 8) return false;
        if (looksLikeAto(body)) {
            if (!body.contains("\"product\":\"rodi\"")) return false;
        }
        if (body.contains("\"lowIn\"") || body.contains("\"highIn\"") || body.contains("\"lowOut\"")) return false;
        return body.contains("\"product\":\"rodi\"") || body.contains("\"product\": \"rodi\"")
            || body.contains("\"channels\"") || body.contains("\"tds\"");
    }

    // Searches the home LAN for a RODI device over HTTP /api/status and resolves with base and the
    // status body. It tries the hints first, then a fixed list of host numbers, then hosts around
    // the phone's own address.
    @PluginMethod
    public void findRodiOnLan(PluginCall call) {
        JSArray hintArr = call.getArray("hints");
        new Thread(() -> {
            try {
                Network home = wifiHome();
                ArrayList<String> tried = new ArrayList<>();

                if (hintArr != null) {
                    for (int i = 0; i < hintArr.length(); i++) {
                        String h; try { h = hintArr.getString(i); } catch (Exception e) { continue; }
                        if (h == null || h.contains("192.168.4.")) continue;
                        if (!h.startsWith("http")) h = "http://" + h;
                        h = h.replaceAll("/+$", "");
                        if (tried.contains(h)) continue;
                        tried.add(h);
                        String json = null;
                        try { json = httpGetOn(home, h + "/api/status", 1200); }
                        catch (Exception e) { json = null; }
                        if (json != null && looksLikeRodi(json)) {
                            JSObject out = new JSObject();
                            out.put("base", h); out.put("data", json); call.resolve(out); return;
                        }
                    }
                }

                String ip = wifiIpString();
                String prefix = null;
                // If the phone's last octet cannot be read, the nearby scan centres on 100.
                int selfLast = 100;
                if (ip != null && ip.contains(".")) {
                    int last = ip.lastIndexOf('.');
                    prefix = ip.substring(0, last);
                    try { selfLast = Integer.parseInt(ip.substring(last + 1)); } catch (Exception ignored) {}
                }
                if (prefix == null && home != null) {
                    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    prefix = ipv4Prefix(cm, home);
                }
                if (prefix == null) {
                    call.reject("집 WiFi에서 RO/DI를 찾지 못했습니다.");
                    return;
                }
                // A phone still on the SoftAP subnet has no home LAN to search.
                if ("192.168.4".equals(prefix)) {
                    call.reject("집 WiFi에서 RO/DI를 찾지 못했습니다.");
                    return;
                }

                // These host numbers are probed first, in this order, with 700 ms each.
                int[] prefer = { 186, 100, 101, 102, 110, 120, 150, 200, 50, 80 };
                for (int last : prefer) {
                    String h = "http://" + prefix + "." + last;
                    if (tried.contains(h)) continue;
                    tried.add(h);
                    String json = null;
                    try { json = httpGetOn(home, h + "/api/status", 700); } catch (Exception e) { json = null; }
                    if (json != null && looksLikeRodi(json)) {
                        JSObject out = new JSObject();
                        out.put("base", h); out.put("data", json); call.resolve(out); return;
                    }
                }
                // Next come hosts at growing distance from the phone, below before above. For a
                // phone at .105 that is .104, .106, .103 and so on up to 40 away, staying within 2
                // to 254, with 500 ms each; addresses already tried are skipped.
                for (int delta = 1; delta <= 40; delta++) {
                    for (int sgn = -1; sgn <= 1; sgn += 2) {
                        int last = selfLast + sgn * delta;
                        if (last < 2 || last > 254) continue;
                        String h = "http://" + prefix + "." + last;
                        if (tried.contains(h)) continue;
                        tried.add(h);
                        String json = null;
                        try { json = httpGetOn(home, h + "/api/status", 500); } catch (Exception e) { json = null; }
                        if (json != null && looksLikeRodi(json)) {
                            JSObject out = new JSObject();
                            out.put("base", h); out.put("data", json); call.resolve(out); return;
                        }
                    }
                }
                call.reject("집 와이파이에서 RO/DI를 찾지 못했습니다.");
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "RO/DI LAN 검색 실패");
            }
        }).start();
    }

    /** 남은 SoftAP 바인딩을 풀고 집 LAN에서 정수기 base 확인 */
    @PluginMethod
    public void locateRodiHome(PluginCall call) {
        // The process is unbound and the bind flags cleared first, so the probes run on the home
        // network instead of a leftover SoftAP binding.
        JSArray hintArr = call.getArray("hints");
        new Thread(() -> {
            try {
                try {
                    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) cm.bindProcessToNetwork(null);
                } catch (Exception ignored) {}
                MainActivity.pauseWifiBind = false;
                MainActivity.holdSoftApBind = false;
                Log.i("AjaquaSetup", "locateRodiHome unbound leftover SoftAP");
                String homeIp = wifiIpString();
                if (homeIp == null || homeIp.startsWith("0.") || homeIp.startsWith("192.168.4.")) {
                    Log.i("AjaquaSetup", "locateRodiHome skip ip=" + homeIp);
                    call.reject("no-home-ip");
                    return;
                }
                Network home = wifiHome();
                ArrayList<String> tried = new ArrayList<>();
                // Hints are probed first and rodiProbeNearPhone is the second stage. The call
                // resolves with base only.
                String base = rodiProbeHomeHints(home, hintArr, tried);
                if (base == null) base = rodiProbeNearPhone(home, tried);
                if (base == null) {
                    call.reject("집 와이파이에서 정수기를 찾지 못했습니다.");
                    return;
                }
                JSObject out = new JSObject();
                out.put("base", base);
                call.resolve(out);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "정수기 집 주소 확인 실패");
            }
        }).start();
    }

    // Probes each distinct hint once as an HTTP base with a 1.2 s limit and returns the first one
    // whose status looks like RODI. Hints that rodiHttpBase rejects are skipped.
    private String rodiProbeHomeHints(Network home, JSArray hintArr, ArrayList<String> tried) {
        if (hintArr == null) return null;
        for (int i = 0; i < hintArr.length(); i++) {
            String h; try { h = hintArr.getString(i); } catch (Exception e) { continue; }
            h = rodiHttpBase(h);
            if (h == null || tried.contains(h)) continue;
            tried.add(h);
            if (rodiStatusIsRodi(home, h, 1200)) return h;
        }
        return null;
    }

    private String rodiProbeNearPhone(Network home, ArrayList<String> tried) {
        String ip = wifiIpString();
        if (ip == null || !ip.contains(".")) return null;
        int last = ip.lastIndexOf('.');
        String prefix = ip.substring(0, last);
        if (prefix.length() < 3 || "192.168.4".equals(prefix)) return null;
        if (home == null) {
            Log.i("AjaquaSetup", "RODI probe skip — no home wifi network");
            return null;
        }
        Log.i("AjaquaSetup", "RODI probe no single hit phone=" + ip);
        return null;
    }

    private static String rodiHttpBase(String raw) {
        if (raw == null) return null;
        String h = raw.trim();
        if (h.length() < 7 || h.contains("192.168.4.")) return null;
        if (!h.startsWith("http")) h = "http://" + h;
        while (h.endsWith("/")) h = h.substring(0, h.length() - 1);
        return h;
    }

    // Fetches /api/status from the base and accepts it only when looksLikeRodi agrees and the body
    // is not an ATO reply lacking the compact rodi product marker.
    private boolean rodiStatusIsRodi(Network home, String base, int ms) {
        String json = rodiStatusBody(home, base, ms);
        if (json == null) return false;
        if (looksLikeAto(json) && !json.contains("\"product\":\"rodi\"")) return false;
        return looksLikeRodi(json);
    }

    // GETs base plus /api/status, returning null on any failure.
    private String rodiStatusBody(Network net, String base, int ms) {
        try {
            return httpGetOn(net, base + "/api/status", ms);
        } catch (Exception e) {
            return null;
        }
    }

    /** 80 포트 소켓 연결 확인 (최소 200ms, 초과 시 워치독이 소켓 강제 close) */
    private static boolean rodiPortOpen(Network net, String host, int ms) {
        Socket s;
        try { s = net != null ? net.getSocketFactory().createSocket() : new Socket(); }
        catch (Exception e) { return false; }
        final Socket sock = s;
        final int waitMs = Math.max(200, ms);
        // The watchdog closes the socket after the wait even if connect is stuck past its own
        // timeout. It is a daemon thread, so it does not keep the process alive.
        Thread watchdog = new Thread(() -> {
            try { Thread.sleep(waitMs); } catch (InterruptedException ignored) {}
            try { sock.close(); } catch (Exception ignored) {}
        });
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            s.connect(new InetSocketAddress(host, 80), waitMs);
            return s.isConnected();
        } catch (Exception e) {
            return false;
        } finally {
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    // Plugin POST for any URL, answered with status 200 and the reply as data. RODI SoftAP
    // addresses are turned away so they go through httpPostRodi.
    @PluginMethod
    public void httpPost(PluginCall call) {
        final String url = call.getString("url");
        final String body = call.getString("body", "{}");
        int timeout = call.getInt("timeoutMs", 8000);
        if (url == null || url.length() < 8) { call.reject("url required"); return; }
        if (blockSharedSoftApHttpOnRodi(url)) {
            Log.w("AjaquaSetup", "httpPost blocked — RODI SoftAP lane only url=" + url);
            call.reject("정수기 SoftAP는 httpPostRodi만 사용합니다.");
            return;
        }
        // The timeout is at least 500 ms and at most 20 s for SoftAP URLs or 15 s for others. For
        // example 100 becomes 500, and 60000 for a home address becomes 15000.
        if (timeout < 500) timeout = 500;
        final int ms = Math.min(timeout,
            url != null && url.contains("192.168.4.") ? 20000 : 15000);
        final String reqBody = body == null ? "{}" : body;
        new Thread(() -> {
            try {
                String data = httpPostWithFallbacks(url, reqBody, ms);
                JSObject out = new JSObject();
                out.put("status", 200);
                out.put("data", data);
                call.resolve(out);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "post fail");
            }
        }).start();
    }

    /** Wi-Fi 네트워크들의 /24 대역 목록. SoftAP(192.168.4)만 보이면 "SOFTAP" 하나 */
    private static List<String> homePrefixes(Context ctx) {
        ArrayList<String> out = new ArrayList<>();
        boolean sawSoftAp = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    if (nc == null || !nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                    String p = ipv4Prefix(cm, n);
                    if (p == null) continue;
                    if (p.equals("192.168.4")) sawSoftAp = true;
                    else if (!out.contains(p)) out.add(p);
                }
            }
        } catch (Exception ignored) {}
        try {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null && wifi.getDhcpInfo() != null && wifi.getDhcpInfo().ipAddress != 0) {
                int ip = wifi.getDhcpInfo().ipAddress;
                // The DHCP address is little-endian, so its three low bytes form the prefix, for
                // example 192.168.0 for 192.168.0.23.
                String p = (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF);
                if (p.equals("192.168.4")) sawSoftAp = true;
                else if (!out.contains(p)) out.add(p);
            }
        } catch (Exception ignored) {}
        if (out.isEmpty() && sawSoftAp) out.add("SOFTAP");
        return out;
    }

    /** 상태 JSON의 ip / staIp → STA 기기 IP 추출. SoftAP(192.168.4.x)·루프백 주소는 null */
    private static String staIpFromBody(String body) {
        if (body == null || body.length() < 8) return null;
        try {
            org.json.JSONObject o = new org.json.JSONObject(body);
            String ip = o.optString("ip", "");
            if (ip.length() == 0) ip = o.optString("staIp", "");
            if (ip.startsWith("192.168.4.") || ip.startsWith("127.") || ip.startsWith("0.")) return null;
            if (!ip.matches("\\d{1,3}(?:\\.\\d{1,3}){3}")) return null;
            boolean sta = o.optBoolean("connected", false) || "sta".equalsIgnoreCase(o.optString("mode", ""));
            if (!sta && !o.has("ip")) return null;
            return ip;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** SoftAP(192.168.4.1)에서 STA IP만 빠르게 얻음 */
    private String staIpFromSoftAp() {
        Network ap = wifiSoftAp();
        for (String path : new String[]{ "/wifi/status", "/api/ping", "/ping" }) {
            try {
                String body = httpGetOn(ap, "http://192.168.4.1" + path, 1200);
                String ip = staIpFromBody(body);
                if (ip != null) return ip;
            } catch (Exception ignored) {}
        }
        return null;
    }

    /** base에서 상태 JSON만 — /json, /api/status 순으로 시도 */
    private static String atoStatusBody(Network net, String base) {
        // Returns the first body from /json or /api/status that looks like ATO, after dropping one
        // trailing slash from the base. Otherwise returns null.
        if (base == null || base.length() < 8) return null;
        String b = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        try {
            String json = httpGetOn(net, b + "/json", 2500);
            if (looksLikeAto(json)) return json;
        } catch (Exception ignored) {}
        try {
            String json = httpGetOn(net, b + "/api/status", 3500);
            if (looksLikeAto(json)) return json;
        } catch (Exception ignored) {}
        return null;
    }

    /** 한 호스트에 ATO 펌웨어가 있는지 /ping, /json, /api/status 로 확인 */
    private static String probeAtoBase(Network net, String base) {
        // Returns the base, without a trailing slash, when /ping, /json or /api/status answers
        // like ATO; a /ping body that merely contains ok also counts. Bases under 10 characters
        // give null.
        if (base == null || base.length() < 10) return null;
        String b = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        try {
            String pr = httpGetOn(net, b + "/ping", 900);
            if (looksLikeAto(pr)) return b;
            if (pr != null && pr.contains("ok")) return b;
        } catch (Exception ignored) {}
        try {
            String j = httpGetOn(net, b + "/json", 1200);
            if (looksLikeAto(j)) return b;
        } catch (Exception ignored) {}
        try {
            String j = httpGetOn(net, b + "/api/status", 2000);
            if (looksLikeAto(j)) return b;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * LAN UDP 브로드캐스트(포트 8266)로 AJAQUA_DISCOVER 전송 → 응답의 ip(없으면 송신 주소) 반환.
     * SoftAP(192.168.4.x) 주소는 무시.
     */
    private static String udpDiscoverIp(Network net, int timeoutMs) {
        DatagramSocket sock = null;
        try {
            // A fresh datagram socket, bound to the given network when one is passed. The
            // broadcast flag is set before the send to 255.255.255.255.
            sock = new DatagramSocket();
            if (net != null) {
                try { net.bindSocket(sock); } catch (Exception ignored) {}
            }
            sock.setBroadcast(true);
            byte[] msg = "AJAQUA_DISCOVER".getBytes(StandardCharsets.UTF_8);
            DatagramPacket pkt = new DatagramPacket(msg, msg.length, InetAddress.getByName(deviceHost("255.255.255.255")), 8266);
            sock.send(pkt);
            byte[] buf = new byte[512];
            long until = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < until) {
                // Each receive waits for the time left, but never less than 120 ms.
                final int wait = (int) Math.max(120, until - System.currentTimeMillis());
                sock.setSoTimeout(wait);
                DatagramPacket resp = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(resp);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String body = new String(resp.getData(), 0, resp.getLength(), StandardCharsets.UTF_8).trim();
                // Replies that neither look like ATO nor mention ip are ignored. A JSON ip field
                // overrides the sender's address, and only dotted IPv4 outside 192.168.4.x is
                // returned.
                if (!looksLikeAto(body) && !body.contains("ip")) continue;
                String ip = resp.getAddress() != null ? resp.getAddress().getHostAddress() : "";
                Matcher m = Pattern.compile("\"ip\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
                if (m.find()) ip = m.group(1);
                if (ip != null && ip.matches("\\d{1,3}(?:\\.\\d{1,3}){3}") && !ip.startsWith("192.168.4.")) return ip;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (sock != null) try { sock.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * SoftAP 연결 중이 아니면 바인드 보류 플래그를 풀고, 집 Wi-Fi에 다시 바인드.
     */
    @PluginMethod
    public void prepareHomeLan(PluginCall call) {
        // Runs on a worker thread. The bind flags are cleared only when no SoftAP attempt is
        // running; then the process is bound to the first non-SoftAP Wi-Fi with internet. The call
        // resolves ok on main unless that throws.
        new Thread(() -> {
            try {
                if (!softApRequestInFlight && !connecting) {
                    MainActivity.pauseWifiBind = false;
                    MainActivity.holdSoftApBind = false;
                }
                rebindHomeWifi();
                JSObject out = new JSObject();
                out.put("ok", true);
                main.post(() -> call.resolve(out));
            } catch (Exception e) {
                main.post(() -> call.reject(e.getMessage() != null ? e.getMessage() : "prepareHomeLan fail"));
            }
        }).start();
    }

    /**
     * 집 LAN에서 기기 찾기.
     *
     *  1) hints[] 없으면: SoftAP가 알려준 STA IP → UDP AJAQUA_DISCOVER → Wi-Fi 대역 /24 스캔
     *  2) hints[] 있으면: 힌트마다 /json 확인 후, 첫 힌트 주변 ±30 호스트 확인
     */
    @PluginMethod
    public void findAtoOnLan(PluginCall call) {
        JSArray hintArr = call.getArray("hints");
        new Thread(() -> {
            try {
                if (hintArr == null || hintArr.length() <= 0) {
                    // The station address is asked for first, while the phone may still reach the
                    // SoftAP, before the process is rebound to home Wi-Fi.
                    String staFromAp = staIpFromSoftAp();
                    // With no SoftAP attempt running, the flags are cleared and home Wi-Fi is
                    // bound. During an attempt, home is bound only if the SoftAP bind is not being
                    // held.
                    if (!softApRequestInFlight && !connecting) {
                        MainActivity.pauseWifiBind = false;
                        MainActivity.holdSoftApBind = false;
                        rebindHomeWifi();
                    } else if (!MainActivity.holdSoftApBind) {
                        MainActivity.pauseWifiBind = false;
                        rebindHomeWifi();
                    }
                    Network net = wifiHome();
                    // The reported station address is confirmed with probeAtoBase and
                    // atoStatusBody on the home network before it is returned.
                    if (staFromAp != null && net != null) {
                        String hit = probeAtoBase(net, "http://" + staFromAp);
                        if (hit != null) {
                            try {
                                String body = atoStatusBody(net, hit);
                                if (body != null) {
                                    JSObject out = new JSObject();
                                    out.put("base", hit);
                                    out.put("data", body);
                                    call.resolve(out);
                                    return;
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                    if (hintArr != null) {
                        for (int hi = 0; hi < hintArr.length(); hi++) {
                            String raw;
                            try {
                                raw = hintArr.getString(hi);
                            } catch (Exception e) {
                                continue;
                            }
                            if (raw == null || raw.equals("null") || raw.equals("undefined")) continue;
                            if (!raw.startsWith("http")) raw = "http://" + raw;
                            raw = raw.replaceAll("/+$", "");
                            if (raw.contains("192.168.4.")) continue;
                            String hit = probeAtoBase(net, raw);
                            if (hit == null && raw.contains(".local")) hit = probeAtoBase(null, raw);
                            if (hit != null) {
                                String body = atoStatusBody(net, hit);
                                if (body == null) body = atoStatusBody(null, hit);
                                if (body != null) {
                                    JSObject out = new JSObject();
                                    out.put("base", hit);
                                    out.put("data", body);
                                    call.resolve(out);
                                    return;
                                }
                            }
                        }
                    }
                    // 홈 STA에 붙은 기기를 UDP로 찾음
                    String udpIp = udpDiscoverIp(net, 1500);
                    if (udpIp == null) udpIp = udpDiscoverIp(null, 800);
                    if (udpIp != null) {
                        String hit = probeAtoBase(net, "http://" + udpIp);
                        if (hit == null) hit = probeAtoBase(null, "http://" + udpIp);
                        if (hit != null) {
                            String body = atoStatusBody(net, hit);
                            if (body == null) body = atoStatusBody(null, hit);
                            if (body != null) {
                                JSObject out = new JSObject();
                                out.put("base", hit);
                                out.put("data", body);
                                call.resolve(out);
                                return;
                            }
                        }
                    }
                    // No home prefix, or only the SoftAP marker, means the phone is not on home
                    // Wi-Fi; the rejection text depends on whether a station address was known.
                    List<String> pref = homePrefixes(getContext());
                    if (pref.isEmpty() || (pref.size() == 1 && "SOFTAP".equals(pref.get(0)))) {
                        if (staFromAp != null) {
                            call.reject("기기는 붙는 중 · IP " + staFromAp + " · 폰을 집 와이파이로 바꾸세요");
                        } else {
                            call.reject("폰 WiFi에서 집 와이파이(2.4G)를 선택하세요");
                        }
                        return;
                    }
                    final java.util.concurrent.atomic.AtomicReference<String> found = new java.util.concurrent.atomic.AtomicReference<>();
                    for (String prefix : pref) {
                        if ("SOFTAP".equals(prefix)) continue;
                        if (found.get() != null) break;
                        // Each /24 prefix is scanned with 12 threads over hosts 1 to 254 for up to
                        // 14 s. compareAndSet keeps the first hit, the wait polls every 120 ms,
                        // and shutdownNow stops the rest once a hit arrives or time runs out.
                        ExecutorService pool = Executors.newFixedThreadPool(12);
                        for (int i = 1; i <= 254; i++) {
                            final int octet = i;
                            pool.execute(() -> {
                                if (found.get() != null) return;
                                String hit = probeAtoBase(net, "http://" + prefix + "." + octet);
                                // Each host is probed on the home network and, when that fails and
                                // a home network exists, on the default route.
                                if (hit == null && net != null) hit = probeAtoBase(null, "http://" + prefix + "." + octet);
                                if (hit != null) found.compareAndSet(null, hit);
                            });
                        }
                        long until = System.currentTimeMillis() + 14000;
                        while (found.get() == null && System.currentTimeMillis() < until) {
                            try { Thread.sleep(120); } catch (InterruptedException e) { break; }
                        }
                        pool.shutdownNow();
                    }
                    String base = found.get();
                    if (base == null) {
                        try {
                            // If the SoftAP still answers after the scan, the device is taken to
                            // have gone back to its setup network, and the rejection says so.
                            String apStatus = httpGetOn(wifiSoftAp(), "http://192.168.4.1/wifi/status", 1200);
                            if (apStatus != null && apStatus.contains("ok")) {
                                call.reject("기기가 설정망으로 돌아옴 · 집 와이파이 이름·비밀번호·2.4G 확인");
                                return;
                            }
                        } catch (Exception ignored) {}
                        String prefList = TextUtils.join(",", pref);
                        call.reject("같은 망에서 기기 없음 · 폰=" + prefList + " · 공유기 무선격리 OFF");
                        return;
                    }
                    // The found base must also return a status body, first over home Wi-Fi and
                    // then over the default route.
                    String body = atoStatusBody(net, base);
                    if (body == null) body = atoStatusBody(null, base);
                    if (body == null) {
                        call.reject("기기 응답 없음");
                        return;
                    }
                    JSObject out = new JSObject();
                    out.put("base", base);
                    out.put("data", body);
                    call.resolve(out);
                    return;
                }
                // With hints: each distinct hint's /json is read through atoHomeGet with 1.5 s,
                // and the first ATO-looking reply resolves the call.
                Network net = wifiHome();
                ArrayList<String> tried = new ArrayList<>();
                String centerHint = null;
                for (int i = 0; i < hintArr.length(); i++) {
                    String raw;
                    try {
                        raw = hintArr.getString(i);
                    } catch (Exception e) {
                        continue;
                    }
                    if (raw == null) continue;
                    if (raw.contains("192.168.4.")) continue;
                    if (!raw.startsWith("http")) raw = "http://" + raw;
                    raw = raw.replaceAll("/+$", "");
                    // The first usable hint, even a repeated one, becomes the centre of the nearby
                    // scan.
                    if (centerHint == null) centerHint = raw;
                    if (tried.contains(raw)) continue;
                    tried.add(raw);
                    String status = null;
                    try { status = atoHomeGet(net, raw + "/json", 1500); }
                    catch (Exception ignored) {}
                    if (status != null && looksLikeAto(status)) {
                        JSObject out = new JSObject();
                        out.put("base", raw);
                        out.put("data", status);
                        call.resolve(out);
                        return;
                    }
                }
                // 첫 힌트 주소 주변 ±30 호스트를 /json 으로 확인
                if (centerHint != null) {
                    Matcher hintMatch = Pattern
                        .compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\.(\\d{1,3})").matcher(centerHint);
                    if (hintMatch.find()) {
                        String scanPrefix = hintMatch.group(1);
                        int center = Integer.parseInt(hintMatch.group(2));
                        for (int delta = 1; delta <= 30; delta++) {
                            for (int sign = -1; sign <= 1; sign += 2) {
                                int k = center + sign * delta;
                                if (k < 2 || k > 254) continue;
                                String base = "http://" + scanPrefix + "." + k;
                                if (tried.contains(base)) continue;
                                tried.add(base);
                                String status = null;
                                try { status = atoHomeGet(net, base + "/json", 700); }
                                catch (Exception ignored) {}
                                if (status != null && looksLikeAto(status)) {
                                    JSObject out = new JSObject();
                                    out.put("base", base);
                                    out.put("data", status);
                                    call.resolve(out);
                                    return;
                                }
                            }
                        }
                    }
                }
                call.reject("급수기 집 주소 응답 없음");
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "scan fail");
            }
        }).start();
    }

    /** API 33 이상은 NEARBY_WIFI_DEVICES 가 포함된 별칭 사용 */
    private String wifiScanPermAlias() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? "wifiScanNearby"
            : "wifiScanLegacy";
    }

    // True when every permission of the alias for this API level is granted.
    private boolean hasWifiScanPermission() {
        return getPermissionState(wifiScanPermAlias()) == PermissionState.GRANTED;
    }

    // Asks for the alias's permissions; Capacitor then calls the named callback method with the
    // same call.
    private void requestWifiScanPermission(PluginCall call, String callbackMethod) {
        requestPermissionForAlias(wifiScanPermAlias(), call, callbackMethod);
    }

    // Resolves at once when scan permissions are held. Otherwise it asks for them and answers from
    // onEnsureWifiPerms.
    @PluginMethod
    public void ensureWifiPerms(PluginCall call) {
        if (hasWifiScanPermission()) {
            JSObject o = new JSObject();
            o.put("ok", true);
            o.put("granted", true);
            call.resolve(o);
            return;
        }
        requestWifiScanPermission(call, "onEnsureWifiPerms");
    }

    // Answers with ok and granted both equal to the new permission state, and rejects when
    // permission is still denied.
    @PermissionCallback
    private void onEnsureWifiPerms(PluginCall call) {
        JSObject o = new JSObject();
        boolean g = hasWifiScanPermission();
        o.put("ok", g);
        o.put("granted", g);
        if (g) {
            call.resolve(o);
        } else {
            call.reject("위치·근처 기기 권한을 허용해야 기기 와이파이에 연결할 수 있습니다.");
        }
    }

    /** 시스템 WiFi 설정 화면을 연다 */
    @PluginMethod
    public void openWifiSettings(PluginCall call) {
        // Opens the system Wi-Fi settings from the activity, or from the context with
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from outside
        // one. Failures reject.
        try {
            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
            if (getActivity() != null) {
                getActivity().startActivity(i);
            } else {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            }
            JSObject o = new JSObject();
            o.put("ok", true);
            call.resolve(o);
        } catch (Exception e) {
            call.reject("WiFi 설정을 열 수 없습니다.");
        }
    }

    /** 위치 서비스(GPS)가 켜져 있는지 확인합니다. */
    private boolean isLocationEnabled() {
        try {
            // From API 28 LocationManager answers directly; older levels read the LOCATION_MODE
            // setting.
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

    // Starts an ATO SoftAP join. It requires API 29 or above, location on from API 33, Wi-Fi on
    // and scan permission held. Otherwise the call is rejected or the permission is requested, and
    // onWifiScanPerm continues later.
    @PluginMethod
    public void connectAtoSoftAp(PluginCall call) {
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
            requestWifiScanPermission(call, "onWifiScanPerm");
            return;
        }
        // The lane is set and the previous attempt cleared on the calling thread. The slot
        // clean-up can block for seconds, so it runs on a worker, and beginConnectAto follows on
        // main.
        expectRodi = false;
        resetSoftApAttempt();
        new Thread(() -> {
            forceCleanSoftApSlot("before-ato");
            main.post(() -> {
                expectRodi = false;
                beginConnectAto(call);
            });
        }).start();
    }

    // Starts a RODI SoftAP join with the same checks as connectAtoSoftAp. After a permission
    // prompt the flow continues in onRodiWifiScanPerm.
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
            requestWifiScanPermission(call, "onRodiWifiScanPerm");
            return;
        }

        expectRodi = true;
        resetSoftApAttempt();
        new Thread(() -> {
            // The RODI slot clean-up blocks while it waits for the phone to leave the SoftAP, so
            // it runs off main; beginConnectRodi follows on main.
            prepareRodiSoftApSlot();
            main.post(() -> beginConnectRodi(call, true));
        }).start();
    }

    /** addNetworks 진입점: Specifier 경로로 넘깁니다. */
    private void beginConnectRodiAddNetworks(PluginCall call) {
        beginConnectRodi(call, true);
    }

    // Handles the result of the add-networks screen. The result code is only logged, and the
    // attempt restarts through the specifier path unless it is already settled.
    @ActivityCallback
    private void onRodiWifiAddNetworks(PluginCall call, ActivityResult result) {
        if (settled) return;
        int code = result != null ? result.getResultCode() : Activity.RESULT_CANCELED;
        Log.i("AjaquaSetup", "onRodiWifiAddNetworks result=" + code + " → Specifier");
        softApRequestInFlight = false;
        softApGotAvailable = false;
        pending = null;
        settled = false;
        if (call != null) beginConnectRodi(call, true);
    }

    /**
     * RODI 연결 전: 잔여 Specifier/바인드 정리, 저장된 RODI 프로파일만 제거하고 SoftAP 연결을 끊습니다.
     */
    private void prepareRodiSoftApSlot() {
        Log.i("AjaquaSetup", "prepareRodiSoftApSlot");
        // Setting suppressSoftApBindUntil to 0 removes any suppression deadline left by an earlier
        // clean-up.
        MainActivity.pauseWifiBind = false;
        MainActivity.holdSoftApBind = false;
        MainActivity.suppressSoftApBindUntil = 0L;
        softApGotAvailable = false;
        connecting = false;
        softApSpecifierNetwork = null;
        rodiSoftApNetwork = null;
        dropSpecifier();
        dropRodiSpecifierOnly();
        try {
            // RODI entries are forgotten before the disconnect and again after it, so an entry
            // saved again in between is also removed.
            forgetSavedRodiOnly();
        } catch (Exception e) { /* ignore */ }
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.bindProcessToNetwork(null);
            }
        } catch (Exception e) { /* ignore */ }
        String cur = currentSsid();
        boolean softIp = wifiIpLooksSoftAp() || dhcpLooksSoftAp();
        // SSID는 RODI인데 SoftAP IP가 없으면 연결이 깨진 상태로 봅니다
        boolean rodiBrokenL2 = cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim()) && !softIp;
        // The phone is disconnected when it is on the SoftAP subnet, on an ATO name, or on the
        // RODI name without a SoftAP address.
        if (softIp || isAtoAp(cur) || rodiBrokenL2) {
            disconnectAjaquaWifiIfNeeded();
            // Up to 15 rounds of 150 ms. The loop ends early only when there is no SoftAP address,
            // no ATO name and no RODI name.
            for (int i = 0; i < 15; i++) {
                if (!wifiIpLooksSoftAp() && !dhcpLooksSoftAp() && !isAtoAp(currentSsid())) {
                    if (!"AJ-AQUA-RODI".equalsIgnoreCase(String.valueOf(currentSsid()))) break;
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
        // If the pending call is still open it is rejected, and all attempt state is reset before
        // the clean-up.
        resetSoftApAttempt();
        MainActivity.pauseWifiBind = false;
        MainActivity.holdSoftApBind = false;
        // Sets a suppression deadline 15 s ahead in MainActivity. The ATO clean-up uses 60 s
        // instead, and the RODI paths set it to 0.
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
        // Up to 40 rounds of 200 ms, about 8 s, ending early once the phone has neither a SoftAP
        // address nor an AJ-AQUA name. A final 600 ms pause follows.
        for (int i = 0; i < 40; i++) {
            if (!wifiIpLooksSoftAp() && !dhcpLooksSoftAp()) {
                if (!isAjaquaSsid(currentSsid())) break;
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

    // True for any name starting with AJ-AQUA in any case, after quotes and spaces are removed.
    // For example AJ-AQUA-1A2F and aj-aqua-rodi match, while an empty name does not.
    private static boolean isAjaquaSsid(String ssid) {
        if (ssid == null || ssid.length() == 0) return false;
        String s = ssid.replace("\"", "").trim();
        return "AJ-AQUA-RODI".equalsIgnoreCase(s)
                || isAtoAp(s)
                || s.toUpperCase().startsWith("AJ-AQUA");
    }

    // Disconnects Wi-Fi only when the phone is on the SoftAP subnet or on an AJ-AQUA name, then
    // unbinds the process. Errors are swallowed.
    private void disconnectAjaquaWifiIfNeeded() {
        String cur = currentSsid();
        boolean softIp = wifiIpLooksSoftAp() || dhcpLooksSoftAp();
        boolean ajaquaAp = isAjaquaSsid(cur);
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

    // Removes every AJ-AQUA network the app knows of. From API 29 it drops suggestions gathered
    // from three sources, each name once: the app's own list (from API 30), the scan results and
    // the current SSID. Before API 29 it removes saved configurations.
    private void forgetAjaquaSavedNetworks() {
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ArrayList<WifiNetworkSuggestion> drop = new ArrayList<>();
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
                            String name = r.SSID.replace("\"", "").trim();
                            if (isAjaquaSsid(name) && seen.add(name)) {
                                drop.add(new WifiNetworkSuggestion.Builder().setSsid(name).build());
                            }
                        }
                    }
                } catch (Exception e) { /* ignore */ }
                String cur = currentSsid();
                if (isAjaquaSsid(cur) && seen.add(cur)) {
                    drop.add(new WifiNetworkSuggestion.Builder().setSsid(cur).build());
                }
                if (!drop.isEmpty()) {
                    // Each one is removed on its own: the platform removes none of a list that holds
                    // a suggestion it does not have, as the scan and current names may be. The
                    // removal status is only logged, and the clean-up continues whatever it returns.
                    for (WifiNetworkSuggestion s : drop) {
                        int sug = wifi.removeNetworkSuggestions(Collections.singletonList(s));
                        Log.i("AjaquaSetup", "forget SoftAP suggestions n=" + drop.size() + " status=" + sug);
                    }
                }
            }
            // From API 29 suggestions are the only route, so the configured-network pass below
            // runs only on older levels.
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
            // saveConfiguration runs only when at least one saved network was removed.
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
            // From API 29 it removes RODI suggestions and returns before saveConfiguration. Older
            // levels remove saved RODI configurations and then save.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ArrayList<WifiNetworkSuggestion> drop = new ArrayList<>();
                // Suggestions are matched by their full settings, so the same SSID is listed with
                // several security settings. From API 30 the app's own RODI entries are added as
                // well.
                drop.add(new WifiNetworkSuggestion.Builder().setSsid("AJ-AQUA-RODI").build());
                drop.add(new WifiNetworkSuggestion.Builder().setSsid("AJ-AQUA-RODI")
                        .setIsEnhancedOpen(false).build());
                // 보안 유형별로 남아 있을 수 있는 suggestion도 함께 지웁니다
                drop.add(new WifiNetworkSuggestion.Builder().setSsid("AJ-AQUA-RODI")
                        .setWpa2Passphrase("12345678").build());
                drop.add(new WifiNetworkSuggestion.Builder().setSsid("AJ-AQUA-RODI")
                        .setWpa3Passphrase("12345678").build());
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
                // Each one is removed on its own, since the platform removes none of a list that
                // holds a suggestion it does not have.
                for (WifiNetworkSuggestion s : drop) {
                    int sug = wifi.removeNetworkSuggestions(Collections.singletonList(s));
                    Log.i("AjaquaSetup", "forget RODI suggestion status=" + sug);
                }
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
            return;
        }
        try {
            wifi.saveConfiguration();
        } catch (Exception e) { /* ignore */ }
    }

    // Runs the full AJ-AQUA clean-up on a worker thread and resolves ok on main when it is done.
    @PluginMethod
    public void resetSoftApSlot(PluginCall call) {
        new Thread(() -> {
            forceCleanSoftApSlot("js-resetSoftApSlot");
            JSObject out = new JSObject();
            out.put("ok", true);
            main.post(() -> call.resolve(out));
        }).start();
    }

    /**
     * 원하는 쪽(ATO/RODI)과 관계없이 SoftAP 슬롯 전체를 정리합니다.
     */
    private void clearStaleSoftApIfNotTarget(boolean wantRodi) {
        forceCleanSoftApSlot(wantRodi ? "stale-want-rodi" : "stale-want-ato");
    }

    // Clears the current attempt. It cancels the connect timer, rejects a pending unsettled call,
    // resets the flags and counters, bumps the link generation so old link threads stop, and drops
    // the ATO callback together with the process binding.
    private void resetSoftApAttempt() {
        if (connectTimeoutRunnable != null) {
            main.removeCallbacks(connectTimeoutRunnable);
            connectTimeoutRunnable = null;
        }
        // settled is set before the reject so a finisher running on main does not answer the same
        // call; it is cleared again for the next attempt.
        if (pending != null && !settled) {
            PluginCall old = pending;
            pending = null;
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

    // Scans for nearby AJ-AQUA SoftAPs and resolves with aps, each entry having ssid, kind rodi or
    // ato, and rssi, plus hasAto and hasRodi flags. Errors leave the lists empty.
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
                    // Polls the results every 250 ms for up to 2.5 s, stopping as soon as either
                    // kind shows up. The results read may be older cached ones.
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

    // SSID of a scan result, trimmed. When the plain field is empty, from API 33 it uses the
    // WifiSsid text with surrounding quotes removed. Returns "" when neither gives a name.
    @NonNull
    private static String scanSsid(ScanResult r) {
        if (r == null) return "";
        String s = (r.SSID == null) ? "" : r.SSID.trim();
        if (s.length() > 0) return s;
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                android.net.wifi.WifiSsid ws = r.getWifiSsid();
                if (ws != null) {
                    String t = String.valueOf(ws).trim();
                    if (t.startsWith("\"") && t.endsWith("\"") && t.length() >= 2) {
                        t = t.substring(1, t.length() - 1);
                    }
                    return t.trim();
                }
            } catch (Exception ignored) {}
        }
        return "";
    }

    // True when any result is the RODI SSID or matches the ATO pattern.
    private static boolean scanHasNamedAp(List<ScanResult> results) {
        if (results == null) return false;
        for (ScanResult r : results) {
            String ssid = scanSsid(r);
            if ("AJ-AQUA-RODI".equalsIgnoreCase(ssid) || isAtoAp(ssid)) {
                return true;
            }
        }
        return false;
    }

    // Lists 2.4 GHz networks for choosing the home Wi-Fi: each SSID once with its strongest
    // signal, sorted strongest first. AJ-AQUA SoftAPs and blank names are excluded.
    @PluginMethod
    public void listHomeWifiAps(final PluginCall call) {
        new Thread(() -> {
            JSObject out = new JSObject();
            JSArray arr = new JSArray();
            try {
                WifiManager wm = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    try { wm.startScan(); } catch (Exception ignored) {}
                    List<ScanResult> results = null;
                    long deadline = System.currentTimeMillis() + 3500L;
                    while (System.currentTimeMillis() < deadline) {
                        results = wm.getScanResults();
                        if (results != null && !results.isEmpty()) break;
                        try { Thread.sleep(300L); } catch (InterruptedException ignored) {}
                    }
                    if (results == null) {
                        results = wm.getScanResults();
                    }
                    java.util.HashMap<String, JSObject> best =
                        new java.util.HashMap<>();
                    if (results != null) {
                        for (ScanResult r : results) {
                            String ssid = (r.SSID == null) ? "" : r.SSID.trim();
                            if (ssid.length() == 0) continue;
                            if ("AJ-AQUA-RODI".equalsIgnoreCase(ssid)) continue;
                            if (isAtoAp(ssid)) continue;
                            int f = r.frequency;
                            // Frequencies of 4900 MHz and above, or between 0 and 2400, are left
                            // out.
                            boolean is5 = f >= 4900 || (f > 0 && f < 2400);
                            if (is5) continue;  // 앱은 2.4GHz 전용.
                            int ch = 0;
                            // Channel from the frequency in MHz, for example 2412 gives 1 and 2437
                            // gives 6. Anything outside 2412 to 2484 gives 0.
                            if (f >= 2412 && f <= 2484) ch = (f - 2407) / 5;
                            String cap = r.capabilities != null ? r.capabilities : "";
                            // A network counts as secured when its capabilities mention WPA, PSK,
                            // EAP or WEP.
                            boolean secure = cap.contains("WPA") || cap.contains("PSK")
                                || cap.contains("EAP") || cap.contains("WEP");
                            JSObject row = new JSObject();
                            row.put("ssid", ssid);
                            row.put("rssi", r.level);
                            row.put("band", "2.4G");
                            row.put("channel", ch);
                            row.put("secure", secure);
                            JSObject prev = best.get(ssid);
                            if (prev == null || r.level > prev.getInteger("rssi", -999)) {
                                best.put(ssid, row);
                            }
                        }
                    }
                    ArrayList<JSObject> sorted =
                        new ArrayList<>(best.values());
                    sorted.sort((a, b) -> Integer.compare(
                        b.getInteger("rssi", -999), a.getInteger("rssi", -999)));
                    for (JSObject o : sorted) arr.put(o);
                }
            } catch (Exception e) {
                Log.w("AjaquaSetup", "listHomeWifiAps " + e.getMessage());
            }
            out.put("ok", true);
            out.put("aps", arr);
            out.put("source", "phone");
            main.post(() -> call.resolve(out));
        }).start();
    }

    // Runs on main. It refuses a second ATO attempt while one is pending, clears the stored
    // request and marks the attempt in flight. It then either takes over an existing SoftAP
    // connection or scans for up to 7 s and requests the first ATO name found.
    private void beginConnectAto(final PluginCall call) {
        if (softApRequestInFlight && pending != null && !settled) {
            Log.w("AjaquaSetup", "beginConnectAto ignored — already in flight");
            call.reject("이미 기기 연결 중입니다. 잠시만 기다려 주세요.");
            return;
        }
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

        // A phone that already has a SoftAP address skips the scan and goes straight to the ping.
        if (tryAlreadyOnAtoSoftAp()) return;

        new Thread(() -> {
            String[] found = findAtoSoftApFromScan(7000);
            String ssid = found[0];
            String pass = found[1];
            boolean rodiSeen = scanHasRodiSoftAp();
            main.post(() -> {
                if (settled) return;
                if (ssid != null && ssid.length() > 0) {
                    connecting = true;
                    Log.i("AjaquaSetup", "ATO SoftAP found ssid=" + ssid + " secured=" + (pass != null));
                    // The ATO request is made for the exact name with no passphrase; the
                    // passphrase found shows up only in the log line.
                    requestSoftAp(ssid, /*prefix*/ false, null);
                } else {
                    Log.w("AjaquaSetup", "ATO SoftAP missing rodiSeen=" + rodiSeen);
                    finishErr(atoScanFailMessage(rodiSeen));
                }
            });
        }).start();
    }

    // Takes over when the phone already has a SoftAP address or DHCP gateway. Returns true when it
    // handled the call, including the error for the RODI SSID, and false when the scan path should
    // run.
    private boolean tryAlreadyOnAtoSoftAp() {
        // SoftAP 대역 IP 이면 SSID 가 비어 있어도 ping 시도.
        if (!wifiIpLooksSoftAp() && !dhcpLooksSoftAp()) return false;
        String cur = currentSsid();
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

    // Chooses the scan-failure message: location off on API 33 and above is checked first, then
    // whether a RODI SoftAP was seen instead.
    @NonNull
    private String atoScanFailMessage(boolean rodiSeen) {
        if (Build.VERSION.SDK_INT >= 33 && !isLocationEnabled()) {
            return "휴대폰 「위치」를 켠 뒤 다시 시도해 주세요. (와이파이 기기 검색에 필요)";
        }
        if (rodiSeen) {
            return "ATO SoftAP(AJ-AQUA-xxxx)가 보이지 않습니다. ATO 전원을 확인한 뒤 「다시 시도」를 눌러 주세요.";
        }
        return "ATO SoftAP(AJ-AQUA-xxxx)가 없습니다. ATO 전원을 10초 안에 3번 켜 SoftAP를 켠 뒤 「다시 시도」를 눌러 주세요.";
    }

    // Reads the cached scan results only, without starting a scan.
    private boolean scanHasRodiSoftAp() {
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return false;
            List<ScanResult> results = wm.getScanResults();
            if (results == null) return false;
            for (ScanResult r : results) {
                String ssid = scanSsid(r);
                if ("AJ-AQUA-RODI".equalsIgnoreCase(ssid)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    // Scans and polls every 350 ms for up to maxWaitMs (at least 800 ms). Returns the first ATO
    // name and, for secured networks, a fixed passphrase; both entries stay null when none is
    // found.
    private String[] findAtoSoftApFromScan(int maxWaitMs) {
        String[] out = new String[]{null, null};
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return out;
            try { wm.startScan(); } catch (Exception ignored) {}
            long deadline = System.currentTimeMillis() + Math.max(800, maxWaitMs);
            while (System.currentTimeMillis() < deadline) {
                List<ScanResult> results = wm.getScanResults();
                if (results != null) {
                    for (ScanResult r : results) {
                        String ssid = (r.SSID == null) ? "" : r.SSID.trim();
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
        return out;
    }

    // Takes over an existing RODI SoftAP connection. True means the call was handled or another
    // ping already owns it; false means the caller should go on scanning or waiting.
    private boolean tryAlreadyOnRodiSoftAp(final PluginCall call) {
        if (rodiHttpPingInFlight && !settled) {
            Log.i("AjaquaSetup", "already on RODI — ping in flight, skip second");
            return true;
        }
        // A settled attempt that has a link and a remembered network answers the new call right
        // away with already true, without a new ping.
        if (settled && softApGotAvailable && rodiSoftApNetwork != null) {
            Log.i("AjaquaSetup", "already on RODI SoftAP — skip re-ping (settled)");
            if (call != null) {
                JSObject out = new JSObject();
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
        // When the phone's Wi-Fi shows neither a SoftAP address nor the RODI name, any network
        // with a 192.168.4.x address is used instead. If there is none, the method returns false.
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
        // An ATO name on the SoftAP subnet belongs to the other device, so there is no takeover.
        if (isAtoAp(cur)) {
            Log.w("AjaquaSetup", "tryAlreadyOnRodi — ATO SoftAP leftover, skip");
            return false;
        }

        // The device is asked through the shared SoftAP helpers, status first and ping second. The
        // RODI SSID alone is enough, as is a body with a rodi product marker.
        String body = null;
        try {
            body = httpGetWithFallbacks("http://192.168.4.1/wifi/status", 2000);
        } catch (Exception ignored) {}
        if (body == null || body.length() == 0) {
            try {
                body = httpGetWithFallbacks("http://192.168.4.1/api/ping", 1500);
            } catch (Exception ignored) {}
        }
        boolean looksRodi = "AJ-AQUA-RODI".equalsIgnoreCase(cur)
            || (body != null && (body.contains("\"product\":\"rodi\"") || body.contains("\"product\": \"rodi\"")));
        if (!looksRodi) {
            Log.w("AjaquaSetup", "tryAlreadyOnRodi — not RODI (ssid=" + cur + ")");
            return false;
        }

        Log.i("AjaquaSetup", "already on RODI SoftAP ip=" + wifiIpString());
        stopRodiSoftApArrivalWatch();
        // From here this path owns the attempt: the call becomes pending, and the RODI flags are
        // set as if the link had just appeared.
        if (call != null) pending = call;
        settled = false;
        expectRodi = true;
        softApGotAvailable = true;
        softApRequestInFlight = true;
        softApLinkPending = true;
        MainActivity.pauseWifiBind = true;
        // SSID probe만으론 SoftAP 링크가 폰 기본 NetworkAgent가 아닐 수 있음 → 같은 Network에 직접 바인드.
        Network ap = softApSpecifierNetwork;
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

    // Returns the first network in getAllNetworks order that has a 192.168.4.x IPv4 address, or
    // null.
    @Nullable
    private Network findNetworkWithSoftApIp() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            Network[] nets = cm.getAllNetworks();
            if (nets == null) return null;
            for (Network n : nets) {
                LinkProperties lp = cm.getLinkProperties(n);
                if (lp == null) continue;
                for (LinkAddress la : lp.getLinkAddresses()) {
                    InetAddress addr = la.getAddress();
                    if (!(addr instanceof Inet4Address)) continue;
                    String host = addr.getHostAddress();
                    if (host != null && host.startsWith("192.168.4.")) {
                        return n;
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    // True when Wi-Fi is on, or turns on within about 3 s of asking (15 polls of 200 ms). The wait
    // blocks the calling thread.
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

    // Opens the Wi-Fi panel from the activity, or from the context with a new task. Failures are
    // ignored.
    private void openWifiTogglePanel() {
        try {
            Intent panel = new Intent(Settings.Panel.ACTION_WIFI);
            Activity act = getActivity();
            if (act != null) {
                act.startActivity(panel);
            } else {
                panel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(panel);
            }
        } catch (Exception ignored) {}
    }

    // Starts a scan but reads the results at once, so the answer may come from an earlier scan.
    // Returns the first RODI BSSID or null.
    @Nullable
    private String findRodiBssid() {
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return null;
            try { wm.startScan(); } catch (Exception ignored) {}
            List<ScanResult> results = wm.getScanResults();
            if (results == null) return null;
            for (ScanResult r : results) {
                String ssid = (r.SSID == null) ? "" : r.SSID.trim();
                if ("AJ-AQUA-RODI".equalsIgnoreCase(ssid) && r.BSSID != null && r.BSSID.length() > 0) {
                    return r.BSSID;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    // After the permission prompt, resumes the RODI join with a fresh attempt, or rejects when
    // permission is still missing.
    @PermissionCallback
    private void onRodiWifiScanPerm(PluginCall call) {
        if (!hasWifiScanPermission()) {
            call.reject("위치·근처 기기 권한을 허용해 주세요. (설정 → 앱 → AJ AQUA → 권한)");
            return;
        }
        expectRodi = true;
        resetSoftApAttempt();
        beginConnectRodi(call, true);
    }

    // After the permission prompt, cleans the SoftAP slot on a worker thread and resumes the ATO
    // join on main.
    @PermissionCallback
    private void onWifiScanPerm(PluginCall call) {
        if (!hasWifiScanPermission()) {
            call.reject("위치·근처 기기 권한을 허용해 주세요. (설정 → 앱 → AJ AQUA → 권한)");
            return;
        }
        expectRodi = false;
        resetSoftApAttempt();
        new Thread(() -> {
            // ATO 연결 전에 SoftAP 슬롯 정리.
            forceCleanSoftApSlot("perm-before-ato");
            main.post(() -> beginConnectAto(call));
        }).start();
    }

    /**
      * Waits for a SoftAP IPv4 address, then (outside the RO/DI lane) pings the device over HTTP
      * before finishing with success or an error.
      */
    private void waitPingThenOk(Network network, String ssid) {
        // Each call takes a new generation; a thread that sees a newer value returns at its next
        // check.
        final long seq = ++softApPingGen;
        new Thread(() -> {
            final boolean laneRodi = expectRodi;
            if (laneRodi) {
                // Only the RO/DI lane is single-flight; a newer RO/DI worker waits until the running
                // one has left, which it does at its next checkpoint since its generation is stale.
                while (rodiHttpPingInFlight && seq == softApPingGen) {
                    try { Thread.sleep(50L); } catch (InterruptedException ignored) {}
                }
                if (seq != softApPingGen) {
                    Log.i("AjaquaSetup", "waitPing skipped — newer ping running");
                    return;
                }
                rodiHttpPingInFlight = true;
            }
            try {
                // Network binding must never block the HTTP ping.
                Network bindNw = network != null ? network : wifiSoftAp();
                try {
                    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null && bindNw != null) {
                        keepSoftApBound(bindNw);
                    }
                } catch (Exception ignored) {
                }
                // RO/DI: wait for IPv4 only — do not hammer HTTP.
                // ATO / legacy: require /api/ping or /wifi/status before finish.
                boolean hasIp = false;
                // Address wait: on RODI 120 rounds of 500 ms, up to 60 s; on ATO 40 rounds of 300
                // ms, up to 12 s.
                int tries = laneRodi ? 120 : 40;
                int sleepMs = laneRodi ? 500 : 300;
                for (int i = 0; i < tries; i++) {
                    if (seq != softApPingGen) return;
                    if (settled) return;
                    if (bindNw == null) {
                        // A network found during the wait is adopted, remembered and bound at
                        // once.
                        Network fresh = wifiSoftAp();
                        if (fresh != null) {
                            bindNw = fresh;
                            softApSpecifierNetwork = fresh;
                            if (laneRodi) rodiSoftApNetwork = fresh;
                            keepSoftApBound(bindNw);
                        }
                    }
                    String ip = softApIpOn(bindNw);
                    if (ip == null || !ip.startsWith("192.168.4.")) {
                        if (wifiIpLooksSoftAp()) ip = wifiIpString();
                    }
                    if (ip != null && ip.startsWith("192.168.4.")) {
                        hasIp = true;
                        Log.i("AjaquaSetup", "SoftAP IP ready=" + ip);
                        break;
                    }
                    if (laneRodi && i % 10 == 0) {
                        Log.i("AjaquaSetup", "RODI SoftAP wait DHCP w=" + i + " ssid=" + currentSsid()
                                + " ip=" + wifiIpString() + " dhcp=" + dhcpGatewayString());
                    }
                    try { Thread.sleep(sleepMs); } catch (InterruptedException ignored) {}
                }

                if (seq != softApPingGen) return;
                if (settled) return;

                String ipNow = softApIpOn(bindNw);
                if ((ipNow == null || !ipNow.startsWith("192.168.4.")) && wifiIpLooksSoftAp()) {
                    ipNow = wifiIpString();
                    if (ipNow != null && ipNow.startsWith("192.168.4.")) {
                        hasIp = true;
                    }
                }

                Log.i("AjaquaSetup", "SoftAP ping start hasIp=" + hasIp + " ip=" + ipNow
                        + " dhcp=" + dhcpGatewayString() + " laneRodi=" + laneRodi + " ssid=" + currentSsid());

                // Without an address, RODI on its SSID fails the attempt instead of retrying;
                // every other case reissues the request.
                if (!hasIp) {
                    if (laneRodi) {
                        String ssNow = currentSsid();
                        if (ssNow != null && "AJ-AQUA-RODI".equalsIgnoreCase(ssNow.trim())) {
                            Log.w("AjaquaSetup", "RODI SoftAP joined but no DHCP — hold, no retrySoftAp");
                            main.post(() -> finishErr("정수기 이름에는 붙었지만 주소(192.168.4.x)를 받지 못했습니다. 「다시 시도」를 눌러 주세요."));
                            return;
                        }
                    }
                    main.post(() -> retrySoftApConnection("ping-no-ip"));
                    return;
                }

                // RO/DI: IP ready is sufficient; no HTTP polling here.
                if (laneRodi) {
                    Log.i("AjaquaSetup", "RODI IP ready — no status loop ip=" + ipNow);
                    softApGotAvailable = true;
                    if (bindNw != null) {
                        softApSpecifierNetwork = bindNw;
                        rodiSoftApNetwork = bindNw;
                    }
                    main.post(() -> finishOk("AJ-AQUA-RODI"));
                    return;
                }

                // ATO probes for up to 50 rounds. Each round tries /api/ping and /wifi/status on
                // the network, then the shared fallback helper, then / and /api/status, stopping
                // at the first non-empty body.
                int waits = laneRodi ? 24 : 50;
                for (int i = 0; i < waits; i++) {
                    if (seq != softApPingGen) return;
                    if (settled) return;
                    String body = null;
                    try { body = httpGetOn(bindNw, "http://192.168.4.1/api/ping", 2000); } catch (Exception ignored) {}
                    if (body == null || body.length() == 0) {
                        try { body = httpGetOn(bindNw, "http://192.168.4.1/wifi/status", 2500); } catch (Exception ignored) {}
                    }
                    if (body == null || body.length() == 0) {
                        try {
                            if (!laneRodi) {
                                body = httpGetWithFallbacks("http://192.168.4.1/wifi/status", 3000);
                            }
                        } catch (Exception ignored) {}
                    }
                    if (body == null || body.length() == 0) {
                        try {
                            if (!laneRodi) {
                                body = httpGetOn(bindNw, "http://192.168.4.1/", 2500);
                            }
                        } catch (Exception ignored) {}
                    }
                    if (body == null || body.length() == 0) {
                        try {
                            if (!laneRodi) {
                                body = httpGetOn(bindNw, "http://192.168.4.1/api/status", 5000);
                            }
                        } catch (Exception ignored) {}
                    }
                    boolean tcpOk = false;
                    if (body != null && body.length() > 0) {
                        String ss = currentSsid();
                        if (!laneRodi) {
                            // ATO lane: any reply counts, but the RO/DI SoftAP is rejected.
                            if ("AJ-AQUA-RODI".equalsIgnoreCase(ss)) {
                                main.post(() -> finishErr("지금 급수기 SoftAP가 아닙니다. ATO SoftAP(AJ-AQUA-xxxx)를 선택해 주세요."));
                                return;
                            }
                            // The finish reports the phone's current SSID, or the name passed in
                            // when the SSID is blank.
                            String okName = (ss != null && ss.length() > 0) ? ss : ssid;
                            main.post(() -> finishOk(okName));
                            return;
                        }
                        if (isAtoAp(ss)) {
                            main.post(() -> finishErr("AJ-AQUA-RODI가 아닙니다. RO/DI SoftAP만 선택해 주세요."));
                            return;
                        }
                        // RO/DI: accept known RO/DI JSON.
                        boolean rodiHttp =
                                body.contains("\"product\":\"rodi\"") ||
                                body.contains("\"product\": \"rodi\"") ||
                                body.contains("\"ping\"") ||
                                body.contains("\"apSsid\"") ||
                                body.contains("\"channels\"") ||
                                body.contains("AJ-AQUA-RODI") ||
                                (body.contains("\"ok\"") && "AJ-AQUA-RODI".equalsIgnoreCase(ss));
                        if (rodiHttp) {
                            if (bindNw != null) {
                                softApSpecifierNetwork = bindNw;
                                rodiSoftApNetwork = bindNw;
                            }
                            String okSsid = (ss != null && ss.length() > 0) ? ss : "AJ-AQUA-RODI";
                            Log.i("AjaquaSetup", "SoftAP ping ok via network seq=" + seq + " tcp=" + tcpOk + " ssid=" + okSsid);
                            main.post(() -> finishOk(okSsid));
                            return;
                        }
                        Log.w("AjaquaSetup", "RODI ping body not accepted len=" + body.length() + " tcp=" + tcpOk);
                        continue;
                    } else if (laneRodi && tcpOk) {
                        if ((i % 4) == 0) {
                            Log.w("AjaquaSetup", "RODI SoftAP TCP:80 up but HTTP empty i=" + i);
                        }
                    }
                    if (laneRodi && i == 2) {
                        Log.w("AjaquaSetup", "SoftAP ping wait i=" + i + " ssid=" + currentSsid()
                                + " ip=" + wifiIpString() + " gw=" + dhcpGatewayString());
                    }
                    try { Thread.sleep(laneRodi ? 350L : 400L); } catch (InterruptedException ignored) {}
                }

                if (seq != softApPingGen) return;
                if (!settled) {
                    // RO/DI: keep SoftAP link when DHCP succeeded even if the HTTP ping failed.
                    if (laneRodi) {
                        String ss = currentSsid();
                        if (ss != null && "AJ-AQUA-RODI".equalsIgnoreCase(ss.trim()) && hasIp) {
                            Log.i("AjaquaSetup", "RODI SoftAP IP ok — keep link ip=" + ipNow);
                            if (bindNw != null) {
                                softApSpecifierNetwork = bindNw;
                                rodiSoftApNetwork = bindNw;
                            }
                            main.post(() -> finishOk("AJ-AQUA-RODI"));
                            return;
                        }
                    }
                    // The probes ran out without an answer while the attempt is still open, so it
                    // fails.
                    main.post(() -> finishErr("기기에 닿지 않았습니다. 정수기 전원을 켠 뒤 다시 시도해 주세요."));
                }
            } finally {
                if (laneRodi) {
                    rodiHttpPingInFlight = false;
                }
            }
        }).start();
    }

    // Releases the SoftAP for kind rodi, ato or anything else on a worker thread, and always
    // resolves ok with the kind on main.
    @PluginMethod
    public void releaseSoftAp(final PluginCall call) {
        final String kind = call.getString("kind", "");
        new Thread(() -> {
            if ("rodi".equalsIgnoreCase(kind)) {
                releaseRodiSoftApOnly("releaseSoftAp-rodi", call.getBoolean("disconnect", false));
            } else if ("ato".equalsIgnoreCase(kind)) {
                // Skip the ATO release while a RODI SoftAP request is in flight.
                if (expectRodi && softApRequestInFlight) {
                    Log.i("AjaquaSetup", "releaseSoftAp-ato skipped — RODI SoftAP in flight");
                } else {
                    forceCleanAtoSoftApSlot("releaseSoftAp-ato");
                }
            } else {
                lightReleaseSoftApSlot("releaseSoftAp-unknown");
            }
            JSObject ok = new JSObject();
            ok.put("ok", true);
            ok.put("kind", kind != null ? kind : "");
            main.post(() -> call.resolve(ok));
        }).start();
    }

    /** RODI cleanup only — never touch ATO Android saved networks. */
    private void releaseRodiSoftApOnly(String reason) {
        releaseRodiSoftApOnly(reason, false);
    }

    // Does nothing unless disconnect is true. Otherwise it stops the watch, clears the RODI state
    // and bind flags, drops the RODI callback and unbinds the process. It then disconnects from
    // RODI or the SoftAP subnet when the current name is not ATO.
    private void releaseRodiSoftApOnly(String reason, boolean disconnect) {
        Log.i("AjaquaSetup", "releaseRodiSoftApOnly " + reason + " disconnect=" + disconnect);
        if (!disconnect) {
            Log.i("AjaquaSetup", "releaseRodiSoftApOnly skip — name link stays");
            return;
        }
        // The watch is stopped first so a pending 2 s tick cannot start a new claim after the
        // state is cleared; a tick already running reposts itself, and then ends at its guard
        // because no request is in flight any more.
        stopRodiSoftApArrivalWatch();
        softApRequestInFlight = false;
        MainActivity.pauseWifiBind = false;
        MainActivity.holdSoftApBind = false;
        MainActivity.suppressSoftApBindUntil = 0L;
        softApGotAvailable = false;
        connecting = false;
        softApSpecifierNetwork = null;
        rodiSoftApNetwork = null;
        dropRodiSpecifierOnly();
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.bindProcessToNetwork(null);
        } catch (Exception ignored) {}
        String cur = currentSsid();
        if ("AJ-AQUA-RODI".equalsIgnoreCase(cur)
                || wifiIpLooksSoftAp()
                || dhcpLooksSoftAp()) {
            if (!isAtoAp(cur)) disconnectAjaquaWifiIfNeeded();
        }
    }

    /** ATO: unbind + forget ATO networks only. */
    private void forceCleanAtoSoftApSlot(String reason) {
        Log.i("AjaquaSetup", "forceCleanAtoSoftApSlot " + reason);
        // If the pending call is still open it is rejected and attempt state is reset first. The
        // suppression deadline set next is 60 s, longer than the 15 s of the full clean-up.
        resetSoftApAttempt();
        MainActivity.pauseWifiBind = false;
        MainActivity.holdSoftApBind = false;
        MainActivity.suppressSoftApBindUntil = System.currentTimeMillis() + 60_000L;
        softApGotAvailable = false;
        connecting = false;
        dropSpecifier();
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.bindProcessToNetwork(null);
        } catch (Exception ignored) {}
        forgetAtoSavedNetworksOnly();
        // Only drop routing when ATO was our active link — never a phone-home STA.
        String cur = currentSsid();
        if (isAtoAp(cur)
                || ((wifiIpLooksSoftAp() || dhcpLooksSoftAp())
                && !"AJ-AQUA-RODI".equalsIgnoreCase(cur))) {
            disconnectAjaquaWifiIfNeeded();
        }
    }

    /** Unknown kind: drop bind and specifiers but do NOT forget networks or disconnect. */
    private void lightReleaseSoftApSlot(String reason) {
        Log.i("AjaquaSetup", "lightReleaseSoftApSlot " + reason);
        // Leaves rodiSoftApNetwork as it is, unlike the RODI release.
        MainActivity.pauseWifiBind = false;
        MainActivity.holdSoftApBind = false;
        MainActivity.suppressSoftApBindUntil = 0L;
        softApGotAvailable = false;
        connecting = false;
        softApSpecifierNetwork = null;
        dropSpecifier();
        dropRodiSpecifierOnly();
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.bindProcessToNetwork(null);
        } catch (Exception ignored) {}
    }

    // From API 30, removes in one call the app's own suggestions whose names match the ATO
    // pattern, each name once. Every entry in that list was returned by the platform; on API 29
    // nothing is collected.
    private void forgetAtoSavedNetworksOnly() {
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return;
            if (Build.VERSION.SDK_INT >= 29) {
                ArrayList<WifiNetworkSuggestion> drop = new ArrayList<>();
                HashSet<String> seen = new HashSet<>();
                if (Build.VERSION.SDK_INT >= 30) {
                    try {
                        List<WifiNetworkSuggestion> existing = wifi.getNetworkSuggestions();
                        if (existing != null) for (WifiNetworkSuggestion s : existing) {
                            if (s == null) continue;
                            String n = s.getSsid();
                            if (isAtoAp(n) && seen.add(n)) drop.add(s);
                        }
                    } catch (Exception ignored) {}
                }
                if (!drop.isEmpty()) {
                    int sug = wifi.removeNetworkSuggestions(drop);
                    Log.i("AjaquaSetup", "forget ATO suggestions n=" + drop.size() + " status=" + sug);
                }
            }
        } catch (Exception e) {
            Log.w("AjaquaSetup", "forgetAtoSavedNetworksOnly " + e.getMessage());
        }
    }

    /**
     * RODI path — scan for the open SoftAP, then join it via Specifier. A non-RODI
     * SoftAP request still in flight is superseded; a RODI one rejects the new call.
     */
    private void beginConnectRodi(PluginCall call, boolean forceDialog) {
        // An unsettled attempt already pending on the RODI lane makes the new call fail. On the
        // other lane the old call is rejected first, and its callback and flags are cleared.
        if (softApRequestInFlight && pending != null && !settled) {
            if (expectRodi) {
                Log.w("AjaquaSetup", "beginConnectRodi ignored — already in flight");
                call.reject("이미 기기 연결 중입니다. 잠시만 기다려 주세요.");
                return;
            }
            Log.w("AjaquaSetup", "beginConnectRodi superseding non-RODI SoftAP");
            PluginCall old = pending;
            pending = null;
            settled = true;
            softApRequestInFlight = false;
            softApGotAvailable = false;
            dropSpecifier();
            MainActivity.holdSoftApBind = false;
            MainActivity.pauseWifiBind = false;
            if (old != null) {
                try {
                    old.reject("정수기 연결을 위해 이전 SoftAP를 중단했습니다.");
                } catch (Exception ignored) {}
            }
            // settled goes back to false after the old call's reject, so the new attempt starts
            // open.
            settled = false;
        }
        pending = call;
        settled = false;
        connecting = true;
        softApGotAvailable = false;
        softApRequestInFlight = true;
        expectRodi = true;
        rodiPassFlipped = false;
        rodiSoftApNetwork = null;
        MainActivity.suppressSoftApBindUntil = 0L;
        MainActivity.pauseWifiBind = true;
        // An existing RODI connection is taken over without a scan.
        if (tryAlreadyOnRodiSoftAp(call)) return;
        new Thread(() -> {
            try {
                forgetSavedRodiOnly();
            } catch (Exception ignored) {}
            // Scans for up to 30 s, stopping early once the attempt is settled. A null result
            // means no RODI name was seen.
            String apBssid = findRodiSoftApFromScan(30000);
            main.post(() -> {
                if (settled) return;
                if (apBssid == null) {
                    Log.w("AjaquaSetup", "RODI SoftAP missing — no empty specifier");
                    finishErr("AJ-AQUA-RODI가 검색되지 않습니다. 「다시 시도」를 눌러 주세요.");
                    return;
                }
                // Saved RODI entries are cleared once more on main, just before the request.
                forgetSavedRodiOnly();
                startRodiSoftApArrivalWatch();
                Log.i("AjaquaSetup", "RODI SoftAP → Specifier OPEN exact bssid=" + apBssid);
                // The request is for the exact SSID, with no passphrase and no BSSID.
                requestSoftAp("AJ-AQUA-RODI", false, null, null);
            });
        }).start();
    }

    /** BSSID of the RODI SoftAP from scan results ("seen" if it has none), or null on timeout. */
    private String findRodiSoftApFromScan(int waitMs) {
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return null;
            try { wifi.startScan(); } catch (Exception ignored) {}
            long started = System.currentTimeMillis();
            long deadline = Math.max(800, waitMs) + started;
            int rescans = 0;
            // The loop also ends once the attempt is settled, so a cancelled join stops scanning.
            while (System.currentTimeMillis() < deadline && !settled) {
                long age = System.currentTimeMillis() - started;
                // Up to three rescans, at about 5 s, 14 s and 24 s.
                if ((rescans == 0 && age > 5000L) || (rescans == 1 && age > 14000L)
                        || (rescans == 2 && age > 24000L)) {
                    rescans++;
                    try { wifi.startScan(); } catch (Exception ignored) {}
                }
                List<ScanResult> results = wifi.getScanResults();
                if (results != null) for (ScanResult r : results) {
                    String name = r.SSID == null ? "" : r.SSID.trim();
                    if ("AJ-AQUA-RODI".equalsIgnoreCase(name)) {
                        return r.BSSID != null && r.BSSID.length() > 0 ? r.BSSID : "seen";
                    }
                }
                try { Thread.sleep(350L); } catch (InterruptedException ignored) {}
            }
        } catch (Exception e) {
            Log.w("AjaquaSetup", "findRodiSoftApFromScan " + e.getMessage());
        }
        return null;
    }

    // From API 29, adds an open RODI suggestion that needs app interaction. The platform status is
    // only logged.
    private void suggestRodiOpenSoftAp() {
        if (Build.VERSION.SDK_INT < 29) return;
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return;
            ArrayList<WifiNetworkSuggestion> list = new ArrayList<>();
            list.add(new WifiNetworkSuggestion.Builder()
                    .setSsid("AJ-AQUA-RODI")
                    .setIsAppInteractionRequired(true)
                    .build());
            int st = wifi.addNetworkSuggestions(list);
            Log.i("AjaquaSetup", "RODI open SoftAP suggestion status=" + st);
        } catch (Exception e) {
            Log.w("AjaquaSetup", "suggestRodiOpenSoftAp " + e.getMessage());
        }
    }

    // Removes the pending watch tick from main and forgets it.
    private void stopRodiSoftApArrivalWatch() {
        if (rodiSoftApArrivalWatch != null) {
            main.removeCallbacks(rodiSoftApArrivalWatch);
            rodiSoftApArrivalWatch = null;
        }
    }

    // Posts a check every 2 s on main that watches the phone's Wi-Fi during a RODI join. It ends
    // itself once the attempt is settled, leaves the RODI lane or is no longer in flight.
    private void startRodiSoftApArrivalWatch() {
        stopRodiSoftApArrivalWatch();
        final long started = System.currentTimeMillis();
        rodiSoftApArrivalWatch = new Runnable() {
            int ticks = 0;
            @Override public void run() {
                if (settled || !expectRodi || !softApRequestInFlight) {
                    rodiSoftApArrivalWatch = null;
                    return;
                }
                ticks++;
                String cur = currentSsid();
                boolean softIp = wifiIpLooksSoftAp() || dhcpLooksSoftAp();
                boolean rodiSsid = cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim());
                long elapsed = System.currentTimeMillis() - started;
                if (rodiSsid) rodiSawSoftApSsid = true;
                Log.i("AjaquaSetup", "rodiArrivalWatch t=" + ticks + " ssid=" + cur
                        + " softIp=" + softIp + " ip=" + wifiIpString() + " ms=" + elapsed);
                // Leaving the RODI name without an address after 25 s is only logged, on every
                // fifth tick.
                if (!settled && !softIp && !rodiSsid && rodiSawSoftApSsid && elapsed > 25_000 && ticks % 5 == 0) {
                    Log.w("AjaquaSetup", "rodiArrival left name without IP — claim retries ms=" + elapsed);
                }
                // After 90 s with neither the RODI name nor a SoftAP address, the attempt fails.
                if (!settled && !softIp && !rodiSsid && elapsed > 90_000) {
                    stopRodiSoftApArrivalWatch();
                    finishErr("정수기 이름에는 붙었지만 주소(192.168.4.x)를 받지 못했습니다. 「다시 시도」를 눌러 주세요.");
                    return;
                }
                // Seeing the RODI name or a SoftAP address without a link starts one claim thread.
                // softApLinkPending keeps later ticks from starting another and is cleared again
                // when the claim fails.
                if ((softIp || rodiSsid) && !softApGotAvailable && !softApLinkPending && !settled) {
                    final PluginCall claim = pending;
                    softApLinkPending = true;
                    new Thread(() -> {
                        try {
                            boolean ok = claimRodiSoftApWhenJoined(claim);
                            if (ok) main.post(() -> stopRodiSoftApArrivalWatch());
                            else softApLinkPending = false;
                        } catch (Exception e) {
                            softApLinkPending = false;
                            Log.w("AjaquaSetup", "rodiArrival claim " + e.getMessage());
                        }
                    }).start();
                }
                main.postDelayed(this, 2000);
            }
        };
        main.postDelayed(rodiSoftApArrivalWatch, 2000);
    }

    /**
     * Waits (up to about 45 s) for the joined RODI SoftAP to get a SoftAP address,
     * then binds it and starts the HTTP ping. Returns false when the phone left the
     * RODI name, after scheduling a retry of the SoftAP connection.
     */
    private boolean claimRodiSoftApWhenJoined(final PluginCall call) {
        // 90 rounds of about 500 ms each, about 45 s, ending early when the attempt is settled.
        for (int i = 0; i < 90 && !settled; i++) {
            String cur = currentSsid();
            boolean softIp = wifiIpLooksSoftAp() || dhcpLooksSoftAp();
            Network byIp = findNetworkWithSoftApIp();
            Network bySsid = cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim())
                    ? wifiSoftAp() : null;
            Log.i("AjaquaSetup", "claimRodi wait i=" + i + " ssid=" + cur + " softIp=" + softIp
                    + " ip=" + wifiIpString() + " net=" + (byIp != null) + " bySsid=" + (bySsid != null));
            // Any SoftAP address lets tryAlreadyOnRodiSoftAp try to take over; a true result ends
            // the claim.
            if (softIp || byIp != null) {
                if (byIp != null) {
                    softApSpecifierNetwork = byIp;
                    rodiSoftApNetwork = byIp;
                }
                if (tryAlreadyOnRodiSoftAp(call)) return true;
            }
            if (cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim())) {
                // On the RODI name without an address, the loop simply waits for up to 70 rounds,
                // about 35 s.
                if (!softIp && byIp == null && i < 70) {
                    if (i == 0 || i == 36) nudgeRodiSoftApDhcp();
                    try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                    continue;
                }
                Network ap = byIp != null ? byIp : (bySsid != null ? bySsid : wifiSoftAp());
                if (ap == null && softApSpecifierNetwork != null) ap = softApSpecifierNetwork;
                // With an address and a network, the claim binds the network, takes over the
                // attempt and starts the ping, unless a RODI ping is already running.
                if (ap != null && (softIp || byIp != null)) {
                    if (rodiHttpPingInFlight) {
                        Log.i("AjaquaSetup", "claimRodi — ping already running, no second");
                        return true;
                    }
                    softApSpecifierNetwork = ap;
                    rodiSoftApNetwork = ap;
                    keepSoftApBound(ap);
                    if (call != null) pending = call;
                    expectRodi = true;
                    softApGotAvailable = true;
                    softApRequestInFlight = true;
                    softApLinkPending = true;
                    waitPingThenOk(ap, "AJ-AQUA-RODI");
                    return true;
                }
                if (i >= 70) {
                    Log.w("AjaquaSetup", "claimRodi SSID-only no DHCP after wait — keep Specifier");
                    break;
                }
            } else if (i > 8) {
                Log.w("AjaquaSetup", "claimRodi left name without IP — reopen join ssid=" + cur);
                main.post(() -> {
                    if (settled || softApGotAvailable) return;
                    softApLinkPending = false;
                    expectRodi = true;
                    softApRequestInFlight = true;
                    retrySoftApConnection("rodi-no-dhcp");
                });
                return false;
            }
            try { Thread.sleep(500); } catch (InterruptedException ignored) {}
        }
        // After the loop, one last takeover attempt decides the result.
        return tryAlreadyOnRodiSoftAp(call);
    }

    /**
     * SoftAP IPv4 (192.168.4.x) for `network`, or null. Returns null when the
     * network is null; otherwise prefers the network's own LinkProperties and falls
     * back to the current Wi-Fi IP when that looks like a SoftAP address.
     */
    private String softApIpOn(Network network) {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null || network == null) return null;
            LinkProperties lp = cm.getLinkProperties(network);
            if (lp != null) {
                for (LinkAddress la : lp.getLinkAddresses()) {
                    InetAddress addr = la.getAddress();
                    if (addr instanceof Inet4Address) {
                        String host = addr.getHostAddress();
                        if (host != null && host.startsWith("192.168.4.")) {
                            return host;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        // Fallback: is the Wi-Fi IP a SoftAP address right now?
        if (wifiIpLooksSoftAp()) return wifiIpString();
        return null;
    }

    /** WiFi 설정 화면을 열고 RODI soft-AP 연결을 기다림 */
    private void beginRodiManualWifiFallback() {
        Log.i("AjaquaSetup", "RODI manual WiFi settings fallback");
        // The RODI callback is dropped while the attempt stays open with the arrival watch
        // running, so the user can join by hand in the settings screen.
        dropRodiSpecifierOnly();
        softApGotAvailable = false;
        softApRequestInFlight = true;
        expectRodi = true;
        connecting = true;
        settled = false;
        startRodiSoftApArrivalWatch();
        try {
            Intent wifi = new Intent(Settings.ACTION_WIFI_SETTINGS);
            Activity act = getActivity();
            if (act != null) {
                act.startActivity(wifi);
            } else {
                wifi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(wifi);
            }
        } catch (Exception e) {
            Log.w("AjaquaSetup", "open WIFI_SETTINGS " + e.getMessage());
        }
        if (connectTimeoutRunnable != null) {
            main.removeCallbacks(connectTimeoutRunnable);
        }
        // A 300 s timer fails the attempt with hand-join instructions unless a link has arrived.
        connectTimeoutRunnable = () -> {
            if (!settled && !softApGotAvailable) {
                finishErr(
                        "WiFi 설정에서 저장된 AJ-AQUA-RODI를 삭제한 뒤, 비밀번호 없이 다시 연결해 주세요. "
                                + "IP가 없으면 정적 192.168.4.2 / GW 192.168.4.1 로 설정하세요."
                );
            }
        };
        main.postDelayed(connectTimeoutRunnable, CONNECT_MS_RODI);
        final PluginCall claim = pending;
        new Thread(() -> {
            // Polls every second, up to 300 times, until the attempt is settled or a takeover
            // succeeds.
            for (int i = 0; i < 300 && !settled; i++) {
                if (tryAlreadyOnRodiSoftAp(claim)) return;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {}
            }
        }).start();
    }

    @PluginMethod
    public void getPhoneWifiIp(PluginCall call) {
        JSObject out = new JSObject();
        String ip = wifiIpString();
        out.put("ip", ip != null ? ip : "");
        if (ip != null && ip.contains(".")) {
            int dot = ip.lastIndexOf('.');
            if (dot > 0) {
                out.put("prefix", ip.substring(0, dot));
            }
        }
        call.resolve(out);
    }

    // Returns a fresh copy of the cached linked result, only within 12 s of storing it, marked
    // cached. Missing fields fall back to live values, and the stored object itself is never
    // handed out.
    private JSObject copyRodiPrepCache() {
        synchronized (rodiPrepCacheLock) {
            if (rodiPrepCache == null) return null;
            if (System.currentTimeMillis() - rodiPrepOkAtMs > 12_000L) return null;
            JSObject c = new JSObject();
            try {
                c.put("ok", rodiPrepCache.getBoolean("ok", false));
                c.put("linked", rodiPrepCache.getBoolean("linked", false));
                c.put("bound", rodiPrepCache.getBoolean("bound", false));
                c.put("reachable", rodiPrepCache.getBoolean("reachable", false));
                c.put("ssid", rodiPrepCache.getString("ssid", currentSsid()));
                c.put("dhcpGw", rodiPrepCache.getString("dhcpGw", dhcpGatewayString()));
                c.put("phoneIp", rodiPrepCache.getString("phoneIp", wifiIpString()));
                c.put("err", "");
                c.put("cached", true);
                return c;
            } catch (Exception ignored) {}
        }
        return null;
    }

    // Stores only results with linked true, together with the time, under the cache lock.
    private void rememberRodiPrepOk(JSObject out) {
        if (out == null || !out.getBoolean("linked", false)) return;
        synchronized (rodiPrepCacheLock) {
            rodiPrepCache = out;
            rodiPrepOkAtMs = System.currentTimeMillis();
        }
    }

    /**
     * 프로세스 바인드 없이 ping만.
     */
    @PluginMethod
    public void prepareRodiSoftApHttp(PluginCall call) {
        // A fresh cached result answers at once without touching the network.
        final JSObject cached = copyRodiPrepCache();
        if (cached != null) {
            Log.i("AjaquaSetup", "prepareRodiSoftApHttp cache hit");
            call.resolve(cached);
            return;
        }
        MainActivity.pauseWifiBind = true;
        new Thread(() -> {
            JSObject out = new JSObject();
            boolean bound = false;
            boolean linked = false;
            String lastErr = "";
            try {
                synchronized (softApHttpLock) {
                    // The cache is checked again under the SoftAP lock, so calls queued behind a
                    // successful one reuse its answer.
                    JSObject again = copyRodiPrepCache();
                    if (again != null) {
                        main.post(() -> call.resolve(again));
                        return;
                    }
                    ConnectivityManager cm =
                            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Network order: address-based, wifiSoftAp pick, remembered RODI, specifier.
                    Network ap = findNetworkWithSoftApIp();
                    if (ap == null) ap = wifiSoftAp();
                    if (ap == null && rodiSoftApNetwork != null) ap = rodiSoftApNetwork;
                    if (ap == null) ap = softApSpecifierNetwork;
                    boolean looksAto = false;
                    String light = null;
                    // Two /api/ping attempts of 2.5 s, 200 ms apart, each on the freshest
                    // address-based network. ENONET or EPERM drops the remembered networks.
                    for (int ping = 0; ping < 2; ping++) {
                        if (ping > 0 && (light == null || light.length() == 0)) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ignored) {}
                        }
                        Network live = findNetworkWithSoftApIp();
                        if (live != null) ap = live;
                        if (ap != null) {
                            try {
                                light = httpGetOn(ap, "http://192.168.4.1/api/ping", 2500);
                                bound = true;
                            } catch (Exception e) {
                                lastErr = "ping:" + e.getMessage();
                                String em = e.getMessage() != null ? e.getMessage() : "";
                                if (em.contains("ENONET") || em.contains("EPERM")) {
                                    rodiSoftApNetwork = null;
                                    softApSpecifierNetwork = null;
                                    ap = null;
                                }
                            }
                        }
                        if (light != null && light.length() > 0) break;
                    }
                    // A reply marks the network as the RODI SoftAP and raises the bind flags,
                    // without binding the process.
                    if (ap != null && light != null && light.length() > 0) {
                        rodiSoftApNetwork = ap;
                        softApSpecifierNetwork = ap;
                        MainActivity.holdSoftApBind = true;
                        MainActivity.pauseWifiBind = true;
                    }
                    if (light != null
                            && (light.contains("\"product\":\"ato\"")
                                    || light.contains("\"product\": \"ato\""))) {
                        looksAto = true;
                    }
                    boolean looksRodi =
                            light != null
                                    && (light.contains("\"product\":\"rodi\"")
                                            || light.contains("\"product\": \"rodi\"")
                                            || light.contains("\"ok\":true")
                                            || light.contains("\"ok\": true")
                                            || light.contains("AJ-AQUA-RODI")
                                            || light.contains("\"ping\":true"));
                    // linked needs a RODI-looking reply that does not name the ato product;
                    // reachable mirrors it.
                    linked = looksRodi && !looksAto;
                    out.put("ok", linked);
                    out.put("linked", linked);
                    out.put("bound", bound);
                    out.put("reachable", linked);
                    out.put("ssid", currentSsid());
                    out.put("dhcpGw", dhcpGatewayString());
                    out.put("phoneIp", wifiIpString());
                    out.put("err", lastErr != null ? lastErr : "");
                    if (linked) rememberRodiPrepOk(out);
                    Log.i("AjaquaSetup", "prepareRodiSoftApHttp linked=" + linked + " bound=" + bound
                            + " ssid=" + currentSsid() + " err=" + lastErr);
                }
                main.post(() -> call.resolve(out));
            } catch (Exception e) {
                out.put("ok", false);
                out.put("linked", false);
                out.put("bound", false);
                out.put("reachable", false);
                out.put("ssid", currentSsid());
                out.put("err", e.getMessage() != null ? e.getMessage() : "fail");
                main.post(() -> call.resolve(out));
            }
        }).start();
    }

    @PluginMethod
    public void prepareSoftApHttp(PluginCall call) {
        // RODI signs send the call to prepareRodiSoftApHttp: the RODI SSID, a SoftAP address or a
        // remembered RODI network.
        final String cur = currentSsid();
        if ((cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim()))
                || wifiIpLooksSoftAp()
                || rodiSoftApNetwork != null) {
            Log.i("AjaquaSetup", "prepareSoftApHttp → prepareRodiSoftApHttp");
            prepareRodiSoftApHttp(call);
            return;
        }
        // During a RODI join that has no link yet, it answers not linked at once instead of
        // probing.
        if (expectRodi && softApRequestInFlight && !softApGotAvailable) {
            JSObject skip = new JSObject();
            skip.put("ok", false);
            skip.put("linked", false);
            skip.put("bound", false);
            skip.put("reachable", false);
            skip.put("ssid", currentSsid() != null ? currentSsid() : "");
            Log.i("AjaquaSetup", "prepareSoftApHttp skipped — RODI dialog");
            call.resolve(skip);
            return;
        }
        MainActivity.pauseWifiBind = true;
        new Thread(() -> {
            JSObject out = new JSObject();
            boolean bound = false;
            boolean linked = false;
            boolean reachable = false;
            try {
                ConnectivityManager cm =
                        (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // The process is bound to the preferred SoftAP network before probing.
                Network ap = softApNetworkPreferred();
                if (cm != null && ap != null) {
                    try {
                        cm.bindProcessToNetwork(ap);
                        bound = true;
                        softApSpecifierNetwork = ap;
                    } catch (Exception ignored) {}
                }
                // linked means one of /api/ping, /wifi/status or /ping answered, with a last try
                // through the shared helper. reachable also needs /api/status with channels or
                // tds, and that body is returned as statusJson.
                String light = null;
                if (ap != null) {
                    try {
                        light = httpGetOn(ap, "http://192.168.4.1/api/ping", 3000);
                    } catch (Exception ignored) {}
                    if (light == null || light.length() == 0) {
                        try {
                            light = httpGetOn(ap, "http://192.168.4.1/wifi/status", 3500);
                        } catch (Exception ignored) {}
                    }
                    if (light == null || light.length() == 0) {
                        try {
                            light = httpGetOn(ap, "http://192.168.4.1/ping", 2500);
                        } catch (Exception ignored) {}
                    }
                }
                if (light == null || light.length() == 0) {
                    try {
                        light = httpGetWithFallbacks("http://192.168.4.1/api/ping", 3500);
                    } catch (Exception ignored) {}
                }
                linked = light != null && light.length() > 0;
                String body = null;
                if (linked) {
                    try {
                        if (ap != null) {
                            body = httpGetOn(ap, "http://192.168.4.1/api/status", 2500);
                        } else {
                            body = httpGetWithFallbacks("http://192.168.4.1/api/status", 2500);
                        }
                    } catch (Exception ignored) {}
                }
                reachable = body != null && (body.contains("\"channels\"") || body.contains("\"tds\""));
                out.put("ok", linked);
                out.put("linked", linked);
                out.put("bound", bound);
                out.put("reachable", reachable);
                out.put("ssid", currentSsid());
                out.put("dhcpGw", dhcpGatewayString());
                out.put("phoneIp", wifiIpString());
                if (reachable) out.put("statusJson", body);
                call.resolve(out);
            } catch (Exception e) {
                out.put("ok", false);
                out.put("linked", false);
                out.put("bound", false);
                out.put("reachable", false);
                out.put("ssid", currentSsid());
                out.put("dhcpGw", dhcpGatewayString());
                out.put("phoneIp", wifiIpString());
                call.resolve(out);
            } finally {
                // Whatever the outcome, the process is bound again to the preferred SoftAP network
                // and pauseWifiBind is raised.
                Network soft = softApNetworkPreferred();
                if (soft != null) {
                    try {
                        ConnectivityManager cm =
                                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (cm != null) cm.bindProcessToNetwork(soft);
                    } catch (Exception ignored) {}
                }
                MainActivity.pauseWifiBind = true;
                Log.i("AjaquaSetup", "prepareSoftApHttp linked=" + linked + " reachable=" + reachable
                        + " soft=" + (soft != null) + " ssid=" + currentSsid());
            }
        }).start();
    }

    // ATO entry that runs on main. An existing ATO SSID goes straight to the ping, an ATO name
    // passed as ssid is requested exactly, and anything else scans first.
    private void beginConnect(PluginCall call) {
        pending = call;
        settled = false;
        connecting = false;
        MainActivity.pauseWifiBind = true;
        final String want = call.getString("ssid");
        main.post(() -> {
            String already = currentSsid();
            if (isAtoAp(already)) {
                waitPingThenOk(wifiSoftAp(), already);
                return;
            }
            if (want != null && isAtoAp(want.trim())) {
                connecting = true;
                requestSoftAp(want.trim(), false);
                return;
            }
            scanThenConnect();
        });
    }

    // Waits for a scan-results broadcast and picks from it. If the receiver cannot be registered,
    // the cached results are used. After SCAN_MS the timer unregisters the receiver and picks
    // anyway.
    private void scanThenConnect() {
        final Context ctx = getContext();
        final WifiManager wifi =
            (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            finishErr("와이파이를 쓸 수 없습니다.");
            return;
        }

        // SCAN_RESULTS_AVAILABLE 이후 콜백에서 AJ-AQUA-xxxx 하나 픽 → requestSoftAp.
        // startScan()이 던지기도 하니 try/catch로 감싸고, 수신기는 타이머로도 해제한다.
        final BroadcastReceiver rx = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                try { ctx.unregisterReceiver(this); } catch (Exception ignore) {}
                pickAndConnect(wifi);
            }
        };
        try {
            ctx.registerReceiver(rx, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } catch (Exception e) {
            // 리시버 등록 실패 → 기존 snapshot으로 진행.
            pickAndConnect(wifi);
            return;
        }
        try { wifi.startScan(); } catch (Exception ignore) {} // 실패해도 기존 결과로 진행
        // 8초 후에도 미체결이면 강제 진행.
        main.postDelayed(() -> {
            try { ctx.unregisterReceiver(rx); } catch (Exception ignore) {}
            if (!settled) pickAndConnect(wifi);
        }, SCAN_MS);
    }

    /** 스캔 결과에서 AJ-AQUA-xxxx를 고르거나, 비면 접두 패턴으로 연결. */
    private void pickAndConnect(WifiManager wifi) {
        // connecting stops the broadcast and the timer from both starting a request. Without an
        // ATO name, the request uses the AJ-AQUA- prefix pattern.
        if (settled || connecting) return;
        String picked = null;
        try {
            List<ScanResult> results = wifi.getScanResults();
            if (results != null) {
                for (ScanResult r : results) {
                    String s = r.SSID == null ? "" : r.SSID.trim();
                    if (isAtoAp(s)) { picked = s; break; }
                }
            }
        } catch (Exception ignore) {}

        if (picked == null) {
            // 특정 못 찾음 → 접두사 패턴으로 요청.
            connecting = true;
            requestSoftAp("AJ-AQUA-", true);
        } else {
            connecting = true;
            requestSoftAp(picked, false);
        }
    }

    /** SoftAP 네트워크 요청 조건을 저장하고 요청을 예약한다. */
    private void requestSoftAp(String ssidOrPrefix, boolean isPrefix) {
        // 기본: 비밀번호 없는(OPEN) AP.
        requestSoftAp(ssidOrPrefix, isPrefix, null, null);
    }

    // Overload without a BSSID.
    private void requestSoftAp(String ssidOrPrefix, boolean isPrefix, String password) {
        requestSoftAp(ssidOrPrefix, isPrefix, password, null);
    }

    /** BSSID 를 주면 재시도 시 해당 AP 로 고정할 수 있다. */
    private void requestSoftAp(String ssidOrPrefix, boolean isPrefix, String password, String bssid) {
        // Stores the request and starts it immediately; the retry counter returns to 0 for each
        // new request.
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            finishErr("네트워크를 쓸 수 없습니다.");
            return;
        }

        if (!ensurePhoneWifiOn()) {
            finishErr("휴대폰 WiFi를 켠 뒤 「다시 시도」를 눌러 주세요.");
            return;
        }

        softApSpecSsid = ssidOrPrefix;
        softApSpecPrefix = isPrefix;
        softApSpecPass = password;
        softApSpecBssid = bssid;
        softApRetryCount = 0;
        scheduleSoftApNetworkRequest(0);
    }

    private void pauseHomeWifiForSoftAp() {
    }

    /** 2.4GHz 유도를 백그라운드에서 마친 뒤 SoftAP Network 요청. */
    private void scheduleSoftApNetworkRequest(long delayMs) {
        // After the delay, and only if the attempt is still open, the lane's nudge runs on a
        // worker thread, since the ATO nudge can block for seconds. The request is then issued on
        // main.
        main.postDelayed(() -> {
            if (settled) return;
            new Thread(() -> {
                if (expectRodi) {
                    doNudgePhoneTo24GForRodiSoftAp();
                } else {
                    nudgePhoneTo24GForSoftAp();
                }
                main.post(() -> issueSoftApNetworkRequest());
            }).start();
        }, Math.max(0, delayMs));
    }

    /** 실제 requestNetwork — nudge 스레드가 끝난 뒤 메인 스레드에서 호출된다. */
    private void issueSoftApNetworkRequest() {
        // Nothing is issued once settled or without a stored SSID.
        if (settled || softApSpecSsid == null) return;
        String ssidOrPrefix = softApSpecSsid;
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            finishErr("네트워크를 쓸 수 없습니다.");
            return;
        }
        // Only the lane's own callback is dropped before the new one is registered.
        if (expectRodi) {
            dropRodiSpecifierOnly();
        } else {
            dropSpecifier();
        }

        WifiNetworkSpecifier.Builder b = new WifiNetworkSpecifier.Builder();
        if (softApSpecPrefix) {
            b.setSsidPattern(new PatternMatcher(softApSpecSsid, PatternMatcher.PATTERN_PREFIX));
        } else {
            b.setSsid(softApSpecSsid);
        }
        // A passphrase shorter than 8 characters is not set, so the request is for an open
        // network.
        if (softApSpecPass != null && softApSpecPass.length() >= 8) {
            b.setWpa2Passphrase(softApSpecPass);
        }
        // 재시도 2회 이후에만 BSSID 고정(RODI 제외).
        boolean pinBssid = softApSpecBssid != null && softApSpecBssid.length() > 0
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && !expectRodi && softApRetryCount >= 2;
        if (pinBssid) {
            try {
                b.setBssid(MacAddress.fromString(softApSpecBssid));
            } catch (Exception e) {
                Log.w("AjaquaSetup", "setBssid fail " + softApSpecBssid);
            }
        }
        WifiNetworkSpecifier specifier = b.build();

        // The INTERNET capability is removed from the request, so a local-only SoftAP can satisfy
        // it.
        NetworkRequest request = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build();

        specifierCb = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                onSoftApNetworkReady(network, ssidOrPrefix);
            }

            @Override
            public void onCapabilitiesChanged(Network network,
                                              NetworkCapabilities caps) {
                // A capability change may deliver the SoftAP before or instead of onAvailable. It
                // is ignored once a link exists or is being checked.
                if (settled || softApGotAvailable || softApLinkPending) return;
                if (networkLooksLikeSoftAp(network, caps)) {
                    onSoftApNetworkReady(network, ssidOrPrefix);
                }
            }

            @Override
            public void onUnavailable() {
                if (settled || softApGotAvailable) {
                    Log.w("AjaquaSetup", "SoftAP onUnavailable ignored settled=" + settled
                        + " gotAvailable=" + softApGotAvailable);
                    return;
                }
                if (expectRodi) {
                    long ms = System.currentTimeMillis() - softApRequestStartedAt;
                    softApUnavailableIgnores++;
                    // SSID 는 붙었는데 DHCP 만 느린 경우는 claim 으로 넘긴다.
                    String cur = currentSsid();
                    // On RODI, a phone already on the RODI name or the SoftAP subnet is handed to
                    // a claim thread instead of a retry.
                    boolean rodiPhoneOnSoftAp = (cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim()))
                        || wifiIpLooksSoftAp()
                        || dhcpLooksSoftAp();
                    Log.w("AjaquaSetup", "RODI onUnavailable n=" + softApUnavailableIgnores
                        + " retry=" + softApRetryCount + " ms=" + ms
                        + " ssid=" + cur
                        + " linkPending=" + softApLinkPending);
                    if (rodiPhoneOnSoftAp) {
                        final PluginCall claim = pending;
                        softApLinkPending = true;
                        new Thread(() -> claimRodiSoftApWhenJoined(claim)).start();
                        return;
                    }
                    if (ms < SOFTAP_UNAVAILABLE_MIN_MS && softApUnavailableIgnores < 1) {
                        softApUnavailableIgnores++;
                        Log.w("AjaquaSetup", "RODI onUnavailable fast — keep join window ms=" + ms);
                        return;
                    }
                    Log.w("AjaquaSetup", "RODI onUnavailable — reopen join");
                    softApLinkPending = false;
                    // Otherwise a retry is made while retries remain and less than 290 s has
                    // passed since the request, just under the 300 s request timeout; if not, the
                    // attempt fails.
                    if (softApRetryCount < SOFTAP_RETRY_MAX && ms < 290000L) {
                        retrySoftApConnection("rodi-no-dhcp");
                    } else {
                        finishErr("정수기 이름에는 붙었지만 주소(192.168.4.x)를 받지 못했습니다. 「다시 시도」를 눌러 주세요.");
                    }
                    return;
                }
                // On ATO, an unavailable report is ignored while a link check is running.
                if (softApLinkPending) {
                    Log.w("AjaquaSetup", "SoftAP onUnavailable ignored linkPending=true");
                    return;
                }
                // ATO reissues the request while retries remain, whether the report came fast or
                // late; both paths drop the callback and the connect timer first.
                long ms = System.currentTimeMillis() - softApRequestStartedAt;
                if (ms < SOFTAP_UNAVAILABLE_MIN_MS && softApUnavailableIgnores < 1) {
                    softApUnavailableIgnores++;
                    Log.w("AjaquaSetup", "SoftAP onUnavailable fast — delayed retry ms=" + ms
                        + " ssid=" + currentSsid());
                    dropSpecifier();
                    if (connectTimeoutRunnable != null) main.removeCallbacks(connectTimeoutRunnable);
                    if (softApRetryCount < SOFTAP_RETRY_MAX) {
                        retrySoftApConnection("onUnavailable-fast");
                    } else {
                        finishErr("허용 창에서 AJ-AQUA 기기를 확인하고 「확인」을 눌러 주세요.");
                    }
                    return;
                }
                Log.w("AjaquaSetup", "SoftAP onUnavailable expectRodi=" + expectRodi
                    + " retry=" + softApRetryCount + " ms=" + ms
                    + " ssid=" + currentSsid());
                dropSpecifier();
                if (connectTimeoutRunnable != null) main.removeCallbacks(connectTimeoutRunnable);
                if (softApRetryCount < SOFTAP_RETRY_MAX) {
                    retrySoftApConnection("onUnavailable");
                } else {
                    finishErr("허용 창에서 AJ-AQUA 기기를 확인하고 「확인」을 눌러 주세요.");
                }
            }
        };

        try {
            Log.i("AjaquaSetup", "requestNetwork SoftAP ssid=" + ssidOrPrefix
                + " bssid=" + (pinBssid ? softApSpecBssid : "off")
                + " expectRodi=" + expectRodi + " retry=" + softApRetryCount
                + " phoneSsid=" + currentSsid()
                + " phone5G=" + phoneOn5GhzWifi());
            softApRequestStartedAt = System.currentTimeMillis();
            softApUnavailableIgnores = 0;
            // 요청 직전에 액티비티 창으로 포커스를 돌린다.
            try {
                Activity act = getActivity();
                if (act != null) {
                    act.runOnUiThread(() -> {
                        try {
                            act.getWindow().getDecorView().requestFocus();
                        } catch (Exception ignore) {}
                    });
                }
            } catch (Exception ignore) {}
            // On RODI the callback is moved to rodiSpecifierCb, so dropSpecifier does not
            // unregister it.
            if (expectRodi) {
                rodiSpecifierCb = specifierCb;
                specifierCb = null;
            }
            ConnectivityManager.NetworkCallback useCb = expectRodi ? rodiSpecifierCb : specifierCb;
            // From API 26 the request carries the same timeout as the main timer; when it expires
            // the system reports onUnavailable.
            int reqTimeoutMs = (int) (expectRodi ? CONNECT_MS_RODI : CONNECT_MS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 시스템이 요청 타임아웃을 관리.
                cm.requestNetwork(request, useCb, reqTimeoutMs);
            } else {
                cm.requestNetwork(request, useCb);
            }
        } catch (Exception e) {
            finishErr("기기 와이파이에 연결하지 못했습니다.");
            return;
        }

        // 연결 타임아웃 타이머.
        if (connectTimeoutRunnable != null) main.removeCallbacks(connectTimeoutRunnable);
        final boolean timeoutLaneRodi = expectRodi;
        // The lane is captured when the timer is created, because expectRodi changes when the
        // attempt ends.
        connectTimeoutRunnable = () -> {
            if (settled || softApGotAvailable) return;
            if (timeoutLaneRodi) {
                String cur = currentSsid();
                // On RODI, a phone already on the SoftAP gets a claim thread and 45 s more before
                // the attempt fails.
                boolean onSoftAp = (cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim()))
                    || wifiIpLooksSoftAp()
                    || dhcpLooksSoftAp();
                if (onSoftAp || softApLinkPending) {
                    Log.w("AjaquaSetup", "RODI connectTimeout — SoftAP joined, claim instead of finishErr ssid="
                        + cur);
                    final PluginCall claim = pending;
                    softApLinkPending = true;
                    new Thread(() -> claimRodiSoftApWhenJoined(claim)).start();
                    main.postDelayed(() -> {
                        if (!settled && !softApGotAvailable) {
                            finishErr("AJ-AQUA-RODI에 붙었지만 IP를 받지 못했습니다. SoftAP를 재시작한 뒤 「다시 시도」를 눌러 주세요.");
                        }
                    }, 45000L);
                    return;
                }
            }
            if (!settled && !softApGotAvailable && !softApLinkPending) {
                finishErr(timeoutLaneRodi
                    ? "정수기 SoftAP 연결 시간이 지났습니다. 시스템 창에서 AJ-AQUA-RODI 「연결」을 눌러 주세요."
                    : "연결 시간이 지났습니다. 시스템 창에서 AJ-AQUA-xxxx 「확인」을 눌러 주세요.");
            }
        };
        // RODI 는 300초, 그 외는 60초.
        long mainTimeoutMs = expectRodi ? CONNECT_MS_RODI : CONNECT_MS;
        main.postDelayed(connectTimeoutRunnable, mainTimeoutMs);
    }

    // Ends the attempt with success, once; later calls return at the settled check. The lane is
    // captured before expectRodi is cleared.
    private void finishOk(String ssid) {
        if (settled) return;
        stopRodiSoftApArrivalWatch();
        boolean laneRodi = expectRodi;
        settled = true;
        softApGotAvailable = true;
        softApRequestInFlight = false;
        expectRodi = false;
        // The network kept is the specifier network or, failing that, the wifiSoftAp pick.
        Network ap =
            softApSpecifierNetwork != null ? softApSpecifierNetwork : wifiSoftAp();
        if (laneRodi) {
            if (ap != null) {
                // RODI keeps holding the SoftAP network, not releasing it.
                softApSpecifierNetwork = ap;
                rodiSoftApNetwork = ap;
                keepSoftApBound(ap);
                MainActivity.holdSoftApBind = true;
                MainActivity.pauseWifiBind = true;
                MainActivity.suppressSoftApBindUntil = 0L;
                Log.i("AjaquaSetup", "finishOk RODI kept SoftAP net");
            } else {
                // With no RODI SoftAP network, home WiFi is not bound either.
                Log.w("AjaquaSetup", "finishOk RODI SoftAP Network null");
            }
        } else {
            // ATO also holds the SoftAP bind and clears the suppression deadline, binding the
            // process to the SoftAP when one is known.
            MainActivity.holdSoftApBind = true;
            // Setup is done, so the SoftAP bind suppression window is reset to zero.
            MainActivity.suppressSoftApBindUntil = 0L;
            if (ap != null) keepSoftApBound(ap);
            else MainActivity.pauseWifiBind = true;
        }
        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("ssid", ssid);
        if (laneRodi) { out.put("product", "rodi"); out.put("softAp", true); }
        // The pending call is answered once and then forgotten.
        if (pending != null) { pending.resolve(out); pending = null; }
        if (laneRodi) {
            Log.i("AjaquaSetup", "finishOk RODI skip restoreDisabledHomeNetworks");
        } else {
            // Only the ATO lane re-enables the home networks that were turned off to leave 5 GHz.
            restoreDisabledHomeNetworks();
        }
    }
    // Ends the attempt with an error, once. A new link generation stops running link checks. RODI
    // drops only its callback and network; ATO clears the bind flags, drops its callback and
    // binding, re-enables disabled networks and rebinds home Wi-Fi.
    private void finishErr(String msg) {
        if (settled) return;
        stopRodiSoftApArrivalWatch();
        boolean laneRodi = expectRodi;
        settled = true;
        softApGotAvailable = false;
        softApLinkPending = false;
        softApLinkSeq++;
        softApSpecifierNetwork = null;
        softApRequestInFlight = false;
        expectRodi = false;
        if (laneRodi) {
            dropRodiSpecifierOnly();
            rodiSoftApNetwork = null;
        } else {
            MainActivity.holdSoftApBind = false;
            MainActivity.pauseWifiBind = false;
            dropSpecifier();
            restoreDisabledHomeNetworks();
            rebindHomeWifi();
        }
        if (pending != null) { pending.reject(msg); pending = null; }
    }

    // Unregisters the ATO callback and unbinds the process; the RODI callback is not touched.
    private void dropSpecifier() {
        ConnectivityManager cm = (ConnectivityManager) getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && specifierCb != null) {
            try { cm.unregisterNetworkCallback(specifierCb); } catch (Exception ignored) {}
        }
        specifierCb = null;
        if (cm != null) {
            try { cm.bindProcessToNetwork(null); } catch (Exception ignored) {}
        }
    }

    // Binds the first non-SoftAP WiFi that has internet.
    private void rebindHomeWifi() {
        // The first match in getAllNetworks order is bound. With no match, the current binding is
        // left as it is.
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        try {
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                String pfx = ipv4Prefix(cm, n);
                if ("192.168.4".equals(pfx)) continue; // ATO SoftAp
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    cm.bindProcessToNetwork(n);
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    // Force-releases the SoftAP, then rebinds the home network.
    @PluginMethod
    public void rebindHomeWifi(PluginCall call) {
        // Forced release: sets a 20 s suppression deadline, drops the ATO callback, forgets and
        // disconnects AJ-AQUA networks, re-enables disabled networks and binds home Wi-Fi.
        // Resolves with the current SSID.
        new Thread(() -> {
            try {
                MainActivity.pauseWifiBind = false;
                MainActivity.holdSoftApBind = false;
                MainActivity.suppressSoftApBindUntil = System.currentTimeMillis() + 20000L;
                dropSpecifier();
                forgetAjaquaSavedNetworks();
                disconnectAjaquaWifiIfNeeded();
                restoreDisabledHomeNetworks();
                rebindHomeWifi();
                JSObject out = new JSObject();
                out.put("ok", true);
                String ssid = currentSsid();
                out.put("ssid", ssid != null ? ssid : "");
                main.post(() -> call.resolve(out));
            } catch (Exception e) {
                main.post(() -> call.reject(e.getMessage() != null ? e.getMessage() : "rebindHomeWifi fail"));
            }
        }).start();
    }

    // prefer home LAN for ATO/HTTP; SSID-only WiFi (no internet) must not hijack process
    private void bindWifiProcess() {
        rebindHomeWifi();
    }

    // Current Wi-Fi SSID with quotes removed and trimmed, or "" when it cannot be read; it never
    // returns null.
    private String currentSsid() {
        try {
            WifiManager wifi = (WifiManager) getContext()
                .getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wifi == null || wifi.getConnectionInfo() == null) return "";
            String s = wifi.getConnectionInfo().getSSID();
            if (s == null) return "";
            return s.replace("\"", "").trim();
        } catch (Exception e) { return ""; }
    }

    // Posts an alert with title, body, channel and emergency flag. The defaults are an ATO title,
    // a fixed Korean text, the CH_EMG channel and true.
    @PluginMethod
    public void postEmergencyNotification(PluginCall call) {
        try {
            String title = call.getString("title", "AJ AQUA ATO");
            String body = call.getString("body", "비상 감지! 밸브가 차단되었습니다.");
            String channelId = call.getString("channelId", AjaquaFirebaseMessagingService.CH_EMG);
            boolean emergency = call.getBoolean("emergency", true);
            AjaquaFirebaseMessagingService.postAlert(
                getContext(), title, body, channelId, emergency);
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "notify fail");
        }
    }

    // local watch is stopped; alarms come via FCM only.
    @PluginMethod
    public void setAtoAlarmWatch(PluginCall call) {
        // The call's arguments are not read: the watch service is stopped, and the answer always
        // reports disabled in fcm_only mode.
        try {
            Context ctx = getContext();
            if (ctx != null) AtoEmgWatchService.stop(ctx);
            JSObject out = new JSObject();
            out.put("ok", true);
            out.put("enabled", false);
            out.put("mode", "fcm_only");
            call.resolve(out);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "watch fail");
        }
    }

    // Clears the emergency alerts. A failure still resolves, with ok false and the error text.
    @PluginMethod
    public void clearEmergencyNotifications(PluginCall call) {
        try {
            Context ctx = getContext();
            if (ctx != null) AjaquaFirebaseMessagingService.clearEmergencyAlerts(ctx);
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception e) {
            call.resolve(new JSObject().put("ok", false).put("err", String.valueOf(e.getMessage())));
        }
    }

    // Quotes and spaces are removed, the RODI name is excluded, and the rest must match ATO_AP,
    // whose AJ-AQUA- part is case-sensitive. For example AJ-AQUA-1A2F and AJ-AQUA-00ff match,
    // while AJ-AQUA-12 does not.
    private static boolean isAtoAp(String ssid) {
        if (ssid == null) return false;
        String s = ssid.replace("\"", "").trim();
        if ("AJ-AQUA-RODI".equalsIgnoreCase(s)) return false;
        return ATO_AP.matcher(s).matches();
    }

    // 알림 설정 화면 열기
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        // Opens the app's notification settings from API 26, otherwise the app details screen. Any
        // failure, including a missing activity, resolves ok false.
        try {
            Context ctx = getContext();
            if (ctx == null) { call.resolve(new JSObject().put("ok", false)); return; }
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(android.net.Uri.parse("package:" + ctx.getPackageName()));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception e) {
            call.resolve(new JSObject().put("ok", false).put("err", String.valueOf(e.getMessage())));
        }
    }

    // fullScreenIntent 설정 화면
    @PluginMethod
    public void openFullScreenIntentSettings(PluginCall call) {
        // From API 34 opens the full-screen-intent permission screen, otherwise the notification
        // settings. Failures resolve ok false.
        try {
            Context ctx = getContext();
            if (ctx == null) { call.resolve(new JSObject().put("ok", false)); return; }
            Intent intent;
            if (Build.VERSION.SDK_INT >= 34) { // API34 USE_FULL_SCREEN_INTENT 전용 항목
                intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                intent.setData(android.net.Uri.parse("package:" + ctx.getPackageName()));
            } else {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception e) {
            call.resolve(new JSObject().put("ok", false).put("err", String.valueOf(e.getMessage())));
        }
    }

    // 배터리 최적화 예외 요청 — 시스템 다이얼로그
    @PluginMethod
    public void requestBatteryUnrestricted(PluginCall call) {
        // Resolves already true when battery optimization is already ignored for the app;
        // otherwise asks for the exemption through the system dialog. Without a context it
        // resolves with no data.
        try {
            Context ctx = getContext();
            if (ctx == null) { call.resolve(); return; }
            android.os.PowerManager pm =
                (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            String pkg = ctx.getPackageName();
            if (pm != null && pm.isIgnoringBatteryOptimizations(pkg)) {
                call.resolve(new JSObject().put("already", true));
                return;
            }
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(android.net.Uri.parse("package:" + pkg));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception e) {
            call.resolve(new JSObject().put("ok", false).put("err", String.valueOf(e.getMessage())));
        }
    }
}
