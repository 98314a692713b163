package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import static stubserver.Req.err;
import static stubserver.Req.obj;
import static stubserver.Req.ok;

/**
 * Personnel/Attendance.ashx: staff clock-in by attendance group (clock windows, office place and radius, face
 * check), records per user and day, a month's exceptions computed from them, face registration.
 * A clock-in window i stands for shift i/2's clock-in (even i) or clock-out (odd i); the server's time of day is
 * the system property stub.time (HH:mm) when set, else the real one.
 */
class PersonnelApi {
    private static final String[] WEEK = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};

    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Personnel/Attendance.ashx", PersonnelApi::attendance);
    }

    static LocalDateTime now() {
        String t = System.getProperty("stub.time");
        return t == null ? LocalDateTime.now().withSecond(0).withNano(0) : LocalDate.now().atTime(LocalTime.parse(t));
    }

    /** A window bound as HH:mm; an empty start is 00:00 and an empty end 23:59, as the app reads them. */
    private static LocalTime bound(String s, String empty) {
        return LocalTime.parse(s.isEmpty() ? empty : s);
    }

    static Object attendance(Req r) throws Exception {
        JSONObject c = r.company(), a = c.optJSONObject("attendance");
        String uid = r.uid();
        JSONObject g = null;
        if (a != null) for (JSONObject o : Store.list(a.getJSONArray("groups"))) if (Store.has(o.getJSONArray("staff"), uid)) g = o;
        if (g == null) return err("您还没有加入考勤组！");
        JSONArray windows = g.getJSONArray("clockStartEnd"), records = a.getJSONArray("records");
        JSONObject faces = a.getJSONObject("faces");
        LocalDateTime now = now();
        switch (r.mode()) {
            case "init": {
                JSONArray items = new JSONArray();
                for (int i = 0; i < windows.length(); i++) {
                    JSONObject w = windows.getJSONObject(i), rec = record(records, uid, r.get("day"), i);
                    items.put(obj("clockStart", w.getString("clockStart"), "clockEnd", w.getString("clockEnd"),
                            "clock", rec == null ? "" : rec.getString("clock"), "address", rec == null ? "" : rec.getString("address")));
                }
                return obj("result", "true", "groupName", g.getString("groupName"), "isFaceDetection", g.getBoolean("isFaceDetection"),
                        "isHasFace", String.valueOf(faces.has(uid)), "now", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                        "location", g.getString("location"), "radius", g.getString("radius"),
                        "clockStartEnd", items, "clockInOut", g.getJSONArray("clockInOut"));
            }
            case "insert": {
                String day = now.toLocalDate().toString();
                LocalTime t = now.toLocalTime(), prev = LocalTime.MIDNIGHT;
                for (int i = 0; i < windows.length(); i++) {
                    JSONObject w = windows.getJSONObject(i);
                    LocalTime end = bound(w.getString("clockEnd"), "23:59");
                    if (t.isAfter(prev) && t.isBefore(end) && t.isAfter(bound(w.getString("clockStart"), "00:00"))) {
                        if (record(records, uid, day, i) != null) return err("本时段已打过卡！");
                        if (r.get("address").isEmpty()) return err("未获取到您的位置，请稍后再试！");
                        JSONObject s = r.session();
                        if (g.getBoolean("isFaceDetection") && !day.equals(s.remove("faceVerified"))) return err("请先进行人脸验证！");
                        records.put(obj("userID", uid, "day", day, "index", i, "clock", t.toString(), "address", r.get("address")));
                        return ok();
                    }
                    prev = end;
                }
                return err("现在不是打卡时间！");
            }
            case "register":
                if (r.get("image").isEmpty()) return err("请先进行人脸采集");
                faces.put(uid, r.get("image"));
                return ok();
            case "verify":
                if (!faces.has(uid)) return err("您还没有注册人脸！");
                if (r.get("image").isEmpty()) return err("请先进行人脸采集");
                r.session().put("faceVerified", now.toLocalDate().toString());
                return ok();
            case "myTotal":
                return myTotal(c, g, records, uid, Integer.parseInt(r.get("year")), Integer.parseInt(r.get("month")), now);
        }
        return err("未知的请求：" + r.mode());
    }

    private static JSONObject record(JSONArray records, String uid, String day, int index) throws Exception {
        for (JSONObject o : Store.list(records))
            if (o.getString("userID").equals(uid) && o.getString("day").equals(day) && o.getInt("index") == index) return o;
        return null;
    }

    /**
     * The month's work days from the group's start up to now (weekends and the company's holidays left out):
     * a day without any clock-in that is over is an absence; otherwise each window that is over without a
     * clock-in is a missing one, a clock-in after the shift's start is late and a clock-out before its end early.
     */
    private static JSONObject myTotal(JSONObject c, JSONObject g, JSONArray records, String uid, int year, int month, LocalDateTime now) throws Exception {
        JSONArray late = new JSONArray(), early = new JSONArray(), missing = new JSONArray(), absent = new JSONArray();
        JSONArray windows = g.getJSONArray("clockStartEnd"), shifts = g.getJSONArray("clockInOut");
        LocalDate since = LocalDate.parse(g.getString("since"));
        for (LocalDate d = LocalDate.of(year, month, 1); d.getMonthValue() == month && !d.isAfter(now.toLocalDate()); d = d.plusDays(1)) {
            if (d.isBefore(since) || d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY
                    || Store.has(c.optJSONArray("holidays"), d.toString())) continue;
            String day = d.toString(), week = WEEK[d.getDayOfWeek().getValue() - 1];
            boolean over = d.isBefore(now.toLocalDate()), any = false;
            for (int i = 0; i < windows.length(); i++) any |= record(records, uid, day, i) != null;
            if (!any && over) {
                absent.put(obj("day", day, "dayOfWeek", week, "time", "00:00"));
                continue;
            }
            for (int i = 0; i < windows.length(); i++) {
                JSONObject rec = record(records, uid, day, i), shift = shifts.getJSONObject(i / 2);
                String expected = shift.getString(i % 2 == 0 ? "clockIn" : "clockOut");
                if (rec == null) {
                    if (over || now.toLocalTime().isAfter(bound(windows.getJSONObject(i).getString("clockEnd"), "23:59")))
                        missing.put(obj("day", day, "dayOfWeek", week, "time", expected));
                } else if (i % 2 == 0 ? rec.getString("clock").compareTo(expected) > 0 : rec.getString("clock").compareTo(expected) < 0)
                    (i % 2 == 0 ? late : early).put(obj("day", day, "dayOfWeek", week, "time", rec.getString("clock")));
            }
        }
        return obj("result", "true", "groupName", g.getString("groupName"), "late", late, "early", early, "missing", missing, "absenteeism", absent);
    }
}
