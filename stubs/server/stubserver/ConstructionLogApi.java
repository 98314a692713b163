package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

import static stubserver.Req.obj;

/** Project/ConstructionLog.ashx: the company's construction logs ("logs"). */
class ConstructionLogApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Project/ConstructionLog.ashx", ConstructionLogApi::log);
    }

    static Object log(Req r) throws Exception {
        if (!r.mode().equals("list")) return Req.err("未知的请求：" + r.mode());
        List<JSONObject> l = Store.list(r.company().optJSONArray("logs"));
        l.sort((a, b) -> b.optString("logDate").compareTo(a.optString("logDate")));
        JSONArray a = new JSONArray();
        for (JSONObject o : l)
            if (o.getString("projectID").equals(r.get("projectID")))
                a.put(obj("id", o.getString("id"), "date", o.getString("logDate"), "title", o.getString("workContent")));
        return a;
    }
}
