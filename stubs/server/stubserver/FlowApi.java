package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import static stubserver.Req.obj;

/** GetToDo.ashx (counts) and Flow/FlowList.ashx (the four lists of the approval tab); both count the same flows. */
class FlowApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/GetToDo.ashx", FlowApi::toDo);
        m.put("/App/Flow/FlowList.ashx", FlowApi::list);
    }

    static Object toDo(Req r) throws Exception {
        Store s = r.store;
        if (r.mode().isEmpty()) // the approval tab's badge number, as mode=approve's two counts add up to on that tab
            return r.session() == null ? "0" : String.valueOf(s.flows(r.company(), r.uid(), "approving").size()
                    + s.flows(r.company(), r.uid(), "copyTo").size());
        JSONObject c = r.company();
        switch (r.mode()) {
            case "approve":
                return obj("approve", String.valueOf(s.flows(c, r.uid(), "approving").size()),
                        "copyTo", String.valueOf(s.flows(c, r.uid(), "copyTo").size()));
            case "other":
            case "my":
                return LoginApi.companies(s, r.user(), c.getString("id"));
        }
        return Req.err("未知的请求：" + r.mode());
    }

    static Object list(Req r) throws Exception {
        JSONObject c = r.company();
        JSONArray a = new JSONArray();
        for (JSONObject f : r.store.flows(c, r.uid(), r.mode()))
            a.put(obj("id", f.getString("id"), "title", f.getString("title"), "type", f.getString("type"),
                    "ttype", f.optString("ttype", f.getString("type")), "name", r.store.name(c, f.getString("authorID")),
                    "date", f.getString("date"), "state", f.getString("state")));
        return a;
    }
}
