package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.Req.obj;

/** Project/Worker.ashx (worker entries, exits, hours) and ProjectFactor.ashx?mode=worker (a project's workers by unit and team). */
class WorkerApi {
    /** Hours may be changed or deleted until this many days after their day. */
    static final int WRITE_DAYS = 7;

    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Project/Worker.ashx", WorkerApi::workers);
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    static String duration(int minutes) {
        return minutes / 60 + "小时" + (minutes % 60 == 0 ? "" : minutes % 60 + "分");
    }

    static int minutes(JSONObject t) {
        return num(t.optString("hour")) * 60 + num(t.optString("minute"));
    }

    static int num(String s) {
        return s.matches("\\d{1,4}") ? Integer.parseInt(s) : 0;
    }

    /** The labour units: {unitID, unitName}. */
    static JSONArray units(JSONObject c) {
        JSONArray a = new JSONArray();
        for (JSONObject u : Store.list(c.optJSONArray("units")))
            if (u.optString("type").equals("劳务")) a.put(obj("unitID", u.optString("id"), "unitName", u.optString("name")));
        return a;
    }

    /** The project's teams, of one unit unless unitID is empty: {groupID, groupName, leaderName}. */
    static JSONArray groups(JSONObject c, String pid, String unitID) {
        JSONArray a = new JSONArray();
        for (JSONObject t : Store.list(c.optJSONArray("teams")))
            if (t.optString("projectID").equals(pid) && (unitID.isEmpty() || t.optString("unitID").equals(unitID)))
                a.put(obj("groupID", t.optString("id"), "groupName", t.optString("name"), "leaderName", t.optString("leader")));
        return a;
    }

