package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import static stubserver.Req.obj;

/** DepartStaff.ashx: the departments to pick chat colleagues from; ChatFile.ashx: pictures and voice clips sent in chat (the chat itself is prosody's, stubs/xmpp). */
class ChatApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/DepartStaff.ashx", ChatApi::departStaff);
        m.put("/App/ChatFile.ashx", ChatApi::chatFile);
    }

    /** mode=upload: the uploadfile parts are kept and their download addresses answered (url); name=...: one file. */
    static Object chatFile(Req r) throws Exception {
        if (r.mode().equals("upload")) {
            if (r.files.isEmpty()) return Req.err("没有上传文件！");
            JSONArray urls = new JSONArray();
            for (Object[] f : r.files) {
                String name = r.store.chatFiles.size() + 1 + "_" + f[0];
                r.store.chatFiles.put(name, (byte[]) f[1]);
                urls.put("http://127.0.0.1:" + r.port + "/App/ChatFile.ashx?name=" + java.net.URLEncoder.encode(name, "UTF-8"));
            }
            return obj("result", "true", "url", urls.getString(0), "urls", urls);
        }
        byte[] b = r.store.chatFiles.get(r.get("name"));
        if (b == null) return Req.err("文件不存在！");
        r.type = "application/octet-stream";
        r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + r.get("name"));
        return b;
    }

    static Object departStaff(Req r) throws Exception {
        if (!r.get("key").equals("depart")) return Req.err("未知的请求：" + r.get("key"));
        JSONObject c = r.company();
        JSONArray a = new JSONArray();
        for (JSONObject d : Store.list(c.getJSONArray("departs"))) {
            int n = 0;
            for (JSONObject s : Store.list(c.getJSONArray("staff"))) if (s.getString("departID").equals(d.getString("id"))) n++;
            a.put(obj("id", d.getString("id"), "departName", d.getString("departName"), "num", String.valueOf(n)));
        }
        return obj("depart", a);
    }
}
