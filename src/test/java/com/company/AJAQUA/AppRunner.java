/*
 * Runs the app under Robolectric and drives it with JSON steps. Each step is a plugin call, a
 * phone change or a device start. The constructor resets the static state a previous runner may
 * have left, builds MainActivity up to visible, and starts with no network. After each step, idle
 * runs the main looper and report prints only what changed since the last report: scripts the page
 * was sent, plugin answers, started activities, posted and cancelled notifications, toasts, the
 * bound network and a task move to back. Plugin answers are found in the evaluated scripts,
 * recorded by callbackId, and removed from the open calls. The expected order is construct, then
 * steps, awaits and answers, then finish, which stops the started devices.
 */
package com.company.AJAQUA;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;
import device.DeviceStandIn;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Runs the app under Robolectric as Android would, plays the page's part (plugin calls through
 * Capacitor's bridge, the answer to __ajaquaOnBack) and the phone's (Wi-Fi, networks, permissions,
 * screens), and prints what the phone shows after each step. Used by the start command and tests.
 */
public class AppRunner {

    /**
     * The permissions step grants or denies these three together.
     */
    static final String[] WIFI_PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.NEARBY_WIFI_DEVICES,
    };

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Application app;
    public final ConnectivityManager cm;
    public final WifiManager wifi;
    public final WebView webView;
    private final PrintStream out;
    /**
     * Callback ids that were posted but not yet answered. The LinkedHashSet keeps posting order,
     * so finish lists leftovers in the order they were made.
     */
    private final Set<String> openCalls = new LinkedHashSet<>();
    /**
     * Answers stay here after their call closes, so await can still return one that arrived during
     * an earlier idle.
     */
    private final Map<String, JSONObject> answers = new HashMap<>();
    /**
     * Network objects by step id. They are kept after removal so a later fire step can still
     * report them lost.
     */
    private final Map<String, Network> networks = new HashMap<>();
    private final List<DeviceStandIn> devices = new ArrayList<>();
    /**
     * Notifications as of the last report, keyed tag#id. Comparing this map with the current one
     * gives the posted and cancelled lines.
     */
    private Map<String, String> shownNotifications = new LinkedHashMap<>();
    /**
     * Index of the first script in PageWebView.evaluated not yet reported. It can start at 0
     * because the constructor clears that list.
     */
    private int evaluatedSeen;
    private int toastsSeen;
    /**
     * Starts as "none", the same text a null binding prints, so the first report is silent unless
     * a network is bound.
     */
    private String boundSeen = "none";
    private boolean movedBackSeen;
    /**
     * The last permission request already answered, so permissionRequestOpen does not treat it as
     * open again.
     */
    private Object permissionRequestSeen;
    private int nextCallbackId = 1;

    /**
     * Collects the output only when no PrintStream is given; shown() returns it.
     */
    private final java.io.ByteArrayOutputStream shown = new java.io.ByteArrayOutputStream();

    /** A runner for tests: what the phone shows is kept for shown(). */
    public AppRunner() {
        this(null);
    }

    /**
     * The static fields outlive any one runner, so they are reset before the activity is built, to
     * keep an earlier runner's state out of this one.
     */
    public AppRunner(PrintStream out) {
        this.out = out != null ? out : new PrintStream(shown, true);
        MainActivity.pauseWifiBind = false;
        MainActivity.holdSoftApBind = false;
        MainActivity.suppressSoftApBindUntil = 0L;
        synchronized (PageWebView.evaluated) {
            PageWebView.evaluated.clear();
        }
        PageWebView.backAnswer = "ok";
        System.clearProperty("ajaqua.deviceHost");
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // Robolectric then reports this package as the current WebView provider to the app.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        app = RuntimeEnvironment.getApplication();
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The phone starts with no network and no Wi-Fi connection, location on.
        shadowOf(cm).clearAllNetworks();
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        // The activity is taken through create, start, resume and visible, the same states a
        // launch reaches.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        webView = activity.getBridge().getWebView();
        // Runs the startup work the activity posted and prints it, such as the first bottom-inset
        // script.
        idle();
    }

    // ---------------------------------------------------------------- steps

    /** One step: a plugin call in Capacitor's message form, a phone step or a device step. */
    public void step(JSONObject s) throws Exception {
        if (s.has("pluginId")) {
            // A short look for a quick answer keeps the output in step order; a call that waits
            // on the phone does not hold back the next step.
            String id = post(s);
            // Waits only 300 ms, so quick answers print before the next step's output. Calls still
            // open after that are answered in a later report.
            waitFor(() -> answers.containsKey(id), 300);
        } else if (s.has("device")) {
            // Starts a DeviceStandIn with the step's kind, softAp and lan. Its softAp address
            // becomes the ajaqua.deviceHost property until finish clears it.
            DeviceStandIn d = new DeviceStandIn(s.getString("device"), s.getString("softAp"), s.getString("lan")).start();
            devices.add(d);
            System.setProperty("ajaqua.deviceHost", d.softAp);
            out.println("device " + d.kind + " softAp=" + d.softAp + " lan=" + d.lan);
        } else {
            phone(s.getString("phone"), s);
        }
        idle();
    }

    private void phone(String what, JSONObject s) throws Exception {
        switch (what) {
            case "wifi":
                wifi.setWifiEnabled(s.getBoolean("on"));
                break;
            case "location":
                shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(s.getBoolean("on"));
                break;
            case "connection":
                connection(s);
                break;
            case "scan":
                scan(s.optJSONArray("results"));
                break;
            case "network":
                network(s);
                break;
            case "fire":
                fire(s.getString("event"), s.optString("network", ""), s.optString("to", "request"));
                break;
            case "permissions":
                // With ms, this first waits for the app's request to reach the activity. Without
                // ms, the grant or denial is only answered if a request is already open.
                if (s.has("ms")) waitFor(() -> permissionRequestOpen(), s.getLong("ms"));
                permissions(s.getBoolean("grant"));
                break;
            case "back":
                // The answer has to be set before Back is pressed, because it is what the page
                // gives when the activity asks __ajaquaOnBack.
                PageWebView.backAnswer = s.getString("answer");
                activity.getOnBackPressedDispatcher().onBackPressed();
                break;
            case "batteryExempt":
                shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                    .setIgnoringBatteryOptimizations(activity.getPackageName(), s.getBoolean("on"));
                break;
            case "app":
                String to = s.getString("to");
                // Resume goes through pause first, so onPause and onResume both run as on a real
                // return to the app.
                if ("resume".equals(to)) controller.pause().resume();
                else if ("destroy".equals(to)) controller.pause().stop().destroy();
                else throw new IllegalArgumentException("app to: resume or destroy");
                break;
            case "waitRequest":
                // Waits until the plugin has registered a network request, 30000 ms by default. On
                // timeout it only prints a line, and the run goes on.
                if (!waitFor(() -> !requestCallbacks().isEmpty(), s.optLong("ms", 30000))) {
                    out.println("no network request within " + s.optLong("ms", 30000) + " ms");
                }
                break;
            case "wait":
                // The condition is never true, so this runs the main looper for the full ms of
                // real time.
                waitFor(() -> false, s.getLong("ms"));
                break;
            case "advance":
                // Moves the looper clock ahead without waiting in real time and runs tasks due by
                // then. For example, 8000 ms releases a delay of up to 8000 ms at once.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(s.getLong("ms")));
                break;
            default:
                throw new IllegalArgumentException("unknown phone step " + what);
        }
    }

    /**
     * Without ssid the network id is -1, which WifiManager uses for "not connected". Both ip and
     * gateway are packed with ipv4Int for DhcpInfo, and the frequency defaults to 2412 MHz.
     */
    private void connection(JSONObject s) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        DhcpInfo dhcp = new DhcpInfo();
        if (s.has("ssid")) {
            shadowOf(info).setSSID(s.getString("ssid"));
            shadowOf(info).setNetworkId(s.optInt("networkId", 1));
        } else {
            shadowOf(info).setNetworkId(-1);
        }
        if (s.has("ip")) {
            shadowOf(info).setInetAddress(InetAddress.getByName(s.getString("ip")));
            dhcp.ipAddress = ipv4Int(s.getString("ip"));
        }
        shadowOf(info).setFrequency(s.optInt("frequency", 2412));
        if (s.has("gateway")) dhcp.gateway = ipv4Int(s.getString("gateway"));
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /**
     * A missing results array gives an empty scan. Each row defaults to bssid 02:00:00:00:00:0
     * plus its index (row 0 gets ...:00), caps [ESS], level -50 and frequency 2412.
     */
    private void scan(JSONArray rows) throws Exception {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            results.add(ShadowScanResult.newInstance(r.getString("ssid"), r.optString("bssid", "02:00:00:00:00:0" + i),
                r.optString("caps", "[ESS]"), r.optInt("level", -50), r.optInt("frequency", 2412)));
        }
        shadowOf(wifi).setScanResults(results);
    }

    /** A Wi-Fi network the phone has: {"phone":"network","id":"100","address":"192.168.0.23/24","gateway":..,"internet":true}. */
    private void network(JSONObject s) throws Exception {
        String id = s.getString("id");
        if (s.optBoolean("remove")) {
            // Kept by id, so that its loss can still be fired.
            Network n = networks.get(id);
            if (n != null) shadowOf(cm).removeNetwork(n);
            return;
        }
        // computeIfAbsent returns the same Network for a repeated id, so a later step with that id
        // updates it. The id must parse as an int, and the Network prints as that number, which is
        // why tests compare the binding with "200".
        Network n = networks.computeIfAbsent(id, k -> ShadowNetwork.newInstance(Integer.parseInt(k)));
        shadowOf(cm).addNetwork(n, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (s.optBoolean("internet")) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(n, caps);
        LinkProperties lp = new LinkProperties();
        if (s.has("address")) lp.addLinkAddress(new LinkAddress(s.getString("address")));
        if (s.has("gateway")) {
            lp.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName(s.getString("gateway")), null, RouteInfo.RTN_UNICAST));
        }
        shadowOf(cm).setLinkProperties(n, lp);
    }

    /** Fires a callback as Android would: on the app's network requests or its registered callback. */
    private void fire(String event, String netId, String to) {
        // A missing network field gives "", so n is null, which only the unavailable event leaves
        // unused. When there are no targets, nothing is called, and even an unknown event passes
        // without error.
        Network n = networks.get(netId);
        List<ConnectivityManager.NetworkCallback> targets =
            "registered".equals(to) ? registeredCallbacks() : requestCallbacks();
        for (ConnectivityManager.NetworkCallback cb : targets) {
            switch (event) {
                case "available": cb.onAvailable(n); break;
                case "capabilities": cb.onCapabilitiesChanged(n, cm.getNetworkCapabilities(n)); break;
                case "lost": cb.onLost(n); break;
                case "unavailable": cb.onUnavailable(); break;
                default: throw new IllegalArgumentException("unknown event " + event);
            }
        }
    }

    public List<ConnectivityManager.NetworkCallback> requestCallbacks() {
        List<ConnectivityManager.NetworkCallback> l = new ArrayList<>();
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            // Matching on the class-name prefix takes in the plugin's nested and anonymous
            // callback classes, whose names start with the plugin's name followed by $.
            if (cb.getClass().getName().startsWith(AjaquaSetupPlugin.class.getName())) l.add(cb);
        }
        return l;
    }

    private List<ConnectivityManager.NetworkCallback> registeredCallbacks() {
        List<ConnectivityManager.NetworkCallback> l = new ArrayList<>();
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (cb.getClass().getName().startsWith(MainActivity.class.getName())) l.add(cb);
        }
        return l;
    }

    /** True once the app's request has reached the activity (the plugin asks from its own thread). */
    private boolean permissionRequestOpen() {
        // Robolectric keeps its last request even after it is answered, so the activity's own
        // private flag says whether an answer is still pending.
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        if (req == null || req == permissionRequestSeen) return false;
        try {
            Field asking = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            asking.setAccessible(true);
            return asking.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Grants or denies the Wi-Fi permissions, and answers the app's request for them if one is open. */
    private void permissions(boolean grant) {
        // Grants or denies for the whole app first, so the results below and later
        // checkSelfPermission calls agree.
        if (grant) shadowOf(app).grantPermissions(WIFI_PERMISSIONS);
        else shadowOf(app).denyPermissions(WIFI_PERMISSIONS);
        if (!permissionRequestOpen()) return;
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        // Recorded before dispatch, so the request counts as answered even if the dispatch starts
        // a new one.
        permissionRequestSeen = req;
        int[] results = new int[req.requestedPermissions.length];
        // Each requested permission gets its current state, so permissions outside
        // WIFI_PERMISSIONS keep whatever they already had.
        for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(req.requestedPermissions[i]);
        // Answered as Android does, through the activity's permission-result dispatch.
        Intent data = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        try {
            Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
            dispatch.setAccessible(true);
            // Calling the private dispatch sends the result through the same path as the
            // framework, including the activity's and fragments' result handlers.
            dispatch.invoke(activity, req.requestCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- plugin calls

    /** Hands a call to the bridge exactly as the page's JavaScript does. */
    public String post(JSONObject msg) throws Exception {
        // Messages without an id get c1, c2 and so on, counting per runner.
        if (!msg.has("callbackId")) msg.put("callbackId", "c" + nextCallbackId++);
        String id = msg.getString("callbackId");
        openCalls.add(id);
        Object handler = shadowOf(webView).getJavascriptInterface("androidBridge");
        // The androidBridge object is fetched from the WebView and called by reflection, with the
        // message as a JSON string, the way the page's postMessage delivers it.
        handler.getClass().getMethod("postMessage", String.class).invoke(handler, msg.toString());
        return id;
    }

    public void step(String json) throws Exception {
        step(new JSONObject(json));
    }

    /** Calls a plugin method and waits up to ms for its answer. */
    public JSONObject answer(String method, String options, long ms) throws Exception {
        return await(call(method, new JSONObject(options)), ms);
    }

    /** The data of a call that succeeded. */
    public static JSONObject data(JSONObject answer) throws Exception {
        // Answers from the bridge carry success, then either data or error.message; null means no
        // answer came within the wait.
        if (answer == null || !answer.getBoolean("success")) throw new AssertionError("not resolved: " + answer);
        return answer.getJSONObject("data");
    }

    /** The message of a call that was rejected. */
    public static String message(JSONObject answer) throws Exception {
        if (answer == null || answer.getBoolean("success")) throw new AssertionError("not rejected: " + answer);
        return answer.getJSONObject("error").getString("message");
    }

    /** What the phone has shown so far (runners made for tests). */
    public String shown() {
        return shown.toString();
    }

    public String call(String method, JSONObject options) throws Exception {
        JSONObject msg = new JSONObject();
        msg.put("pluginId", "AjaquaSetup");
        msg.put("methodName", method);
        // Null options are sent as an empty object, since the bridge message always carries
        // options.
        msg.put("options", options == null ? new JSONObject() : options);
        return post(msg);
    }

    /** Waits (real time, running the main looper) for a call's answer; null if none came. */
    public JSONObject await(String callbackId, long ms) {
        // With ms 0 there is a single idle and check, so only an answer already sent is found.
        waitFor(() -> answers.containsKey(callbackId), ms);
        return answers.get(callbackId);
    }

    /** Waits for every open call, then prints those left unanswered. */
    public void finish(long ms) {
        // ConnectTest passes 0, so after one idle whatever is still open is listed as unanswered
        // before the devices stop.
        waitFor(openCalls::isEmpty, ms);
        for (String id : openCalls) out.println("unanswered " + id);
        for (DeviceStandIn d : devices) d.stop();
        System.clearProperty("ajaqua.deviceHost");
    }

    // ---------------------------------------------------------------- what the phone shows

    public boolean waitFor(BooleanSupplier done, long ms) {
        // Polls every 10 ms of real time, running the main looper before each check. For ms = 300
        // that is 31 checks with 30 sleeps, returning false after the check at waited = 300. An
        // interrupt returns false at once.
        for (long waited = 0; ; waited += 10) {
            idle();
            if (done.getAsBoolean()) return true;
            if (waited >= ms) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper and prints what changed. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    private void report() {
        List<String> scripts;
        synchronized (PageWebView.evaluated) {
            // The new scripts are copied under the list's lock, so the printing and parsing below
            // happen outside it.
            scripts = new ArrayList<>(PageWebView.evaluated.subList(evaluatedSeen, PageWebView.evaluated.size()));
            evaluatedSeen = PageWebView.evaluated.size();
        }
        for (String js : scripts) {
            String prefix = "window.Capacitor.fromNative(";
            int at = js.indexOf(prefix);
            if (at >= 0) {
                try {
                    // The answer JSON lies between the prefix and the last ')'. If it does not
                    // parse, the script falls through and prints as js.
                    JSONObject a = new JSONObject(js.substring(at + prefix.length(), js.lastIndexOf(')')));
                    String id = a.optString("callbackId");
                    answers.put(id, a);
                    openCalls.remove(id);
                    out.println("answer " + a);
                    continue;
                } catch (Exception ignored) {}
            }
            out.println("js " + js);
        }
        Intent started;
        // The started activities are drained, so each one prints once. The package is shown when
        // the intent carries Settings.EXTRA_APP_PACKAGE.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            String pkg = started.getStringExtra(Settings.EXTRA_APP_PACKAGE);
            out.println("activity started action=" + started.getAction() + " data=" + started.getDataString()
                + (pkg != null ? " package=" + pkg : ""));
        }
        Map<String, String> now = new LinkedHashMap<>();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            // Untagged notifications key as "null#id", and an emergency one, for example, as
            // "aj_aqua_emergency#1000".
            now.put(sbn.getTag() + "#" + sbn.getId(), "channel=" + n.getChannelId()
                + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Map.Entry<String, String> e : now.entrySet()) {
            if (!shownNotifications.containsKey(e.getKey())) out.println("notification posted " + e.getValue());
        }
        for (Map.Entry<String, String> e : shownNotifications.entrySet()) {
            if (!now.containsKey(e.getKey())) out.println("notification cancelled " + e.getValue());
        }
        shownNotifications = now;
        // Only the newest toast's text is printed, so two toasts between reports give a single
        // line.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        Network bound = cm.getBoundNetworkForProcess();
        String b = bound == null ? "none" : bound.toString();
        if (!b.equals(boundSeen)) {
            boundSeen = b;
            out.println("bound network " + b);
        }
        // Printed once per runner, even if the task moves to back again.
        if (shadowOf(activity).isTaskMovedToBack() && !movedBackSeen) {
            movedBackSeen = true;
            out.println("task moved to back");
        }
    }

    static int ipv4Int(String ip) throws Exception {
        byte[] a = ((Inet4Address) InetAddress.getByName(ip)).getAddress();
        return (a[0] & 0xff) | (a[1] & 0xff) << 8 | (a[2] & 0xff) << 16 | (a[3] & 0xff) << 24;
    }
}
