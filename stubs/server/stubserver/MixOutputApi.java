package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import static stubserver.Req.obj;

/** Project/MixOutput.ashx: mixing plants, mix proportions per project and the plants' outputs ("mixOutputs") with photos. */
class MixOutputApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Project/MixOutput.ashx", MixOutputApi::mix);
    }

    static Object mix(Req r) throws Exception {
        JSONObject c = r.company();
        JSONArray plants = Store.array(c, "plants"), models = Store.array(c, "proportions"), outputs = Store.array(c, "mixOutputs");
        switch (r.mode()) {
            case "init": {
                JSONArray plant = new JSONArray(), project = new JSONArray();
                for (JSONObject o : Store.list(plants)) plant.put(obj("plantID", o.getString("id"), "plant", o.getString("name")));
                for (JSONObject o : Store.list(c.getJSONArray("projects")))
                    if (!ProjectApi.right(o, r.uid()).equals("0")) project.put(obj("projectID", o.getString("id"), "project", o.getString("name")));
                JSONObject out = obj("plant", plant, "project", project);
                if (project.length() == 1) out.put("model", models(models, project.getJSONObject(0).getString("projectID")));
                return out;
            }
            case "model":
                return obj("model", models(models, r.get("projectID")));
            case "insert": {
                JSONObject o = obj("id", Store.nextId(outputs));
                String[][] picks = {{"plantID", "plant", "plants", "请选择拌和站！"}, {"projectID", "project", "projects", "请选择工程名称！"},
                        {"proportionID", "model", "proportions", "请选择配比！"}};
                for (String[] k : picks) {
                    String id = r.get(k[0]), name = r.get(k[1]).trim();
                    if (id.equals("0") && !name.isEmpty() && !k[2].equals("projects")) {  // 输入的拌和站或配比，新建
                        JSONArray a = Store.array(c, k[2]);
                        id = Store.nextId(a);
                        a.put(k[2].equals("plants") ? obj("id", id, "name", name, "projectID", "")
                                : obj("id", id, "projectID", o.getString("projectID"), "model", name));
                    } else if (id.equals("0") && !name.isEmpty()) o.put("project", name);  // 输入的工程只记名称
                    else if (Store.find(Store.array(c, k[2]), "id", id) == null) return Req.err(k[3]);
                    o.put(k[0], id);
                }
                if (r.get("outputDate").isEmpty()) return Req.err("请选择出料时间！");
                try {
                    if (new BigDecimal(r.get("weight")).signum() <= 0) return Req.err("方量必须大于0！");
                } catch (NumberFormatException e) {
                    return Req.err("方量只能输入数字！");
                }
                JSONArray photo = new JSONArray();
                for (Object[] f : r.files) photo.put(r.store.keep(f));
                o.put("licensePlate", r.get("licensePlate")).put("weight", r.get("weight")).put("outputDate", r.get("outputDate"))
                        .put("authorID", r.uid()).put("photo", photo);
                outputs.put(o);
                return Req.ok();
            }
            case "plantDay":
                return total(outputs, models, "plantID", r.get("id"), r.get("day"));
            case "plantMonth":
                return total(outputs, models, "plantID", r.get("id"), r.get("month"));
            case "plantYear":
                return total(outputs, models, "plantID", r.get("id"), r.get("year"));
            case "projectID":
                return total(outputs, models, "projectID", r.get("id"), "");
        }
        return Req.err("未知的请求：" + r.mode());
    }

    private static JSONArray models(JSONArray models, String pid) {
        JSONArray a = new JSONArray();
        for (JSONObject o : Store.list(models))
            if (o.optString("projectID").equals(pid)) a.put(obj("proportionID", o.optString("id"), "model", o.optString("model")));
        return a;
    }

    /** The outputs of one plant or project whose time starts with the date given, summed per proportion. */
    private static JSONObject total(JSONArray outputs, JSONArray models, String key, String id, String date) {
        Map<String, BigDecimal> sum = new LinkedHashMap<>();
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject o : Store.list(outputs)) {
            if (!o.optString(key).equals(id) || !o.optString("outputDate").startsWith(date)) continue;
            JSONObject model = Store.find(models, "id", o.optString("proportionID"));
            String name = model == null ? "" : model.optString("model");
            BigDecimal w = new BigDecimal(o.optString("weight"));
            sum.merge(name, w, BigDecimal::add);
            total = total.add(w);
        }
        JSONArray a = new JSONArray();
        for (Map.Entry<String, BigDecimal> e : sum.entrySet()) a.put(obj("model", e.getKey(), "weight", plain(e.getValue())));
        return obj("output", a, "total", plain(total));
    }

    private static String plain(BigDecimal b) {
        return b.signum() == 0 ? "0" : b.stripTrailingZeros().toPlainString();
    }
}
