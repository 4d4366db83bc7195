package com.company.AJAQUA;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@CapacitorPlugin(
  name = "AjaquaSetup",
  permissions = {
    @Permission(
      alias = "wifiScanLegacy",
      strings = {
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
      }
    ),
    @Permission(
      alias = "wifiScanNearby",
      strings = {
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.NEARBY_WIFI_DEVICES",
      }
    ),
  }
)
public class AjaquaSetupPlugin extends Plugin {

    // Used only by atoHomeGet.
    private final Object atoHomeLock = new Object();

    private boolean networkSsidIsRodi(NetworkCapabilities caps) {
        // getTransportInfo exists only from API 29, so older devices never match by SSID.
        if (caps == null || Build.VERSION.SDK_INT < 29) return false;
        try {
            Object ti = caps.getTransportInfo();
            if (!(ti instanceof WifiInfo)) return false;
            String ssid = ((WifiInfo) ti).getSSID();
            if (ssid == null) return false;
            // getSSID returns the name wrapped in double quotes, which must be removed before
            // comparing.
            ssid = ssid.replace("\"", "").trim();
            return "AJ-AQUA-RODI".equalsIgnoreCase(ssid);
        } catch (Exception ignored) {
            return false;
        }
    }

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
            // Any one of these hints is enough to allow the fallbacks below. Without a hint, a
            // Wi-Fi network that has no 192.168.4 address, gateway or matching SSID is never
            // returned.
            boolean rodiHint = isRodiSoftApSsid() || dhcpLooksSoftAp() || wifiIpLooksSoftAp();
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                wifiCount++;
                fallbackSingleWifi = n;
                String ipPref = ipv4Prefix(cm, n);
                if ("192.168.4".equals(ipPref)) {
                    best = n;
                    // An own address in 192.168.4 is conclusive, so the scan stops at the first
                    // one.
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
            // Priority is own address in 192.168.4 first, then a 192.168.4 gateway, then the SSID.
            // The no-internet and last-seen Wi-Fi fallbacks apply only when rodiHint is set.
            if (best != null) return best;
            if (byRoute != null) return byRoute;
            if (bySsid != null) return bySsid;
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
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            Network internetWifi = null;
            Network anyHome = null;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                String p = ipv4Prefix(cm, n);
                // SoftAP links are excluded. A network whose prefix cannot be read returns null
                // here and still counts as home.
                if ("192.168.4".equals(p)) continue;
                anyHome = n;
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    internetWifi = n;
                }
            }
            // If several networks match, the last one enumerated wins. An internet-capable network
            // beats one without internet.
            return internetWifi != null ? internetWifi : anyHome;
        } catch (Exception e) { return null; }
    }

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
        // Tests the text right after "//" without parsing the URL. "//172.2" covers 172.20 through
        // 172.29.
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
        // Holds atoHomeLock so that only one home-LAN GET through this method is in flight at a
        // time.
        synchronized (atoHomeLock) {
            return httpGetOn(net, url, ms);
        }
    }

    private static String httpGetOn(Network net, String url, int ms) throws Exception {
        URL u = new URL(url);
        // With a null net the request follows the process default routing instead of a chosen
        // network.
        HttpURLConnection c = net != null
            ? (HttpURLConnection) net.openConnection(u)
            : (HttpURLConnection) u.openConnection();
        try {
            c.setConnectTimeout(ms); c.setReadTimeout(ms); c.setInstanceFollowRedirects(true);
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Cache-Control", "no-cache");
            int code = c.getResponseCode();
            // Any non-2xx status becomes an exception carrying "HTTP <code>".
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
    private static String httpGetRaw(String url, int ms) throws Exception {
        return httpGetOn(null, url, ms);
    }

    private static boolean port80(Network net, String host, int ms) {
        Socket s = null;
        try {
            s = net != null ? net.getSocketFactory().createSocket() : new Socket();
            // Uses a fixed 500 ms connect timeout, and any failure reports the port as closed.
            s.connect(new InetSocketAddress(host, 80), 500);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (s != null) try { s.close(); } catch (Exception ignored) {}
        }
    }

    private static boolean looksLikeAto(String body) {
        if (body == null) return false;
        // The product "rodi" check runs first, so a RO/DI body is never taken for an ATO even if
        // it carries ATO-like words. Both spacing variants are matched because this is a text
        // search, not JSON parsing.
        if (body.contains("\"product\":\"rodi\"") || body.contains("\"product\": \"rodi\"")) return false;
        if (body.contains("\"product\":\"ato\"") || body.contains("\"product\": \"ato\"")) return true;
        return body.contains("\"lowIn\"") || body.contains("\"highIn\"") || body.contains("\"lowOut\"")
            || body.contains("물안") || body.contains("물밖") || body.contains("대기중");
    }

    private static boolean looksLikeRodi(String body) {
        // Bodies shorter than 8 characters are rejected outright.
        if (body == null || body.length() < 8) return false;
        // Any body that looksLikeAto accepts is rejected here. That function already returns false
        // whenever either product "rodi" form is present.
        if (looksLikeAto(body)) {
            if (!body.contains("\"product\":\"rodi\"")) return false;
        }
        // ATO sensor keys reject the body even when it also declares product "rodi".
        if (body.contains("\"lowIn\"") || body.contains("\"highIn\"") || body.contains("\"lowOut\"")) return false;
        return body.contains("\"product\":\"rodi\"") || body.contains("\"product\": \"rodi\"")
            || body.contains("\"channels\"") || body.contains("\"tds\"");
    }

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
                        // Skips SoftAP addresses because only the home LAN is searched here.
                        if (h == null || h.contains("192.168.4.")) continue;
                        if (!h.startsWith("http")) h = "http://" + h;
                        h = h.replaceAll("/+$", "");
                        // tried is shared by the hint, preferred and sweep phases, so each base
                        // URL is requested at most once per call.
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
                // Sets the sweep centre to .100 when the phone's last octet cannot be parsed.
                int selfLast = 100;
                if (ip != null && ip.contains(".")) {
                    int last = ip.lastIndexOf('.');
                    prefix = ip.substring(0, last);
                    try { selfLast = Integer.parseInt(ip.substring(last + 1)); } catch (Exception ignored) {}
                }
                // Falls back to the home network's own address when the Wi-Fi IP is unavailable.
                if (prefix == null && home != null) {
                    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    prefix = ipv4Prefix(cm, home);
                }
                if (prefix == null) {
                    call.reject("집 WiFi에서 RO/DI를 찾지 못했습니다.");
                    return;
                }
                if ("192.168.4".equals(prefix)) {
                    call.reject("집 WiFi에서 RO/DI를 찾지 못했습니다.");
                    return;
                }

                // These last octets are tried before the sweep, with a shorter 700 ms timeout than
                // the hints get.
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
                // Sweeps outward from the phone's own last octet, lower side first. With a phone
                // at .57 the order is .56, .58, .55, .59 and so on. Addresses outside 2..254 are
                // skipped, so this is at most 80 hosts.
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
        JSArray hintArr = call.getArray("hints");
        new Thread(() -> {
            try {
                try {
                    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Passing null removes any process-wide network binding, so later requests
                    // without an explicit Network use the system default route.
                    if (cm != null) cm.bindProcessToNetwork(null);
                } catch (Exception ignored) {}
                MainActivity.pauseWifiBind = false;
                MainActivity.holdSoftApBind = false;
                Log.i("AjaquaSetup", "locateRodiHome unbound leftover SoftAP");
                String homeIp = wifiIpString();
                // A missing, 0.x or SoftAP address means the phone is not on the home LAN yet.
                if (homeIp == null || homeIp.startsWith("0.") || homeIp.startsWith("192.168.4.")) {
                    Log.i("AjaquaSetup", "locateRodiHome skip ip=" + homeIp);
                    call.reject("no-home-ip");
                    return;
                }
                Network home = wifiHome();
                ArrayList<String> tried = new ArrayList<>();
                // Hints are probed before the neighbourhood of the phone, and both phases share
                // tried.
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
        // Rejects inputs under 7 characters as well as SoftAP addresses. All trailing slashes are
        // stripped below.
        if (h.length() < 7 || h.contains("192.168.4.")) return null;
        if (!h.startsWith("http")) h = "http://" + h;
        while (h.endsWith("/")) h = h.substring(0, h.length() - 1);
        return h;
    }

    private boolean rodiStatusIsRodi(Network home, String base, int ms) {
        String json = rodiStatusBody(home, base, ms);
        if (json == null) return false;
        // Rejects a body that looks like an ATO unless it has the compact product "rodi" marker.
        if (looksLikeAto(json) && !json.contains("\"product\":\"rodi\"")) return false;
        return looksLikeRodi(json);
    }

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
        // Enforces a 200 ms floor: ms of 50 gives 200, and ms of 900 gives 900.
        final int waitMs = Math.max(200, ms);
        // Closes the socket after waitMs even if connect ignores its own timeout. A connect still
        // in progress then fails and the method returns false. The thread is a daemon, so it never
        // keeps the process alive.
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
        if (timeout < 500) timeout = 500;
        // Clamps the timeout to 500..20000 ms for SoftAP URLs and 500..15000 ms otherwise. For
        // example, 30000 becomes 20000 and 100 becomes 500.
        final int ms = Math.min(timeout,
            url != null && url.contains("192.168.4.") ? 20000 : 15000);
        final String reqUrl = url;
        final String reqBody = body == null ? "{}" : body;
        // Network I/O is not allowed on Android's main thread, so the request runs on its own
        // thread.
        new Thread(() -> {
            try {
                String data = httpPostWithFallbacks(reqUrl, reqBody, ms);
                JSObject out = new JSObject();
                // A resolved call always reports status 200. HTTP failures reach the caller as
                // rejections.
                out.put("status", 200);
                out.put("data", data);
                call.resolve(out);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "post fail");
            }
        }).start();
    }

}
