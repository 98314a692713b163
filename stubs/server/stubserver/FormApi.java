package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.function.BiFunction;

import static stubserver.Req.obj;

/** Flow/FormNew.ashx and Flow/FormApprove.ashx (general forms), Personnel/Holiday.ashx (leave durations), files of flows. */
class FormApi {
    /** The fields FormNewActivity offers as a choice, with their option lists. */
    static final String[] CHOICES = {"物品类别", "物品名称", "请假类别", "有效半径(米)", "款项类别", "项目模式", "印章名称", "业务类别"};

    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Flow/FormNew.ashx", FormApi::formNew);
        m.put("/App/Flow/FormApprove.ashx", FormApi::formApprove);
        m.put("/App/Personnel/Holiday.ashx", FormApi::holiday);
        m.put("/App/Upload/", FlowWork::file);
    }

    /** A template's fields as K1..Kn items, a document number filled in. */
    static JSONArray items(JSONObject c, JSONObject t) throws Exception {
        JSONArray a = new JSONArray(), fields = t.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject fd = fields.getJSONObject(i);
            String v = fd.optString("value");
            if (fd.optString("field").equals("文档编号"))
                v = t.optString("formCode").toUpperCase() + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-" + Store.nextId(c.optJSONArray("flows"));
            a.put(obj("key", "K" + (i + 1), "field", fd.optString("field"), "value", v));
        }
        return a;
    }

    /** The posted K values over the items: an item not posted keeps its value; keys past them are added place rows. */
    static JSONArray values(Req r, JSONArray items) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject it : Store.list(items))
            if (!it.optString("field").equals("考勤地址") || r.p.containsKey(it.optString("key")))
                a.put(obj("key", it.optString("key"), "field", it.optString("field"), "value", r.p.containsKey(it.optString("key")) ? r.get(it.optString("key")) : it.optString("value")));
        for (int i = items.length() + 1; r.p.containsKey("K" + i); i++)
            if (Store.find(a, "key", "K" + i) == null) a.put(obj("key", "K" + i, "field", "考勤地址", "value", r.get("K" + i)));
        return a;
    }

    /** The first required field left empty, as the answer to show; null when all are filled. */
    static String required(JSONObject t, JSONArray values) throws Exception {
        for (JSONObject fd : Store.list(t.optJSONArray("fields"))) {
            JSONObject v = Store.find(values, "field", fd.optString("field"));
            if (fd.optBoolean("required") && (v == null || v.optString("value").trim().isEmpty())) return fd.optString("field") + "不能为空！";
        }
        return null;
    }

    /**
     * FormNew/ContractNew insert and update: the posted K values over the template's items (or the editable flow's),
     * checked, then submitted to the chosen next step; the flow is named by title(values, its name so far).
     */
    static Object save(Req r, JSONObject c, String type, BiFunction<JSONArray, String, String> title) throws Exception {
        boolean insert = r.mode().equals("insert");
        JSONObject f = insert ? null : FlowWork.editable(r, type);
        if (!insert && f == null) return "该流程不能修改！";
        JSONObject t = insert ? FlowWork.template(c, r.get("templateID")) : FlowWork.template(c, f);
        if (insert && t == null) return "没有该表单！";
        JSONArray values = values(r, insert ? items(c, t) : f.getJSONArray("item"));
        String err = t == null ? null : required(t, values);
        if (err != null) return err;
        if (FlowWork.ids(r.get("next")).isEmpty()) return "请选择下一步审批人！";
        if (insert) f = FlowWork.create(r, c, t, title.apply(values, t.optString("name")), values);
        else f.put("item", values).put("title", title.apply(values, f.optString("title")));
        f.put("attach", FlowWork.attach(r, c, insert ? null : f.optJSONArray("attach"), f.getString("id")));
        return FlowWork.submit(r, c, f, FlowWork.ids(r.get("next")));
    }

    private static JSONObject form(Req r, JSONObject c, JSONObject t, JSONArray item) throws Exception {
        JSONObject o = FlowWork.next(r.store, c, t, 0);
        o.put("formCode", t.optString("formCode")).put("templateID", t.optString("id")).put("item", item);
        for (String field : CHOICES) {
            if (Store.find(item, "field", field) == null) continue;
            JSONArray options = new JSONArray();
            if (field.equals("请假类别")) options = c.getJSONObject("leave").getJSONArray("types");
            else if (field.equals("物品类别")) {
                for (JSONObject s : Store.list(c.optJSONArray("supplies"))) if (!Store.has(options, s.optString("type"))) options.put(s.optString("type"));
            } else if (t.optJSONObject("options") != null && t.getJSONObject("options").has(field))
                options = t.getJSONObject("options").getJSONArray(field);
            o.put(field, options);
        }
        return o;
    }

    static Object formNew(Req r) throws Exception {
        JSONObject c = r.company();
        switch (r.mode()) {
            case "init": {
                JSONObject t = FlowWork.template(c, r.get("templateID"));
                if (t == null) return Req.err("没有该表单！");
                return form(r, c, t, items(c, t));
            }
            case "select": {
                JSONObject f = FlowWork.flow(r, "form");
                if (f == null) return Req.err("流程不存在！");
                JSONObject o = form(r, c, FlowWork.template(c, f), f.getJSONArray("item"));
                JSONArray approval = new JSONArray();
                for (JSONObject a : Store.list(f.optJSONArray("approval")))
                    approval.put(obj("name", a.optString("name"), "time", a.optString("time"), "opinion", a.optString("opinion")));
                return o.put("attach", f.optJSONArray("attach")).put("state", f.optString("state")).put("approval", approval);
            }
            case "next":
                return FlowWork.next(r.store, c, FlowWork.template(c, r.get("templateID")), 0);
            case "suppliesName": {
                JSONArray a = new JSONArray();
                for (JSONObject s : Store.list(c.optJSONArray("supplies"))) if (s.optString("type").equals(r.get("suppliesType"))) a.put(s.optString("name"));
                return a;
            }
            case "inventory": {
                JSONObject s = Store.find(c.optJSONArray("supplies"), "name", r.get("suppliesName"));
                return s == null ? "0" : s.optString("stock");
            }
            case "insert":
            case "update":
                return save(r, c, "form", (values, name) -> name);
        }
        return Req.err("未知的请求：" + r.mode());
    }

    /** One flow for FormApproveActivity: its form, history, and what its approver may do. */
    static JSONObject show(Req r, JSONObject c, JSONObject f) throws Exception {
        JSONArray approval = new JSONArray();
        for (JSONObject a : Store.list(f.optJSONArray("approval"))) {
            JSONObject o = obj("post", a.optString("post"), "name", a.optString("name"), "time", a.optString("time"),
                    "opinion", a.optString("opinion"), "BB", "", "attach", a.has("attach") ? a.getJSONArray("attach") : new JSONArray());
            if (approval.length() == 0) o.put("authorID", f.optString("authorID"));
            approval.put(o);
        }
        JSONObject t = FlowWork.template(c, f), o = FlowWork.next(r.store, c, f);
        StringBuilder copyTo = new StringBuilder();
        for (String id : FlowWork.strings(t == null ? null : t.optJSONArray("copyTo")))
            copyTo.append(copyTo.length() == 0 ? "" : "、").append(r.store.name(c, id));
        return o.put("isWithdraw", String.valueOf(FlowWork.canWithdraw(f, r.uid()))).put("state", f.optString("state"))
                .put("item", f.optJSONArray("item")).put("attach", f.optJSONArray("attach")).put("approval", approval)
                .put("templateID", f.optString("templateID")).put("currentStep", approval.length() + 1)
                .put("team", FlowWork.team(r.store, c, f, r.uid())).put("copyTo", copyTo.toString())
                .put("approver", FlowWork.approvers(c, r.uid())).put("lastApproveTime", FlowWork.lastTime(f));
    }

    static Object formApprove(Req r) throws Exception {
        JSONObject c = r.company(), f = FlowWork.flow(r, "form");
        if (f == null) return r.mode().equals("select") ? Req.err("流程不存在！") : "流程不存在！";
        switch (r.mode()) {
            case "select":
                return show(r, c, f);
            case "yes":
                return FlowWork.yes(r, c, f, r.get("myOpinion"), FlowWork.ids(r.get("next")), r.get("isApproveAgain").equals("true"),
                        FlowWork.attach(r, c, null, f.getString("id")));
            case "no":
            case "return":
                return FlowWork.end(r, c, f, r.mode(), r.get("myOpinion"), FlowWork.attach(r, c, null, f.getString("id")));
            case "withdraw":
                return FlowWork.withdraw(r, f, r.get("lastApproveTime"));
        }
        return "未知的请求：" + r.mode();
    }

    /**
     * Working time between two times ("yyyy-MM-dd HH:mm"): the company's working hours of each working day
     * (not Saturday, Sunday or a holiday), to the half hour; days = hours / hours per day, to the half day.
     */
    static Object holiday(Req r) throws Exception {
        JSONObject c = r.company(), leave = c.getJSONObject("leave");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm"), day = new SimpleDateFormat("yyyy-MM-dd");
        Date start, end;
        try {
            start = f.parse(r.get("startTime"));
            end = f.parse(r.get("endTime"));
        } catch (java.text.ParseException e) {
            return Req.err("时间格式不正确！");
        }
        if (!end.after(start)) return Req.err("结束时间必须晚于开始时间！");
        double minutes = 0;
        Calendar d = Calendar.getInstance();
        d.setTime(day.parse(day.format(start)));
        while (!d.getTime().after(end)) {
            String ds = day.format(d.getTime());
            int w = d.get(Calendar.DAY_OF_WEEK);
            if (w != Calendar.SATURDAY && w != Calendar.SUNDAY && !Store.has(c.optJSONArray("holidays"), ds)) {
                long from = Math.max(f.parse(ds + " " + leave.getString("workStart")).getTime(), start.getTime());
                long to = Math.min(f.parse(ds + " " + leave.getString("workEnd")).getTime(), end.getTime());
                if (to > from) minutes += (to - from) / 60000.0;
            }
            d.add(Calendar.DATE, 1);
        }
        double hours = Math.round(minutes / 30) / 2.0, days = Math.round(hours / Double.parseDouble(leave.getString("hoursPerDay")) * 2) / 2.0;
        // both: a form being drawn asks before it knows its duration field (mode=null), and reads the answer after
        return obj("result", "true", "hours", num(hours), "days", num(days));
    }

    private static String num(double v) {
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
