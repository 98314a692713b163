package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import static stubserver.Req.obj;

/** Project/ConstructionLog.ashx: the company's construction logs ("logs") with their photos. */
class ConstructionLogApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Project/ConstructionLog.ashx", ConstructionLogApi::log);
    }

    static final String[] FIELDS = {"logDate", "weather", "planProduction", "production", "percentage", "steel", "cement", "oil",
            "bitumen", "sandstone", "workContent", "safety", "quality", "other"};

    static Object log(Req r) throws Exception {
        JSONObject c = r.company();
        JSONArray logs = Store.array(c, "logs");
        switch (r.mode()) {
            case "list": {
                List<JSONObject> l = Store.list(logs);
                l.sort((a, b) -> b.optString("logDate").compareTo(a.optString("logDate")));
                JSONArray a = new JSONArray();
                for (JSONObject o : l)
                    if (o.getString("projectID").equals(r.get("projectID")))
                        a.put(obj("id", o.getString("id"), "date", o.getString("logDate"), "title", o.getString("workContent")));
                return a;
            }
            case "init": {
                JSONArray a = new JSONArray();
                for (JSONObject p : Store.list(c.getJSONArray("projects")))
                    if (ProjectApi.right(p, r.uid()).equals("2")) a.put(obj("projectID", p.getString("id"), "project", p.getString("name")));
                return obj("project", a);
            }
            case "select": {
                JSONObject o = Store.find(logs, "id", r.get("id"));
                if (o == null) return Req.err("日志不存在！");
                JSONObject out = obj("project", Store.find(c.getJSONArray("projects"), "id", o.getString("projectID")).getString("name"));
                for (String k : FIELDS) out.put(k, o.optString(k));
                out.put("author", r.store.name(c, o.optString("authorID")));
                JSONArray photo = new JSONArray();
                for (int i = 0; i < o.getJSONArray("photo").length(); i++) {
                    String path = o.getJSONArray("photo").getString(i);
                    byte[] b = r.store.uploads.get(path);
                    photo.put(obj("path", path, "image", b == null ? "" : Base64.getEncoder().encodeToString(b)));
                }
                return out.put("photo", photo);
            }
            case "insert":
            case "update": {
                boolean insert = r.mode().equals("insert");
                JSONObject o = insert ? obj("id", Store.nextId(logs), "projectID", r.get("projectID")) : Store.find(logs, "id", r.get("id"));
                if (o == null) return "日志不存在！";
                if (Store.find(c.getJSONArray("projects"), "id", o.getString("projectID")) == null) return "项目不存在！";
                if (r.get("logDate").isEmpty() || r.get("weather").isEmpty() || r.get("workContent").isEmpty()) return "请将内容填写完整！";
                for (String k : FIELDS) o.put(k, r.get(k));
                JSONArray photo = new JSONArray();
                for (int i = 0; o.has("photo") && i < o.getJSONArray("photo").length(); i++)
                    if (r.p.containsValue(o.getJSONArray("photo").getString(i))) photo.put(o.getJSONArray("photo").getString(i));
                for (Object[] f : r.files) photo.put(r.store.keep(f));
                o.put("photo", photo);
                if (insert) logs.put(o.put("authorID", r.uid()));
                return "ok";
            }
            case "delete": {
                JSONObject o = Store.find(logs, "id", r.get("id"));
                if (o == null) return "日志不存在！";
                logs.remove(Store.list(logs).indexOf(o));
                return "ok";
            }
        }
        return Req.err("未知的请求：" + r.mode());
    }
}
