/*
 * Builds and reads pairing codes: PREFIX followed by URL-safe, unpadded Base64 of a JSON object
 * with fields a (app id), u (server URL) and k (key). parse accepts pasted text with whitespace or
 * surrounding words, cuts out the Base64 run after the prefix, and tries shorter and shorter
 * prefixes of it until one decodes to JSON. A code is returned only if its URL is http(s) and its
 * key has at least 8 characters. The app field is left for the caller to compare.
 */
package app.cylazo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Read and verify CylaZo's ISSUSYNC1: pairing code. */
final class Pairing {
    private Pairing() {}

    static final String APP_ID = "cylazo";
    static final String PREFIX = "ISSUSYNC1:";

    /**
     * Matches http or https followed by one or more non-whitespace characters, ignoring case.
     */
    private static final Pattern URL =
            Pattern.compile("^https?://\\S+$", Pattern.CASE_INSENSITIVE);

    static boolean validUrl(String u) {
        return u != null && URL.matcher(u).matches();
    }

    /** Builds a pairing code. */
    static String make(String url, String key, String appId) {
        try {
            String json =
                    new JSONObject()
                            .put("a", appId)
                            .put("u", url)
                            .put("k", key)
                            .toString();
            return PREFIX
                    +
                    Base64.getUrlEncoder()
                            .withoutPadding()
                            .encodeToString(json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // The JSON builder declares checked exceptions; they are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    static final class Code {
        String app = "", url = "", key = "";
    }

    /** Returns a verified code, or null. */
    static Code parse(String text) {
        if (text == null) return null;
        // Removes all whitespace, so a code split over several lines joins back into one.
        String t = text.replaceAll("\\s+", "");
        int i = t.indexOf(PREFIX);
        if (i < 0) return null;
        // Takes only the run of URL-safe Base64 characters right after the prefix; any other
        // character ends the body.
        Matcher m = Pattern.compile("^[A-Za-z0-9_\\-]+").matcher(t.substring(i + PREFIX.length()));
        if (!m.find()) return null;
        String body = m.group();
        // Longest prefix that decodes and parses as JSON, so trailing junk is dropped.
        for (int len = body.length(); len > Math.max(body.length() - 400, 15); len--) {
            try {
                byte[] raw =
                        Base64.getUrlDecoder().decode(body.substring(0, len));
                JSONObject obj =
                        new JSONObject(new String(raw, StandardCharsets.UTF_8));
                Code c = new Code();
                c.app = obj.optString("a");
                c.url = obj.optString("u");
                c.key = obj.optString("k");
                // The first prefix that parses decides: if it fails the URL or key check, null is
                // returned without trying shorter ones.
                return validUrl(c.url) && c.key.length() >= 8 ? c : null;
            } catch (Exception e) {
                /* shorter */
            }
        }
        return null;
    }
}
