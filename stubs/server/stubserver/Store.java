package stubserver;

import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The server's state: the data file's content (users, companies with their departments, staff, projects,
 * templates, flows, news ...) changed in place, plus sessions, SMS codes and uploaded crash logs.
 */
public class Store {
    /** The chat domain of the login answer's serverName, served by prosody (stubs/xmpp) on 127.0.0.1:5222. */
    static final String XMPP_DOMAIN = "localhost";
    final JSONObject data;
    /** session id -> {userID, companyID} */
    final Map<String, JSONObject> sessions = new HashMap<>();
    /** ID number -> SMS code sent, or "ok" once validated */
    final Map<String, String> codes = new HashMap<>();
    /** {file name, byte[] content} of each crash log uploaded */
    final List<Object[]> crashes = new ArrayList<>();
    /** path -> content of each photo or attachment uploaded, served back at that path (a flow's under /App/Upload/) */
    final Map<String, byte[]> uploads = new HashMap<>();
    /** file name -> content of each picture or voice clip sent in chat */
    final Map<String, byte[]> chatFiles = new HashMap<>();

    private Store(JSONObject data) {
        this.data = data;
        JSONArray users = users();
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            put(u, "pwd", md5(u.optString("password")));
        }
    }

    static Store load(String path) throws IOException {
        try {
            return new Store(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), UTF_8)));
        } catch (org.json.JSONException e) {
            throw new IOException(path + ": " + e.getMessage());
        }
    }

    /** As utils/HttpUtil.md5: upper-case hex of the MD5 of the UTF-8 text. */
    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) b.append(String.format("%02X", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** Sets a key without the checked exception (values are never NaN). */
    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    static JSONObject find(JSONArray a, String key, String value) {
        for (JSONObject o : list(a)) if (o.optString(key).equals(value)) return o;
        return null;
    }

    static boolean has(JSONArray a, String value) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equals(value)) return true;
        return false;
    }

    static String nextId(JSONArray a) {
        int max = 0;
        for (JSONObject o : list(a)) max = Math.max(max, Integer.parseInt(o.optString("id", "0")));
        return String.valueOf(max + 1);
    }

    /** Keeps an uploaded {file name, byte[] content} and gives the path it is served at. */
    String keep(Object[] file) {
        String path = "/Upload/" + (uploads.size() + 1) + "_" + file[0];
        uploads.put(path, (byte[]) file[1]);
        return path;
    }

    /** The rows of one page of a list, as the app asks for it: pageIndex from 0, 10 rows a page. */
    static List<JSONObject> page(List<JSONObject> l, Req r) {
        int from = Integer.parseInt(r.get("pageIndex").isEmpty() ? "0" : r.get("pageIndex")) * 10;
        return from >= l.size() ? new ArrayList<>() : l.subList(from, Math.min(l.size(), from + 10));
    }

    /** The company's array under key, made empty when the data file has none. */
    static JSONArray array(JSONObject company, String key) {
        if (!company.has(key)) put(company, key, new JSONArray());
        return company.optJSONArray(key);
    }

    JSONArray users() {
        return data.optJSONArray("users");
    }

    JSONObject user(String id) {
        return find(users(), "id", id);
    }

    JSONObject userByName(String username) {
        return find(users(), "username", username);
    }

    JSONObject company(String id) {
        return find(data.optJSONArray("companies"), "id", id);
    }

    /** The display name of a user id: the company's staff entry, else the account. */
    String name(JSONObject company, String uid) {
        JSONObject o = find(company.optJSONArray("staff"), "id", uid);
        if (o == null) o = user(uid);
        return o == null ? "" : o.optString("name");
    }

    /**
     * The company's flows in one list of the approval tab, newest first: approving = waiting on the user,
     * approved = the user gave an opinion, myStart = started by the user, copyTo = copied to the user.
     */
    List<JSONObject> flows(JSONObject company, String uid, String mode) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject f : list(company.optJSONArray("flows"))) {
            boolean in = false;
            switch (mode) {
                case "approving":
                    in = f.optString("state").equals("审批中") && has(f.optJSONArray("next"), uid);
                    break;
                case "approved":
                    for (JSONObject a : list(f.optJSONArray("approval")))
                        in |= a.optString("userID").equals(uid) && !a.optString("result").equals("submit");
                    break;
                case "myStart":
                    in = f.optString("authorID").equals(uid);
                    break;
                case "copyTo":
                    in = has(f.optJSONArray("copyTo"), uid);
                    break;
            }
            if (in) l.add(f);
        }
        l.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return l;
    }

    /** What waits on the user in a company: flows to approve plus flows copied to the user. */
    int todo(JSONObject company, String uid) {
        return flows(company, uid, "approving").size() + flows(company, uid, "copyTo").size();
    }

    /** A work notice to a user: sent over XMPP by the chat stand-in; nothing without it. */
    void notice(String uid, String subject, String body, String name, String msgType, String dataID) {
        JSONObject u = user(uid);
        if (u == null) return;
        // From the bare x@push.<domain>, as the app expects: an XEP-0114 component of prosody (stubs/xmpp).
        String ext = StandardExtensionElement.builder("extension", "cn.elnevo").addElement("name", name)
                .addElement("msgType", msgType).addElement("msgTime", new SimpleDateFormat("MM-dd HH:mm").format(new Date()))
                .addElement("dataID", dataID).build().toXML(null).toString();
        try (Socket so = new Socket("127.0.0.1", 5347)) {
            so.setSoTimeout(5000);
            Writer w = new OutputStreamWriter(so.getOutputStream(), UTF_8);
            InputStream in = so.getInputStream();
            w.write("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='push."
                    + XMPP_DOMAIN + "'>");
            w.flush();
            Matcher id = Pattern.compile("id=['\"]([^'\"]+)").matcher(readUntil(in, ">", "id="));
            if (!id.find()) throw new IOException("no stream id");
            w.write("<handshake>" + sha1(id.group(1) + "push") + "</handshake>");
            w.flush();
            readUntil(in, "<handshake/>");
            w.write("<message from='x@push." + XMPP_DOMAIN + "' to='" + u.optString("username") + "@" + XMPP_DOMAIN + "' type='chat'><subject>"
                    + StringUtils.escapeForXmlText(subject) + "</subject><body>" + StringUtils.escapeForXmlText(body) + "</body>" + ext
                    + "</message></stream:stream>");
            w.flush();
            readUntil(in, "</stream:stream>");
        } catch (IOException e) {
            System.out.println("notice to " + u.optString("username") + " not sent: " + e);
        }
    }

    /** Reads the stream until it holds all the marks, the last one after the others; returns what was read. */
    private static String readUntil(InputStream in, String... marks) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0; ) {
            b.write(c);
            String s = new String(b.toByteArray(), UTF_8);
            boolean all = s.endsWith(marks[0]);
            for (String m : marks) all &= s.contains(m);
            if (all) return s;
        }
        throw new IOException("stream closed");
    }

    private static String sha1(String s) throws IOException {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
