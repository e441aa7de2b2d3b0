/*
 * Checks that MainActivity, started by WebApp.open, loads the bridge's app URL and serves the
 * bundled page for that URL's root. It also checks that the PrintQueue plugin is registered and
 * answers a posted call. The request handed to the web view client is built by get, and read turns
 * the served stream into text for the heading check.
 */
package ca.brirenix.gosmalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeOnTheBundledPageWithPrintQueue() throws Exception {
        WebApp app = WebApp.open();

        // The shadow keeps the last URL given to loadUrl, which must equal the bridge's app URL.
        String url = shadowOf(app.webView()).getLastLoadedUrl();
        assertEquals(app.bridge.getAppUrl(), url);
        // Asking the client for the root path, as the web view itself would, makes it serve the
        // bundled page; a null response would mean nothing is mapped there.
        WebResourceResponse page = shadowOf(app.webView()).getWebViewClient()
            .shouldInterceptRequest(app.webView(), get(url + "/"));
        assertNotNull(page);
        assertTrue(read(page.getData()).contains("<h1>Labels</h1>"));
        assertNotNull(app.bridge.getPlugin("PrintQueue"));

        // No batch has run, and WebApp.open cleared PrintRunner's static current, so current
        // succeeds with an empty data object.
        JSONObject answer = app.call("current", "{}");
        assertTrue(answer.getBoolean("success"));
        assertEquals("{}", answer.getJSONObject("data").toString());
    }

    /** The web view's request for the page it loads (a WebView asks for the root path, "/"). */
    private static WebResourceRequest get(String url) {
        // Only the URL varies; the rest describes a plain top-level GET with no redirect and no
        // headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo reads to the end of the stream, so the whole page body is decoded, not just a
        // first buffer.
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
