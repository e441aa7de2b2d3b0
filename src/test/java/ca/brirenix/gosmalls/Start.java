package ca.brirenix.gosmalls;

import static org.robolectric.Shadows.shadowOf;

import ca.brirenix.stubs.LabelPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README: {@code mvn -q test -Dtest=Start}): MainActivity launched
 * as the phone launches it, Bluetooth on and the printer stand-in in reach; prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        WebApp app = WebApp.open();
        app.bluetooth(true);
        LabelPrinter printer = new LabelPrinter("00:11:22:33:44:55").switchOn();
        System.out.println("MainActivity: " + app.activity.getLocalClassName() + ", " + app.activity.getLifecycle().getCurrentState());
        System.out.println("web view loaded: " + shadowOf(app.webView()).getLastLoadedUrl());
        System.out.println("PrintQueue plugin: " + app.bridge.getPlugin("PrintQueue").getInstance().getClass().getName());
        System.out.println("printer stand-in in reach at " + printer.address + ", print service " + LabelPrinter.SERVICE);
        System.out.println("PrintQueue.current answers: " + app.call("current", "{}"));
    }
}
