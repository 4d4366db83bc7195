package com.company.AJAQUA;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;
import android.util.Log;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.util.List;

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

    // Timers and the network request run on the main looper, and the nudge work is handed back
    // here.
    private final Handler main = new Handler(Looper.getMainLooper());

    private volatile boolean softApGotAvailable = false;
    private volatile boolean softApLinkPending = false;
    private volatile long softApRequestStartedAt = 0L;
    private volatile int softApUnavailableIgnores = 0;
    private boolean expectRodi;
    private int softApRetryCount;
    private String softApSpecSsid;
    private boolean softApSpecPrefix;
    private String softApSpecPass;
    private String softApSpecBssid;
    private Runnable connectTimeoutRunnable;
    private ConnectivityManager.NetworkCallback specifierCb;
    private ConnectivityManager.NetworkCallback rodiSpecifierCb;

    private PluginCall pending;
    private boolean connecting;
    private boolean settled;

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
                // The receiver is one-shot. Unregistering twice throws, so this call and the
                // timer's unregister are both wrapped in try/catch.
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
        // If the scan is refused or throws, the last cached results are used instead.
        try { wifi.startScan(); } catch (Exception ignore) {} // 실패해도 기존 결과로 진행
        // 8초 후에도 미체결이면 강제 진행.
        main.postDelayed(() -> {
            try { ctx.unregisterReceiver(rx); } catch (Exception ignore) {}
            // The settled check here and the connecting guard in pickAndConnect let only one of
            // the receiver or the timer go on.
            if (!settled) pickAndConnect(wifi);
        }, 8000);
    }

    /** 스캔 결과에서 AJ-AQUA-xxxx를 고르거나, 비면 접두 패턴으로 연결. */
    private void pickAndConnect(WifiManager wifi) {
        // A second trigger, from the receiver or the timer, is ignored once a request is under way
        // or done.
        if (settled || connecting) return;
        String picked = null;
        try {
            List<ScanResult> results = wifi.getScanResults();
            if (results != null) {
                for (ScanResult r : results) {
                    // A null SSID counts as empty. Trimming keeps padded names matching.
                    String s = r.SSID == null ? "" : r.SSID.trim();
                    if (isAtoAp(s)) { picked = s; break; }
                }
            }
        } catch (Exception ignore) {}

        // With no exact match, the "AJ-AQUA-" prefix pattern lets the system offer any matching
        // AP.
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

    private void requestSoftAp(String ssidOrPrefix, boolean isPrefix, String password) {
        requestSoftAp(ssidOrPrefix, isPrefix, password, null);
    }

    /** BSSID 를 주면 재시도 시 해당 AP 로 고정할 수 있다. */
    private void requestSoftAp(String ssidOrPrefix, boolean isPrefix, String password, String bssid) {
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

        // The spec is stored so retries rebuild the same request. A fresh request starts again at
        // retry 0.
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
        // The nudge runs on a worker thread so it can block without stalling the main looper. The
        // request itself is posted back to the main thread.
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
        // This is checked again because the call may have settled while the nudge thread ran.
        if (settled || softApSpecSsid == null) return;
        String ssidOrPrefix = softApSpecSsid;
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            finishErr("네트워크를 쓸 수 없습니다.");
            return;
        }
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
        // A WPA2 passphrase is set only at 8 or more characters. A null or shorter password leaves
        // the specifier open.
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
                // This is a fallback for when onAvailable is late. It acts only before any success
                // or pending link, so onSoftApNetworkReady is not reached twice from here.
                if (settled || softApGotAvailable || softApLinkPending) return;
                if (networkLooksLikeSoftAp(network, caps)) {
                    onSoftApNetworkReady(network, ssidOrPrefix);
                }
            }

            @Override
            public void onUnavailable() {
                // A late onUnavailable after success or settlement must not start a retry or
                // overwrite the result.
                if (settled || softApGotAvailable) {
                    Log.w("AjaquaSetup", "SoftAP onUnavailable ignored settled=" + settled
                        + " gotAvailable=" + softApGotAvailable);
                    return;
                }
                if (expectRodi) {
                    long ms = System.currentTimeMillis() - softApRequestStartedAt;
                    softApUnavailableIgnores++;
                    // SSID 는 붙었는데 DHCP 만 느린 경우는 claim 으로 넘긴다.
                    String ns = currentSsid();
                    boolean rodiPhoneOnSoftAp = (ns != null && "AJ-AQUA-RODI".equalsIgnoreCase(ns.trim()))
                        || wifiIpLooksSoftAp()
                        || dhcpLooksSoftAp();
                    Log.w("AjaquaSetup", "RODI onUnavailable n=" + softApUnavailableIgnores
                        + " retry=" + softApRetryCount + " ms=" + ms
                        + " ssid=" + ns
                        + " linkPending=" + softApLinkPending);
                    // If the phone already sits on AJ-AQUA-RODI or has a soft-AP-looking address,
                    // the join is claimed on a worker thread instead of retried. softApLinkPending
                    // stops later callbacks and the timeout from failing it.
                    if (rodiPhoneOnSoftAp) {
                        final PluginCall claim = pending;
                        softApLinkPending = true;
                        new Thread(() -> claimRodiSoftApWhenJoined(claim)).start();
                        return;
                    }
                    if (ms < 4000L && softApUnavailableIgnores < 1) {
                        softApUnavailableIgnores++;
                        Log.w("AjaquaSetup", "RODI onUnavailable fast — keep join window ms=" + ms);
                        return;
                    }
                    Log.w("AjaquaSetup", "RODI onUnavailable — reopen join");
                    softApLinkPending = false;
                    // Retries stop after 4 attempts or at 290 s, which is 10 s short of the 300 s
                    // RODI request timeout.
                    if (softApRetryCount < 4 && ms < 290000L) {
                        retrySoftApConnection("rodi-no-dhcp");
                    } else {
                        finishErr("정수기 이름에는 붙었지만 주소(192.168.4.x)를 받지 못했습니다. 「다시 시도」를 눌러 주세요.");
                    }
                    return;
                }
                if (softApLinkPending) {
                    Log.w("AjaquaSetup", "SoftAP onUnavailable ignored linkPending=true");
                    return;
                }
                long oms = System.currentTimeMillis() - softApRequestStartedAt;
                // The first failure within 4 s of the request is counted and logged apart from a
                // normal failure. Both paths retry up to 4 times.
                if (oms < 4000L && softApUnavailableIgnores < 1) {
                    softApUnavailableIgnores++;
                    Log.w("AjaquaSetup", "SoftAP onUnavailable fast — delayed retry ms=" + oms
                        + " ssid=" + currentSsid());
                    dropSpecifier();
                    if (connectTimeoutRunnable != null) main.removeCallbacks(connectTimeoutRunnable);
                    if (softApRetryCount < 4) {
                        retrySoftApConnection("onUnavailable-fast");
                    } else {
                        finishErr("허용 창에서 AJ-AQUA 기기를 확인하고 「확인」을 눌러 주세요.");
                    }
                    return;
                }
                Log.w("AjaquaSetup", "SoftAP onUnavailable expectRodi=" + expectRodi
                    + " retry=" + softApRetryCount + " ms=" + oms
                    + " ssid=" + currentSsid());
                dropSpecifier();
                if (connectTimeoutRunnable != null) main.removeCallbacks(connectTimeoutRunnable);
                if (softApRetryCount < 4) {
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
            // The start time and ignore count are reset right before each request, so
            // onUnavailable measures elapsed ms for this attempt only.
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
            // RODI requests keep their callback only in rodiSpecifierCb and leave specifierCb
            // null, so each lane has its own field and issueSoftApNetworkRequest drops only the
            // field for the current lane.
            if (expectRodi) {
                rodiSpecifierCb = specifierCb;
                specifierCb = null;
            }
            ConnectivityManager.NetworkCallback useCb = expectRodi ? rodiSpecifierCb : specifierCb;
            int reqTimeoutMs = expectRodi ? 300_000 : 60_000;
            // The timeout overload of requestNetwork exists only from API 26. Older versions rely
            // on the main-thread timer alone.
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
        // The lane is captured now, so the timer still follows the lane it was started for even if
        // expectRodi changes before it fires.
        final boolean timeoutLaneRodi = expectRodi;
        connectTimeoutRunnable = () -> {
            if (settled || softApGotAvailable) return;
            if (timeoutLaneRodi) {
                String ts = currentSsid();
                boolean tsOnSoft = (ts != null && "AJ-AQUA-RODI".equalsIgnoreCase(ts.trim()))
                    || wifiIpLooksSoftAp()
                    || dhcpLooksSoftAp();
                if (tsOnSoft || softApLinkPending) {
                    Log.w("AjaquaSetup", "RODI connectTimeout — SoftAP joined, claim instead of finishErr ssid="
                        + ts);
                    final PluginCall claim = pending;
                    softApLinkPending = true;
                    new Thread(() -> claimRodiSoftApWhenJoined(claim)).start();
                    // A 45 s backstop in case the claim thread never reports the link.
                    main.postDelayed(() -> {
                        if (!settled && !softApGotAvailable) {
                            finishErr("AJ-AQUA-RODI에 붙었지만 IP를 받지 못했습니다. SoftAP를 재시작한 뒤 「다시 시도」를 눌러 주세요.");
                        }
                    }, 45000L);
                    return;
                }
            }
            // A pending link suppresses the failure so an in-progress claim can finish.
            if (!settled && !softApGotAvailable && !softApLinkPending) {
                finishErr(timeoutLaneRodi
                    ? "정수기 SoftAP 연결 시간이 지났습니다. 시스템 창에서 AJ-AQUA-RODI 「연결」을 눌러 주세요."
                    : "연결 시간이 지났습니다. 시스템 창에서 AJ-AQUA-xxxx 「확인」을 눌러 주세요.");
            }
        };
        // RODI 는 300초, 그 외는 60초.
        long mainTimeoutMs = expectRodi ? 300000L : 60000L;
        main.postDelayed(connectTimeoutRunnable, mainTimeoutMs);
    }

}
