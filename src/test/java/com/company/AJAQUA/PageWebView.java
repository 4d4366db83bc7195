package com.company.AJAQUA;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web view as the page would be: keeps every script the app evaluates, in order, and answers
 * window.__ajaquaOnBack() with the page's answer that a Back step sets.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

    static final List<String> evaluated = new ArrayList<>();
    static volatile String backAnswer = "ok";

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (evaluated) {
            evaluated.add(script);
        }
        if (callback != null && script.contains("__ajaquaOnBack")) {
            callback.onReceiveValue("\"" + backAnswer + "\"");
        }
    }
}
