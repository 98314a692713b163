package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Req.obj;

/**
 * Project/WorkerAttendance.ashx: a project's attendance place ("name,lat,lng") and radius in metres; its teams, their
 * workers' faces (an MD5 of the picture) and clock-ins by face ("workerClock").
 */
class AttendanceApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Project/WorkerAttendance.ashx", AttendanceApi::attendance);
    }

    static Object attendance(Req r) throws Exception {
        JSONObject p = Store.find(r.company().getJSONArray("projects"), "id", r.get("projectID"));
        if (p == null) return "项目不存在！";
        switch (r.mode()) {
            case "location":
                return obj("location", p.optString("location"), "radius", p.optString("radius"));
            case "setLocation":
                p.put("location", r.get("location")).put("radius", r.get("radius"));
                return "ok";
            case "workerGroup": {
                JSONArray a = new JSONArray();
                for (JSONObject t : Store.list(r.company().optJSONArray("teams")))
                    if (t.optString("projectID").equals(p.optString("id")))
                        a.put(obj("groupID", t.optString("id"), "groupName", t.optString("name"),
                                "detail", "班组长：" + t.optString("leader") + "  在场" + WorkerApi.present(r.company(), t.optString("id")).size() + "人"));
                return a;
            }
            case "worker": {
                JSONObject t = Store.find(r.company().optJSONArray("teams"), "id", r.get("groupID"));
                if (t == null) return Req.err("班组不存在！");
                String day = r.get("day");
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject w : Store.list(r.company().optJSONArray("workers")))
                    if (w.optString("teamID").equals(t.optString("id")) && w.optString("inDate").compareTo(day) <= 0
                            && (w.optString("outDate").isEmpty() || w.optString("outDate").compareTo(day) >= 0)) l.add(w);
                JSONArray a = new JSONArray();
                for (JSONObject w : Store.page(l, r))
                    a.put(obj("idNumber", w.optString("idNumber"), "name", w.optString("name"), "state",
                            clock(r, w, day) != null ? "ok" : w.optString("face").isEmpty() ? "register" : "clockIn"));
                return obj("groupName", t.optString("name"), "location", p.optString("location"), "radius", p.optString("radius"), "worker", a);
            }
            case "register":
            case "verify": {
                // Because a face is stored as the MD5 of the image text, verify passes only when
                // exactly the same picture data is sent again. A real face check compares the
                // faces themselves, while here a new photo of the same worker is refused as 人脸不符.
                String face = Store.md5(r.get("image"));
                if (r.get("image").isEmpty()) return Req.err("没有人脸图片！");
                JSONObject w = null;
                for (JSONObject o : WorkerApi.present(r.company(), r.get("groupID")))
                    if (r.get("idNumber").isEmpty() ? o.optString("face").equals(face) : o.optString("idNumber").equalsIgnoreCase(r.get("idNumber"))) w = o;
                if (w == null) return Req.err(r.get("idNumber").isEmpty() ? "没有找到此人脸，请先注册！" : "该民工不在此班组！");
                if (r.mode().equals("register")) {
                    w.put("face", face);
                    return Req.ok();
                }
                if (!w.optString("face").equals(face)) return Req.err(w.optString("face").isEmpty() ? "请先注册人脸！" : "人脸不符！");
                String day = WorkerApi.today();
                if (clock(r, w, day) != null) return Req.err(w.optString("name") + "今天已打卡！");
                Store.array(r.company(), "workerClock").put(obj("workerID", w.optString("id"), "projectID", p.optString("id"), "day", day, "time", Store.now()));
                return Req.ok();
            }
        }
        return Req.err("未知的请求：" + r.mode());
    }

    /** The worker's clock-in of the day, or null. */
    static JSONObject clock(Req r, JSONObject w, String day) {
        for (JSONObject o : Store.list(r.company().optJSONArray("workerClock")))
            if (o.optString("workerID").equals(w.optString("id")) && o.optString("day").equals(day)) return o;
        return null;
    }
}
