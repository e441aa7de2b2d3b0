package ca.brirenix.printqueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.brirenix.gosmalls.WebApp;
import ca.brirenix.stubs.LabelPrinter;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintQueueTest {
    static final String ADDRESS = "00:11:22:33:44:55";

    static String label(String text) {
        return "SIZE 40 mm,30 mm\r\nCLS\r\nTEXT 10,10,\"3\",0,1,1,\"" + text + "\"\r\nPRINT 1,1\r\n";
    }

    static String hex(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.US_ASCII)) out.append(String.format("%02x", b));
        return out.toString();
    }

    static String batch(String... texts) throws Exception {
        JSONArray labels = new JSONArray();
        for (String t : texts) labels.put(new JSONObject().put("hex", hex(label(t))).put("ms", 300).put("serial", t));
        return new JSONObject().put("job", "j1").put("deviceId", ADDRESS).put("service", LabelPrinter.SERVICE)
            .put("characteristic", LabelPrinter.WRITE).put("labels", labels).toString();
    }

    @Test
    public void printsABatchFromAPostedStart() throws Exception {
        WebApp app = WebApp.open();
        app.bluetooth(true);
        LabelPrinter printer = new LabelPrinter(ADDRESS).switchOn();
        String progress = app.post("addListener", "{\"eventName\":\"progress\"}");
        String done = app.post("addListener", "{\"eventName\":\"done\"}");

        JSONObject started = app.call("start", batch("A1", "A2"));
        assertEquals("j1", started.getJSONObject("data").getString("job"));
        app.startRequestedService();
        app.run(3000);

        assertArrayEquals((label("A1") + label("A2")).getBytes(StandardCharsets.US_ASCII), printer.received());
        assertEquals(2, printer.printed());
        List<JSONObject> result = app.events(done);
        assertEquals(1, result.size());
        assertTrue(result.get(0).getBoolean("ok"));
    }
}
