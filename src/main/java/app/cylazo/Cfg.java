package app.cylazo;

import java.io.InputStream;
import java.util.Properties;

/** The build settings: the Swish and Vipps numbers and the update feed, from cfg.properties. */
final class Cfg {
    private Cfg() {}

    private static final Properties P = new Properties();

    static {
        try (InputStream in = Cfg.class.getResourceAsStream("cfg.properties")) {
            if (in != null) P.load(in);
        } catch (Exception ignored) {
            // No file: every setting is empty.
        }
    }

    /** A system property cylazo.<key> wins over the shipped file; missing is "". */
    static String get(String key) {
        return System.getProperty("cylazo." + key, P.getProperty(key, "")).trim();
    }

    static String swishRaw() { return get("swish"); }

    static String vippsRaw() { return get("vipps"); }

    static String updateFeed() { return get("update_feed"); }
}
