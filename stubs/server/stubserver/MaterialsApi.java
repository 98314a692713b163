package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import static stubserver.Req.obj;

/** Project/Materials.ashx: a project's materials and their receipts and issues ("inOut", kept in memory). */
class MaterialsApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Project/Materials.ashx", MaterialsApi::materials);
    }

    static Object materials(Req r) throws Exception {
        JSONObject c = r.company();
        JSONArray mats = c.getJSONArray("materials"), inOut = c.optJSONArray("inOut");
        if (inOut == null) c.put("inOut", inOut = new JSONArray());
        String pid = r.get("pid");
        switch (r.mode()) {
            case "material": {
                JSONArray a = new JSONArray();
                for (JSONObject o : Store.list(mats))
                    if (o.getString("projectID").equals(pid))
                        a.put(obj("materialID", o.getString("id"), "material", o.getString("name"), "unit", o.getString("unit")));
                return a;
            }
            case "selectInOut": {
                JSONObject o = Store.find(inOut, "id", r.get("id"));
                if (o == null) return Req.err("记录不存在！");
                JSONObject mat = Store.find(mats, "id", o.getString("materialID"));
                return obj("materialID", mat.getString("id"), "material", mat.getString("name"), "unit", mat.getString("unit"),
                        "quantity", o.getString("quantity"), "doDate", o.getString("doDate"), "recipient", o.getString("recipient"));
            }
            case "insertInOut":
            case "updateInOut": {
                JSONObject mat = Store.find(mats, "id", r.get("materialID"));
                if (mat == null || !mat.getString("projectID").equals(pid)) return "材料不存在！";
                JSONObject o = r.mode().equals("insertInOut") ? obj("id", Store.nextId(inOut)) : Store.find(inOut, "id", r.get("id"));
                if (o == null) return "记录不存在！";
                if (r.mode().equals("insertInOut")) inOut.put(o);
                for (String k : new String[]{"materialID", "quantity", "doDate", "recipient"}) o.put(k, r.get(k));
                o.put("projectID", pid).put("direction", r.get("direction"));
                return "ok";
            }
        }
        return Req.err("未知的请求：" + r.mode());
    }
}
