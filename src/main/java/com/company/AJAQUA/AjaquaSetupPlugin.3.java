package com.company.AJAQUA;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.util.Log;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(
    name = "AjaquaSetup",
    permissions = {
        @Permission(
            alias = "wifiScanLegacy",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        ),
        @Permission(
            alias = "wifiScanNearby",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                "android.permission.NEARBY_WIFI_DEVICES"
            }
        )
    }
)
public class AjaquaSetupPlugin extends Plugin {

    private boolean expectRodi;
    // The volatile fields are written by HTTP paths and may be read from other threads without the
    // lock.
    private volatile Network rodiSoftApNetwork;
    private ConnectivityManager.NetworkCallback rodiSpecifierCb;
    private volatile Network softApSpecifierNetwork;
    private final Object softApHttpLock = new Object();
    private volatile boolean softApGotAvailable = false;
    private volatile boolean softApRequestInFlight = false;

    /** mDNS 이름 필드를 건너뛴 다음 위치 (압축 포인터는 2바이트), 실패 시 -1. */
    private static int rodiMdnsSkipName(byte[] buf, int len, int i) {
        // Walks one DNS name; the guard caps it at 20 labels so a malformed or looping packet
        // cannot spin forever. Example: bytes 3,'f','o','o',0 from index 0 jump to index 4, read
        // the zero terminator and return 5.
        int guard = 0;
        while (i < len && guard++ < 20) {
            int lab = buf[i] & 0xFF;
            if (lab == 0) return i + 1;
            // The top two bits set mark a compression pointer, which is always two bytes and ends
            // the name, so the target is not followed.
            if ((lab & 0xC0) == 0xC0) return i + 2;
            i += lab + 1;
        }
        // Returned when the name runs past len or exceeds the label guard; callers must treat -1
        // as a parse failure.
        return -1;
    }

    private String httpRodiSoftApExchange(String url, String body, int ms, boolean post) throws Exception {
        // Shares softApHttpLock with the GET and POST fallback paths, so only one SoftAP exchange
        // runs at a time.
        synchronized (softApHttpLock) {
            return httpRodiSoftApExchangeUnlocked(url, body, ms, post);
        }
    }

