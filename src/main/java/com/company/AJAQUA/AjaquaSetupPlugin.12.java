package com.company.AJAQUA;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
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
import java.util.regex.Pattern;

@CapacitorPlugin(name = "AjaquaSetup", permissions = {
    @Permission(alias = "wifiScanLegacy", strings = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    }),
    @Permission(alias = "wifiScanNearby", strings = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.NEARBY_WIFI_DEVICES
    })
})
public class AjaquaSetupPlugin extends Plugin {
    private static final Pattern ATO_AP = Pattern.compile("^AJ-AQUA-[0-9A-Fa-f]{4}$");

    private final Handler main = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback specifierCb;
    private PluginCall pending;
    private boolean settled;
    private boolean expectRodi;
    private volatile android.net.Network rodiSoftApNetwork;
    private volatile android.net.Network softApSpecifierNetwork;
    private volatile boolean softApGotAvailable = false;
    private volatile boolean softApRequestInFlight = false;
    private volatile boolean softApLinkPending = false;
    private volatile long softApLinkSeq = 0L;

    // Settles the pending setup call as success, once. In the RODI lane it keeps the SoftAP
    // network held and bound. Otherwise it keeps the SoftAP bind and restores the disabled home
    // networks.
    private void finishOk(String ssid) {
        // Only the first of finishOk or finishErr takes effect. Later calls are no-ops, so late
        // callbacks cannot resolve or reject twice.
        if (settled) return;
        stopRodiSoftApArrivalWatch();
        // Read the lane before expectRodi is cleared below, because every later branch depends on
        // it.
        boolean laneRodi = expectRodi;
        settled = true;
        softApGotAvailable = true;
        softApRequestInFlight = false;
        expectRodi = false;
        // The network from the specifier request is preferred. wifiSoftAp() is the fallback when
        // that request never delivered one.
        android.net.Network ap =
            softApSpecifierNetwork != null ? softApSpecifierNetwork : wifiSoftAp();
        if (laneRodi) {
            if (ap != null) {
                // RODI后继续持有SoftAP Network不释放
                softApSpecifierNetwork = ap;
                rodiSoftApNetwork = ap;
                keepSoftApBound(ap);
                // Bind to the SoftAP and pause the home WiFi bind so the process stays on the
                // device network after resolving.
                MainActivity.holdSoftApBind = true;
                MainActivity.pauseWifiBind = true;
                MainActivity.suppressSoftApBindUntil = 0L;
                Log.i("AjaquaSetup", "finishOk RODI kept SoftAP net");
            } else {
                // RODI SoftAP Network为空时不绑定home WiFi
                Log.w("AjaquaSetup", "finishOk RODI SoftAP Network null");
            }
        } else {
            MainActivity.holdSoftApBind = true;
            // 配网完成后抑制SoftAp绑定窗口归零
            MainActivity.suppressSoftApBindUntil = 0L;
            // With no SoftAP network to bind, only the home WiFi bind is paused.
            if (ap != null) keepSoftApBound(ap);
            else MainActivity.pauseWifiBind = true;
        }
        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("ssid", ssid);
        if (laneRodi) { out.put("product", "rodi"); out.put("softAp", true); }
        if (pending != null) { pending.resolve(out); pending = null; }
        // The RODI lane leaves the home networks disabled, so the device network is not displaced.
        if (laneRodi) {
            Log.i("AjaquaSetup", "finishOk RODI skip restoreDisabledHomeNetworks");
        } else {
            restoreDisabledHomeNetworks();
        }
    }
    // Settles the pending setup call as failure, once, and undoes the lane's network state.
    private void finishErr(String msg) {
        if (settled) return;
        stopRodiSoftApArrivalWatch();
        boolean laneRodi = expectRodi;
        settled = true;
        softApGotAvailable = false;
        softApLinkPending = false;
        // Bumping the sequence makes any sequence value captured earlier stop matching.
        softApLinkSeq++;
        softApSpecifierNetwork = null;
        softApRequestInFlight = false;
        expectRodi = false;
        // A RODI failure only releases its specifier. The home networks are neither restored nor
        // rebound.
        if (laneRodi) {
            // RODI失败仅解绑specifier，不restore/rebind home
            dropRodiSpecifierOnly();
            rodiSoftApNetwork = null;
        } else {
            // Clear both flags before rebinding so the home WiFi bind is not held off.
            MainActivity.holdSoftApBind = false;
            MainActivity.pauseWifiBind = false;
            dropSpecifier();
            restoreDisabledHomeNetworks();
            rebindHomeWifi();
        }
        if (pending != null) { pending.reject(msg); pending = null; }
    }

