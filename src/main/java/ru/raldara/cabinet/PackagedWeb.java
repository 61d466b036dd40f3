/*
 * Serves the app's bundled web assets to a WebView under a fixed https origin and restricts where
 * pages may navigate. shouldInterceptRequest answers every request: GETs on the cabinet.invalid
 * origin come from the APK assets, with a content security policy, no-store caching and byte
 * ranges for mp4 files. Everything else gets an empty 403 or 404. shouldOverrideUrlLoading keeps
 * the home and guide pages in the WebView, blocks subframe navigation, and hands user-initiated
 * web, phone, mail and matching calendar links to other apps. onPageStarted reports each address
 * to the MainActivity.
 */
package ru.raldara.cabinet;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class PackagedWeb extends WebViewClient {
    /**
     * home() accepts this address as well as the bare root path of the same origin.
     */
    static final String HOME = "https://cabinet.invalid/index.html";
    /**
     * The policy limits scripts, styles, fonts, media and connections to the packaged origin. It
     * allows inline styles and data: images, and forbids frames, plugins, base changes and form
     * submission.
     */
    private static final String POLICY = "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; font-src 'self'; media-src 'self'; connect-src 'self'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'";
    private final MainActivity activity;

    PackagedWeb(MainActivity activity) { this.activity = activity; }

    /**
     * Scheme and authority must match exactly. Authority includes any port, so cabinet.invalid:443
     * does not count as trusted.
     */
    private static boolean trusted(Uri uri) {
        return "https".equals(uri.getScheme()) && "cabinet.invalid".equals(uri.getAuthority());
    }

    static boolean home(String address) {
        if (address == null) return false;
        Uri uri = Uri.parse(address);
        return trusted(uri) && ("/index.html".equals(uri.getPath()) || "/".equals(uri.getPath()));
    }

    /**
     * Accepts only webcal links on the tool API host with no query or fragment. The path must be
     * the API base path followed by p/calendar/, a number of 1 to 18 digits without a leading
     * zero, and a 43-character token. Pattern.quote keeps the base path literal inside the regex.
     */
    private static boolean calendarSubscription(Uri uri) {
        Uri api = Uri.parse(ToolApi.base());
        return "webcal".equals(uri.getScheme()) && api.getAuthority().equals(uri.getAuthority())
                && uri.getEncodedQuery() == null && uri.getEncodedFragment() == null
                && uri.getEncodedPath() != null && uri.getEncodedPath().matches(
                        Pattern.quote(api.getEncodedPath())
                                + "p/calendar/[1-9][0-9]{0,17}/[A-Za-z0-9_-]{43}");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning true cancels the load, so any subframe navigation is blocked outright.
        if (!request.isForMainFrame()) return true;
        // On the packaged origin only the root, index.html and guide/index.html load in place;
        // other paths are cancelled.
        if (trusted(uri)) return !"/".equals(uri.getPath()) && !"/index.html".equals(uri.getPath())
                && !"/guide/index.html".equals(uri.getPath());
        String scheme = uri.getScheme();
        // External links open only on a user gesture and only for these schemes; otherwise the
        // navigation is dropped. The BROWSABLE category limits handlers to apps that accept
        // browser links.
        if (request.hasGesture() && ("https".equals(scheme) || "http".equals(scheme)
                || "tel".equals(scheme) || "mailto".equals(scheme) || calendarSubscription(uri))) {
            // A missing handler is ignored and the navigation stays cancelled.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException ignored) {}
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String address, Bitmap icon) {
        activity.onAddress(address);
    }

    /**
     * Picks the type from the text after the last dot, lowercased. A name with no dot uses the
     * whole name, and unknown extensions fall back to octet-stream.
     */
    private static String mime(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "html": return "text/html";
            case "css": return "text/css";
            case "js": return "application/javascript";
            case "json": return "application/json";
            case "ico": return "image/x-icon";
            case "svg": return "image/svg+xml";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "mp4": return "video/mp4";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "webp": return "image/webp";
            case "vtt": return "text/vtt";
            default: return "application/octet-stream";
        }
    }

    /**
     * Builds a bodiless reply with no headers, used for every refusal.
     */
    private static WebResourceResponse empty(int status, String reason) {
        return new WebResourceResponse("text/plain", "UTF-8", status, reason,
                new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Wraps the stream so readers see at most remaining bytes, with each bulk read capped to what
     * is left. Closing the wrapper closes the source.
     */
    private static InputStream slice(InputStream source, long remaining) {
        return new FilterInputStream(source) {
            long left = remaining;

            @Override
            public int read() throws IOException {
                // Once the limit is reached, end of stream is reported even if the source has more
                // bytes.
                if (left == 0) return -1;
                int value = super.read();
                if (value != -1) left--;
                return value;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                if (length == 0) return 0;
                if (left == 0) return -1;
                int count = super.read(buffer, offset, (int) Math.min(length, left));
                if (count > 0) left -= count;
                return count;
            }
        };
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Requests to any other origin, and non-GET methods, get 403, so the page cannot load
        // outside content through this WebView.
        if (!trusted(uri) || !"GET".equals(request.getMethod()))
            return empty(403, "Forbidden");
        String path = uri.getPath();
        // Paths containing dot-dot, backslashes or NUL are refused before reaching AssetManager.
        // The leading slash is then stripped to form the asset name, and the root maps to
        // index.html.
        if (path == null || !path.startsWith("/") || path.contains("..")
                || path.contains("\\") || path.indexOf('\0') >= 0) return empty(403, "Forbidden");
        String name = path.substring(1);
        if (name.isEmpty()) name = "index.html";
        InputStream stream = null;
        try {
            stream = activity.getAssets().open(name, AssetManager.ACCESS_RANDOM);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Security-Policy", POLICY);
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Cache-Control", "no-store");
            // The code takes available() right after opening as the full asset length.
            long length = stream.available();
            int status = 200;
            if (name.endsWith(".mp4")) {
                headers.put("Accept-Ranges", "bytes");
                String value = null;
                // Header names are compared case-insensitively; if several Range entries exist,
                // the last one wins.
                for (Map.Entry<String, String> item : request.getRequestHeaders().entrySet()) {
                    if ("range".equalsIgnoreCase(item.getKey())) value = item.getValue();
                }
                if (value != null) {
                    // Only a single bytes=start-end or bytes=start- range is accepted. Suffix
                    // ranges such as bytes=-500 and multiple ranges get 416.
                    if (!value.matches("bytes=[0-9]+-[0-9]*")) {
                        stream.close(); return empty(416, "Range Not Satisfiable");
                    }
                    String[] bounds = value.substring(6).split("-", -1);
                    long begin = Long.parseLong(bounds[0]);
                    // An open or too-large end is clamped to the last byte. For a 1000-byte file,
                    // bytes=200- gives 200-999 and bytes=900-5000 gives 900-999.
                    long end = bounds[1].isEmpty() ? length - 1
                            : Math.min(length - 1, Long.parseLong(bounds[1]));
                    // A start at or past the length, for example bytes=1000- on 1000 bytes, gives
                    // 416.
                    if (begin > end || begin >= length) {
                        stream.close(); return empty(416, "Range Not Satisfiable");
                    }
                    // skip may return zero before the end, so one byte is read to make progress. A
                    // read at end of stream throws, which ends in 404.
                    for (long toSkip = begin; toSkip > 0;) {
                        long skipped = stream.skip(toSkip);
                        if (skipped <= 0) {
                            if (stream.read() < 0) throw new IOException();
                            skipped = 1;
                        }
                        toSkip -= skipped;
                    }
                    // For example, bytes=200-299 on 1000 bytes gives a 100-byte part,
                    // Content-Range bytes 200-299/1000 and status 206.
                    long part = end - begin + 1;
                    stream = slice(stream, part);
                    headers.put("Content-Range", "bytes " + begin + "-" + end + "/" + length);
                    status = 206;
                    length = part;
                }
            }
            String type = mime(name);
            headers.put("Content-Length", Long.toString(length));
            // A charset is declared only for text, javascript and json types; binary types pass
            // null.
            return new WebResourceResponse(type, type.startsWith("text/")
                    || type.contains("javascript") || type.contains("json") ? "UTF-8" : null,
                    status, status == 200 ? "OK" : "Partial Content", headers, stream);
        } catch (Exception ignored) {
            // Any failure, such as a missing asset or a short skip, closes the stream and returns
            // 404.
            if (stream != null) try { stream.close(); } catch (IOException closeFailure) {}
            return empty(404, "Not Found");
        }
    }

}
