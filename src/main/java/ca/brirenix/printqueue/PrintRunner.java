package ca.brirenix.printqueue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

// One print job on a BLE label printer, run on its own handler thread: each label is written in slices,
// then the runner waits for the printer's status answers, its END record, or a timed estimate before
// sending the next one.
final class PrintRunner {
  private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final byte[] ESC_STATUS = new byte[] { 0x1B, 0x21, 0x3F }; // ESC ! ? status request
  private static final byte[] ENDR = { 0x45, 0x4E, 0x44, 0x52, 0x45, 0x43, 0x45, 0x49, 0x56, 0x45 }; // "ENDRECEIVE"

  interface Listener { // called on the main thread
    void onProgress(String job, int n, int total, String stage);

    void onDone(JSObject result);
  }

  static volatile PrintRunner current = null;

  static final class Label {
    final byte[] bytes;
    final double ms; // estimated ms the printer takes for this label
    final double print; // print time estimate (ms); END records from before half of it are not counted
    final String serial; // the label's serial, reported on failure
    final int tailAt; // offset of the last "PRINT " line, -1 if there is none

    Label(byte[] bytes, double ms, double print, String serial) {
      this.bytes = bytes;
      this.ms = ms;
      this.print = print;
      this.serial = serial;
      this.tailAt = printLine(bytes);
    }

    // The offset of the last "\r\nPRINT " in the data, just past its CR LF, or -1.
    static int printLine(byte[] d) {
      byte[] mark = { 13, 10, 80, 82, 73, 78, 84, 32 }; // \r\nPRINT<sp>
      for (int i = d.length - mark.length; i >= 0; i--) {
        boolean match = true;
        for (int j = 0; j < mark.length && match; j++) match = d[i + j] == mark[j];
        // i + 2 skips the CR LF, so the offset points at 'P'. The scan runs backwards, so the last
        // match wins. Data shorter than the mark gives -1.
        if (match) return i + 2;
      }
      return -1;
    }
  }

  private final Context ctx;
  private final String job;
  private final String deviceId;
  private final UUID serviceId;
  private final UUID characteristicId; // the printer's write characteristic
  private boolean useStatus; // wait for the printer's status answers rather than a fixed estimate
  private final int chunk; // the basic write size
  private final int fast; // largest write size to try if the MTU allows it
  private int size; // write size the pump uses
  private final List<Label> labels;
  private final Listener listener;
  private final Handler main = new Handler(Looper.getMainLooper());

  private Handler h;
  private BluetoothGatt gatt;
  private BluetoothGattCharacteristic ch;
  private HandlerThread thread;
  // Notifying characteristics found at service discovery: their CCCDs get enabled one at a time, then the
  // first send begins.
  private final List<BluetoothGattCharacteristic> notifiers = new ArrayList<>();
  private int notifyAt = 0;
  private PowerManager.WakeLock wake;
  private boolean withResponse = true; // write with response if the characteristic supports it
  private volatile boolean running = false;
  private boolean finished = false;
  private volatile int n = 0, printed = 0; // n: label in flight, printed: labels counted as printed
  private int offset = 0, pendingEnd = 0; // cursor into the current range + end of the write in flight
  private boolean refused = false; // the last write was refused locally; its writeTimeout keeps running
  private boolean sending = false;
  // The active range: label, byte range [sendFrom, sendTo), and whether it is the part before a PRINT line.
  private int sendNth = 0, sendFrom = 0, sendTo = 0;
  private boolean sendPrint = false;
  // Label whose part before its PRINT line was already sent (-1 = none).
  private int staged = -1;
  // A status request is being written; the pump holds off until it lands.
  private boolean askWriting = false;
  private int askWriteToken = 0;
  private long printAt = 0; // when the current label's bytes were fully sent
  private long endSince = 0; // END records from this time on count for the current label
  private boolean awaiting = false; // waiting for the current label to be printed
  private boolean endr = false; // the printer has sent an END record
  private final List<Long> endTimes = new ArrayList<>(); // arrival times of END records
  private volatile int labelsSent = 0;
  private long sliceMs = 0; // when the current range started sending
  private long lead = 0; // estimated send time of the next label, taken off the timed wait
  private final List<String> waits = new ArrayList<>(); // how each label was judged printed
  private boolean asking = false; // a status request is out awaiting its answer
  private int askToken = 0; // invalidates a superseded request's timeout
  private boolean statusEver = false; // the printer has answered a status request
  private int quiet = 0; // consecutive unanswered status requests
  private boolean wasBusy = false; // a busy answer has been seen for the current label
  private long labelUntil = 0; // estimated time the current label is out
  private long labelDeadline = 0; // latest time to keep asking for the current label
  private int waitToken = 0; // invalidates superseded one-shot timers
  private final Runnable connectTimeout = () -> fail("the printer didn't answer (off, out of reach, or on another phone)");
  private final Runnable writeTimeout = () -> fail("the printer stopped answering");

