package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import static stubserver.Req.obj;

/** DepartStaff.ashx: the departments to pick chat colleagues from (the chat itself is prosody's, stubs/xmpp). */
class ChatApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/DepartStaff.ashx", ChatApi::departStaff);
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
