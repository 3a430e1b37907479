/*
 * Starts the Capacitor bridge activity with DrarilinSavePlugin registered first, so the web view's
 * bridge can reach that plug-in.
 */
package com.drarilin.webview;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before the bridge starts, so that Capacitor's bridge loads the plug-in.
        registerPlugin(DrarilinSavePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