    /**
     * RO/DI SoftAP(192.168.4.x) GET/POST.
     */
    private String httpRodiSoftApExchangeUnlocked(String url, String body, int ms, boolean post) throws Exception {
        if (post) {
            // Both flags are raised before the first attempt and are not cleared by this method,
            // even when every attempt fails.
            MainActivity.pauseWifiBind = true;
            MainActivity.holdSoftApBind = true;
            // SoftAP POSTs wait at least 8000 ms; the GET path below waits at least 4000 ms.
            int softMs = Math.max(ms, 8000);
            Exception last = null;
            // The insertion-ordered set tries each network once, in preference order: the one
            // holding a SoftAP address, the live SoftAP, the cached ones, then every Wi-Fi
            // network.
            java.util.LinkedHashSet<Network> tried = new java.util.LinkedHashSet<>();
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
                    android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                    if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
                        tried.add(n);
                    }
                }
            }
            for (Network n : tried) {
                if (n == null) continue;
                try {
                    String data = httpPostOn(n, url, body, softMs);
                    // A body that looks like an ATO device means the wrong SoftAP answered; the
                    // network is neither cached nor bound, and the next candidate is tried.
                    if (data != null && isAtoSoftApBody(data)) {
                        last = new Exception("다른 SoftAP — 정수기 전송 금지");
                        continue;
                    }
                    rodiSoftApNetwork = n;
                    softApSpecifierNetwork = n;
                    keepSoftApBound(n);
                    return data;
                } catch (Exception e) {
                    last = e;
                    String em = e.getMessage() != null ? e.getMessage() : "";
                    // On these socket errors the network is dropped from both caches, so the next
                    // call does not prefer it again.
                    if (em.contains("ENONET") || em.contains("EPERM")) {
                        if (n.equals(rodiSoftApNetwork)) rodiSoftApNetwork = null;
                        if (n.equals(softApSpecifierNetwork)) softApSpecifierNetwork = null;
                    }
                }
            }
            // Rethrows the last failure, or a generic error when no network could be tried.
            throw last != null ? last : new Exception("정수기 SoftAP(192.168.4.1) 응답 없음");
        }
        int softMs = Math.max(ms, 4000);
        Exception last = null;
        java.util.LinkedHashSet<Network> tried = new java.util.LinkedHashSet<>();
        Network byIp = findNetworkWithSoftApIp();
        if (byIp != null) tried.add(byIp);
        Network live = wifiSoftAp();
        if (live != null) tried.add(live);
        if (rodiSoftApNetwork != null) tried.add(rodiSoftApNetwork);
        if (softApSpecifierNetwork != null) tried.add(softApSpecifierNetwork);
        // Fails fast when no candidate exists, before any request is made.
        if (tried.isEmpty()) {
            throw new Exception("정수기 SoftAP 망이 없습니다. AJ-AQUA-RODI에 연결된 뒤 다시 시도해 주세요.");
        }
        final boolean onRodiAp = "AJ-AQUA-RODI".equalsIgnoreCase(currentSsid() == null ? "" : currentSsid().trim());
        for (Network n : tried) {
            if (n == null) continue;
            String ip = softApIpOn(n);
            boolean keptRodiNet = onRodiAp
                    && (n.equals(rodiSoftApNetwork) || n.equals(softApSpecifierNetwork));
            // Networks without a 192.168.4.x address are skipped unless the phone is on the
            // AJ-AQUA-RODI SSID and the network is one already cached for it.
            if ((ip == null || !ip.startsWith("192.168.4.")) && !keptRodiNet) continue;
            try {
                if (!post) {
                    String data = httpGetOn(n, url, softMs);
                    // An empty body counts as a failure here, so the loop moves on to the next
                    // network.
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

    private static boolean isAtoSoftApBody(String body) {
        if (body == null) return false;
        // The rodi marker is checked first, so a rodi body that happens to contain ATO keys is
        // still accepted. Only the no-space and one-space spellings match; other whitespace falls
        // through to the key checks.
        if (body.contains("\"product\":\"rodi\"") || body.contains("\"product\": \"rodi\"")) return false;
        if (body.contains("\"product\":\"ato\"") || body.contains("\"product\": \"ato\"")) return true;
        // ATO 전용 키
        return body.contains("\"lowIn\"") || body.contains("\"highIn\"")
                || body.contains("\"lowOut\"")
                || body.contains("물안") || body.contains("물밖");
    }

    // Unregister errors are ignored, and the field is cleared regardless, so the callback is not
    // unregistered twice.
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
        // SoftAP detection is a substring test on the whole URL, not only the host.
        boolean softAp = reqUrl != null && reqUrl.contains("192.168.4.");
        if (softAp) {
            synchronized (softApHttpLock) {
                return httpGetWithFallbacksUnlocked(reqUrl, ms);
            }
        }
        return httpGetWithFallbacksUnlocked(reqUrl, ms);
    }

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
        int softMs = Math.max(ms, softAp ? 4000 : 2500);
        Exception last = null;
        Network preferred = softAp
                ? softApNetworkPreferred()
                : (isLanUrl(reqUrl) ? networkForUrl(reqUrl) : null);
        if (preferred != null) {
            try {
                String body = (!softAp && isLanUrl(reqUrl))
                        ? atoHomeGet(preferred, reqUrl, softMs)
                        : httpGetOn(preferred, reqUrl, softMs);
                // Binding is skipped while a RO/DI request is in flight and no network has been
                // reported available yet.
                if (softAp && !(expectRodi && softApRequestInFlight && !softApGotAvailable)) {
                    keepSoftApBound(preferred);
                }
                return body;
            } catch (Exception e) {
                last = e;
            }
        }
        // If a preferred network was tried, its error wins over the default-route error. With no
        // preferred network, the default-route error propagates directly.
        if (!softAp && isLanUrl(reqUrl)) {
            // LAN 요청은 기본 라우팅으로 한 번 더 시도 후 종료
            if (preferred == null) {
                return atoHomeGet(null, reqUrl, softMs);
            }
            try {
                return atoHomeGet(null, reqUrl, softMs);
            } catch (Exception e2) {
                throw last != null ? last : e2;
            }
        }
        // URLs that are neither SoftAP nor LAN get no fallback beyond the preferred attempt.
        if (!softAp && !isLanUrl(reqUrl)) throw last != null ? last : new Exception("http fail");
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            for (Network n : cm.getAllNetworks()) {
                android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
                    // The preferred network already failed above and is not retried.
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
        } catch (Exception e7) {
            throw last != null ? last : e7;
        }
    }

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
        // Only SoftAP POSTs get the 8000 ms floor; other POSTs use the caller's timeout as given.
        int softMs = softAp ? Math.max(ms, 8000) : ms;
        Exception last = null;
        if (softAp) {
            MainActivity.pauseWifiBind = true;
            MainActivity.holdSoftApBind = true;
        }
        Network preferred = softAp ? softApNetworkPreferred() : (isLanUrl(reqUrl) ? networkForUrl(reqUrl) : null);
        if (preferred != null) {
            try {
                String body = httpPostOn(preferred, reqUrl, reqBody, softMs);
                // A preferred SoftAP success only updates the caches. A non-SoftAP success binds
                // the process to that network.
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
                    if (em.contains("ENONET") || em.contains("EPERM")) {
                        // Unlike the later loop, both caches are cleared here whatever network
                        // they hold.
                        rodiSoftApNetwork = null;
                        softApSpecifierNetwork = null;
                    }
                }
            }
        }
        if (!softAp && !isLanUrl(reqUrl)) throw last != null ? last : new Exception("http fail");
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            java.util.LinkedHashSet<Network> tried = new java.util.LinkedHashSet<>();
            if (preferred != null) tried.add(preferred);
            Network liveAp = softAp ? wifiSoftAp() : null;
            if (liveAp != null) tried.add(liveAp);
            for (Network n : cm.getAllNetworks()) {
                android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
                    tried.add(n);
                }
            }
            for (Network n : tried) {
                if (n == null) continue;
                try {
                    String body = httpPostOn(n, reqUrl, reqBody, softMs);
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
        // Last try on default routing for LAN URLs; its exception propagates unchanged.
        return httpPostOn(null, reqUrl, reqBody, softMs);
    }

    private static String httpPostOn(Network net, String url, String reqBody, int ms) throws Exception {
        URL u = new URL(url);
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
            
            // A null body is sent as an empty JSON object.
            String data = reqBody == null ? "{}" : reqBody;
            byte[] b = data.getBytes(StandardCharsets.UTF_8);
            conn.getOutputStream().write(b);
            
            int code = conn.getResponseCode();
            // For status 400 and above the error stream is read; it may be null, which leaves the
            // body empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (in != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
            }
            // Any non-2xx status throws after reading, and the response body is discarded.
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            return sb.toString();
        } finally {
            // Disconnects on every path, including timeouts and thrown status errors.
            conn.disconnect();
        }
    }

    private void keepSoftApBound(Network n) {
        if (n == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            // The pause flag is set before binding; a null network is a no-op and bind failures
            // are swallowed.
            MainActivity.pauseWifiBind = true;
            cm.bindProcessToNetwork(n);
        } catch (Exception ignored) {}
    }

    private Network networkForUrl(String url) {
        if (url != null && url.contains("192.168.4.")) {
            return softApNetworkPreferred();
        }
        return wifiHome();
    }

    private Network softApNetworkPreferred() {
        // A live SoftAP network overwrites both caches. Otherwise the cached networks are used,
        // then whatever wifiSoftAp returns.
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
            // Returns an empty string on failure, never null.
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

}
