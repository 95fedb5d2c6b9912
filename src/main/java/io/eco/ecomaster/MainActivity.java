/*
 * Starts the Capacitor bridge activity, registering EchoPlugin before super.onCreate builds the
 * bridge.
 */
package io.eco.ecomaster;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.registerPlugin(EchoPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
