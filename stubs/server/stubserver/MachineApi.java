package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Req.obj;

/** Project/Machine.ashx and Project/InOut.ashx: machines entering and leaving projects, their owners ("machineGroups") and shifts ("machineTimes"). */
class MachineApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Project/Machine.ashx", MachineApi::machine);
        m.put("/App/Project/InOut.ashx", MachineApi::inOut);
    }

    static JSONArray units(JSONObject c, String pid) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject u : Store.list(c.getJSONArray("units")))
            if (u.optString("type").equals("机械") && (pid == null || hasGroup(c, pid, u.getString("id"))))
                a.put(obj("unitID", u.getString("id"), "unitName", u.getString("name")));
        return a;
    }

    static boolean hasGroup(JSONObject c, String pid, String unitID) throws Exception {
        for (JSONObject g : Store.list(Store.array(c, "machineGroups")))
            if (g.optString("projectID").equals(pid) && g.optString("unitID").equals(unitID)) return true;
        return false;
    }

    /** Owners of a project (pid) and/or a rental company (unitID); null matches any. */
    static JSONArray groups(JSONObject c, String pid, String unitID, String nameKey) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject g : Store.list(Store.array(c, "machineGroups")))
            if ((pid == null || g.optString("projectID").equals(pid)) && (unitID == null || g.optString("unitID").equals(unitID)))
                a.put(obj("groupID", g.getString("id"), nameKey, g.getString("leaderName")));
        return a;
    }

    /** The machines of an owner still on site. */
    static List<JSONObject> present(JSONObject c, String groupID) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : Store.list(c.getJSONArray("machines")))
            if (o.optString("groupID").equals(groupID) && o.optString("state").equals("在场")) l.add(o);
        return l;
    }

    static String label(JSONObject machine) {
        return machine.optString("name") + " " + machine.optString("code");
    }

    /** Minutes of one machine's row of a shift. */
    static int minutes(JSONObject row) {
        return MaterialsApi.num(row.optString("hour")).intValue() * 60 + MaterialsApi.num(row.optString("minute")).intValue();
    }

    static String hours(int minutes) {
        return MaterialsApi.text(new BigDecimal(minutes).divide(new BigDecimal(60), 2, BigDecimal.ROUND_HALF_UP)) + "小时";
    }

    static Object machine(Req r) throws Exception {
        JSONObject c = r.company();
        JSONArray machines = c.getJSONArray("machines"), groups = Store.array(c, "machineGroups"), times = Store.array(c, "machineTimes");
        String pid = r.get("pid");
        switch (r.mode()) {
            case "initIn":
            case "selectIn": {
                JSONObject a = obj("unit", units(c, null), "group", groups(c, pid, null, "leaderName"));
                if (r.mode().equals("initIn")) return a;
                JSONObject o = Store.find(machines, "id", r.get("id"));
                if (o == null) return Req.err("记录不存在！");
                JSONObject u = Store.find(c.getJSONArray("units"), "id", o.optString("unitID")), g = Store.find(groups, "id", o.optString("groupID"));
                return a.put("unitID", o.optString("unitID")).put("unitName", u == null ? "" : u.getString("name"))
                        .put("groupID", o.optString("groupID")).put("leaderName", g == null ? "" : g.getString("leaderName"))
                        .put("machineName", o.getString("name")).put("machineModel", o.optString("model"))
                        .put("machineNumber", o.optString("code")).put("inDate", o.optString("inDate"));
            }
            case "insertIn":
            case "updateIn": {
                if (!MaterialsApi.right(r, pid).equals("2")) return "没有权限！";
                if (r.get("machineName").trim().isEmpty()) return "请填写机械名称！";
                String unitID = r.get("unitID"), groupID = r.get("groupID");
                if (unitID.equals("0") && r.get("unitName").trim().isEmpty()) return "请填写租赁公司名称！";
                if (groupID.equals("0") && r.get("leaderName").trim().isEmpty()) return "请填写机主姓名！";
                if (!unitID.equals("0") && Store.find(c.getJSONArray("units"), "id", unitID) == null) return "租赁公司不存在！";
                if (!groupID.equals("0") && Store.find(groups, "id", groupID) == null) return "机主不存在！";
                JSONObject o = r.mode().equals("insertIn") ? obj("id", Store.nextId(machines), "projectID", pid, "unit", "台班", "state", "在场")
                        : Store.find(machines, "id", r.get("id"));
                if (o == null) return "记录不存在！";
                if (unitID.equals("0")) {
                    unitID = Store.nextId(c.getJSONArray("units"));
                    c.getJSONArray("units").put(obj("id", unitID, "name", r.get("unitName").trim(), "type", "机械"));
                }
                if (groupID.equals("0")) {
                    groupID = Store.nextId(groups);
                    groups.put(obj("id", groupID, "projectID", pid, "unitID", unitID, "leaderName", r.get("leaderName").trim(), "leaderPhone", r.get("leaderPhone")));
                }
                if (r.mode().equals("insertIn")) machines.put(o);
                o.put("unitID", unitID).put("groupID", groupID).put("name", r.get("machineName").trim()).put("model", r.get("machineModel"))
                        .put("code", r.get("machineNumber")).put("inDate", r.get("inDate"));
                JSONArray photo = new JSONArray();
                for (Object[] f : r.files) photo.put(f[0]);
                if (photo.length() > 0 || r.mode().equals("insertIn")) o.put("photo", photo);
                return "ok";
            }
            case "group":
                return obj("group", groups(c, pid, r.get("unitID"), "leaderName"));
            case "workGroup": {
                JSONArray a = new JSONArray();
                for (JSONObject g : Store.list(groups))
                    if (g.optString("projectID").equals(pid) && !present(c, g.getString("id")).isEmpty())
                        a.put(obj("groupID", g.getString("id"), "groupName", g.getString("leaderName")));
                return obj("group", a);
            }
            case "machine": {
                JSONArray a = new JSONArray();
                for (JSONObject o : present(c, r.get("groupID"))) a.put(obj("machineID", o.getString("id"), "machine", label(o)));
                return obj("machine", a);
            }
            case "listTime": {
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject o : Store.list(times)) if (o.optString("projectID").equals(pid)) l.add(o);
                l.sort((a, b) -> (b.optString("doDate") + b.optString("time")).compareTo(a.optString("doDate") + a.optString("time")));
                JSONArray a = new JSONArray();
                for (JSONObject o : Store.page(l, r)) {
                    StringBuilder names = new StringBuilder();
                    int min = 0;
                    for (JSONObject row : Store.list(o.getJSONArray("machine"))) {
                        JSONObject m = Store.find(machines, "id", row.optString("machineID"));
                        names.append(names.length() == 0 ? "" : "、").append(m == null ? "" : m.getString("name"));
                        min += minutes(row);
                    }
                    JSONObject g = Store.find(groups, "id", o.optString("groupID"));
                    a.put(obj("id", o.getString("id"), "machine", (g == null ? "" : g.getString("leaderName") + "：") + names, "doDate", o.getString("doDate"),
                            "duration", hours(min), "isWrite", MaterialsApi.isWrite(o, r.uid())));
                }
                return a;
            }
            case "selectTime": {
                JSONObject o = Store.find(times, "id", r.get("id"));
                if (o == null) return Req.err("记录不存在！");
                JSONArray a = new JSONArray();
                for (JSONObject row : Store.list(o.getJSONArray("machine"))) {
                    JSONObject m = Store.find(machines, "id", row.optString("machineID"));
                    a.put(obj("machineID", row.getString("machineID"), "machine", m == null ? "" : label(m),
                            "hour", row.optString("hour"), "minute", row.optString("minute"), "doWhat", row.optString("doWhat")));
                }
                JSONObject g = Store.find(groups, "id", o.optString("groupID"));
                return obj("groupName", g == null ? "" : g.getString("leaderName"), "doDate", o.getString("doDate"), "machine", a);
            }
            case "insertTime":
            case "updateTime": {
                if (!MaterialsApi.right(r, pid).equals("2")) return "没有权限！";
                boolean insert = r.mode().equals("insertTime");
                JSONObject o = insert ? obj("id", Store.nextId(times), "projectID", pid, "groupID", r.get("groupID"), "userID", r.uid(), "time", Store.now())
                        : Store.find(times, "id", r.get("id"));
                if (o == null) return "记录不存在！";
                if (insert && Store.find(groups, "id", r.get("groupID")) == null) return "请选择机主！";
                JSONArray rows = new JSONArray(r.get("machine").isEmpty() ? "[]" : r.get("machine"));
                if (rows.length() == 0) return "该机主没有在场的机械！";
                int min = 0;
                for (JSONObject row : Store.list(rows)) {
                    if (!(row.optString("hour") + row.optString("minute")).matches("[0-9]*")) return "只能输入数字！";
                    min += minutes(row);
                }
                if (min == 0) return "请填写台班时间！";
                for (JSONObject t : Store.list(times))
                    if (t != o && t.optString("projectID").equals(pid) && t.optString("groupID").equals(o.optString("groupID")) && t.optString("doDate").equals(r.get("doDate")))
                        return "该机主当天的台班已存在！";
                if (insert) times.put(o);
                o.put("doDate", r.get("doDate")).put("machine", rows);
                return "ok";
            }
            case "delTime": {
                JSONObject o = Store.find(times, "id", r.get("id"));
                if (o == null) return "记录不存在！";
                if (!MaterialsApi.right(r, o.getString("projectID")).equals("2") || MaterialsApi.isWrite(o, r.uid()).equals("false")) return "没有权限！";
                for (int i = 0; i < times.length(); i++) if (times.getJSONObject(i) == o) times.remove(i);
                return "ok";
            }
            case "totalTime": {
                JSONObject p = Store.find(c.getJSONArray("projects"), "id", pid);
                if (p == null) return Req.err("项目不存在！");
                String groupID = r.get("groupID"), machineID = r.get("machineID");
                int min = 0;
                for (JSONObject o : Store.list(times)) {
                    if (!o.optString("projectID").equals(pid) || !MaterialsApi.inRange(o.optString("doDate"), r.get("startDate"), r.get("endDate"))
                            || !(groupID.isEmpty() || groupID.equals("0") || groupID.equals(o.optString("groupID")))) continue;
                    for (JSONObject row : Store.list(o.getJSONArray("machine")))
                        if (machineID.isEmpty() || machineID.equals("0") || machineID.equals(row.optString("machineID"))) min += minutes(row);
                }
                return obj("project", p.getString("name"), "total", hours(min), "group", groups(c, pid, null, "groupName"));
            }
        }
        return Req.err("未知的请求：" + r.mode());
    }

    static Object inOut(Req r) throws Exception {
        JSONObject c = r.company();
        JSONArray machines = c.getJSONArray("machines");
        switch (r.mode()) {
            case "machineOutInit": {
                JSONArray projects = new JSONArray();
                for (JSONObject p : Store.list(c.getJSONArray("projects")))
                    if (ProjectApi.right(p, r.uid()).equals("2")) projects.put(obj("projectID", p.getString("id"), "project", p.getString("name")));
                String pid = projects.length() == 1 ? projects.getJSONObject(0).getString("projectID") : "";
                JSONArray units = units(c, pid);
                return obj("project", projects, "unit", units,
                        "group", units.length() == 1 ? groups(c, pid, units.getJSONObject(0).getString("unitID"), "leaderName") : new JSONArray());
            }
            case "unit":
                return obj("unit", units(c, r.get("projectID")));
            case "group":
                return obj("group", groups(c, null, r.get("unitID"), "leaderName"));
            case "machinePresent": {
                JSONArray a = new JSONArray();
                for (JSONObject o : present(c, r.get("groupID")))
                    a.put(obj("id", o.getString("id"), "machineName", o.getString("name"), "machineModel", o.optString("model"), "machineNumber", o.optString("code")));
                return obj("machine", a);
            }
            case "machineOutUpdate": {
                if (r.get("machineIDs").isEmpty()) return "请选择退场的机械！";
                String outDate = new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("yyyy-M-d").parse(r.get("outDate")));
                List<JSONObject> out = new ArrayList<>();
                for (String id : r.get("machineIDs").split(",")) {
                    JSONObject o = Store.find(machines, "id", id);
                    if (o == null || !o.optString("state").equals("在场")) return "机械不在场！";
                    if (!MaterialsApi.right(r, o.getString("projectID")).equals("2")) return "没有权限！";
                    if (outDate.compareTo(o.optString("inDate")) < 0) return "退场日期不能早于进场日期！";
                    out.add(o);
                }
                for (JSONObject o : out) o.put("state", "退场").put("outDate", outDate);
                return "ok";
            }
        }
        return Req.err("未知的请求：" + r.mode());
    }
}
