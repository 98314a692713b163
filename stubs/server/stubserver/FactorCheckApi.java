package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import static stubserver.Req.obj;

/** Project/ProjectFactor.ashx, machine checks (mode=worker is WorkerApi's): a project's machines on site on a day and the day's check ("machineChecks"). */
class FactorCheckApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Project/ProjectFactor.ashx", FactorCheckApi::check);
    }

    static Object check(Req r) throws Exception {
        JSONObject c = r.company();
        JSONArray checks = Store.array(c, "machineChecks");
        String pid = r.get("pid"), date = r.get("checkDate");
        JSONObject day = null;
        for (JSONObject o : Store.list(checks))
            if (o.getString("projectID").equals(pid) && o.getString("checkDate").equals(date)) day = o;
        switch (r.mode()) {
            case "worker":
                return WorkerApi.worker(r);
            case "machineCheck": {
                String unitID = r.get("unitID"), groupID = r.get("groupID");
                JSONArray unit = new JSONArray(), group = new JSONArray(), machine = new JSONArray();
                for (JSONObject u : Store.list(c.getJSONArray("units")))
                    for (JSONObject o : Store.list(c.getJSONArray("machines")))
                        if (o.getString("projectID").equals(pid) && o.getString("unitID").equals(u.getString("id"))) {
                            unit.put(obj("unitID", u.getString("id"), "unitName", u.getString("name")));
                            break;
                        }
                for (JSONObject g : Store.list(Store.array(c, "machineGroups")))
                    if (g.getString("projectID").equals(pid) && (unitID.equals("0") || g.getString("unitID").equals(unitID)))
                        group.put(obj("groupID", g.getString("id"), "groupName", g.getString("leaderName")));
                for (JSONObject o : Store.list(c.getJSONArray("machines"))) {
                    String in = o.optString("inDate"), out = o.optString("outDate");
                    if (!o.getString("projectID").equals(pid) || in.compareTo(date) > 0 || !out.isEmpty() && out.compareTo(date) < 0
                            || !unitID.equals("0") && !o.getString("unitID").equals(unitID)
                            || !groupID.equals("0") && !o.optString("groupID").equals(groupID)) continue;
                    JSONObject items = day == null ? new JSONObject() : day.getJSONObject("items");
                    machine.put(obj("machineID", o.getString("id"), "machineName", o.getString("name"), "machineModel", o.getString("model"),
                            "machineNumber", o.getString("code"), "isIn", items.optBoolean(o.getString("id"))));
                }
                return obj("unit", unit, "group", group, "machine", machine,
                        "checkName", day == null ? "" : r.store.name(c, day.getString("checkerID")));
            }
            case "saveCheck":
            case "deleteCheck": {
                if (!r.get("checkType").equals("machine")) return "未知的核查类型！";
                if (Store.find(c.getJSONArray("projects"), "id", pid) == null || date.isEmpty()) return "项目或日期有误！";
                if (day == null && r.mode().equals("deleteCheck")) return "当天没有核查记录！";
                if (day == null) checks.put(day = obj("projectID", pid, "checkDate", date, "checkType", "machine", "items", new JSONObject()));
                JSONArray check = new JSONArray(r.get("check"));
                for (int i = 0; i < check.length(); i++) {
                    JSONObject o = check.getJSONObject(i);
                    if (r.mode().equals("saveCheck")) day.getJSONObject("items").put(o.getString("machineID"), o.getBoolean("isIn"));
                    else day.getJSONObject("items").remove(o.getString("machineID"));
                }
                if (r.mode().equals("saveCheck")) day.put("checkerID", r.uid());
                else if (day.getJSONObject("items").length() == 0) checks.remove(Store.list(checks).indexOf(day));
                return "ok";
            }
        }
        return Req.err("未知的请求：" + r.mode());
    }
}
