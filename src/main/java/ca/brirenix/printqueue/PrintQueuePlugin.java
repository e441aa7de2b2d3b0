package ca.brirenix.printqueue;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Capacitor face of [PrintRunner]. This hands a batch of labels to the runner,
 * which prints it through a foreground service. The app only asks (start), watches
 * (current), stops (cancel) — and listens (progress / done, which are bridge
 * *notifications*, not JS calls).
 *
 * <p>Label bytes cross as hex. One batch at a time: a second start while one is
 * running is refused.
 */
@CapacitorPlugin(name = "PrintQueue")
public class PrintQueuePlugin extends Plugin implements PrintRunner.Listener {

    /** The result of the most recent finished batch, so a reopen can read its outcome. */
    private static volatile JSObject last;

    @PluginMethod
    public void start(PluginCall call) {
        String deviceId = call.getString("deviceId");
        String service = call.getString("service");
        String characteristic = call.getString("characteristic");
        JSArray arr = call.getArray("labels");
        // An empty label list is refused, so every runner gets at least one label.
        if (deviceId == null || service == null || characteristic == null || arr == null || arr.length() == 0) {
            call.reject("The batch to print is missing its printer or its labels.");
            return;
        }

        PrintRunner running = PrintRunner.current;
        // A finished runner stays in current; only one still running blocks a new batch.
        if (running != null && running.isRunning()) {
            call.reject("A batch of labels is printing already.", "BUSY");
            return;
        }

        List<PrintRunner.Label> labels = new ArrayList<>();
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject l = arr.getJSONObject(i);
                byte[] bytes = hex(l.getString("hex"));
                // hex gives null on an odd length or a non-hex digit; rethrowing rejects the whole
                // batch for one bad label.
                if (bytes == null) throw new JSONException("not hex");
                double ms = l.optDouble("ms", 3000);
                // print defaults to ms minus 1000, floored at 0: ms 3000 gives 2000, ms 500 gives
                // 0.
                double print = l.optDouble("print", Math.max(0, ms - 1000));
                String serial = l.optString("serial", "");
                labels.add(new PrintRunner.Label(bytes, ms, print, serial));
            }
        } catch (JSONException e) {
            call.reject("A label in the batch couldn't be read.");
            return;
        }

        UUID serviceId, charId;
        try {
            // Either malformed UUID throws IllegalArgumentException, caught below.
            serviceId = UUID.fromString(service);
            charId = UUID.fromString(characteristic);
        } catch (IllegalArgumentException e) {
            call.reject("The printer's print channel isn't one TaskPoint knows.");
            return;
        }

        // The job id is returned so progress and done events can be matched to this batch.
        String job = call.getString("job", UUID.randomUUID().toString());
        Boolean polls = call.getBoolean("status", true);
        Integer chunk = call.getInt("chunk", 20);
        Integer fast = call.getInt("fast", 0);

        Context context = getContext().getApplicationContext();
        // chunk is held to at least 1 and fast to at least 0; a null falls back to 20 and 0.
        PrintRunner r = new PrintRunner(context, job, deviceId, serviceId, charId,
            polls == null || polls, chunk == null ? 20 : Math.max(1, chunk),
            fast == null ? 0 : Math.max(0, fast), labels, this);
        // Set before the service starts, so current() and cancel() can already reach this runner.
        PrintRunner.current = r;

        // Walk it on a foreground service, so the runner survives the app going away.
        PrintQueueService.begin(getContext(), r);

        JSObject out = new JSObject();
        out.put("job", job);
        call.resolve(out);
    }

    @PluginMethod
    public void current(PluginCall call) {
        PrintRunner r = PrintRunner.current;
        if (r != null && r.isRunning()) {
            call.resolve(r.snapshot());
            return;
        }
        // Whatever just finished, marked running:false; an empty object if nothing has.
        JSObject out = new JSObject();
        if (last != null) {
            // The copy keeps running:false out of the stored result; if copying fails, only
            // running:false is returned.
            try { out = new JSObject(last.toString()); } catch (JSONException ignored) {}
            out.put("running", false);
        }
        call.resolve(out);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        PrintRunner r = PrintRunner.current;
        // cancel resolves even when there is nothing to cancel.
        if (r != null) r.cancel();
        call.resolve();
    }

    // --- PrintRunner.Listener ---

    @Override
    public void onProgress(String job, int n, int total, String phase) {
        JSObject out = new JSObject();
        out.put("job", job);
        out.put("n", n);
        out.put("total", total);
        out.put("phase", phase);
        // Bridge errors are swallowed so a failed notify never propagates back into the runner.
        try { notifyListeners("progress", out); } catch (Exception ignored) {}
    }

    @Override
    public void onDone(JSObject result) {
        // last is set before notifying, so a current() call made on done already sees this result.
        last = result;
        try { notifyListeners("done", result, true); } catch (Exception ignored) {}
    }

    /**
     * Takes either case: "0aFF" gives {0x0a, 0xff}. An empty string gives an empty array, not
     * null.
     */
    static byte[] hex(String s) {
        if (s == null || s.length() % 2 != 0) return null;
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(i * 2), 16);
            int lo = Character.digit(s.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
