package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import static stubserver.Req.obj;

/** Project/FactorEdit.ashx: search a project's units, teams, machine owners, workers and machines; edit or delete one. */
class FactorEditApi {
    /** searchType -> company array, then app key / stored key pairs of the record's fields */
    private static final Map<String, String[]> TYPES = Map.of(
            "unit", new String[]{"units", "unitName", "name"},
            "workerGroup", new String[]{"teams", "groupName", "name", "leaderName", "leader", "leaderIDNumber", "leaderIDNumber", "leaderPhone", "leaderPhone"},
            "machineGroup", new String[]{"machineGroups", "leaderName", "leaderName", "leaderPhone", "leaderPhone"},
            "worker", new String[]{"workers", "name", "name", "idNumber", "idNumber", "phone", "phone"},
            "machine", new String[]{"machines", "machineName", "name", "machineModel", "model", "machineNumber", "code"});

    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Project/FactorEdit.ashx", FactorEditApi::edit);
    }

    static Object edit(Req r) throws Exception {
        JSONObject c = r.company();
        String type = r.get("searchType");
        String[] t = TYPES.get(type);
        if (t == null) return Req.err("未知的类型：" + type);
        JSONArray a = Store.array(c, t[0]);
        if (r.mode().equals("search")) {
            JSONArray result = new JSONArray();
            String key = r.get("key").trim(), pid = r.get("projectID");
            for (JSONObject o : Store.list(a)) {
                String text = o.optString(t[2]) + (type.equals("machine") ? "（" + o.optString("code") + "）" : "");
                if (!key.isEmpty() && text.contains(key) && (type.equals("unit") ? used(c, o.getString("id"), pid) : o.optString("projectID").equals(pid)))
                    result.put(obj("id", o.getString("id"), "result", text, "searchType", type));
            }
            return obj("result", result);
        }
        JSONObject o = Store.find(a, "id", r.get("id"));
        if (o == null) return "记录不存在！";
        switch (r.mode()) {
            case "select": {
                JSONObject out = new JSONObject();
                for (int i = 1; i < t.length; i += 2) out.put(t[i], o.optString(t[i + 1]));
                return out;
            }
            case "update":
                for (int i = 1; i < t.length; i += 2) o.put(t[i + 1], r.get(t[i]));
                return "ok";
            case "delete":
                String[] refs = type.equals("unit") ? new String[]{"teams", "unitID", "machines", "unitID", "machineGroups", "unitID"}
                        : type.equals("workerGroup") ? new String[]{"workers", "teamID"} : type.equals("machineGroup") ? new String[]{"machines", "groupID"} : new String[0];
                for (int i = 0; i < refs.length; i += 2)
                    if (Store.find(Store.array(c, refs[i]), refs[i + 1], o.getString("id")) != null) return "该记录正在使用，不能删除！";
                a.remove(Store.list(a).indexOf(o));
                return "ok";
        }
        return Req.err("未知的请求：" + r.mode());
    }

    /** Whether a unit has teams or machines in the project. */
    private static boolean used(JSONObject c, String unitID, String pid) {
        for (String k : new String[]{"teams", "machines"})
            for (JSONObject o : Store.list(Store.array(c, k)))
                if (o.optString("unitID").equals(unitID) && o.optString("projectID").equals(pid)) return true;
        return false;
    }
}
