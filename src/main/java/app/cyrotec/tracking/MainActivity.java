/*
 * Main Capacitor activity; registers the updater plugin before super.onCreate so the bridge
 * includes it.
 */
package app.cyrotec.tracking;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AtualizadorPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