    // Releases the specifier request and clears any process-wide network binding.
    private void dropSpecifier() {
        ConnectivityManager cm = (ConnectivityManager) getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && specifierCb != null) {
            // Unregistering can throw if the callback is not registered, and that is ignored.
            try { cm.unregisterNetworkCallback(specifierCb); } catch (Exception ignored) {}
        }
        specifierCb = null;
        if (cm != null) {
            try { cm.bindProcessToNetwork(null); } catch (Exception ignored) {}
        }
    }

    // 绑定首个非SoftAp且有internet的WiFi
    private void rebindHomeWifi() {
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        try {
            for (android.net.Network n : cm.getAllNetworks()) {
                android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null || !caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) continue;
                String pfx = ipv4Prefix(cm, n);
                if ("192.168.4".equals(pfx)) continue; // ATO SoftAp
                // Binds the first WiFi network that has internet capability. If none qualifies,
                // the process binding stays as it was.
                if (caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    cm.bindProcessToNetwork(n);
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    // 强制释放SoftAp后重绑家庭网络
    @PluginMethod
    public void rebindHomeWifi(PluginCall call) {
        // Runs off the main thread and posts the result back through the main handler.
        new Thread(() -> {
            try {
                MainActivity.pauseWifiBind = false;
                MainActivity.holdSoftApBind = false;
                // Suppresses SoftAP binding for 20 s from now, for example until now + 20000 ms.
                MainActivity.suppressSoftApBindUntil = System.currentTimeMillis() + 20000L;
                // Order matters here. The specifier and process bind are released first, then the
                // device networks are forgotten and disconnected, and only then are home networks
                // restored and rebound.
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

    private String currentSsid() {
        try {
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) getContext()
                .getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wifi == null || wifi.getConnectionInfo() == null) return "";
            String s = wifi.getConnectionInfo().getSSID();
            if (s == null) return "";
            // WifiManager reports SSIDs in quotes, and these are stripped. Failures give "" rather
            // than null.
            return s.replace("\"", "").trim();
        } catch (Exception e) { return ""; }
    }

    @PluginMethod
    public void postEmergencyNotification(PluginCall call) {
        try {
            String title = call.getString("title", "AJ AQUA ATO");
            String body = call.getString("body", "비상 감지! 밸브가 차단되었습니다.");
            final String CH_EMG = "aj_aqua_ato_emergency";
            String channelId = call.getString("channelId", CH_EMG);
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
        try {
            Context ctx = getContext();
            // The call's options are not read. This always stops the local watch and reports
            // enabled false.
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

    @PluginMethod
    public void clearEmergencyNotifications(PluginCall call) {
        try {
            Context ctx = getContext();
            if (ctx != null) AjaquaFirebaseMessagingService.clearEmergencyAlerts(ctx);
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception e) {
            // Failures resolve with ok false and the message instead of rejecting.
            call.resolve(new JSObject().put("ok", false).put("err", String.valueOf(e.getMessage())));
        }
    }

    // True only for "AJ-AQUA-" followed by exactly four hex digits, e.g. "AJ-AQUA-1a2F". Quotes
    // and surrounding spaces are ignored.
    private static boolean isAtoAp(String ssid) {
        if (ssid == null) return false;
        String s = ssid.replace("\"", "").trim();
        // The RODI SSID never counts as an ATO AP.
        if ("AJ-AQUA-RODI".equalsIgnoreCase(s)) return false;
        return ATO_AP.matcher(s).matches();
    }

    // 알림 설정 화면 열기
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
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
        try {
            Context ctx = getContext();
            if (ctx == null) { call.resolve(new JSObject().put("ok", false)); return; }
            Intent intent;
            // The full-screen-intent settings screen is used on API 34 and above. Older versions
            // fall back to the app notification settings.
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
        try {
            Context ctx = getContext();
            // Without a context it resolves with an empty object.
            if (ctx == null) { call.resolve(); return; }
            android.os.PowerManager pm =
                (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            String pkg = ctx.getPackageName();
            // If the app is already exempt, it returns early so the system dialog is not shown.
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
