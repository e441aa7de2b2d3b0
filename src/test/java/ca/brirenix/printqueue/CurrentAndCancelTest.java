/*
 * Tests the PrintQueue plugin's current and cancel calls, each posted as the web app posts them,
 * with the app's clock driven by run and by PrintHarness's finish. current's data is checked
 * against a running batch's progress and then against its done result. cancel is checked both with
 * and without a batch running, and a later start must still be accepted.
 */
package ca.brirenix.printqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrentAndCancelTest extends PrintHarness {

    @Test
    public void currentGivesTheRunningBatchThenItsResult() throws Exception {
        listen();
        assertEquals("{}", current().toString());

        // At 500 ms per label, 100 ms in the first label is still printing (n 1, printed 0); at
        // 700 ms in all, the first is out and the second is under way.
        printer.printMs = 500;
        start(batch("A1", "A2"));
        app.run(100);
        assertEquals("{\"job\":\"j1\",\"running\":true,\"n\":1,\"total\":2,\"printed\":0}", current().toString());
        app.run(600);
        assertEquals("{\"job\":\"j1\",\"running\":true,\"n\":2,\"total\":2,\"printed\":1}", current().toString());

        JSONObject result = finish();
        // put returns the same result object, so the expected value is the done event plus running
        // false.
        assertEquals(result.put("running", false).toString(), current().toString());
    }

    @Test
    public void cancelStopsTheRunningBatch() throws Exception {
        listen();
        // cancel with nothing running still answers success.
        assertTrue(app.call("cancel", "{}").getBoolean("success"));

        printer.printMs = 500;
        start(batch("A1", "A2"));
        app.run(100);
        // Cancelling 100 ms in, one label has been sent but none printed, and the result names A2
        // as its serial.
        assertTrue(app.call("cancel", "{}").getBoolean("success"));
        JSONObject result = finish();

        assertFalse(result.getBoolean("ok"));
        assertEquals("printing was stopped", result.getString("error"));
        assertEquals(0, result.getInt("printed"));
        assertEquals(2, result.getInt("total"));
        assertEquals(1, result.getInt("sent"));
        assertEquals("A2", result.getString("serial"));
        assertFalse(printer.connected());
        NotificationManager notes = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // After a cancel, the batch's notification is gone and the printer connection is closed.
        assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
        assertFalse(current().getBoolean("running"));

        // A new start is accepted, so the cancelled batch no longer counts as busy.
        assertTrue(start(batch("A3")).getBoolean("success"));
        assertTrue(finish().getBoolean("ok"));
    }

    /**
     * Unwraps a successful current answer to its data object.
     */
    private JSONObject current() throws Exception {
        JSONObject answer = app.call("current", "{}");
        assertTrue(answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }
}
