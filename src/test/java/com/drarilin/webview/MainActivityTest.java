/*
 * Drives MainActivity under Robolectric and checks each app job through what the started bridge
 * leaves on its WebView: the installed WebViewClient and the JavaScript interface registered as
 * appJsInterface. A shadow ServiceWorkerController and a faked WebView package let Capacitor's
 * bridge start off a device. start() runs before every test and stores the activity, web view,
 * client and interface that each test reads. Page checks go through page(), which hands a made-up
 * GET request to the client and decodes the response body.
 */
package com.drarilin.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Each job, through the app as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /**
     * The exact script tag the entry page must carry; tests match it character for character,
     * including its quotes and relative path.
     */
    private static final String PLAYER = "<script type=\"text/javascript\" src=\"./drarilin_player.js\"></script>";

    /** Stands in for the device's ServiceWorkerController, which Capacitor's bridge asks for. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // Gives null settings and drops any client passed in, so no service-worker
                    // behaviour is set up during tests.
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

        // setup() runs the full create-start-resume cycle, so the bridge, its web view and the
        // plug-in exist before the fields below are read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
        // The cast throws ClassCastException if another type is registered under that name, and
        // the result is null if nothing is registered there, which the first test catches.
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
        // Pins placement as well as presence: the title line, then the player line, then the
        // closing head tag, each separated by a single newline.
        assertTrue(html.contains("<title>Drarilin</title>\n" + PLAYER + "\n</head>"));
    }

    @Test
    public void saveStoreReadsBackWhatWasWritten() {
        appJsInterface.setStorage("slot1", "{\n\"level\":3\r\n}\n");
        assertTrue(new File(activity.getFilesDir(), "slot1.sav").isFile());
        // Line feeds and the carriage return come back unchanged, so the store keeps the text byte
        // for byte.
        assertEquals("{\n\"level\":3\r\n}\n", appJsInterface.getStorage("slot1"));
    }

    @Test
    public void saveStoreReplacesClearsAndRefusesKeys() {
        appJsInterface.setStorage("slot1", "first save");
        appJsInterface.setStorage("slot1", "second");
        // A second write replaces the first rather than appending, so "second" is read back alone.
        assertEquals("second", appJsInterface.getStorage("slot1"));
        appJsInterface.setStorage("slot1", null);
        // After a null write, and for a slot never written, reads give an empty string rather than
        // null.
        assertEquals("", appJsInterface.getStorage("slot1"));
        assertEquals("", appJsInterface.getStorage("slot2"));

        // A parent-directory path, an empty key and a null key are each refused on write and read
        // back as empty.
        for (String key : new String[] {"../slot1", "", null}) {
            appJsInterface.setStorage(key, "data");
            assertEquals("", appJsInterface.getStorage(key));
        }
        assertFalse(new File(activity.getFilesDir(), "../slot1.sav").exists());
        // A count of one shows that the refused keys wrote nothing else into the files directory.
        assertEquals(1, activity.getFilesDir().list().length);
    }

    @Test
    public void finishGameRestartsWithTheLaunchIntent() {
        Intent launch = activity.getIntent();
        appJsInterface.finishGame();
        assertTrue(activity.isFinishing());
        // assertSame requires the very Intent the activity was launched with, not an equal copy.
        assertSame(launch, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openUrlViewsTheUrl() {
        appJsInterface.openUrl("https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news"), view.getData());
    }

    @Test
    public void blankUrlsStartNothing() {
        appJsInterface.openUrl(" ");
        appJsInterface.openUrl(null);
        // Neither a whitespace-only URL nor a null one starts an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void indexHtmlGetsThePlayerOnceBeforeTheHeadEnds() throws IOException {
        String html = page("/index.html", true);
        // indexOf equal to lastIndexOf means at most one tag; the next line rules out none.
        assertEquals(html.indexOf(PLAYER), html.lastIndexOf(PLAYER));
        assertTrue(html.contains(PLAYER + "\n</head>"));
    }

    @Test
    public void otherResponsesPassThroughAsCapacitorServedThem() throws IOException {
        // The same entry path requested outside the main frame comes back without the player.
        assertFalse(page("/", false).contains(PLAYER));

        File web = new File(activity.getCacheDir(), "web");
        web.mkdirs();
        Files.writeString(new File(web, "index.html").toPath(),
                "<html><head><script src=\"js/drarilin_player.js\"></script></head></html>");
        Files.writeString(new File(web, "other.html").toPath(), "<html><head></head></html>");
        // Points the bridge at this cache folder, so the next requests are served from these two
        // files.
        activity.getBridge().setServerBasePath(web.getPath());
        String index = page("/", true);
        // The page already loads the player from js/, and the single occurrence shows that no
        // second tag is added.
        assertEquals(index.indexOf("drarilin_player.js"), index.lastIndexOf("drarilin_player.js"));
        // A main-frame request for a page other than the entry page gets no player.
        assertFalse(page("/other.html", true).contains(PLAYER));
    }
}
