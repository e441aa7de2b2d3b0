package ca.brirenix.printqueue;

import android.app.Service;

import ca.brirenix.gosmalls.WebApp;
import ca.brirenix.stubs.LabelPrinter;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.android.controller.ServiceController;

/** What the print tests share: the app started, Bluetooth on, the stand-in printer in reach. */
abstract class PrintHarness {
    static final String ADDRESS = "00:11:22:33:44:55";
    WebApp app;
    LabelPrinter printer;
    String progress;
    String done;
    /** The service Android started for the last batch. */
    Service service;
    private int doneBefore;

    @Before
    public void open() {
        app = WebApp.open();
        app.bluetooth(true);
        printer = new LabelPrinter(ADDRESS).switchOn();
    }

    void listen() {
        progress = app.post("addListener", "{\"eventName\":\"progress\"}");
        done = app.post("addListener", "{\"eventName\":\"done\"}");
    }

    static String label(String text) {
        return "SIZE 40 mm,30 mm\r\nCLS\r\nTEXT 10,10,\"3\",0,1,1,\"" + text + "\"\r\nPRINT 1,1\r\n";
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static String hex(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes(s)) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** start's options for labels of these texts, each estimated at 300 ms (200 printing), its text its serial. */
    static JSONObject batch(String... texts) throws JSONException {
        JSONArray labels = new JSONArray();
        for (String t : texts) {
            labels.put(new JSONObject().put("hex", hex(label(t))).put("ms", 300).put("print", 200).put("serial", t));
        }
        return new JSONObject().put("job", "j1").put("deviceId", ADDRESS).put("service", LabelPrinter.SERVICE)
            .put("characteristic", LabelPrinter.WRITE).put("labels", labels);
    }

    /** Starts a batch as the web app does, and the service as Android does; gives start's answer. */
    JSONObject start(JSONObject options) throws Exception {
        doneBefore = done == null ? 0 : app.events(done).size();
        JSONObject answer = app.call("start", options.toString());
        ServiceController<? extends Service> started = app.startRequestedService();
        service = started == null ? null : started.get();
        return answer;
    }

    /** Runs the app's clock until the last started batch's done event, and gives it. */
    JSONObject finish() {
        for (int ms = 0; ms < 60000 && app.events(done).size() == doneBefore; ms += 20) app.run(20);
        List<JSONObject> all = app.events(done);
        if (all.size() == doneBefore) throw new AssertionError("the batch never ended");
        return all.get(all.size() - 1);
    }
}
