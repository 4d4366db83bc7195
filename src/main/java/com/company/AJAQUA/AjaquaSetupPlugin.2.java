package com.company.AJAQUA;
import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "AjaquaSetup", permissions = {
  @Permission(alias = "wifiScanLegacy", strings = {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
  }),
  @Permission(alias = "wifiScanNearby", strings = {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.NEARBY_WIFI_DEVICES,
  }),
})
public class AjaquaSetupPlugin extends Plugin {
  private final Handler main = new Handler(Looper.getMainLooper());

  /** Single-thread lane for LAN (non-SoftAP) httpGet requests. */
  private final ExecutorService atoHomeLane = Executors.newSingleThreadExecutor();

  private volatile Network softApSpecifierNetwork;

  private volatile Network rodiSoftApNetwork;
  private boolean expectRodi;
  private volatile boolean softApGotAvailable = false;

  /** 192.168.4.1:80 TCP 연결 확인. */
  private boolean softApTcpOk(Network net) {
    if (net == null) return false;
    try {
      // The socket comes from the network's own factory, so it goes over that network rather than
      // the default route.
      Socket s = net.getSocketFactory().createSocket();
      s.connect(new InetSocketAddress("192.168.4.1", 80), 2000);
      s.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** 지정한 네트워크에서 SoftAP 응답 확인 (RODI 기대 시 ATO 응답은 제외). */
  private String pingSoftApOnNetwork(Network net0) {
    // With no network given, the last accepted SoftAP network is used.
    Network net = net0 != null ? net0 : softApSpecifierNetwork;
    if (net == null) return null;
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
          // In RODI mode, a reply that identifies itself as ATO is skipped, so an ATO SoftAP is
          // never taken for RODI.
          if (low.contains("\"product\":\"ato\"") || low.contains("\"product\": \"ato\"")) continue;
          if (low.contains("\"product\":\"rodi\"") || low.contains("\"product\": \"rodi\"")
              || low.contains("\"ok\":true") || low.contains("\"ok\": true")
              || low.contains("\"ping\""))
            return data;
        } catch (Exception ignored) {}
      }
      return null;
    }
    // Outside RODI mode, a plain TCP connect to port 80 is enough, and a fixed {"ok":true} is
    // returned.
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

  private Runnable connectTimeoutRunnable;
  private int softApRetryCount = 0;

  private boolean settled = false;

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

