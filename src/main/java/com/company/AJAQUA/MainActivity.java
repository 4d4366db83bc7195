/*
 * Hosts the Capacitor web view and adds three native behaviours: pinning the process's network
 * traffic to a chosen WiFi network, handing back presses to a page-defined script, and passing the
 * navigation bar height to the page as a CSS variable. A WiFi-only network callback registered in
 * onCreate, plus a call in onResume, both run bindPreferredWifi. That method reads the
 * package-visible static flags, which code outside this class can set, before binding to the first
 * WiFi with internet. onDestroy unregisters the callback and clears the binding. Inset values are
 * pushed at creation, again after 400 and 1200 ms, and on each resume.
 */
package com.company.AJAQUA;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * pauseWifiBind=true 동안 bindPreferredWifi()는 인터넷 가능한 WiFi로의 자동 바인딩을 하지 않음.
     * holdSoftApBind=true 이고 suppressSoftApBindUntil 시각이 지나면 자가 AP 네트워크에 바인딩하며,
     * 자가 AP를 찾지 못하면 holdSoftApBind를 해제함.
     */
    static volatile boolean pauseWifiBind = false;
    static volatile boolean holdSoftApBind = false;
    /**
     * Compared with System.currentTimeMillis(), so this is an epoch-millisecond time; the default
     * 0 lets a held bind happen at once.
     */
    static volatile long suppressSoftApBindUntil = 0L;

    /**
     * Time of the last exit-hint toast, used to show at most one toast per 1500 ms.
     */
    private long lastRootBackToastMs = 0L;
    private OnBackPressedCallback backCallback;

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback wifiBindCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge built there includes this plugin.
        registerPlugin(AjaquaSetupPlugin.class);
        super.onCreate(savedInstanceState);
        // Failures in channel setup or in stopping the service are swallowed so startup continues.
        try {
            AjaquaFirebaseMessagingService.ensureChannels(this);
            AtoEmgWatchService.stop(this);
        } catch (Exception ignored) {}
        // 와이파이 자동 바인딩
        startWifiPreferBinding();
        applyNavBarInsetToWeb();

        // Enabled from the start, so it replaces the default back action and the page decides what
        // a back press does.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Bridge bridge = getBridge();
                android.webkit.WebView wv = bridge != null ? bridge.getWebView() : null;
                if (wv == null) {
                    return;
                }
                // Calls window.__ajaquaOnBack if the page defines it; otherwise, or if it throws,
                // the result is 'ok' and nothing happens natively.
                wv.evaluateJavascript(
                    "(function(){try{if(typeof window.__ajaquaOnBack==='function'){return window.__ajaquaOnBack();}return 'ok';}catch(e){return 'ok';}})()",
                    value -> {
                        // The script result arrives JSON-encoded, so the string exit comes back
                        // wrapped in quotes; stripping them lets it match. A null result becomes
                        // empty and matches neither case.
                        String v = value == null ? "" : value.replaceAll("\"", "").trim();
                        if ("exit".equals(v)) {
                            // Sends the task to the background instead of finishing the activity.
                            moveTaskToBack(true);
                            return;
                        }
                        if ("toast".equals(v)) {
                            long now = System.currentTimeMillis();
                            // Example: presses at 1000, 2000 and 2600 ms show a toast at 1000,
                            // none at 2000 (gap 1000) and one at 2600 (gap 1600). The first press
                            // always shows one, because the start value is 0.
                            if (now - lastRootBackToastMs > 1500) {
                                lastRootBackToastMs = now;
                                Toast.makeText(MainActivity.this, "한 번 더 누르면 종료됩니다", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                );
            }
        };
        getOnBackPressedDispatcher().addCallback(backCallback);
    }

    /**
     * Returns the first WiFi network, in getAllNetworks order, that has an address starting with
     * 192.168.4. Failing that, if exactly one WiFi network exists, it returns that network whether
     * or not it has internet. It returns null when there are several WiFi networks and none match,
     * when there are none, or on any exception.
     */
    private Network findSoftApNetwork() {
        if (connectivityManager == null) return null;
        try {
            Network[] networks = connectivityManager.getAllNetworks();
            Network fallbackStandaloneWifi = null;
            int wifiNetworkCount = 0;
            Network onlyWifiNetwork = null;
            for (Network network : networks) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                if (caps == null) continue;
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                wifiNetworkCount += 1;
                onlyWifiNetwork = network;

                LinkProperties lp = connectivityManager.getLinkProperties(network);
                if (lp != null) {
                    for (android.net.LinkAddress la : lp.getLinkAddresses()) {
                        String host = la.getAddress().getHostAddress();
                        // A plain string prefix test, so only IPv4 addresses in that /24 range
                        // match.
                        if (host != null && host.startsWith("192.168.4.")) {
                            return network;
                        }
                    }
                }
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    fallbackStandaloneWifi = network;
                }
            }
            if (fallbackStandaloneWifi != null && wifiNetworkCount == 1) {
                return fallbackStandaloneWifi;
            }
            if (wifiNetworkCount == 1 && onlyWifiNetwork != null) {
                return onlyWifiNetwork;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * The hold check runs before the pause check, so a held soft-AP bind still happens while
     * paused. If the hold is set but its time has not yet come, control falls through to the pause
     * and internet checks below.
     */
    private void bindPreferredWifi() {
        if (connectivityManager == null) return;
        try {
            long now = System.currentTimeMillis();
            if (holdSoftApBind && now >= suppressSoftApBindUntil) {
                Network softAp = findSoftApNetwork();
                if (softAp != null) {
                    connectivityManager.bindProcessToNetwork(softAp);
                    return;
                }
                // 자가 AP를 더는 못 찾으면 헬드 해제(집 Wi-Fi 복귀 허용)
                holdSoftApBind = false;
            }
            // Pausing skips only the internet-WiFi step; whatever binding already exists stays in
            // place.
            if (pauseWifiBind) return;

            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                if (caps == null) continue;
                // Binds to the first WiFi with internet in getAllNetworks order; if there is none,
                // the current binding is left unchanged.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    connectivityManager.bindProcessToNetwork(network);
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    private void startWifiPreferBinding() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        // Limited to WiFi transport, so only WiFi networks coming up or going away trigger
        // rebinding.
        NetworkRequest request = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build();
        wifiBindCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                bindPreferredWifi();
            }

            @Override
            public void onLost(Network network) {
                // A binding to the lost network is ended first, so with no other WiFi with
                // internet the process falls back to the default network (e.g. mobile data).
                if (network.equals(connectivityManager.getBoundNetworkForProcess())) {
                    connectivityManager.bindProcessToNetwork(null);
                }
                bindPreferredWifi();
            }
        };
        try {
            connectivityManager.registerNetworkCallback(request, wifiBindCallback);
            // Also binds once right away, covering WiFi that was already connected before
            // registration.
            bindPreferredWifi();
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // The callback is set only once a ConnectivityManager was found. Clearing the binding
        // returns the process to the default network.
        if (connectivityManager != null && wifiBindCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(wifiBindCallback);
            } catch (Exception ignored) {}
            try {
                connectivityManager.bindProcessToNetwork(null);
            } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    /**
     * 3-button / 제스처 네비 안전 영역:
     * 시스템 인셋 하단값을 CSS 변수로 넘겨 하단 고정 UI가 겹치지 않게 함.
     */
    private void applyNavBarInsetToWeb() {
        View decor = findViewById(android.R.id.content);
        if (decor == null) {
            return;
        }
        // On API 30 and later, a listener re-reads the navigation-bar inset whenever insets
        // change. Older versions read the framework dimension once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            decor.setOnApplyWindowInsetsListener((v, insets) -> {
                int bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                pushSafeAreaBottom(bottom);
                return insets;
            });
            decor.requestApplyInsets();
        } else {
            int bottom = 0;
            try {
                // The resource is looked up by name; an id of 0 means it is absent, so bottom
                // stays 0 and the later minimum of 48 dp applies.
                int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (id > 0) {
                    bottom = getResources().getDimensionPixelSize(id);
                }
            } catch (Exception ignored) {}
            pushSafeAreaBottom(bottom);
        }
        // 지연 재적용
        decor.postDelayed(this::reapplyNavBarInset, 400);
        decor.postDelayed(this::reapplyNavBarInset, 1200);
    }

    /** 포그라운드 복귀·지연 후 호출: 시스템 내비 높이를 다시 읽어 CSS에 반영 */
    private void reapplyNavBarInset() {
        View decor = findViewById(android.R.id.content);
        if (decor == null) {
            return;
        }
        int bottom = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets wi = decor.getRootWindowInsets();
            if (wi != null) {
                bottom = wi.getInsets(WindowInsets.Type.navigationBars()).bottom;
            }
        }
        // Also covers a zero inset on API 30 and later, replacing it with the resource height when
        // one exists.
        if (bottom <= 0) {
            try {
                int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (id > 0) {
                    bottom = getResources().getDimensionPixelSize(id);
                }
            } catch (Exception ignored) {}
        }
        pushSafeAreaBottom(bottom);
    }

    private void pushSafeAreaBottom(int px) {
        float d = getResources().getDisplayMetrics().density;
        // Converts pixels to dp, with density floored at 0.5. Example: 126 px at density 2.625
        // gives 48 dp; 63 px gives 24 dp, which is raised to the 48 dp minimum.
        int dp = Math.round(px / Math.max(d, 0.5f));
        if (dp < 48) {
            dp = 48;
        }
        Bridge bridge = getBridge();
        android.webkit.WebView wv = bridge != null ? bridge.getWebView() : null;
        if (wv == null) {
            return;
        }
        final String js =
            "(function(){try{var d=document.documentElement;d.style.setProperty('--safe-area-inset-bottom','" +
            dp +
            "px');}catch(e){}})();";
        // Posted to the web view's thread, since this is reached from insets listeners and delayed
        // runnables.
        wv.post(() -> wv.evaluateJavascript(js, null));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (backCallback != null) {
            // Removing and re-adding makes this callback the most recently added one, so the
            // dispatcher gives it priority over callbacks added since.
            backCallback.remove();
            getOnBackPressedDispatcher().addCallback(backCallback);
        }
        // 포그라운드 복귀 시 다시 WiFi 바인딩 시도
        bindPreferredWifi();
        // Re-reads the inset on return to the foreground, as the navigation mode may have changed
        // while away.
        reapplyNavBarInset();
    }
}
