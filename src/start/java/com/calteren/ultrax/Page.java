/* Plays the page's part for MainActivity under Robolectric, through its own WebView, bridge and clients. */
package com.calteren.ultrax;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsetsController;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@Implements(WebView.class)
public class Page extends ShadowWebView {
    static final List<String> sent = new ArrayList<>();

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        sent.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** Performs one action as the page or the user would, without waiting. */
    static boolean play(ActivityController<MainActivity> app, String action) throws Exception {
        MainActivity a = app.get();
        sent.clear();
        String[] w = (action + "   ").split(" ", -1);
        if (w[0].equals("start") || w[0].equals("clear")) {
            Object bridge = shadowOf(a.web).getJavascriptInterface("UltraPay");
            for (Method m : bridge.getClass().getMethods())
                if (m.getName().equals(w[0])) m.invoke(bridge, m.getParameterCount() == 0 ? new Object[0] : new Object[] {w[1], w[2], w[3]});
            return true;
        }
        if (action.equals("back")) { a.onBackPressed(); return true; }
        if (action.equals("stop")) { app.pause().stop().destroy(); return true; }
        if (action.contains("://")) return shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(action); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        return shadowOf(a.web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(action, "", 0, ConsoleMessage.MessageLevel.LOG));
    }

    /** Runs the main thread's work until no server check is in flight. */
    static void settle(MainActivity a) throws Exception {
        Field f = MainActivity.class.getDeclaredField("verifying");
        f.setAccessible(true);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do main.runToEndOfTasks();
        while (!main.getNextScheduledTaskTime().isZero() || !((Set<?>) f.get(a)).isEmpty() && sleep());
    }

    private static boolean sleep() throws InterruptedException { Thread.sleep(20); return true; }

    /** Performs the action, lets it finish and tells what was shown. */
    static List<String> act(ActivityController<MainActivity> app, String action) throws Exception {
        boolean handled = play(app, action);
        MainActivity a = app.get();
        settle(a);
        List<String> out = new ArrayList<>();
        if (!handled) out.add("left to the default handler");
        for (String s : sent) out.add("page: " + s);
        WindowInsetsController c = a.getWindow().getInsetsController();
        out.add(String.format("bars: status #%06X, navigation #%06X, light bars %b", a.getWindow().getStatusBarColor() & 0xFFFFFF,
                a.getWindow().getNavigationBarColor() & 0xFFFFFF, c != null && c.getSystemBarsAppearance() != 0));
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i != null) out.add("intent: " + i.getAction() + " " + i.getData());
        if (a.isFinishing()) out.add("finished");
        return out;
    }
}
