package ca.brirenix.gosmalls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: MainActivity started as the phone starts it, and the web app's side of the bridge.
 * Calls go in as the web app posts them to {@code androidBridge}; answers and events come back as
 * the {@code window.Capacitor.fromNative(...)} scripts that Capacitor evaluates in the web view.
 */
public final class WebApp {
    public final MainActivity activity;
    public final Bridge bridge;
    private final WebView webView;
    private int callbackIds;

    private WebApp(MainActivity activity) {
        this.activity = activity;
        this.bridge = activity.getBridge();
        this.webView = bridge.getWebView();
    }

    /** The phone's part: a new process, an installed WebView package, then the launcher's start of MainActivity. */
    public static WebApp open() {
        // Robolectric keeps static fields from test to test; a new process starts them empty.
        clear("ca.brirenix.printqueue.PrintRunner", "current");
        clear("ca.brirenix.printqueue.PrintQueuePlugin", "last");
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Scripts.evaluated.clear();
        WebApp app = new WebApp(Robolectric.buildActivity(MainActivity.class).setup().get());
        app.idle();
        return app;
    }

    private static void clear(String cls, String field) {
        try {
            Field f = Class.forName(cls).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public WebView webView() {
        return webView;
    }

    /** Posts a PrintQueue call as the web app does and returns its callback id. */
    public String post(String method, String options) {
        String callbackId = String.valueOf(++callbackIds);
        try {
            JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", "PrintQueue")
                .put("methodName", method)
                .put("options", new JSONObject(options));
            ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        idle();
        return callbackId;
    }

    /** Posts a call and gives its one answer: {success, data} or {success:false, error}. */
    public JSONObject call(String method, String options) {
        List<JSONObject> answers = answers(post(method, options));
        if (answers.size() != 1) throw new AssertionError(method + " answered " + answers);
        return answers.get(0);
    }

    /** Every answer the web view got so far for a callback id, oldest first. */
    public List<JSONObject> answers(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : fromNative()) if (callbackId.equals(m.optString("callbackId"))) out.add(m);
        return out;
    }

    /** The data of every answer for a callback id (a listener's events). */
    public List<JSONObject> events(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : answers(callbackId)) out.add(m.optJSONObject("data"));
        return out;
    }

    /** The phone's part: switches Bluetooth on or off. */
    public void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** The phone's part: starts the service the app asked for, as Android would. */
    public ServiceController<? extends Service> startRequestedService() throws ClassNotFoundException {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        if (intent == null) return null;
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        idle();
        return service;
    }

    /** Lets the app's clock run on by ms, in small steps, with every looper's due work done. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 5) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            idle();
        }
    }

    /** Runs every looper until nothing is due. */
    public void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 100; round++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l == Looper.getMainLooper() || !l.getThread().isAlive()) continue;
                try {
                    shadowOf(l).idle();
                } catch (IllegalStateException quitMeanwhile) {
                    // a run's own thread ends when its batch does
                }
            }
            if (main.isIdle()) return;
            main.idle();
        }
    }

    /** Every answer and event the web view was given: each {@code window.Capacitor.fromNative(...)} script. */
    private List<JSONObject> fromNative() {
        String prefix = "window.Capacitor.fromNative(";
        List<JSONObject> out = new ArrayList<>();
        for (String script : Scripts.evaluated) {
            if (!script.startsWith(prefix)) continue;
            try {
                out.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }
        return out;
    }

    /** Robolectric's WebView, keeping every script it is given (robolectric.properties names it). */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final List<String> evaluated = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            evaluated.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
