package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import static stubserver.Req.obj;

/** Project.ashx (the projects the user may use) and SearchWord.ashx (the user's right on one project). */
class ProjectApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Project.ashx", ProjectApi::project);
        m.put("/App/SearchWord.ashx", ProjectApi::searchWord);
    }

    /** "2" write, "3" read, "0" none. */
    static String right(JSONObject project, String uid) {
        return Store.has(project.optJSONArray("write"), uid) ? "2" : Store.has(project.optJSONArray("read"), uid) ? "3" : "0";
    }

    static Object project(Req r) throws Exception {
        if (!r.mode().equals("list")) return Req.err("未知的请求：" + r.mode());
        JSONArray a = new JSONArray();
        for (JSONObject p : Store.list(r.company().getJSONArray("projects")))
            if (!right(p, r.uid()).equals("0")) a.put(obj("id", p.getString("id"), "name", p.getString("name")));
        return a;
    }

    static Object searchWord(Req r) throws Exception {
        if (!r.mode().equals("project")) return Req.err("未知的请求：" + r.mode());
        JSONObject p = Store.find(r.company().getJSONArray("projects"), "id", r.get("pid"));
        return p == null ? "0" : right(p, r.uid());
    }
}
