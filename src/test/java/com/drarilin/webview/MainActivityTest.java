package com.drarilin.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Each job, through the app as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    private static final String PLAYER = "<script type=\"text/javascript\" src=\"./drarilin_player.js\"></script>";

    /** Stands in for the device's ServiceWorkerController, which Capacitor's bridge asks for. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private DrarilinJavaScriptInterface appJsInterface;

    @Before
    public void start() {
        // The device's WebView package, which Capacitor checks before it loads the app.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
        appJsInterface = (DrarilinJavaScriptInterface) shadowOf(webView).getJavascriptInterface("appJsInterface");
    }

    private String page(String path, boolean mainFrame) throws IOException {
        return new String(client.shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("https://localhost" + path);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        }).getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void startLoadsThePlugInAndServesTheEntryPageWithThePlayer() throws IOException {
        assertEquals("Drarilin", activity.getString(R.string.app_name));
        assertNotNull(appJsInterface);
        assertTrue(client instanceof DrarilinWebViewClient);
        String html = page("/", true);
        assertTrue(html.contains("<title>Drarilin</title>\n" + PLAYER + "\n</head>"));
    }
}
