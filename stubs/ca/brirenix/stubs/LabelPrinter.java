package ca.brirenix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN for the Bluetooth LE label printer, a device that can't be had here. It sits on
 * Robolectric's Bluetooth shadows: a connection to its address reaches it, and it offers a print
 * service with a write characteristic and a notify characteristic with its CCCD. It takes every
 * byte written; each complete {@code PRINT} line prints a label, busy for {@link #printMs} on the
 * app's clock; {@code ESC ! ?} is answered with 32 while busy and 0 when idle; {@code ENDRECEIVE}
 * is notified when a label is out. It can stay silent on status or END records, or refuse writes;
 * {@link #jammed} has the phone's Bluetooth stack refuse every write to it at once.
 */
public final class LabelPrinter {
    public static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] STATUS_REQUEST = { 0x1B, 0x21, 0x3F };
    private static final byte[] END = "ENDRECEIVE".getBytes(StandardCharsets.US_ASCII);

    public final String address;
    /** How long a label takes to print, in ms. */
    public long printMs = 100;
    public boolean silentStatus;
    public boolean silentEnd;
    public boolean refuseWrites;
    public boolean jammed;

    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(NOTIFY,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private final List<Integer> writes = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean subscribed;
    private long busyUntil;
    private int printed;

    public LabelPrinter(String address) {
        this.address = address;
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifier.addDescriptor(new BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
    }

    /** Puts the printer in reach: the next connection to its address reaches it. */
    public LabelPrinter switchOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
            .setGattConnectionInterceptor(this::reach);
        return this;
    }

    /** The label bytes taken so far, in order, status requests left out. */
    public byte[] received() {
        byte[] done = received.toByteArray(), open = line.toByteArray();
        byte[] all = Arrays.copyOf(done, done.length + open.length);
        System.arraycopy(open, 0, all, done.length, open.length);
        return all;
    }

    /** The size of each write, refused ones and status requests too. */
    public List<Integer> writes() {
        return writes;
    }

    /** Labels that have come out of the printer. */
    public int printed() {
        return printed;
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void reach(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        gatt = g;
        app = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        shadow.setGattCallback(new Link());
        if (jammed) shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        shadow.notifyConnection(address);
    }

    private void take(byte[] bytes) {
        for (byte b : bytes) {
            line.write(b);
            byte[] l = line.toByteArray();
            if (l.length >= 3 && Arrays.equals(Arrays.copyOfRange(l, l.length - 3, l.length), STATUS_REQUEST)) {
                line.reset();
                line.write(l, 0, l.length - 3);
                if (!silentStatus) notifyApp(new byte[] { (byte) (SystemClock.uptimeMillis() < busyUntil ? 32 : 0) });
            } else if (b == '\n') {
                if (new String(l, StandardCharsets.US_ASCII).startsWith("PRINT")) print();
                received.write(l, 0, l.length);
                line.reset();
            }
        }
    }

    private void print() {
        busyUntil = Math.max(SystemClock.uptimeMillis(), busyUntil) + printMs;
        clock.postAtTime(() -> {
            printed++;
            if (!silentEnd) notifyApp(END);
        }, busyUntil);
    }

    private void notifyApp(byte[] value) {
        if (!subscribed || shadowOf(gatt).isClosed()) return;
        notifier.setValue(value);
        app.onCharacteristicChanged(gatt, notifier, value);
    }

    /** The printer's end of the connection: what the app's callback hears goes through here. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            subscribed = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writes.add(c.getValue().length);
            if (refuseWrites) {
                app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
                return;
            }
            take(c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }
    }
}
