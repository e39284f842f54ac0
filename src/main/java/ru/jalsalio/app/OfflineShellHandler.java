/*
 * Serves the app's web interface from bundled assets instead of the network whenever a WebView
 * loads an app URL. The constructor reads a JSON manifest of bundled paths once. interceptRequest
 * then answers only GET requests for app URIs. It maps the root and the start page to fixed HTML
 * files, and maps any listed path to the asset of the same name, with a MIME type chosen by
 * extension. For every other request it returns null, so the WebView loads it normally.
 * toLaunchUrl rewrites a root launch URL to the start page, carrying the real target as a query
 * parameter.
 */
package ru.jalsalio.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineShellHandler {
    private final Context appContext;
    /**
     * Holds request paths exactly as the manifest lists them, so entries must begin with a slash
     * to match Uri.getPath().
     */
    private final Set<String> bundledFiles = new HashSet<>();

    OfflineShellHandler(Context context) {
        appContext = context.getApplicationContext();
        // A missing asset, bad JSON or a missing "files" array all become an
        // IllegalStateException, so construction fails instead of running with an empty path set.
        try (InputStream input = appContext.getAssets().open("shell/bundle.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) buffer.write(chunk, 0, read);
            JSONArray files = new JSONObject(buffer.toString("UTF-8")).getJSONArray("files");
            for (int i = 0; i < files.length(); i++) bundledFiles.add(files.getString(i));
        } catch (Exception exception) {
            throw new IllegalStateException("Missing bundled interface", exception);
        }
    }

    static String toLaunchUrl(Uri uri) {
        // A URI that is not an app URI is replaced with the app's root, so it always ends on the
        // start page.
        if (!MainActivity.isAppUri(uri)) uri = Uri.parse("https://" + MainActivity.APP_HOST + "/");
        String path = uri.getPath();
        // A deep link such as path /chat is returned unchanged. Path / or /index.html is wrapped,
        // with the whole original URL encoded into the target parameter.
        if (!"/".equals(path) && !"/index.html".equals(path)) return uri.toString();
        return "https://" + MainActivity.APP_HOST + "/_native/start?target=" + Uri.encode(uri.toString());
    }

    WebResourceResponse interceptRequest(WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning null hands the request back to the WebView's own loading.
        if (!MainActivity.isAppUri(uri) || !"GET".equals(request.getMethod())) return null;
        String path = uri.getPath();
        // Live catalog requests bypass the bundled copies.
        if ("1".equals(uri.getQueryParameter("nativeLive")) &&
            ("/emoji.json".equals(path) || "/stickers.json".equals(path) ||
                "/gifs.json".equals(path) || "/sticker-keywords.json".equals(path))) return null;
        if ("/_native/start".equals(path)) return assetResponse("start.html", "text/html");
        if ("/".equals(path) || "/index.html".equals(path)) return assetResponse("index.html", "text/html");
        // Only paths named in the manifest reach the asset lookup. Any other path goes to the
        // network.
        if (!bundledFiles.contains(path)) return null;
        // Extensions are matched by suffix only. An unlisted extension, such as .txt, gets
        // application/octet-stream.
        String mime = path.endsWith(".wav") ? "audio/wav"
            : path.endsWith(".html") ? "text/html"
            : path.endsWith(".webmanifest") ? "application/manifest+json"
            : path.endsWith(".js") ? "text/javascript"
            : path.endsWith(".css") ? "text/css"
            : path.endsWith(".json") ? "application/json"
            : path.endsWith(".svg") ? "image/svg+xml"
            : path.endsWith(".woff2") ? "font/woff2"
            : path.endsWith(".png") ? "image/png"
            : path.endsWith(".webp") ? "image/webp" : "application/octet-stream";
        // Drops the leading slash, so /app.js opens shell/app.js.
        return assetResponse(path.substring(1), mime);
    }

    private WebResourceResponse assetResponse(String path, String mime) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            // Only audio is sent without a charset. Every other type, including images and fonts,
            // is tagged UTF-8. no-store tells the WebView not to cache the response.
            return new WebResourceResponse(mime, mime.startsWith("audio/") ? null : "UTF-8",
                200, "OK", headers, appContext.getAssets().open("shell/" + path));
        } catch (IOException exception) {
            // A path listed in the manifest but absent from the assets yields an empty 500
            // response, not a network fetch.
            return new WebResourceResponse("text/plain", "UTF-8", 500, "Missing bundled resource",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }
}
