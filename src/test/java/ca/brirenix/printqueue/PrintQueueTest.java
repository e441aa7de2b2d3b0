/*
 * Runs print batches end to end. start is posted as the web app posts it, the service that Android
 * would start is started, and the app's clock runs until the done event. LabelPrinter records the
 * bytes, write sizes and labels that come out. The tests cover a normal batch's bytes and result,
 * the progress phases, the foreground notification, and a run kept in the app's process when the
 * foreground service is refused. They also cover start's refusals and runs that end in an error.
 */
package ca.brirenix.printqueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import ca.brirenix.stubs.LabelPrinter;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PrintQueueTest extends PrintHarness {

    @Test
    public void printsABatchFromAPostedStart() throws Exception {
        listen();
        // start answers at once with the job id; the printing itself happens as finish runs the
        // clock.
        assertEquals("j1", start(batch("A1", "A2")).getJSONObject("data").getString("job"));
        JSONObject result = finish();

        // Both labels' bytes reached the printer back to back and in order, and both PRINT lines
        // printed.
        assertArrayEquals(bytes(label("A1") + label("A2")), printer.received());
        assertEquals(2, printer.printed());
        // waits holds one entry per label, telling how that label's printing was judged.
        assertEquals("{\"job\":\"j1\",\"ok\":true,\"printed\":2,\"total\":2,\"waits\":[\"said\",\"said\"]}", result.toString());
    }

    @Test
    public void progressAndDoneReachTheWebView() throws Exception {
        // Only a progress listener is added here, so the done event fires with no listener for it.
        progress = app.post("addListener", "{\"eventName\":\"progress\"}");
        start(batch("A1", "A2"));
        app.run(3000);

        List<String> phases = new ArrayList<>();
        for (JSONObject e : app.events(progress)) phases.add(e.getInt("n") + " " + e.getString("phase") + " of " + e.getInt("total"));
        // There are three phases per label, six events in all, reported in this order.
        assertEquals(List.of("1 sending of 2", "1 printing of 2", "1 printed of 2", "2 sending of 2", "2 printing of 2",
            "2 printed of 2"), phases);
        // the done event came with no listener: it is kept for the first one
        done = app.post("addListener", "{\"eventName\":\"done\"}");
        assertTrue(app.events(done).get(0).getBoolean("ok"));
    }

    @Test
    public void notificationShowsTheLabelWhileTheBatchRuns() throws Exception {
        listen();
        // At 500 ms per label the first is still printing 100 ms in, so the notification reads
        // label 1 of 2.
        printer.printMs = 500;
        start(batch("A1", "A2"));
        ShadowNotificationManager notes = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        app.run(100);
        Notification note = notes.getAllNotifications().get(0);
        assertEquals("Label 1 of 2", note.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        finish();
        // After done, no notification is left and the service has stopped itself.
        assertTrue(notes.getAllNotifications().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void runsInProcessWhenTheServiceCantStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The one-slot array lets the anonymous listener hand the result back to the test.
        JSObject[] result = new JSObject[1];
        List<PrintRunner.Label> labels = List.of(new PrintRunner.Label(bytes(label("B1")), 300, 200, "B1"));
        // The runner is built directly, without the plugin, for one label B1 on the test printer.
        PrintRunner runner = new PrintRunner(context, "j2", ADDRESS, LabelPrinter.SERVICE, LabelPrinter.WRITE, true, 20, 0,
            labels, new PrintRunner.Listener() {
                @Override public void onProgress(String job, int n, int total, String stage) {}
                @Override public void onDone(JSObject r) { result[0] = r; }
            });
        // This context throws IllegalStateException from startForegroundService, so begin has to
        // run the runner in the app's process; the printed label shows it did.
        Context refusing = new ContextWrapper(context) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed to start a foreground service now");
            }
        };
        PrintQueueService.begin(refusing, runner);
        // Two seconds of clock covers one label at 300 ms estimated and the printer's 100 ms
        // default print time.
        app.run(2000);

        assertTrue(result[0].getBoolean("ok"));
        assertEquals(1, printer.printed());
    }

    @Test
    public void startRefusesWhatItCantPrint() throws Exception {
        String missing = "The batch to print is missing its printer or its labels.";
        // A null deviceId and an empty labels array get the same message.
        assertEquals(missing, refusal(batch("A1").put("deviceId", null)));
        assertEquals(missing, refusal(batch()));
        // The text 0g can't be parsed as hex bytes, so the label is refused.
        assertEquals("A label in the batch couldn't be read.",
            refusal(batch("A1").put("labels", new JSONArray().put(new JSONObject().put("hex", "0g")))));
        // A service value that isn't a UUID is refused; only the start of the message is checked.
        assertTrue(refusal(batch("A1").put("service", "the print service")).startsWith("The printer's print channel isn't one"));

        // The first batch is left running, so a second start is refused with code BUSY.
        start(batch("A1"));
        JSONObject busy = app.call("start", batch("A2").toString());
        assertFalse(busy.getBoolean("success"));
        assertEquals("BUSY", busy.getJSONObject("error").getString("code"));
        assertEquals("A batch of labels is printing already.", busy.getJSONObject("error").getString("message"));
    }

    @Test
    public void aRunThatCantPrintEndsWithItsError() throws Exception {
        listen();
        // With Bluetooth off, start still succeeds; the failure arrives in done, naming the first
        // label.
        app.bluetooth(false);
        start(batch("A1"));
        assertFailed("Bluetooth is off", "A1", finish());

        app.bluetooth(true);
        // The printer offers no service under this random UUID.
        start(batch("A1").put("service", UUID.randomUUID().toString()));
        assertFailed("the printer's print channel isn't there", "A1", finish());

        // a refused write is tried once more at the basic write size
        printer.refuseWrites = true;
        start(batch("A1").put("chunk", 20).put("fast", 180));
        assertFailed("the printer refused part of a label", "A1", finish());
        // The first write carries the whole 61-byte label, under the 180-byte fast size. Once
        // refused, it is tried once more at 20 bytes, refused again, and the run ends.
        assertEquals(List.of(label("A1").length(), 20), printer.writes());

        // writes the phone's Bluetooth stack keeps refusing end the run 20 s after the first try
        printer.refuseWrites = false;
        // finish allows up to 60 s of clock, which is more than the 20 s the runner waits.
        printer.jammed = true;
        start(batch("A1"));
        assertFailed("the printer stopped answering", "A1", finish());
    }

    /**
     * Posts start, checks that it failed, and returns the error message.
     */
    private String refusal(JSONObject options) throws Exception {
        JSONObject answer = app.call("start", options.toString());
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * Checks that a done result failed with this error and names the label it stopped at.
     */
    private static void assertFailed(String error, String serial, JSONObject result) throws Exception {
        assertFalse(result.getBoolean("ok"));
        assertEquals(error, result.getString("error"));
        assertEquals(serial, result.getString("serial"));
    }
}
