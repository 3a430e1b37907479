/*
 * Rewrites the main-frame HTML entry page on the fly so that it loads drarilin_player.js.
 * shouldInterceptRequest first lets the Capacitor bridge build its normal response, then checks it
 * with shouldInjectDrarilinPlayer. Only a matching response is fully read, decoded with its
 * declared charset (UTF-8 if none or unknown), given the script tag before </head>, and returned
 * as a new in-memory response. Every other request gets the bridge's response unchanged.
 */
package com.drarilin.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class DrarilinWebViewClient extends BridgeWebViewClient {

    /**
     * The relative src resolves against the entry page's own directory.
     */
    private static final String DRARILIN_PLAYER_SCRIPT =
            "<script type=\"text/javascript\" src=\"./drarilin_player.js\"></script>";

    public DrarilinWebViewClient(Bridge bridge) {
        super(bridge);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = super.shouldInterceptRequest(view, request);
        if (!shouldInjectDrarilinPlayer(request, response)) {
            return response;
        }

        try {
            return injectDrarilinPlayer(response);
        } catch (IOException ignored) {
            return response;
        }
    }

    // Only the main-frame HTML entry page (root or index.html) gets the player script.
    private boolean shouldInjectDrarilinPlayer(WebResourceRequest request, WebResourceResponse response) {
        // A null response means the bridge serves nothing for this URL, and subframe loads are
        // never modified.
        if (response == null || response.getData() == null || !request.isForMainFrame()) {
            return false;
        }

        String mimeType = response.getMimeType();
        // contains accepts values like "text/html; charset=utf-8", and lowercasing lets
        // "Text/HTML" match.
        if (mimeType == null || !mimeType.toLowerCase().contains("text/html")) {
            return false;
        }

        String path = request.getUrl().getPath();
        // For example, "/" and "/game/index.html" qualify, "/about.html" does not, and a URL with
        // no path counts as an entry page.
        return path == null || path.equals("/") || path.endsWith("/index.html");
    }

    private WebResourceResponse injectDrarilinPlayer(WebResourceResponse response) throws IOException {
        // This drains and closes the original stream, so a fresh response must be returned even
        // when the HTML is left unchanged.
        byte[] bytes = readAllBytes(response.getData());
        response.getData().close();
        Charset charset = getCharset(response.getEncoding());
        String html = new String(bytes, charset);

        // A page that already mentions the script file anywhere is left as is, which keeps a
        // second tag from being added.
        if (!html.contains("drarilin_player.js")) {
            // Only the first exact lowercase "</head>" is used; a page whose head never closes
            // that way stays unchanged.
            int headEndIndex = html.indexOf("</head>");
            if (headEndIndex >= 0) {
                html = html.substring(0, headEndIndex)
                        + DRARILIN_PLAYER_SCRIPT + "\n"
                        + html.substring(headEndIndex);
            }
        }

        // Re-encoding with the decoding charset keeps the bytes consistent with the encoding
        // handed to the new response.
        byte[] injectedBytes = html.getBytes(charset);
        return new WebResourceResponse(
                response.getMimeType(),
                response.getEncoding(),
                new ByteArrayInputStream(injectedBytes)
        );
    }

    /**
     * Copies until read returns -1 and leaves the stream open; the caller closes it.
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;

        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }

        return outputStream.toByteArray();
    }

    private Charset getCharset(String encoding) {
        // Null or blank encodings fall back to UTF-8, as do names Charset.forName rejects or does
        // not support.
        if (encoding == null || encoding.trim().isEmpty()) {
            return StandardCharsets.UTF_8;
        }

        try {
            return Charset.forName(encoding);
        } catch (Exception ignored) {
            return StandardCharsets.UTF_8;
        }
    }
}
