package com.company.AJAQUA;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * RODI soft-AP → HTTP 192.168.4.1.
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

    private final Handler main = new Handler(Looper.getMainLooper());
    private PluginCall pending;
    private Runnable connectTimeoutRunnable;
    private boolean connecting;
    private boolean settled;
    private boolean expectRodi;
    private JSObject rodiPrepCache;
    private volatile Network rodiSoftApNetwork;
    private volatile Network softApSpecifierNetwork;
    private final Object softApHttpLock = new Object();
    private volatile boolean softApGotAvailable = false;
    private volatile boolean softApRequestInFlight = false;
    private volatile long rodiPrepOkAtMs = 0L;
    private final Object rodiPrepCacheLock = new Object();

    /** WiFi 설정 화면을 열고 RODI soft-AP 연결을 기다림 */
    private void beginRodiManualWifiFallback() {
        Log.i("AjaquaSetup", "RODI manual WiFi settings fallback");
        // Flags are reset before the arrival watch starts and before settings open, so an early
        // arrival sees the expected RODI state.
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
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                wifi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(wifi);
            }
        } catch (Exception e) {
            Log.w("AjaquaSetup", "open WIFI_SETTINGS " + e.getMessage());
        }
        // The previous timeout is cancelled so at most one timeout is pending at a time.
        if (connectTimeoutRunnable != null) {
            main.removeCallbacks(connectTimeoutRunnable);
        }
        connectTimeoutRunnable = () -> {
            // The timeout fails the call only if nothing settled it and no soft-AP network has
            // been reported available.
            if (!settled && !softApGotAvailable) {
                finishErr(
                        "WiFi 설정에서 저장된 AJ-AQUA-RODI를 삭제한 뒤, 비밀번호 없이 다시 연결해 주세요. "
                                + "IP가 없으면 정적 192.168.4.2 / GW 192.168.4.1 로 설정하세요."
                );
            }
        };
        main.postDelayed(connectTimeoutRunnable, 300_000L);
        // The call is captured now so the poller settles the call that started this fallback, even
        // if pending is replaced later.
        final PluginCall claim = pending;
        new Thread(() -> {
            // Polls up to 300 times about 1 s apart, roughly the same span as the 300 000 ms
            // timeout. It stops once settled, or once tryAlreadyOnRodiSoftAp reports success.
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

    private JSObject copyRodiPrepCache() {
        synchronized (rodiPrepCacheLock) {
            if (rodiPrepCache == null) return null;
            // A cached result is served only for 12 s after the last linked result. For example,
            // if it was stored at t=0, a call at t=12.001 s misses the cache and pings again.
            if (System.currentTimeMillis() - rodiPrepOkAtMs > 12_000L) return null;
            JSObject c = new JSObject();
            try {
                // A new object is built field by field, with err forced empty and cached set to
                // true so callers can tell it was not a live ping.
                c.put("ok", rodiPrepCache.getBoolean("ok", false));
                c.put("linked", rodiPrepCache.getBoolean("linked", false));
                c.put("bound", rodiPrepCache.getBoolean("bound", false));
                c.put("reachable", rodiPrepCache.getBoolean("reachable", false));
                // Keys missing from the cached object fall back to the current SSID, gateway and
                // phone IP.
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

    private void rememberRodiPrepOk(JSObject out) {
        // Only linked results are cached, so a failed prep never short-circuits a later call.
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
                    // Checking again under softApHttpLock lets callers that queued behind a
                    // running ping reuse the result it just stored instead of pinging again.
                    JSObject again = copyRodiPrepCache();
                    if (again != null) {
                        // The call is always resolved on the main thread, here and on the normal
                        // path.
                        main.post(() -> call.resolve(again));
                        return;
                    }
                    ConnectivityManager cm =
                            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    Network ap = findNetworkWithSoftApIp();
                    if (ap == null) ap = wifiSoftAp();
                    if (ap == null && rodiSoftApNetwork != null) ap = rodiSoftApNetwork;
                    if (ap == null) ap = softApSpecifierNetwork;
                    boolean looksAto = false;
                    String light = null;
                    for (int ping = 0; ping < 2; ping++) {
                        // The 200 ms pause happens only before the second attempt, and only when
                        // the first one got no body. That gives at most two pings of 2500 ms each.
                        if (ping > 0 && (light == null || light.length() == 0)) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ignored) {}
                        }
                        // The soft-AP network is looked up again on every attempt, so a network
                        // that appeared after the first lookup replaces the earlier choice.
                        Network live = findNetworkWithSoftApIp();
                        if (live != null) ap = live;
                        if (ap != null) {
                            try {
                                light = httpGetOn(ap, "http://192.168.4.1/api/ping", 2500);
                                bound = true;
                            } catch (Exception e) {
                                lastErr = "ping:" + e.getMessage();
                                String em = e.getMessage() != null ? e.getMessage() : "";
                                // An ENONET or EPERM failure means this Network handle can no
                                // longer be used. Both stored handles are cleared so later calls
                                // resolve a fresh one.
                                if (em.contains("ENONET") || em.contains("EPERM")) {
                                    rodiSoftApNetwork = null;
                                    softApSpecifierNetwork = null;
                                    ap = null;
                                }
                            }
                        }
                        if (light != null && light.length() > 0) break;
                    }
                    // A network is stored for reuse only after it returned a non-empty ping body.
                    if (ap != null && light != null && light.length() > 0) {
                        rodiSoftApNetwork = ap;
                        softApSpecifierNetwork = ap;
                        MainActivity.holdSoftApBind = true;
                        MainActivity.pauseWifiBind = true;
                    }
                    // The ato marker wins over every rodi marker. A body containing "ok":true
                    // together with product ato yields linked=false.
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
        final String cur = currentSsid();
        // Any sign of being on the RODI soft-AP (its SSID, a soft-AP-like phone IP, or a
        // remembered network) sends the call down the RODI path instead.
        if ((cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim()))
                || wifiIpLooksSoftAp()
                || rodiSoftApNetwork != null) {
            Log.i("AjaquaSetup", "prepareSoftApHttp → prepareRodiSoftApHttp");
            prepareRodiSoftApHttp(call);
            return;
        }
        // While the manual RODI fallback is still waiting for its network, the call resolves at
        // once as not linked and leaves process binding alone.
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
                Network ap = softApNetworkPreferred();
                if (cm != null && ap != null) {
                    try {
                        cm.bindProcessToNetwork(ap);
                        bound = true;
                        softApSpecifierNetwork = ap;
                    } catch (Exception ignored) {}
                }
                String light = null;
                if (ap != null) {
                    try {
                        light = httpGetOn(ap, "http://192.168.4.1/api/ping", 3000);
                    } catch (Exception ignored) {}
                    // Each endpoint is tried only when the previous one returned nothing, and
                    // failures are ignored.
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
                // The unbound fallback runs when no soft-AP network was found or all three
                // endpoints on it returned empty.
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
                // reachable requires a status body containing channels or tds. Only then is
                // statusJson included in the result.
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
                // Runs on success and on failure alike, and rebinds the process to the soft-AP
                // network whenever one can be found.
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

    private void beginConnect(PluginCall call) {
        pending = call;
        settled = false;
        connecting = false;
        MainActivity.pauseWifiBind = true;
        final String want = call.getString("ssid");
        // The decision runs on the main thread. An ATO AP that is already connected is only
        // pinged, a requested ATO SSID is requested directly, and anything else goes through a
        // scan.
        main.post(() -> {
            String already = currentSsid();
            // Already on an ATO AP, so no new network request is made. It only waits for a ping.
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
}
