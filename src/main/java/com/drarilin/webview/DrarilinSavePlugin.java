/*
 * Capacitor plugin whose load hook exposes the save bridge to page script as appJsInterface and
 * installs the client that injects the player script.
 */
package com.drarilin.webview;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DrarilinSave")
public class DrarilinSavePlugin extends Plugin {

    @Override
    public void load() {
        getBridge().getWebView().addJavascriptInterface(
                new DrarilinJavaScriptInterface(getActivity()),
                "appJsInterface"
        );
        getBridge().setWebViewClient(new DrarilinWebViewClient(getBridge()));
    }
}
