package stubserver;

import org.json.JSONObject;

import java.util.Map;

import static stubserver.Req.obj;

/** Project/WorkerAttendance.ashx: a project's attendance place ("name,lat,lng") and radius in metres. */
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
        }
        return Req.err("未知的请求：" + r.mode());
    }
}
