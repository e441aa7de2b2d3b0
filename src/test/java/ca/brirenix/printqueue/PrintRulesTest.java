/*
 * Tests the rules a print run follows: how it decides each label is out, how it overlaps sending
 * with printing, and how large its writes are. Each test sets LabelPrinter's switches, starts a
 * batch, and then reads the done result, the received bytes or the write sizes.
 */
package ca.brirenix.printqueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a print run rests on, as the printer stand-in shows them. */
@RunWith(RobolectricTestRunner.class)
public class PrintRulesTest extends PrintHarness {

    @Test
    public void judgesEachLabelPrintedByWhatThePrinterSays() throws Exception {
        listen();
        printer.printMs = 500;

        // status answers: busy, then idle
        printer.silentEnd = true;
        start(batch("A1", "A2"));
        // With no END records, the busy and then idle status replies are enough to judge both
        // labels.
        assertEquals("[\"said\",\"said\"]", waits(finish()));
        assertEquals(2, printer.printed());

        // END records; the second label's comes before half its print time and doesn't count
        printer.silentEnd = false;
        printer.silentStatus = true;
        JSONObject options = batch("A1", "A2");
        // Label 2 is estimated at 2000 ms. Its END comes after the printer's 500 ms, before 1000
        // ms, so it is set aside and the wait is timed.
        options.getJSONArray("labels").getJSONObject(1).put("print", 2000);
        start(options);
        assertEquals("[\"said\",\"timed\"]", waits(finish()));

        // nothing said: the timed estimate
        printer.silentEnd = true;
        // With both status and END silent, waits holds one timed entry while both labels still
        // count as printed.
        start(batch("A1", "A2"));
        JSONObject result = finish();
        assertTrue(result.getBoolean("ok"));
        assertEquals(2, result.getInt("printed"));
        assertEquals("[\"timed\"]", waits(result));
    }

    @Test
    public void sendsTheNextLabelsHeadBeforeItsPrintLine() throws Exception {
        listen();
        printer.printMs = 500;
        start(batch("A1", "A2"));
        // 100 ms into a 500 ms print, the printer already holds all of A1 plus A2 up to its PRINT
        // line.
        app.run(100);

        String second = label("A2");
        assertArrayEquals(bytes(label("A1") + second.substring(0, second.indexOf("PRINT"))), printer.received());
        assertTrue(finish().getBoolean("ok"));
    }

    @Test
    public void writesAsMuchAsTheMtuAllows() throws Exception {
        listen();
        JSONObject options = batch("A1");
        // A 200-character text makes the label much longer than 180 bytes, so it has to be split
        // across writes.
        options.getJSONArray("labels").getJSONObject(0).put("hex", hex(label(String.join("", Collections.nCopies(200, "x")))));

        // With fast set to 180 the largest write is 180 bytes; with fast 0 only the 20-byte chunk
        // size is used.
        start(options.put("chunk", 20).put("fast", 180));
        finish();
        assertEquals(180, (int) Collections.max(printer.writes()));

        // writes() returns the live list, so clearing it leaves only the second run's sizes.
        printer.writes().clear();
        start(options.put("fast", 0));
        finish();
        assertEquals(20, (int) Collections.max(printer.writes()));
    }

    private static String waits(JSONObject result) throws Exception {
        return result.getJSONArray("waits").toString();
    }
}