  /**
   * Every callback hops onto the job's handler thread, so the runner's fields are only touched
   * from that thread.
   */
  private final BluetoothGattCallback cb = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      h.post(() -> {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
          if (!g.discoverServices()) fail("couldn't reach the printer's print channel");
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
          fail("the printer was let go");
        }
      });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      h.post(() -> found(g, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      h.post(() -> written(c, status));
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
      // A failed MTU change passes 0, which leaves size at chunk.
      h.post(() -> sized(status == BluetoothGatt.GATT_SUCCESS ? mtu : 0));
    }

    @Override // CCCD written -> enable the next notifier
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
      // The write status is not checked; the next notifier is enabled either way.
      h.post(PrintRunner.this::nextNotifier);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
      byte[] v = c.getValue();
      // Copied before posting so the posted task sees this notification's bytes even if a later
      // notification changes the characteristic's value first.
      byte[] payload = v == null ? null : Arrays.copyOf(v, v.length);
      h.post(() -> heard(payload));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
      byte[] payload = value == null ? null : Arrays.copyOf(value, value.length);
      h.post(() -> heard(payload));
    }
  };
  private final Runnable sizeTimeout = () -> sized(0); // the MTU request may never be answered
  private boolean sizedOnce = false, began = false; // MTU resolved already / sending begun already

  PrintRunner(Context ctx, String job, String deviceId, UUID serviceId, UUID characteristicId,
      boolean useStatus, int chunk, int fast, List<Label> labels, Listener listener) {
    this.ctx = ctx.getApplicationContext();
    this.job = job;
    this.deviceId = deviceId;
    this.serviceId = serviceId;
    this.characteristicId = characteristicId;
    this.useStatus = useStatus;
    this.chunk = chunk;
    this.fast = fast;
    this.size = chunk;
    this.labels = labels;
    this.listener = listener;
  }

  boolean isRunning() {
    return running;
  }

  JSObject snapshot() {
    JSObject o = new JSObject();
    o.put("job", job);
    o.put("running", running);
    // n is zero-based; the report is one-based and never above total.
    o.put("n", Math.min(n + 1, labels.size()));
    o.put("total", labels.size());
    o.put("printed", printed);
    return o;
  }

  void start(Context ctx) {
    this.running = true;
    thread = new HandlerThread("printqueue");
    thread.start();
    h = new Handler(thread.getLooper());
    try {
      PowerManager pm = (PowerManager) this.ctx.getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gosmalls:printqueue");
        // Held at most 30 minutes even if end() never runs.
        wake.acquire(1800000L);
      }
    } catch (Exception e) {
      wake = null;
    }
    // Covers connect, service discovery, MTU and CCCD setup. ready() clears it.
    h.postDelayed(connectTimeout, 20000);
    h.post(this::connect);
  }

  void cancel() {
    if (h != null) h.post(() -> fail("printing was stopped"));
  }

  // --- connect

  private void connect() {
    BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter a = bm == null ? null : bm.getAdapter();
    if (a == null || !a.isEnabled()) {
      fail("Bluetooth is off");
      return;
    }
    BluetoothDevice device;
    try {
      device = a.getRemoteDevice(deviceId);
    } catch (IllegalArgumentException e) {
      fail("this phone doesn't know the printer: pick it again");
      return;
    }
    try {
      // LE transport; on API 26+ also the 1M PHY, with callbacks on our own handler
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) gatt = device.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE,
          BluetoothDevice.PHY_LE_1M_MASK, h);
      else gatt = device.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE);
    } catch (SecurityException e) {
      fail("Bluetooth isn't allowed for the app");
      return;
    }
    if (gatt == null) fail("couldn't connect to the printer");
  }

  private void found(BluetoothGatt g, int status) {
    if (finished) return;
    BluetoothGattService svc = status == BluetoothGatt.GATT_SUCCESS ? g.getService(serviceId) : null;
    BluetoothGattCharacteristic c = svc == null ? null : svc.getCharacteristic(characteristicId);
    int p = c == null ? 0 : c.getProperties();
    if (c == null || ((p & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        | BluetoothGattCharacteristic.PROPERTY_WRITE)) == 0)) {
      fail("the printer's print channel isn't there");
      return;
    }
    ch = c;
    // Write with response is used whenever it is offered, even if write without response is also
    // there.
    withResponse = (p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
    notifiers.clear();
    for (BluetoothGattCharacteristic k : svc.getCharacteristics()) {
      int kp = k.getProperties();
      if ((kp & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0
          && k.getDescriptor(CCCD) != null)
        notifiers.add(k);
    }
    // Without a notifying characteristic, no status answer can be heard.
    if (notifiers.isEmpty()) useStatus = false;
    notifyAt = 0;
    // Ask for a bigger MTU (at most 247) before anything sends, so writes can carry up to `fast` bytes.
    if (fast > chunk && withResponse
        && gatt.requestMtu(Math.max(23, Math.min(247, fast + 3)))) {
      // Resolving the MTU also starts the CCCD writes; if no answer comes in 1.5 s, the job goes
      // on at chunk size.
      h.postDelayed(sizeTimeout, 1500);
      return;
    }
    listen();
  }

  private void sized(int mtu) {
    // The callback and the timeout can both arrive; only the first one counts.
    if (sizedOnce || finished) return;
    sizedOnce = true;
    h.removeCallbacks(sizeTimeout);
    // A smaller MTU is still used if it beats chunk. Example: chunk 20, fast 180, MTU 100 gives
    // size 97.
    if (mtu > 23) size = Math.max(chunk, Math.min(fast, mtu - 3));
    listen();
  }

  private void listen() {
    if (useStatus) nextNotifier();
    else ready();
  }

  private void nextNotifier() {
    if (finished || ch == null) return;
    if (useStatus && notifyAt < notifiers.size()) {
      BluetoothGattCharacteristic c = notifiers.get(notifyAt++);
      BluetoothGattDescriptor d = c.getDescriptor(CCCD);
      // Indication is used only when the characteristic cannot notify.
      byte[] val = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
          ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
          : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
      boolean subscribed = gatt.setCharacteristicNotification(c, true);
      if (subscribed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
          subscribed = gatt.writeDescriptor(d, val) == BluetoothStatusCodes.SUCCESS;
        else {
          d.setValue(val);
          subscribed = gatt.writeDescriptor(d);
        }
      }
      // No descriptor-write callback will come for a failed subscription, so move straight on to
      // the next one.
      if (!subscribed) nextNotifier();
    } else ready();
  }

  private void ready() {
    if (began || finished) return;
    began = true;
    h.removeCallbacks(connectTimeout);
    sendLabel(0);
  }

  // --- send

  // Start label k: if its part before the PRINT line was already sent, send only the rest; otherwise
  // send the whole thing.
  private void sendLabel(int k) {
    n = k;
    Label L = labels.get(k);
    // The head was sent only as bytes [0, tailAt). Without a PRINT line the whole label is sent.
    boolean bodyOnly = staged == k && L.tailAt > 0;
    staged = -1;
    report(k + 1, "sending");
    sendRange(k, bodyOnly ? L.tailAt : 0, L.bytes.length, false);
  }

  private void sendRange(int nth, int from, int to, boolean isPrint) {
    sendNth = nth;
    offset = from;
    sendFrom = from;
    sendTo = to;
    sendPrint = isPrint;
    sending = true;
    sliceMs = System.currentTimeMillis();
    pump();
  }

  private boolean write(byte[] data) {
    int type = withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      return gatt.writeCharacteristic(ch, data, type) == BluetoothStatusCodes.SUCCESS;
    ch.setWriteType(type);
    ch.setValue(data);
    return gatt.writeCharacteristic(ch);
  }

  private void pump() {
    if (finished || gatt == null || ch == null) return;
    if (offset >= sendTo) {
      sent();
      return;
    }
    // a status request is still being written: try again shortly
    if (askWriting) {
      h.postDelayed(this::pump, 30);
      return;
    }
    pendingEnd = Math.min(offset + size, sendTo);
    byte[] piece = Arrays.copyOfRange(labels.get(sendNth).bytes, offset, pendingEnd);
    if (!refused) {
      h.removeCallbacks(writeTimeout);
      h.postDelayed(writeTimeout, 20000);
    }
    // A write refused locally is retried every 30 ms. Only writeTimeout, 20 s after the piece was
    // first tried, ends that.
    refused = !write(piece);
    if (refused) h.postDelayed(this::pump, 30);
  }

  // A write landed: advance the cursor and keep feeding.
  private void written(BluetoothGattCharacteristic c, int status) {
    if (finished || c == null || !characteristicId.equals(c.getUuid())) return;
    // Any write callback that comes while a status request is outstanding is taken as that
    // request's, and the label cursor does not move.
    if (askWriting) {
      askWriting = false;
      return;
    }
    if (!sending) return;
    h.removeCallbacks(writeTimeout);
    if (status != BluetoothGatt.GATT_SUCCESS) {
      // A refused write is retried once at the basic write size, else the job fails.
      if (pendingEnd - offset > chunk) {
        size = chunk;
        pump();
      } else fail("the printer refused part of a label");
      return;
    }
    offset = pendingEnd;
    if (withResponse) pump();
    else h.postDelayed(this::pump, 15); // pace writes without response
  }

  private void sent() {
    h.removeCallbacks(writeTimeout);
    sending = false;
    // This range was the next label's head, up to its PRINT line, sent while the current label
    // prints. Marking it staged makes sendLabel send only the rest.
    if (sendPrint) { // the next label's part before its PRINT line is out: wait for the current label
      staged = sendNth;
      awaitPrinted();
      return;
    }
    labelsSent = n + 1;
    long ms = System.currentTimeMillis() - sliceMs;
    int bytes = Math.max(1, sendTo - sendFrom);
    boolean allOut = n == labels.size() - 1;
    printAt = System.currentTimeMillis();
    lead = 0;
    if (!allOut || useStatus || endr) report(n + 1, "printing");
    if (!allOut && labels.get(n + 1).tailAt > 0 && !finished) {
      sendRange(n + 1, 0, labels.get(n + 1).tailAt, true);
      return;
    } else if (!allOut) lead = (long) ((double) ms * labels.get(n + 1).bytes.length / bytes * 0.9); // estimated send time of the next label
    // With no status and no END records yet, the last label is counted as printed as soon as it is
    // sent. No wait and no "printing" report.
    if (allOut && !useStatus && !endr) {
      printedOne();
      return;
    }
    awaitPrinted();
  }

  private void awaitPrinted() {
    Label L = labels.get(n);
    long ms = (long) L.ms;
    labelUntil = printAt + ms;
    // Example: ms = 4000 gives printAt + 12000 + 15000, 27 s after the send ended.
    labelDeadline = 3L * ms + printAt + 15000L;
    // Example: print = 3000 ignores END records before printAt + 1500, so an END from the previous
    // label is not counted for this one.
    endSince = printAt + (long) (L.print / 2.0);
    wasBusy = false;
    quiet = 0;
    awaiting = true;
    if (ended()) {
      said();
      return;
    }
    if (useStatus) {
      // The first status request goes at the estimated finish or within 400 ms, whichever is
      // sooner.
      after(Math.max(0, Math.min(400, printAt + ms - System.currentTimeMillis())), this::ask);
      return;
    }
    if (endr) {
      // END records are known but status is not used: wait for an END up to the deadline, then
      // fall back to the estimate.
      after(Math.max(0, labelDeadline - System.currentTimeMillis()), this::timed);
      return;
    }
    timed();
  }

  // An END record has arrived since endSince.
  private boolean ended() {
    for (int i = endTimes.size() - 1; i >= 0; i--) {
      if (endTimes.get(i) >= endSince) return true;
    }
    return false;
  }

  // --- the printer talks

  private void heard(byte[] p) {
    if (p == null || p.length == 0 || finished) return;
    // Take END records out of the notification; what is left is a status answer.
    byte[] rest = new byte[p.length];
    int r = 0;
    boolean heardEnd = false;
    for (int i = 0; i < p.length; i++) {
      boolean match = i + ENDR.length <= p.length;
      for (int j = 0; match && j < ENDR.length; j++) match = p[i + j] == ENDR[j];
      if (match) {
        endTimes.add(System.currentTimeMillis());
        endr = true;
        heardEnd = true;
        i += ENDR.length - 1;
      } else rest[r++] = p[i];
    }
    // END records heard while a range is still sending are only recorded. awaitPrinted picks them
    // up through ended().
    if (heardEnd && awaiting && !sending && ended()) {
      said();
      return;
    }
    if (r == 0 || !asking) return;
    asking = false;
    ++waitToken;
    // Only the last byte left after END records are removed is taken as the status.
    answered(rest[r - 1] & 0xff);
  }

  // Status answer: 0 = idle, 32 = busy, null = no answer.
  private void answered(Integer last) {
    if (!awaiting) return;
    if (ended()) {
      said();
      return;
    }
    if (last == null) {
      quiet++;
      // After two unanswered requests in a row, a printer that never answered loses status checks
      // for the rest of the job. One that has answered keeps them for later labels.
      if (quiet >= 2) {
        if (!statusEver) {
          useStatus = false;
        }
        if (endr) {
          waitForEnd();
          return;
        }
        timed();
        return;
      }
      ask();
    } else {
      quiet = 0;
      statusEver = true;
      // any other answer: stop trusting status
      if (last != 0 && last != 32) { useStatus = false; if (endr) { waitForEnd(); return; } timed(); return; }
      long now = System.currentTimeMillis();
      if (last == 32) wasBusy = true;
      else if (wasBusy || now >= labelUntil) { said(); return; }
      // Past the deadline, status is dropped for the rest of the job and the estimate decides.
      if (now > labelDeadline) {
        useStatus = false;
        timed();
        return;
      }
      after(300, this::ask);
    }
  }

  // The printer said the label is out.
  private void said() {
    awaiting = false;
    asking = false;
    ++waitToken; // drops a pending ask
    waits.add("said");
    printedOne();
  }

  // Send a status request; no answer within 800 ms counts as a miss.
  private void ask() {
    if (finished || gatt == null || ch == null || !awaiting) return;
    if (System.currentTimeMillis() > labelDeadline) {
      useStatus = false;
      timed();
      return;
    }
    asking = true;
    int t = ++askToken;
    // askWriting is false when the write is refused at once, since no callback will come for it.
    askWriting = write(ESC_STATUS);
    // The 1.5 s release only clears askWriting if no later request has started since.
    int writeToken = ++askWriteToken; // release the pump if the write never lands
    h.postDelayed(() -> { if (askWriteToken == writeToken) askWriting = false; }, 1500);
    after(800, () -> {
      if (asking && askToken == t) {
        asking = false;
        answered(null);
      }
    });
  }

  private void waitForEnd() {
    after(Math.max(0, labelDeadline - System.currentTimeMillis()), this::timed);
  }

  // --- timed fallback: hold for the estimated print time

  private void timed() {
    if (!awaiting) return;
    awaiting = false;
    waits.add("timed");
    // Time left to the estimated end minus the next label's expected send time. Zero or less
    // advances at once.
    long wait = labelUntil - lead - System.currentTimeMillis();
    if (wait > 0) after(wait, this::printedOne);
    else printedOne();
  }

  // A label is out (by the printer's word or our estimate): advance.
  private void printedOne() {
    if (finished) return;
    printed = n + 1;
    report(printed, "printed");
    if (n + 1 < labels.size()) sendLabel(n + 1);
    else finish();
  }

  // --- small helpers

  private void after(long ms, Runnable fn) {
    // Each call bumps waitToken, so only the most recently scheduled after() timer ever runs and
    // every earlier one is dropped. said() and heard() also bump it to cancel a pending ask or its
    // timeout.
    int t = ++waitToken;
    h.postDelayed(() -> {
      if (!finished && waitToken == t) fn.run();
    }, Math.max(0, ms));
  }

  private void report(int n, String stage) {
    int total = labels.size();
    if ("sending".equals(stage)) PrintQueueService.progress(n, total);
    main.post(() -> listener.onProgress(job, n, total, stage));
  }

  private void finish() {
    if (finished) return;
    finished = true;
    JSObject r = new JSObject();
    r.put("job", job);
    r.put("ok", true);
    r.put("printed", labels.size());
    r.put("total", labels.size());
    r.put("waits", waitsArray());
    end(r);
  }

  private JSArray waitsArray() {
    JSArray a = new JSArray();
    for (String w : waits) a.put(w);
    return a;
  }

  // Reports the error with the counts so far and the serial of the label involved.
  private void fail(String why) {
    if (finished) return;
    finished = true;
    JSObject r = new JSObject();
    r.put("job", job);
    r.put("ok", false);
    r.put("error", why);
    r.put("printed", printed);
    r.put("total", labels.size());
    r.put("sent", labelsSent);
    // When not sending, this is the label after the last one fully sent, clamped to the last
    // label.
    int si = sending ? sendNth : Math.min(labelsSent, labels.size() - 1);
    r.put("serial", si < labels.size() ? labels.get(si).serial : "");
    if (sending) r.put("at", offset);
    r.put("waits", waitsArray());
    end(r);
  }

  private void end(JSObject result) {
    running = false;
    // Drops every pending timer, so none can act on the job after it ends.
    if (h != null) h.removeCallbacksAndMessages(null);
    try { if (gatt != null) { gatt.disconnect(); gatt.close(); } } catch (Exception e) { /* best effort */ }
    gatt = null;
    try {
      if (wake != null && wake.isHeld())
        wake.release();
    } catch (Exception e) { /* best effort */ }
    main.post(
        () -> {
          PrintQueueService.finished();
          listener.onDone(result);
        });
    if (thread != null) thread.quitSafely();
  }
}