  private boolean networkLooksLikeSoftAp(Network net, NetworkCapabilities caps) {
    if (net == null || caps == null) return false;
    if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return false;
    String ssid = currentSsid();
    // An SSID match decides first, and the ATO and RODI SSIDs exclude each other depending on
    // expectRodi. Only when the SSID is unknown or matches neither do address and capability
    // checks apply.
    if (expectRodi) {
      if (ssid != null && isAtoAp(ssid)) return false;
      if (ssid != null && "AJ-AQUA-RODI".equalsIgnoreCase(ssid)) return true;
    } else {
      if (ssid != null && "AJ-AQUA-RODI".equalsIgnoreCase(ssid)) return false;
      if (ssid != null && isAtoAp(ssid)) return true;
    }
    boolean localOnly = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    String ip = softApIpOn(net);
    // A 192.168.4.x address or a network without internet counts as SoftAP. A 192.168.45., 10.0.
    // or 172. link is treated as a home network.
    if (ip != null && ip.startsWith("192.168.4.")) return true;
    if (localOnly) return true;
    String link = linkSummary(net);
    if (link.contains("192.168.4.")) return true;
    if (link.contains("192.168.45.")) return false;
    if (link.contains("10.0.") || link.contains("172.")) return false;
    return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  private void onSoftApNetworkReady(Network net, String ssidOrPrefix) {
    // Only the first accepted network is handled, and nothing after the call has settled.
    if (settled || softApGotAvailable) return;
    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities caps = cm != null ? cm.getNetworkCapabilities(net) : null;
    if (!networkLooksLikeSoftAp(net, caps)) {
      Log.w("AjaquaSetup", "SoftAP onAvailable ignored — home/internet net link=" + linkSummary(net));
      return;
    }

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
    // The pending connect timeout is cancelled before proceeding, so it cannot fire on a network
    // that has already been accepted.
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
    // The phone's current SSID is compared trimmed and case-insensitively.
    if (cur != null && "AJ-AQUA-RODI".equalsIgnoreCase(cur.trim())) return true;
    return expectRodi && (rodiSoftApNetwork != null || softApGotAvailable);
  }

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
    // Until the RODI SoftAP network has come up, 192.168.4.x requests are refused instead of being
    // sent on whatever network is current.
    if (url.contains("192.168.4.") && expectRodi && !softApGotAvailable) {
      call.reject("정수기 선택 창이 붙는 중입니다.");
      return;
    }
    // Timeouts are clamped to 300 ms at the low end, and capped at 20000 ms for SoftAP URLs or
    // 8000 ms otherwise. For example, 50 becomes 300, and 30000 becomes 20000 for 192.168.4.1.
    if (timeoutMs < 300) timeoutMs = 300;
    int httpTimeoutCap = (url != null && url.contains("192.168.4.")) ? 20000 : 8000;
    if (timeoutMs > httpTimeoutCap) timeoutMs = httpTimeoutCap;
    final int ms = timeoutMs;
    final String reqUrl = url;
    Runnable run = () -> {
      try {
        String out = httpGetWithFallbacks(reqUrl, ms);
        JSObject res = new JSObject();
        // Status is always 200 on success. Any failure arrives as a rejection.
        res.put("status", 200);
        res.put("data", out);
        call.resolve(res);
      } catch (Exception e) {
        call.reject(e.getMessage() != null ? e.getMessage() : "http fail");
      }
    };
    // LAN(비 SoftAP) 요청은 전용 스레드, 나머지는 개별 스레드
    if (isLanUrl(reqUrl) && !reqUrl.contains("192.168.4.")) {
      // LAN requests run one at a time on the single lane. SoftAP and other requests each get
      // their own thread.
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

  private void rodiHttp(PluginCall call, boolean isPost) {
    String url = call.getString("url");
    String body = call.getString("body", "{}");
    int timeoutMs = call.getInt("timeoutMs", isPost ? 8000 : 4000);
    if (url == null || url.length() < 8) {
      call.reject("url required");
      return;
    }
    if (isAtoDeviceUrl(url)) {
      call.reject("다른 SoftAP 주소에는 정수기 명령을 보내지 않습니다.");
      return;
    }
    final String bodyDone = body == null ? "{}" : body;
    // The timeout has a floor of 800 ms and no upper cap. GET sends no body even when one is
    // given.
    final int ms = Math.max(timeoutMs, 800);
    final String reqUrl = url;
    final boolean post = isPost;
    final String reqBody = bodyDone;
    new Thread(() -> {
      try {
        String out = httpRodiSend(reqUrl, post ? reqBody : null, ms, post);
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
    // "/api/" wins over "/json", so ".../api/json" still goes through.
    return url.contains("/json") && !url.contains("/api/");
  }

  /** SoftAP 주소는 전용 교환, 그 외는 바인딩 해제 후 홈 Wi-Fi 우선, 실패 시 기본 라우팅. */
  private String httpRodiSend(String url, String bodyOrNull, int ms, boolean isPost) throws Exception {
    if (url != null && url.contains("192.168.4.")) {
      return httpRodiSoftApExchange(url, bodyOrNull, ms, isPost);
    }
    // The SoftAP bind flags and the process binding are cleared before the house request, so it is
    // not routed into the SoftAP.
    MainActivity.holdSoftApBind = false;
    MainActivity.pauseWifiBind = false;
    try {
      ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) cm.bindProcessToNetwork(null);
    } catch (Exception ignored) {}
    Network home = wifiHome();
    String u = rodiResolveLocal(url, home);
    Exception last = null;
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
      // If both attempts fail, the home-network error is thrown in preference to the default-route
      // one.
      throw last != null ? last : e;
    }
  }

  /** 홈 네트워크 DNS → NSD → mDNS A 순으로 RODI 집 IP만 찾음. */
  private String rodiResolveLocal(String url, Network home) throws Exception {
    // Only URLs naming ajaqua-rodi.local are rewritten. Every occurrence is replaced with the
    // first house IP found by DNS, then NSD, then mDNS.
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
    if (host == null) host = rodiNsdIp(2000);
    if (host == null) host = rodiMdnsA("ajaqua-rodi.local", 1500);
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

  private String rodiNsdIp(int ms) {
    final String[] found = new String[1];
    final CountDownLatch done = new CountDownLatch(1);
    final NsdManager nsd = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
    if (nsd == null) return null;
    final NsdManager.DiscoveryListener[] ref = new NsdManager.DiscoveryListener[1];
    // The listener is kept in an array so the same instance can be handed to stopServiceDiscovery.
    ref[0] = new NsdManager.DiscoveryListener() {
      @Override public void onDiscoveryStarted(String t) {}
      @Override public void onDiscoveryStopped(String t) {}
      // A failed start releases the latch at once, so the wait does not run to the full timeout.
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
      // Waits at least 500 ms. Discovery is always stopped in finally, whether the wait ends by a
      // match, a failure or a timeout.
      done.await(Math.max(500, ms), TimeUnit.MILLISECONDS);
    } catch (Exception ignored) {
    } finally {
      try { nsd.stopServiceDiscovery(ref[0]); } catch (Exception ignored) {}
    }
    return found[0];
  }

  /** 집 Wi-Fi에서 mDNS A 조회 — 유니캐스트 DNS 대신 224.0.0.251:5353 멀티캐스트. */
  private String rodiMdnsA(String fqdn, int ms) {
    DatagramSocket sock = null;
    WifiManager.MulticastLock ml = null;
    try {
      WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wm != null) {
        // The lock is not reference counted, so the single release in finally frees it however
        // acquire went.
        ml = wm.createMulticastLock("rodi-mdns");
        ml.setReferenceCounted(false);
        ml.acquire();
      }
      byte[] q = rodiMdnsQuery(fqdn);
      sock = new DatagramSocket();
      Network home = wifiHome();
      // Binding to home Wi-Fi keeps the query off the SoftAP and cellular links. With no home
      // network, the default route is used.
      if (home != null) home.bindSocket(sock);
      // The socket timeout is at least 400 ms, so a ms below 400 can still block one receive for
      // 400 ms.
      sock.setSoTimeout(Math.max(400, ms));
      InetAddress group = InetAddress.getByName("224.0.0.251");
      sock.send(new DatagramPacket(q, q.length, group, 5353));
      // Replies longer than 700 bytes are truncated and may not parse.
      byte[] buf = new byte[700];
      long deadline = System.currentTimeMillis() + ms;
      // Unrelated mDNS traffic is skipped until the deadline passes or a receive times out.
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

  // Builds a single-question mDNS query: a 12-byte header with only QDCOUNT set to 1,
  // length-prefixed labels, a zero terminator, then QTYPE 1 (A) and class 0x8001 (IN with the
  // unicast-response bit). For "ajaqua-rodi.local": len = 1 + 12 + 6 = 19, so the array is 12 + 19
  // + 4 = 35 bytes. Labels must be ASCII and under 64 characters.
  private static byte[] rodiMdnsQuery(String fqdn) {
    String[] parts = fqdn.split("\\.");
    int len = 1;
    for (String s : parts) len += s.length() + 1;
    byte[] out = new byte[12 + len + 4];
    int i = 0;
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
    out[i++] = 0; out[i++] = 1;
    out[i++] = (byte) 0x80; out[i++] = 1;
    return out;
  }

  private static String rodiMdnsAnswer(byte[] d, int n) {
    if (d == null || n < 12) return null;
    // ANCOUNT sits in header bytes 6-7. With no answers, there is nothing to read.
    int an = ((d[6] & 0xff) << 8) | (d[7] & 0xff);
    if (an < 1) return null;
    int i = 12;
    // 질문 레코드 1개(이름 + type/class)를 건너뜀
    i = rodiMdnsSkipName(d, n, i);
    if (i < 0 || i + 4 > n) return null;
    i += 4;
    // Each answer record has a name followed by 10 fixed bytes: type, class, TTL and RDLENGTH. A
    // negative index from rodiMdnsSkipName, or a length that runs past n, ends parsing with null.
    for (int a = 0; a < an && i + 10 < n; a++) {
      i = rodiMdnsSkipName(d, n, i);
      if (i < 0 || i + 10 > n) return null;
      int type = ((d[i] & 0xff) << 8) | (d[i + 1] & 0xff);
      int rdlen = ((d[i + 8] & 0xff) << 8) | (d[i + 9] & 0xff);
      i += 10;
      if (i + rdlen > n) return null;
      // Only a 4-byte A record that passes rodiHouseIp is returned. Other records, and A records
      // for SoftAP addresses, are stepped over.
      if (type == 1 && rdlen == 4) {
        String ip = (d[i] & 0xff) + "." + (d[i + 1] & 0xff) + "." + (d[i + 2] & 0xff) + "." + (d[i + 3] & 0xff);
        if (rodiHouseIp(ip)) return ip;
      }
      i += rdlen;
    }
    return null;
  }
}
