/*
 * Hosts the app's Capacitor web bridge, relying wholly on BridgeActivity's default behaviour.
 */
package ca.brirenix.gosmalls;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
