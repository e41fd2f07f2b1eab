/*
 * Sends one sync request and returns the parsed JSON reply as a map. post first checks the static
 * fake hook and, if one is set, returns its answer without touching the network. Otherwise it
 * POSTs the body to the base URL (normalized by baseUrl) plus "sync", with the key in the
 * X-Sync-Key header. Errors raised while the request and reply are handled become Fail with a
 * short code ("key", "many", "big", "http", "answer" or "net"), so callers can branch on the code
 * instead of the message.
 */
package app.cylazo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;

/** POST <base>sync, X-Sync-Key header, JSON body. */
final class Net {
    private Net() {}

    /** When set, requests go here instead of the network. */
    static volatile Fake fake;

    interface Fake {
        Map<String, Object> post(String base, String key, byte[] body) throws IOException;
    }

    /** Carries a short error code. */
    static final class Fail extends IOException {
        final String code;

        Fail(String code, String detail) {
            super(detail == null ? code : code + ": " + detail);
            this.code = code;
        }
    }

    static String baseUrl(String u) {
        if (u == null) u = "";
        u = u.trim();
        return u.endsWith("/") ? u : u + "/";
    }

    static Map<String, Object> post(String base, String key, byte[] body) throws IOException {
        Fake f = fake;
        if (f != null) return f.post(base, key, body);
        HttpURLConnection h =
                (HttpURLConnection) new URL(baseUrl(base) + "sync").openConnection();
        try {
            h.setConnectTimeout(10_000);
            h.setReadTimeout(40_000);
            h.setRequestMethod("POST");
            h.setDoOutput(true);
            h.setRequestProperty("X-Sync-Key", key);
            h.setRequestProperty("Content-Type", "application/json");
            h.setRequestProperty("User-Agent", "CylaZo-sync/1");
            try (OutputStream o = h.getOutputStream()) {
                o.write(body);
            }
            int code = h.getResponseCode();
            // Three statuses get their own codes; any other non-200 status becomes "http" with the
            // number as detail, e.g. 500 gives the message "http: 500".
            if (code == 401) throw new Fail("key", null);
            if (code == 429) throw new Fail("many", null);
            if (code == 413) throw new Fail("big", null);
            if (code != 200) throw new Fail("http", String.valueOf(code));
            try (InputStream i = h.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                // The size check runs after each chunk, so a reply is cut off as soon as it passes
                // 40 × 1024 × 1024 = 41,943,040 bytes.
                while ((n = i.read(buf)) > 0) {
                    b.write(buf, 0, n);
                    if (b.size() > 40 * 1024 * 1024) {
                        throw new Fail("answer", "too big");
                    }
                }
                Map<String, Object> m =
                        Json.parseMap(new String(b.toByteArray(), StandardCharsets.UTF_8));
                // A reply that parses but has no "seq" key is treated as a malformed answer.
                if (!m.containsKey("seq")) throw new Fail("answer", null);
                return m;
            }
        } catch (Fail e) {
            throw e;
        } catch (JSONException e) {
            throw new Fail("answer", null);
        } catch (IOException e) {
            throw new Fail("net", e.getClass().getSimpleName());
        } finally {
            // Runs on success and on every failure inside the try.
            h.disconnect();
        }
    }
}
