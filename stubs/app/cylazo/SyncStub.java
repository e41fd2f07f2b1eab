/*
 * STUB, not the real thing: a small working replacement for the sync server that runs on the
 * author's PC, which is not part of this repository. It speaks the protocol as Net, Hub and
 * BookSync read it, keeps its records in memory and forgets them when it stops. Started by the
 * README's command (port and key as arguments) or in-process by the tests, always on loopback.
 */
package app.cylazo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SyncStub {
    private final String key;
    private final HttpServer http;
    /** "bid:rid" -> {rev, d, f, pid, by}. */
    private final Map<String, Map<String, Object>> recs = new LinkedHashMap<>();
    /** The highest rev handed out. */
    private long seq;

    /** Port 0 takes a free one. */
    public SyncStub(int port, String key) throws IOException {
        this.key = key;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/sync", this::handle);
        http.start();
    }

    String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + http.getAddress().getPort() + "/";
    }

    /** The pairing code to paste into the app's Settings. */
    String code() {
        return Pairing.make(url(), key, Pairing.APP_ID);
    }

    void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out = new byte[0];
        try {
            if (!"POST".equals(ex.getRequestMethod())) status = 405;
            else if (!key.equals(ex.getRequestHeaders().getFirst("X-Sync-Key"))) status = 401;
            else out = Json.stringify(answer(Json.parseMap(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)))).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        ex.close();
    }

    /** One exchange: take the pushes whose base is current, then hand out what is newer. */
    synchronized Map<String, Object> answer(Map<String, Object> req) {
        String dev = Json.str(req, "dev", "");
        Map<String, Object> ok = new LinkedHashMap<>(), conflicts = new LinkedHashMap<>(), out = new LinkedHashMap<>();
        for (Object o : Json.list(req, "push")) {
            Map<String, Object> p = Json.asMap(o);
            if (p == null) continue;
            String id = Json.str(p, "id", "");
            Map<String, Object> cur = recs.get(id);
            if (Json.num(p, "base", -1) != (cur == null ? 0 : Json.num(cur, "rev", 0))) {
                if (cur != null) conflicts.put(id, cur);
                continue;
            }
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("rev", ++seq);
            rec.put("d", Json.num(p, "d", 0));
            if (Json.num(p, "d", 0) == 0) rec.put("f", p.get("f"));
            rec.put("pid", p.get("pid"));
            rec.put("by", dev);
            recs.put(id, rec);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("rev", seq);
            ok.put(id, r);
        }
        Map<String, Object> asked = Json.asMap(req.get("books"));
        long metaSince = Json.num(req, "meta_since", 0);
        for (Map.Entry<String, Map<String, Object>> e : recs.entrySet()) {
            String id = e.getKey();
            String bid = id.substring(0, id.indexOf(':'));
            long rev = Json.num(e.getValue(), "rev", 0);
            boolean book = asked != null && asked.get(bid) instanceof Number
                    && rev > ((Number) asked.get(bid)).longValue();
            if (book || (id.endsWith(":b") && rev > metaSince)) out.put(id, e.getValue());
        }
        System.out.println("sync: " + dev + " pushed " + ok.size() + ", refused " + conflicts.size()
                + ", got " + out.size());
        Map<String, Object> ans = new LinkedHashMap<>();
        ans.put("seq", seq);
        ans.put("ok", ok);
        ans.put("recs", out);
        ans.put("conflicts", conflicts);
        return ans;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String key = args.length > 1 ? args[1] : "stub-sync-key";
        SyncStub s = new SyncStub(port, key);
        System.out.println("CylaZo sync stub listening on " + s.url() + " (Ctrl+C stops it)");
        System.out.println("Pairing code, to paste into the app's Settings:");
        System.out.println(s.code());
        Thread.currentThread().join();
    }
}
