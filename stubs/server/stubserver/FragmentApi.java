package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

import static stubserver.Req.err;
import static stubserver.Req.obj;
import static stubserver.Req.ok;

/** Fragment.ashx (approval and workbench tiles, password, SMS frequency) and InfoTop.ashx (news headlines). */
class FragmentApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Fragment.ashx", FragmentApi::fragment);
        m.put("/App/InfoTop.ashx", FragmentApi::infoTop);
    }

    static Object fragment(Req r) throws Exception {
        JSONObject u = r.user();
        switch (r.mode()) {
            case "approve": {
                // one section per template section, in the order the templates come; templates without one are not started here
                JSONArray sections = new JSONArray();
                for (JSONObject t : Store.list(r.company().getJSONArray("templates"))) {
                    if (t.getString("section").isEmpty()) continue;
                    JSONObject sec = Store.find(sections, "section", t.getString("section"));
                    if (sec == null) sections.put(sec = obj("section", t.getString("section"), "item", new JSONArray()));
                    sec.getJSONArray("item").put(obj("title", t.getString("name"), "ttype", t.optString("ttype", t.getString("type")),
                            "formCode", t.getString("formCode"), "formFile", t.getString("formFile"),
                            "formName", t.getString("name"), "templateID", t.getString("id"), "image", t.getString("image")));
                }
                return obj("approve", sections);
            }
            case "workbench": {
                JSONArray sections = new JSONArray();
                for (JSONObject sec : Store.list(r.store.data.getJSONArray("workbench"))) {
                    JSONArray items = new JSONArray();
                    for (JSONObject it : Store.list(sec.getJSONArray("item")))
                        items.put(obj("title", it.getString("title"), "image", it.optString("image", sec.optString("image"))));
                    sections.put(obj("section", sec.getString("section"), "item", items));
                }
                return obj("workbench", sections);
            }
            case "password_update":
                if (!u.getString("pwd").equalsIgnoreCase(r.get("oldPwd"))) return err("旧密码错误！");
                if (r.get("newPwd").isEmpty()) return err("新密码不能为空！");
                u.put("pwd", r.get("newPwd").toUpperCase());
                return ok();
            case "frequency_select":
                return obj("frequency", u.optString("frequency", "1"));
            case "frequency_update":
                u.put("frequency", r.get("frequency"));
                return ok();
        }
        return err("未知的请求：" + r.mode());
    }

    /** The company's five newest news items. */
    static Object infoTop(Req r) throws Exception {
        List<JSONObject> l = Store.list(r.company().getJSONArray("info"));
        l.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
        JSONArray a = new JSONArray();
        for (JSONObject o : l.subList(0, Math.min(5, l.size())))
            a.put(obj("title", o.getString("title"), "id", o.getString("id"), "newsType", o.getString("newsType")));
        return obj("info", a);
    }
}
