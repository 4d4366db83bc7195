package com.company.AJAQUA;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "AjaquaSetup", permissions = {
    @Permission(strings = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, alias = "wifiScanLegacy"),
    @Permission(strings = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.NEARBY_WIFI_DEVICES}, alias = "wifiScanNearby"),
})
public class AjaquaSetupPlugin extends Plugin {

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private volatile boolean softApRequestInFlight = false;

    /** Wi-Fi 네트워크들의 /24 대역 목록. SoftAP(192.168.4)만 보이면 "SOFTAP" 하나 */
    private static java.util.List<String> homePrefixes(android.content.Context ctx) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        boolean sawSoftAp = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Failures in either lookup are swallowed, so the result can be empty but never
                // null.
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    if (nc == null || !nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                    String p = ipv4Prefix(cm, n);
                    if (p == null) continue;
                    // The setup subnet is never added as a scan prefix, and duplicates are skipped
                    // when several networks share a /24.
                    if (p.equals("192.168.4")) sawSoftAp = true;
                    else if (!out.contains(p)) out.add(p);
                }
            }
        } catch (Exception ignored) {}
        try {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null && wifi.getDhcpInfo() != null && wifi.getDhcpInfo().ipAddress != 0) {
                int ip = wifi.getDhcpInfo().ipAddress;
                // DhcpInfo stores the address with the first octet in the low byte, so 0x0104A8C0
                // gives "192.168.4".
                String p = (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF);
                if (p.equals("192.168.4")) sawSoftAp = true;
                else if (!out.contains(p)) out.add(p);
            }
        } catch (Exception ignored) {}
        // "SOFTAP" is returned only when the setup network was the sole Wi-Fi seen. Callers treat
        // an empty list or this marker as "phone not on home Wi-Fi".
        if (out.isEmpty() && sawSoftAp) out.add("SOFTAP");
        return out;
    }

    /** 상태 JSON의 ip / staIp → STA 기기 IP 추출. SoftAP(192.168.4.x)·루프백 주소는 null */
    private static String staIpFromBody(String body) {
        // Anything shorter than 8 characters cannot hold a JSON object with an address.
        if (body == null || body.length() < 8) return null;
        try {
            org.json.JSONObject o = new org.json.JSONObject(body);
            String ip = o.optString("ip", "");
            if (ip.length() == 0) ip = o.optString("staIp", "");
            // SoftAP, loopback and 0.x addresses are rejected before the format check.
            if (ip.startsWith("192.168.4.") || ip.startsWith("127.") || ip.startsWith("0.")) return null;
            if (!ip.matches("\\d{1,3}(?:\\.\\d{1,3}){3}")) return null;
            // A device reporting connected=true or mode "sta" may supply its address as "staIp".
            // Without either flag, only a top-level "ip" key is accepted.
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
        // Paths are tried in order with a 1.2 s timeout each, so this costs at most about 3.6 s
        // when the SoftAP is silent.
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
        if (base == null || base.length() < 8) return null;
        // Only one trailing slash is removed. The remaining paths are appended as absolute
        // segments.
        String b = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        try {
            String j1 = httpGetOn(net, b + "/json", 2500);
            if (looksLikeAto(j1)) return j1;
        } catch (Exception ignored) {}
        try {
            String j2 = httpGetOn(net, b + "/api/status", 3500);
            if (looksLikeAto(j2)) return j2;
        } catch (Exception ignored) {}
        return null;
    }

    /** 한 호스트에 ATO 펌웨어가 있는지 /ping, /json, /api/status 로 확인 */
    private static String probeAtoBase(Network net, String base) {
        if (base == null || base.length() < 10) return null;
        String b = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        try {
            String pr = httpGetOn(net, b + "/ping", 900);
            if (looksLikeAto(pr)) return b;
            // A /ping body containing "ok" counts as a hit even when looksLikeAto rejects it. The
            // JSON endpoints need looksLikeAto to pass.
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
            sock = new DatagramSocket();
            if (net != null) {
                // If binding to the given network fails, the broadcast goes out on the default
                // route.
                try { net.bindSocket(sock); } catch (Exception ignored) {}
            }
            sock.setBroadcast(true);
            byte[] msg = "AJAQUA_DISCOVER".getBytes(StandardCharsets.UTF_8);
            DatagramPacket pkt = new DatagramPacket(msg, msg.length, InetAddress.getByName("255.255.255.255"), 8266);
            sock.send(pkt);
            byte[] buf = new byte[512];
            long until = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < until) {
                // Each receive waits at least 120 ms, so the loop can overrun timeoutMs by up to
                // that much.
                final int wait = (int) Math.max(120, until - System.currentTimeMillis());
                sock.setSoTimeout(wait);
                DatagramPacket resp = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(resp);
                } catch (java.net.SocketTimeoutException e) {
                    break;
                }
                String body = new String(resp.getData(), 0, resp.getLength(), StandardCharsets.UTF_8).trim();
                // A reply must either pass looksLikeAto or mention "ip". Other datagrams on the
                // port are skipped without ending the wait.
                if (!looksLikeAto(body) && !body.contains("ip")) continue;
                String ip = resp.getAddress() != null ? resp.getAddress().getHostAddress() : "";
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"ip\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
                // An "ip" field in the reply overrides the sender address. This allows a reply
                // relayed from another host.
                if (m.find()) ip = m.group(1);
                // The first dotted-quad outside 192.168.4.x ends the search. Later replies are not
                // read.
                if (ip != null && ip.matches("\\d{1,3}(?:\\.\\d{1,3}){3}") && !ip.startsWith("192.168.4.")) return ip;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        } finally {
            // The socket is closed on every path, including timeout and exceptions.
            if (sock != null) try { sock.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * SoftAP 연결 중이 아니면 바인드 보류 플래그를 풀고, 집 Wi-Fi에 다시 바인드.
     */
    @PluginMethod
    public void prepareHomeLan(PluginCall call) {
        new Thread(() -> {
            try {
                // Bind holds are only released when no SoftAP request or connection is running, so
                // an in-progress setup keeps its binding.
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
                    // The STA address is read from the SoftAP before any rebinding to home Wi-Fi.
                    String staFromAp = staIpFromSoftAp();
                    // Outside a setup flow, both holds are cleared. During setup, the phone
                    // rebinds only if holdSoftApBind is not set.
                    if (!softApRequestInFlight && !connecting) {
                        MainActivity.pauseWifiBind = false;
                        MainActivity.holdSoftApBind = false;
                        rebindHomeWifi();
                    } else if (!MainActivity.holdSoftApBind) {
                        MainActivity.pauseWifiBind = false;
                        rebindHomeWifi();
                    }
                    Network net = wifiHome();
                    // The fastest path is to probe the address the device itself reported on the
                    // SoftAP.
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
                            // Names ending in .local are retried without a network binding, so the
                            // default resolver is used.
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
                    // This is a shorter second broadcast on the default network, for when the
                    // bound network gives no reply.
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
                    java.util.List<String> pref = homePrefixes(getContext());
                    // Without a home /24 there is nothing to scan. If the SoftAP reported an
                    // address, it is shown so the user knows the device joined.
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
                        // Each prefix gets its own pool of 12 workers probing hosts .1 to .254.
                        // The first hit wins through compareAndSet.
                        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(12);
                        for (int i = 1; i <= 254; i++) {
                            final String px = prefix;
                            final int octet = i;
                            pool.execute(() -> {
                                if (found.get() != null) return;
                                String hit = probeAtoBase(net, "http://" + px + "." + octet);
                                if (hit == null && net != null) hit = probeAtoBase(null, "http://" + px + "." + octet);
                                if (hit != null) found.compareAndSet(null, hit);
                            });
                        }
                        // The 14 s budget applies per prefix and is polled every 120 ms.
                        // shutdownNow then interrupts probes still running.
                        long until = System.currentTimeMillis() + 14000;
                        while (found.get() == null && System.currentTimeMillis() < until) {
                            try { Thread.sleep(120); } catch (InterruptedException e) { break; }
                        }
                        pool.shutdownNow();
                    }
                    String base = found.get();
                    if (base == null) {
                        try {
                            // If the SoftAP still answers "ok" after a failed scan, the device has
                            // fallen back to its setup network.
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
                    // The scan only proves a host responds. The status body is fetched separately,
                    // first on the bound network and then on the default one.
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
                Network net = wifiHome();
                java.util.ArrayList<String> tried = new java.util.ArrayList<>();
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
                    // The centre is the first usable hint even if it repeats. The tried list stops
                    // any address being probed twice.
                    if (centerHint == null) centerHint = raw;
                    if (tried.contains(raw)) continue;
                    tried.add(raw);
                    String status = null;
                    // Hints get 1.5 s each. Neighbours in the sweep get 700 ms.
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
                    java.util.regex.Matcher cm = java.util.regex.Pattern
                        .compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\.(\\d{1,3})").matcher(centerHint);
                    if (cm.find()) {
                        String scanPrefix = cm.group(1);
                        int center = Integer.parseInt(cm.group(2));
                        // The sweep alternates below and above the centre at growing distance. For
                        // centre 100 the order is 99, 101, 98, 102 … 70, 130.
                        for (int delta = 1; delta <= 30; delta++) {
                            for (int sign = -1; sign <= 1; sign += 2) {
                                int k = center + sign * delta;
                                // Hosts .0, .1 and .255 are never probed.
                                if (k < 2 || k > 254) continue;
                                String base = "http://" + scanPrefix + "." + k;
                                if (tried.contains(base)) continue;
                                tried.add(base);
                                String status = null;
                                try {
                                    try { status = atoHomeGet(net, base + "/json", 700); }
                                    catch (Exception ignored) {}
                                } catch (Exception ignored) {}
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
        // API 33 and above use the alias that also requests NEARBY_WIFI_DEVICES. Older versions
        // request location only.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? "wifiScanNearby"
            : "wifiScanLegacy";
    }

    private boolean hasWifiScanPermission() {
        return getPermissionState(wifiScanPermAlias()) == PermissionState.GRANTED;
    }

    private void requestWifiScanPermission(PluginCall call, String callbackMethod) {
        requestPermissionForAlias(wifiScanPermAlias(), call, callbackMethod);
    }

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

    @PermissionCallback
    private void onEnsureWifiPerms(PluginCall call) {
        JSObject o = new JSObject();
        // The state is re-read after the prompt because the user may grant only part of the alias.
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
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            if (getActivity() != null) {
                getActivity().startActivity(i);
            } else {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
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

}
