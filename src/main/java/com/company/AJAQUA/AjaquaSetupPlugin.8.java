package com.company.AJAQUA;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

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
                Manifest.permission.NEARBY_WIFI_DEVICES
            }
        )
    }
)
public class AjaquaSetupPlugin extends Plugin {
  private final Handler main = new Handler(Looper.getMainLooper());

  private volatile boolean softApGotAvailable = false;
  private volatile long softApPingGen = 0;
  private boolean settled = false;
  /** RO/DI lane active — enables extra DHCP/link diagnostics */
  private boolean expectRodi = false;
  private volatile Network softApSpecifierNetwork;
  private volatile Network rodiSoftApNetwork;
  /** Prevent overlapping RO/DI ping workers. */
  private volatile boolean rodiHttpPingInFlight = false;

  /**
   * Waits for a SoftAP IPv4 address, then (outside the RO/DI lane) pings the device over HTTP
   * before finishing with success or an error.
   */
  private void waitPingThenOk(Network network, String ssid) {
    // Each call bumps the generation, and every checkpoint below compares against it, so an older
    // worker quits as soon as a newer call starts.
    final long seq = ++softApPingGen;
    final String ssidCopy = ssid;
    new Thread(() -> {
      // The lane is read once, so switching lanes mid-run cannot change the retry budget or mix
      // lane rules within one worker.
      final boolean laneRodi = expectRodi;
      if (laneRodi) {
        // Only the RO/DI lane is single-flight; a second RO/DI call returns here without posting
        // any finish, leaving the running worker to settle.
        if (rodiHttpPingInFlight) {
          Log.i("AjaquaSetup", "waitPing skipped — ping already running");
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
            // Binding failures are swallowed so the IP wait and HTTP probes still run unbound.
            keepSoftApBound(bindNw);
          }
        } catch (Exception ignored) {
        }
        // RO/DI: wait for IPv4 only — do not hammer HTTP.
        // ATO / legacy: require /api/ping or /wifi/status before finish.
        boolean hasIp = false;
        // Budget is about 60 s for RO/DI (120 × 500 ms) and about 12 s otherwise (40 × 300 ms).
        int tries = laneRodi ? 120 : 40;
        int sleepMs = laneRodi ? 500 : 300;
        for (int i = 0; i < tries; i++) {
          if (seq != softApPingGen) return;
          if (settled) return;
          // Picks up the SoftAP network once it appears and records it for later RO/DI use.
          if (bindNw == null) {
            Network fresh = wifiSoftAp();
            if (fresh != null) {
              bindNw = fresh;
              softApSpecifierNetwork = fresh;
              if (laneRodi) rodiSoftApNetwork = fresh;
              keepSoftApBound(bindNw);
            }
          }
          String ip = softApIpOn(bindNw);
          // An address counts only inside 192.168.4.x; otherwise the Wi-Fi interface address is
          // tried when it looks like SoftAP.
          if (ip == null || !ip.startsWith("192.168.4.")) {
            if (wifiIpLooksSoftAp()) ip = wifiIpString();
          }
          if (ip != null && ip.startsWith("192.168.4.")) {
            hasIp = true;
            Log.i("AjaquaSetup", "SoftAP IP ready=" + ip);
            break;
          }
          // Logs every 10th try, about every 5 s in the RO/DI lane.
          if (laneRodi && i % 10 == 0) {
            Log.i("AjaquaSetup", "RODI SoftAP wait DHCP w=" + i + " ssid=" + currentSsid()
                + " ip=" + wifiIpString() + " dhcp=" + dhcpGatewayString());
          }
          try { Thread.sleep(sleepMs); } catch (InterruptedException ignored) {}
        }

        // Rechecked after the loop because a newer call or a settled result may have arrived
        // during the last sleep.
        if (seq != softApPingGen) return;
        if (settled) return;

        // Re-reads the address for logging, and can still set hasIp if it showed up after the last
        // try.
        String ip0 = softApIpOn(bindNw);
        if ((ip0 == null || !ip0.startsWith("192.168.4.")) && wifiIpLooksSoftAp()) {
          ip0 = wifiIpString();
          if (ip0 != null && ip0.startsWith("192.168.4.")) {
            hasIp = true;
          }
        }

        Log.i("AjaquaSetup", "SoftAP ping start hasIp=" + hasIp + " ip=" + ip0
            + " dhcp=" + dhcpGatewayString() + " laneRodi=" + laneRodi + " ssid=" + currentSsid());

        if (!hasIp) {
          if (laneRodi) {
            String ssNow = currentSsid();
            // Already on the RO/DI SSID without DHCP: reports an error rather than retrying, so
            // the join is not torn down and redone.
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
          Log.i("AjaquaSetup", "RODI IP ready — no status loop ip=" + ip0);
          softApGotAvailable = true;
          if (bindNw != null) {
            softApSpecifierNetwork = bindNw;
            rodiSoftApNetwork = bindNw;
          }
          main.post(() -> finishOk("AJ-AQUA-RODI"));
          return;
        }

        // Each round walks the probe chain, trying a URL only when the previous reply was empty,
        // then sleeps 400 ms.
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
            // Any non-empty reply finishes the ATO lane unless the phone is on the RO/DI SSID.
            if (!expectRodi) {
              // ATO lane: any reply counts, but the RO/DI SoftAP is rejected.
              if ("AJ-AQUA-RODI".equalsIgnoreCase(ss)) {
                main.post(() -> finishErr("지금 급수기 SoftAP가 아닙니다. ATO SoftAP(AJ-AQUA-xxxx)를 선택해 주세요."));
                return;
              }
              // Falls back to the requested SSID when the current one cannot be read.
              String okName = (ss != null && ss.length() > 0) ? ss : ssidCopy;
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

        // All rounds failed. A finish is posted only if nothing else has already settled the flow.
        if (seq != softApPingGen) return;
        if (!settled) {
          // RO/DI: keep SoftAP link when DHCP succeeded even if the HTTP ping failed.
          if (laneRodi) {
            String ss = currentSsid();
            if (ss != null && "AJ-AQUA-RODI".equalsIgnoreCase(ss.trim()) && hasIp) {
              Log.i("AjaquaSetup", "RODI SoftAP IP ok — keep link ip=" + ip0);
              if (bindNw != null) {
                softApSpecifierNetwork = bindNw;
                rodiSoftApNetwork = bindNw;
              }
              main.post(() -> finishOk("AJ-AQUA-RODI"));
              return;
            }
          }
          main.post(() -> finishErr("기기에 닿지 않았습니다. 정수기 전원을 켠 뒤 다시 시도해 주세요."));
        }
      } finally {
        // Only the RO/DI lane set the flag, so only it clears it, on every exit path.
        if (laneRodi) {
          rodiHttpPingInFlight = false;
        }
      }
    }).start();
  }
}
