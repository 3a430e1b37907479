/*
 * Gives web page script a WebView bridge for three jobs: saving named strings as UTF-8 files in
 * the app's private files directory and reading them back, relaunching the host activity, and
 * handing URLs to the system viewer. Both storage methods resolve keys through getSaveFile, so a
 * rejected key makes a write a logged no-op and a read return an empty string. Bridge calls run on
 * a background thread, so anything touching the activity is posted with runOnUiThread.
 */
package com.drarilin.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class DrarilinJavaScriptInterface {

    private static final String TAG = "DrarilinSave";
    // Restricts save keys to plain file names so they cannot escape the files directory.
    private static final Pattern SAFE_SAVE_KEY = Pattern.compile("[A-Za-z0-9_.-]+");
    private final Activity activity;

    public DrarilinJavaScriptInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setStorage(String key, String data) {
        // Each call replaces the whole file, since the stream opens with append set to false.
        File saveFile = getSaveFile(key);
        if (saveFile == null) {
            Log.w(TAG, "Ignoring invalid save key: " + key);
            return;
        }

        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(saveFile, false), StandardCharsets.UTF_8))) {
            // A null value is saved as an empty file, which getStorage returns the same way as a
            // missing file.
            writer.write(data == null ? "" : data);
        } catch (IOException error) {
            // Write errors are only logged, so the calling script never learns that saving failed.
            Log.e(TAG, "Failed to write save file: " + saveFile.getName(), error);
        }
    }

    @JavascriptInterface
    public String getStorage(String key) {
        File saveFile = getSaveFile(key);
        // A missing file and a rejected key both give an empty string, so a caller cannot tell
        // them apart from an empty save.
        if (saveFile == null || !saveFile.exists()) {
            return "";
        }

        StringBuilder data = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(saveFile), StandardCharsets.UTF_8))) {
            // Reads 8192 characters at a time until read returns -1.
            char[] buffer = new char[8192];
            int length;
            while ((length = reader.read(buffer)) != -1) {
                data.append(buffer, 0, length);
            }
        } catch (IOException error) {
            Log.e(TAG, "Failed to read save file: " + saveFile.getName(), error);
            return "";
        }

        return data.toString();
    }

    @JavascriptInterface
    public void audio(String type) {
    }

    @JavascriptInterface
    public void stopMovie() {
    }

    // Restarts the activity.
    @JavascriptInterface
    public void finishGame() {
        // The current intent is fetched before finish so that the new instance starts with the
        // same action and extras.
        activity.runOnUiThread(() -> {
            Intent intent = activity.getIntent();
            activity.finish();
            activity.startActivity(intent);
        });
    }

    @JavascriptInterface
    public void openUrl(String url) {
        // Null or blank URLs are ignored before anything is posted to the UI thread.
        if (url == null || url.trim().isEmpty()) {
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception error) {
                Log.e(TAG, "Failed to open URL: " + url, error);
            }
        });
    }

    private File getSaveFile(String key) {
        // For example, "slot_1" maps to slot_1.sav in the files directory, while null or "a/b"
        // gives null.
        if (key == null || !SAFE_SAVE_KEY.matcher(key).matches()) {
            return null;
        }

        return new File(activity.getFilesDir(), key + ".sav");
    }
}
