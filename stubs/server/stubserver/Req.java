package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/** One request: query and multipart fields in p, uploaded files in files, the session from the cookie. */
public class Req {
    static class NoSession extends RuntimeException {
    }

    static final String COOKIE = "ASP.NET_SessionId";
    final HttpExchange ex;
    final Store store;
    final int port;
    final Map<String, String> p = new HashMap<>();
    /** {file name, byte[] content} of each uploadfile part */
    final List<Object[]> files = new ArrayList<>();
    /** Content-Type of the answer when it is not text or JSON */
    String type;

    Req(HttpExchange ex, Store store, int port) throws IOException {
        this.ex = ex;
        this.store = store;
        this.port = port;
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/form-data")) multipart(ct.substring(ct.indexOf("boundary=") + 9));
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void multipart(String boundary) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        for (String part : new String(o.toByteArray(), ISO_8859_1).split(Pattern.quote("--" + boundary.replace("\"", "")))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = utf8(part.substring(0, h)), data = part.substring(h + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            String name = attr(head, "name"), file = attr(head, "filename");
            if (file != null) files.add(new Object[]{file, data.getBytes(ISO_8859_1)});
            else if (name != null) p.put(name, utf8(data));
        }
    }

    private static String utf8(String iso) {
        return new String(iso.getBytes(ISO_8859_1), UTF_8);
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("; " + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    String get(String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    String mode() {
        return get("mode");
    }

    /** The session named by the request's cookie, or null. */
    JSONObject session() {
        String c = ex.getRequestHeaders().getFirst("Cookie");
        if (c != null) for (String kv : c.split(";\\s*")) {
            if (!kv.startsWith(COOKIE + "=")) continue;
            JSONObject s = store.sessions.get(kv.substring(COOKIE.length() + 1));
            if (s != null && store.user(s.optString("userID")) != null) return s;
        }
        return null;
    }

    /** The signed-in user; without a valid session the request is answered with an error. */
    JSONObject user() {
        JSONObject s = session();
        if (s == null) throw new NoSession();
        return store.user(s.optString("userID"));
    }

    String uid() {
        return user().optString("id");
    }

    /** The company the session is signed in to. */
    JSONObject company() {
        user();
        return store.company(session().optString("companyID"));
    }

    /** Starts a session for the user in the company and sets its cookie on the answer. */
    void newSession(String userID, String companyID) {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        store.sessions.put(id, obj("userID", userID, "companyID", companyID));
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
    }

    static JSONObject obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return new JSONObject(m);
    }

    static JSONObject ok() {
        return obj("result", "true");
    }

    static JSONObject err(String msg) {
        return obj("result", "false", "err", msg);
    }

    static void send(HttpExchange ex, String type, int status, Object out) throws IOException {
        byte[] b = out instanceof byte[] ? (byte[]) out : String.valueOf(out).getBytes(UTF_8);
        if (type == null) type = out instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
