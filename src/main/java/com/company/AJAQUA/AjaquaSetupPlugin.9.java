package com.company.AJAQUA;
import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The second permission alias adds the nearby Wi-Fi devices permission on top of the location
 * permissions.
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
                                "android.permission.NEARBY_WIFI_DEVICES",
                        }
                ),
        }
)
public class AjaquaSetupPlugin extends Plugin {

    private boolean connecting;
    private boolean expectRodi;
    private PluginCall pending;
    private volatile boolean rodiSawSoftApSsid;
    private Runnable rodiSoftApArrivalWatch;
    private volatile Network rodiSoftApNetwork;
    private boolean settled;
    private volatile Network softApSpecifierNetwork;
    // Resolves, rejects and watch ticks are posted to the main looper. The volatile flags are also
    // read from worker threads.
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean softApGotAvailable = false;
    private volatile boolean softApRequestInFlight = false;
    private volatile boolean rodiPassFlipped = false;
    private volatile boolean softApLinkPending = false;
    private volatile boolean rodiHttpPingInFlight = false;

    @PluginMethod
    public void releaseSoftAp(final PluginCall call) {
        final String kind = call.getString("kind", "");
        new Thread(() -> {
            if ("rodi".equalsIgnoreCase(kind)) {
                // disconnect defaults to false, and then the RODI release only logs.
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
            // The call always resolves ok, even when the release was skipped.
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

    private void releaseRodiSoftApOnly(String reason, boolean disconnect) {
        Log.i("AjaquaSetup", "releaseRodiSoftApOnly " + reason + " disconnect=" + disconnect);
        if (!disconnect) {
            Log.i("AjaquaSetup", "releaseRodiSoftApOnly skip — name link stays");
            return;
        }
        // The watch is stopped first so a pending 2 s tick cannot start a new claim after the
        // state is cleared.
        stopRodiSoftApArrivalWatch();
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
            // The link is dropped only when it is the RODI SoftAP by name or address, and never
            // when the current SSID is an ATO AP.
            if (!isAtoAp(cur)) disconnectAjaquaWifiIfNeeded();
        }
    }

    /** ATO: unbind + forget ATO networks only. */
    private void forceCleanAtoSoftApSlot(String reason) {
        Log.i("AjaquaSetup", "forceCleanAtoSoftApSlot " + reason);
        resetSoftApAttempt();
        MainActivity.pauseWifiBind = false;
        MainActivity.holdSoftApBind = false;
        // Here the bind suppression runs for 60 000 ms from now. The RODI and light releases set
        // it to 0 instead.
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
        // A SoftAP-style address while on the RODI name is left alone, so ATO cleanup never
        // disconnects RODI.
        if (isAtoAp(cur)
                || ((wifiIpLooksSoftAp() || dhcpLooksSoftAp())
                && !"AJ-AQUA-RODI".equalsIgnoreCase(cur))) {
            disconnectAjaquaWifiIfNeeded();
        }
    }

    /** Unknown kind: drop bind and specifiers but do NOT forget networks or disconnect. */
    private void lightReleaseSoftApSlot(String reason) {
        Log.i("AjaquaSetup", "lightReleaseSoftApSlot " + reason);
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

    private void forgetAtoSavedNetworksOnly() {
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return;
            // On API 29 the list stays empty and nothing is removed, because listing suggestions
            // needs API 30.
            if (Build.VERSION.SDK_INT >= 29) {
                ArrayList<WifiNetworkSuggestion> drop = new ArrayList<>();
                HashSet<String> seen = new HashSet<>();
                if (Build.VERSION.SDK_INT >= 30) {
                    try {
                        List<WifiNetworkSuggestion> existing = wifi.getNetworkSuggestions();
                        if (existing != null) for (WifiNetworkSuggestion s : existing) {
                            if (s == null) continue;
                            String n = s.getSsid();
                            // Only the first suggestion per ATO SSID is queued.
                            if (isAtoAp(n) && seen.add(n)) drop.add(s);
                        }
                    } catch (Exception ignored) {}
                }
                if (!drop.isEmpty()) {
                    // The status is logged but not acted on.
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
        // Only one SoftAP request is live at a time. A second RODI call is rejected, while a
        // non-RODI request is rejected and replaced.
        if (softApRequestInFlight && pending != null && !settled) {
            if (expectRodi) {
                Log.w("AjaquaSetup", "beginConnectRodi ignored — already in flight");
                call.reject("이미 기기 연결 중입니다. 잠시만 기다려 주세요.");
                return;
            }
            Log.w("AjaquaSetup", "beginConnectRodi superseding non-RODI SoftAP");
            PluginCall old = pending;
            pending = null;
            // settled stays true while the old call is rejected, then is cleared below for the new
            // attempt.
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
        // A true result returns here, with no scan thread and no SoftAP request.
        if (tryAlreadyOnRodiSoftAp(call)) return;
        new Thread(() -> {
            try {
                forgetSavedRodiOnly();
            } catch (Exception ignored) {}
            // Runs on a worker thread because the scan loop sleeps; 30000 ms is the search budget,
            // and a release that settles the attempt ends it early with null.
            String apBssid = findRodiSoftApFromScan(30000);
            main.post(() -> {
                // A release or finish during the scan marks the attempt settled, and then the late
                // result is dropped.
                if (settled) return;
                if (apBssid == null) {
                    Log.w("AjaquaSetup", "RODI SoftAP missing — no empty specifier");
                    finishErr("AJ-AQUA-RODI가 검색되지 않습니다. 「다시 시도」를 눌러 주세요.");
                    return;
                }
                forgetSavedRodiOnly();
                startRodiSoftApArrivalWatch();
                Log.i("AjaquaSetup", "RODI SoftAP → Specifier OPEN exact bssid=" + apBssid);
                // The BSSID found above is only logged. The request names the SSID alone.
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
            // Counting this one, up to four startScan calls go out in about 24 s. Android
            // throttles scans for foreground apps, so a refused call is ignored and the last
            // cached results are still polled every 350 ms.
            try { wifi.startScan(); } catch (Exception ignored) {}
            long started = System.currentTimeMillis();
            // The wait is never shorter than 800 ms; with 30000 the deadline is started + 30000.
            long deadline = Math.max(800, waitMs) + started;
            int rescans = 0;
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
                        // An empty BSSID becomes "seen", so callers only need a null check to mean
                        // "not found".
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

    private void suggestRodiOpenSoftAp() {
        if (Build.VERSION.SDK_INT < 29) return;
        try {
            WifiManager wifi = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return;
            ArrayList<WifiNetworkSuggestion> list = new ArrayList<>();
            // No passphrase is set, so this is an open-network suggestion. It needs API 29+.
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

    private void stopRodiSoftApArrivalWatch() {
        if (rodiSoftApArrivalWatch != null) {
            main.removeCallbacks(rodiSoftApArrivalWatch);
            rodiSoftApArrivalWatch = null;
        }
    }

    private void startRodiSoftApArrivalWatch() {
        // Only one watch may tick. It runs first after 2 s and then every 2 s.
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
                // This check only logs, once every 5th tick (10 s) after 25 s.
                if (!settled && !softIp && !rodiSsid && rodiSawSoftApSsid && elapsed > 25_000 && ticks % 5 == 0) {
                    Log.w("AjaquaSetup", "rodiArrival left name without IP — claim retries ms=" + elapsed);
                }
                // The 90 s limit applies only while neither a SoftAP address nor the RODI name is
                // seen.
                if (!settled && !softIp && !rodiSsid && elapsed > 90_000) {
                    stopRodiSoftApArrivalWatch();
                    finishErr("정수기 이름에는 붙었지만 주소(192.168.4.x)를 받지 못했습니다. 「다시 시도」를 눌러 주세요.");
                    return;
                }
                // softApLinkPending allows one claim thread at a time. It is cleared on false or
                // on an exception so a later tick can retry, and stays set on success.
                if ((softIp || rodiSsid) && !softApGotAvailable && !softApLinkPending && !settled) {
                    // The call pending at this tick is captured, because pending can be replaced
                    // before the thread runs.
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
                // The runnable reposts itself, so it stops only by returning early or through
                // removeCallbacks.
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
        // At most 90 rounds of 500 ms, about 45 s.
        for (int i = 0; i < 90 && !settled; i++) {
            String cur = currentSsid();
            boolean softIp = wifiIpLooksSoftAp() || dhcpLooksSoftAp();
            Network byIp = findNetworkWithSoftApIp();
            Network bySsid = cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim())
                    ? wifiSoftAp() : null;
            Log.i("AjaquaSetup", "claimRodi wait i=" + i + " ssid=" + cur + " softIp=" + softIp
                    + " ip=" + wifiIpString() + " net=" + (byIp != null) + " bySsid=" + (bySsid != null));
            // The network found by address is stored before the check, so the state keeps it even
            // when the check returns false.
            if (softIp || byIp != null) {
                if (byIp != null) {
                    softApSpecifierNetwork = byIp;
                    rodiSoftApNetwork = byIp;
                }
                if (tryAlreadyOnRodiSoftAp(call)) return true;
            }
            if (cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim())) {
                // On the RODI name with no address, it waits up to 70 rounds (about 35 s). DHCP is
                // nudged at round 0 and round 36 (about 18 s).
                if (!softIp && byIp == null && i < 70) {
                    if (i == 0 || i == 36) nudgeRodiSoftApDhcp();
                    try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                    continue;
                }
                Network ap = byIp != null ? byIp : (bySsid != null ? bySsid : wifiSoftAp());
                if (ap == null && softApSpecifierNetwork != null) ap = softApSpecifierNetwork;
                // A network is bound only with an address signal. The SSID alone never binds.
                if (ap != null && (softIp || byIp != null)) {
                    // A running ping counts as success, so no second ping starts.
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
                    // The state is checked again on the main looper, since the attempt may have
                    // settled or linked meanwhile.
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
        // Ending with a break or after all rounds gives one last check.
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
}