    /** Workers of a team still on the site (no exit date). */
    static List<JSONObject> present(JSONObject c, String teamID) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject w : Store.list(c.optJSONArray("workers")))
            if (w.optString("teamID").equals(teamID) && w.optString("outDate").isEmpty()) l.add(w);
        return l;
    }

    static Object workers(Req r) throws Exception {
        JSONObject c = r.company();
        JSONArray workers = Store.array(c, "workers"), teams = Store.array(c, "teams"), times = Store.array(c, "workerTimes");
        String pid = r.get("pid");
        switch (r.mode()) {
            case "listIn":
            case "listOut": {
                boolean in = r.mode().equals("listIn");
                String date = in ? "inDate" : "outDate";
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject w : Store.list(workers))
                    if (w.optString("projectID").equals(pid) && !w.optString(date).isEmpty()) l.add(w);
                l.sort((a, b) -> (b.optString(date) + b.optString("id").length() + b.optString("id"))
                        .compareTo(a.optString(date) + a.optString("id").length() + a.optString("id")));
                JSONArray a = new JSONArray();
                for (JSONObject w : Store.page(l, r)) {
                    JSONObject o = obj("id", w.optString("id"), "name", w.optString("name"), "phone", w.optString("phone"),
                            "workType", w.optString("workType"), date, w.optString(date));
                    if (in) o.put("wage", w.optString("wage"));
                    a.put(o);
                }
                return a;
            }
            case "initIn":
            case "initOut":
                return obj("unit", units(c), "group", groups(c, pid, ""));
            case "group":
                return obj("group", groups(c, pid, r.get("unitID")));
            case "selectIn":
            case "selectOut": {
                JSONObject w = Store.find(workers, "id", r.get("id"));
                if (w == null) return Req.err("记录不存在！");
                JSONObject t = Store.find(teams, "id", w.optString("teamID"));
                JSONObject u = Store.find(c.optJSONArray("units"), "id", t.optString("unitID"));
                JSONObject o = obj("unit", units(c), "group", groups(c, w.optString("projectID"), t.optString("unitID")),
                        "unitID", u.optString("id"), "unitName", u.optString("name"), "groupID", t.optString("id"),
                        "groupName", t.optString("name"), "name", w.optString("name"));
                for (String k : new String[]{"phone", "workType", "idNumber", "wage", "inDate", "outDate"}) o.put(k, w.optString(k));
                return o;
            }
            case "insertIn":
            case "updateIn": {
                boolean insert = r.mode().equals("insertIn");
                JSONObject w = insert ? obj("id", Store.nextId(workers), "projectID", pid, "state", "在场") : Store.find(workers, "id", r.get("id"));
                if (w == null) return "记录不存在！";
                for (JSONObject o : Store.list(workers))
                    if (o != w && o.optString("projectID").equals(pid) && o.optString("outDate").isEmpty()
                            && o.optString("idNumber").equalsIgnoreCase(r.get("idNumber")))
                        return "身份证号为" + r.get("idNumber") + "的民工已在本项目：" + o.optString("name");
                String unitID = r.get("unitID"), teamID = r.get("groupID");
                if (unitID.equals("0")) {
                    if (r.get("unitName").trim().isEmpty()) return "请填写劳务公司名称！";
                    JSONArray units = Store.array(c, "units");
                    unitID = Store.nextId(units);
                    units.put(obj("id", unitID, "name", r.get("unitName").trim(), "type", "劳务"));
                }
                if (teamID.equals("0")) {
                    if (r.get("groupName").trim().isEmpty() || r.get("leaderName").trim().isEmpty()) return "请填写班组名称和班组长！";
                    teamID = Store.nextId(teams);
                    teams.put(obj("id", teamID, "projectID", pid, "unitID", unitID, "name", r.get("groupName").trim(),
                            "leader", r.get("leaderName").trim(), "leaderIDNumber", r.get("leaderIDNumber"), "leaderPhone", r.get("leaderPhone")));
                } else {
                    JSONObject t = Store.find(teams, "id", teamID);
                    if (t == null || !t.optString("projectID").equals(pid) || !t.optString("unitID").equals(unitID))
                        return "班组不属于所选劳务公司！";
                }
                w.put("teamID", teamID);
                for (String k : new String[]{"name", "idNumber", "phone", "workType", "wage", "inDate"}) w.put(k, r.get(k));
                if (insert) workers.put(w);
                return "ok";
            }
            case "delIn": {
                JSONObject w = Store.find(workers, "id", r.get("id"));
                if (w == null) return "记录不存在！";
                if (Store.find(times, "workerID", w.optString("id")) != null) return "该民工已有工时记录，不能删除！";
                workers.remove(Store.list(workers).indexOf(w));
                return "ok";
            }
            case "workerPresent":
            case "worker": {
                JSONArray a = new JSONArray();
                for (JSONObject w : present(c, r.get("groupID")))
                    a.put(obj(r.mode().equals("worker") ? "workerID" : "id", w.optString("id"), "name", w.optString("name")));
                return obj("worker", a);
            }
            case "insertOut":
            case "updateOut": {
                if (r.get("outDate").isEmpty() || r.get("workerIDs").isEmpty()) return "请选择退场的民工和日期！";
                for (String id : r.get("workerIDs").split(",")) {
                    JSONObject w = Store.find(workers, "id", id);
                    if (w == null) return "记录不存在！";
                    if (r.get("outDate").compareTo(w.optString("inDate")) < 0) return w.optString("name") + "的退场日期早于进场日期！";
                }
                for (String id : r.get("workerIDs").split(","))
                    Store.find(workers, "id", id).put("outDate", r.get("outDate")).put("state", "离场");
                return "ok";
            }
            case "listTime": {
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject t : Store.list(times)) if (t.optString("projectID").equals(pid)) l.add(t);
                l.sort((a, b) -> (b.optString("doDate") + b.optString("id").length() + b.optString("id"))
                        .compareTo(a.optString("doDate") + a.optString("id").length() + a.optString("id")));
                String limit = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - WRITE_DAYS * 86400000L));
                JSONArray a = new JSONArray();
                for (JSONObject t : Store.page(l, r)) {
                    JSONObject w = Store.find(workers, "id", t.optString("workerID"));
                    a.put(obj("id", t.optString("id"), "name", w == null ? "" : w.optString("name"), "workType", w == null ? "" : w.optString("workType"),
                            "doDate", t.optString("doDate"), "duration", duration(minutes(t)),
                            "isWrite", String.valueOf(t.optString("doDate").compareTo(limit) >= 0)));
                }
                return a;
            }
            case "workGroup": {
                JSONArray a = new JSONArray();
                for (JSONObject t : Store.list(teams))
                    if (t.optString("projectID").equals(pid)) a.put(obj("groupID", t.optString("id"), "groupName", t.optString("name")));
                return obj("group", a);
            }
            case "selectTime": {
                JSONObject t = Store.find(times, "id", r.get("id"));
                if (t == null) return Req.err("记录不存在！");
                JSONObject w = Store.find(workers, "id", t.optString("workerID")), team = Store.find(teams, "id", t.optString("teamID"));
                return obj("worker", new JSONArray().put(obj("workerID", t.optString("workerID"), "name", w == null ? "" : w.optString("name"),
                        "hour", t.optString("hour"), "minute", t.optString("minute"), "doWhat", t.optString("doWhat"))),
                        "groupName", team == null ? "" : team.optString("name"), "doDate", t.optString("doDate"));
            }
            case "insertTime":
            case "updateTime": {
                if (r.get("doDate").isEmpty()) return "请选择日期！";
                if (r.get("doDate").compareTo(today()) > 0) return "不能登记今天以后的工时！";
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject o : Store.list(new JSONArray(r.get("worker").isEmpty() ? "[]" : r.get("worker")))) {
                    int h = num(o.optString("hour")), m = num(o.optString("minute"));
                    if (o.optString("hour").isEmpty() && o.optString("minute").isEmpty()) continue;
                    if (h * 60 + m == 0 || h * 60 + m > 24 * 60 || m > 59 || !(o.optString("hour") + o.optString("minute")).matches("\\d*"))
                        return "工时有误：" + o.optString("hour") + "小时" + o.optString("minute") + "分";
                    rows.add(o);
                }
                if (rows.isEmpty()) return "请填写工时！";
                if (r.mode().equals("updateTime")) {
                    JSONObject t = Store.find(times, "id", r.get("id"));
                    if (t == null) return "记录不存在！";
                    JSONObject o = rows.get(0);
                    t.put("doDate", r.get("doDate")).put("hour", o.optString("hour")).put("minute", o.optString("minute")).put("doWhat", o.optString("doWhat"));
                    return "ok";
                }
                for (JSONObject o : rows) {
                    JSONObject t = obj("id", Store.nextId(times), "projectID", pid, "teamID", r.get("groupID"), "workerID", o.optString("workerID"),
                            "doDate", r.get("doDate"), "hour", o.optString("hour"), "minute", o.optString("minute"), "doWhat", o.optString("doWhat"));
                    times.put(t);
                }
                return "ok";
            }
            case "delTime": {
                JSONObject t = Store.find(times, "id", r.get("id"));
                if (t == null) return "记录不存在！";
                times.remove(Store.list(times).indexOf(t));
                return "ok";
            }
            case "totalTime": {
                JSONObject p = Store.find(c.getJSONArray("projects"), "id", pid);
                String s = r.get("startDate"), e = r.get("endDate"), g = r.get("groupID"), name = r.get("name").trim();
                int sum = 0;
                for (JSONObject t : Store.list(times)) {
                    JSONObject w = Store.find(workers, "id", t.optString("workerID"));
                    String d = t.optString("doDate");
                    if (t.optString("projectID").equals(pid) && (s.isEmpty() || d.compareTo(s) >= 0) && (e.isEmpty() || d.compareTo(e) <= 0)
                            && (g.isEmpty() || g.equals("0") || t.optString("teamID").equals(g)) && (name.isEmpty() || w != null && w.optString("name").contains(name)))
                        sum += minutes(t);
                }
                JSONArray a = new JSONArray().put(obj("groupID", "0", "groupName", "全部"));
                for (JSONObject t : Store.list(teams))
                    if (t.optString("projectID").equals(pid)) a.put(obj("groupID", t.optString("id"), "groupName", t.optString("name")));
                return obj("project", p == null ? "" : p.optString("name"), "total", duration(sum), "group", a);
            }
        }
        return Req.err("未知的请求：" + r.mode());
    }

    /** ProjectFactor.ashx?mode=worker: the workers on the site between two dates, by unit and team, with their work days (days with hours) then. */
    static Object worker(Req r) throws Exception {
        JSONObject c = r.company();
        String pid = r.get("projectID"), s = r.get("startDate"), e = r.get("endDate");
        JSONArray units = new JSONArray();
        for (JSONObject u : Store.list(c.optJSONArray("units"))) {
            JSONArray groups = new JSONArray();
            for (JSONObject t : Store.list(c.optJSONArray("teams"))) {
                if (!t.optString("projectID").equals(pid) || !t.optString("unitID").equals(u.optString("id"))) continue;
                JSONArray ws = new JSONArray();
                for (JSONObject w : Store.list(c.optJSONArray("workers"))) {
                    if (!w.optString("teamID").equals(t.optString("id")) || w.optString("inDate").compareTo(e) > 0
                            || !w.optString("outDate").isEmpty() && w.optString("outDate").compareTo(s) < 0) continue;
                    Set<String> days = new HashSet<>();
                    for (JSONObject h : Store.list(c.optJSONArray("workerTimes")))
                        if (h.optString("workerID").equals(w.optString("id")) && h.optString("doDate").compareTo(s) >= 0 && h.optString("doDate").compareTo(e) <= 0)
                            days.add(h.optString("doDate"));
                    ws.put(obj("name", w.optString("name"), "idNumber", w.optString("idNumber"), "phone", w.optString("phone"),
                            "inDate", w.optString("inDate"), "outDate", w.optString("outDate"), "sum", String.valueOf(days.size())));
                }
                if (ws.length() > 0) groups.put(obj("leaderName", t.optString("leader"), "groupName", t.optString("name"),
                        "leaderPhone", t.optString("leaderPhone"), "worker", ws));
            }
            if (groups.length() > 0) units.put(obj("unitName", u.optString("name"), "group", groups));
        }
        return obj("unit", units);
    }
}
