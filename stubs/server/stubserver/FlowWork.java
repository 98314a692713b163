package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static stubserver.Req.obj;

/**
 * How a flow of the company's "flows" moves, for the form, contract, news and salary handlers: submitted to the
 * approvers of its template's first step, approved step by step (an approver may pick further approvers; several
 * approvers of one step approve side by side), returned, refused or withdrawn; notices go to whom it reaches.
 * An approval entry keeps the step it was given at ("step"), the approvers its giver chose ("chosen") and
 * whether the giver wants it back after them ("again").
 */
class FlowWork {
    static final String NOTICE = "msg_type_text", NEWS = "msg_type_info";

    static JSONObject flow(Req r, String type) throws Exception {
        JSONObject f = Store.find(r.company().optJSONArray("flows"), "id", r.get("id"));
        return f != null && (type == null || f.optString("type").equals(type) || type.equals("contract") && !f.optString("type").equals("form")
                && !f.optString("type").equals("info") && !f.optString("type").equals("salary")) ? f : null;
    }

    /** The flow of the request if its author may edit it (the user's own, not under approval nor finished), else null. */
    static JSONObject editable(Req r, String type) throws Exception {
        JSONObject f = flow(r, type);
        return f == null || !f.optString("authorID").equals(r.uid()) || f.optString("state").equals("审批中") || f.optString("state").equals("已完成") ? null : f;
    }

    /** A template by its id, or by its formCode (the attendance forms name theirs so). */
    static JSONObject template(JSONObject c, String idOrCode) throws Exception {
        JSONObject t = Store.find(c.optJSONArray("templates"), "id", idOrCode);
        return t != null ? t : Store.find(c.optJSONArray("templates"), "formCode", idOrCode);
    }

    static JSONObject template(JSONObject c, JSONObject f) throws Exception {
        return template(c, f.optString("templateID"));
    }

    /** [{id,name,departName}] of user ids. */
    static JSONArray people(Store s, JSONObject c, Iterable<String> ids) throws Exception {
        JSONArray a = new JSONArray();
        for (String id : ids) {
            JSONObject st = Store.find(c.optJSONArray("staff"), "id", id);
            JSONObject d = st == null ? null : Store.find(c.optJSONArray("departs"), "id", st.optString("departID"));
            a.put(obj("id", id, "name", s.name(c, id), "departName", d == null ? "" : d.optString("departName")));
        }
        return a;
    }

    static List<String> strings(JSONArray a) throws Exception {
        List<String> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optString(i));
        return l;
    }

    static List<String> ids(String csv) throws Exception {
        List<String> l = new ArrayList<>();
        for (String id : csv.split(",")) if (!id.trim().isEmpty() && !l.contains(id.trim())) l.add(id.trim());
        return l;
    }

    /** The approvers proposed for step index i (0 = the first after the submit): {next, nextPost}. */
    static JSONObject next(Store s, JSONObject c, JSONObject t, int i) throws Exception {
        JSONArray steps = t == null ? null : t.optJSONArray("steps");
        if (steps == null || i >= steps.length()) return obj("next", new JSONArray());
        JSONObject st = steps.optJSONObject(i);
        return obj("next", people(s, c, strings(st.optJSONArray("approvers"))), "nextPost", "下一步：" + st.optString("post"));
    }

    /** The next of whoever approves the flow now. */
    static JSONObject next(Store s, JSONObject c, JSONObject f) throws Exception {
        return next(s, c, template(c, f), Integer.parseInt(f.optString("currentStep", "1")));
    }

    /** The departments with their staff, as NextApprover reads them, leaving out one user. */
    static String approvers(JSONObject c, String except) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject d : Store.list(c.optJSONArray("departs"))) {
            JSONArray staff = new JSONArray();
            for (JSONObject st : Store.list(c.optJSONArray("staff")))
                if (st.optString("departID").equals(d.optString("id")) && !st.optString("id").equals(except))
                    staff.put(obj("id", st.optString("id"), "name", st.optString("name"), "departName", d.optString("departName")));
            if (staff.length() > 0) a.put(obj("department", d.optString("departName"), "staff", staff));
        }
        return a.toString();
    }

    /** The attachments a submit keeps (attach1..N, server paths) and the files it uploads, stored under the flow. */
    static JSONArray attach(Req r, JSONObject c, JSONArray old, String flowID) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 1; !r.get("attach" + i).isEmpty(); i++)
            for (JSONObject o : Store.list(old)) if (o.optString("path").equals(r.get("attach" + i))) a.put(o);
        for (Object[] file : r.files) {
            String path = "/App/Upload/" + c.optString("id") + "/" + flowID + "/" + (r.store.uploads.size() + 1) + "/" + file[0];
            r.store.uploads.put(path, (byte[]) file[1]);
            a.put(obj("fileName", file[0], "path", path));
        }
        return a;
    }

    /** A file uploaded with a flow, or one of the data file's ("uploads" of a company). */
    static Object file(Req r) throws Exception {
        String path = r.ex.getRequestURI().getPath();
        byte[] b = r.store.uploads.get(path);
        for (JSONObject c : Store.list(r.store.data.optJSONArray("companies")))
            if (b == null && c.optJSONObject("uploads") != null && c.optJSONObject("uploads").has(path))
                b = c.optJSONObject("uploads").optString(path).getBytes(StandardCharsets.UTF_8);
        if (b == null) return "not found";
        r.type = "application/octet-stream";
        return b;
    }

    static JSONObject last(JSONObject f) throws Exception {
        JSONArray a = f.optJSONArray("approval");
        return a == null || a.length() == 0 ? null : a.optJSONObject(a.length() - 1);
    }

    static String lastTime(JSONObject f) throws Exception {
        JSONObject l = last(f);
        return l == null ? "" : l.optString("time");
    }

    /** The user gave the flow's latest entry and nobody has acted on it since. */
    static boolean canWithdraw(JSONObject f, String uid) throws Exception {
        JSONObject l = last(f);
        return f.optString("state").equals("审批中") && l != null && l.optString("userID").equals(uid)
                && (l.optString("result").equals("submit") || l.optString("result").equals("yes"));
    }

    /** The others who approve the current step beside the user, "、" joined. */
    static String team(Store s, JSONObject c, JSONObject f, String uid) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String id : strings(f.optJSONArray("next")))
            if (!id.equals(uid)) b.append(b.length() == 0 ? "" : "、").append(s.name(c, id));
        return b.toString();
    }

    private static String post(JSONObject c, JSONObject t, int step, String uid) throws Exception {
        JSONArray steps = t == null ? null : t.optJSONArray("steps");
        JSONObject st = steps == null || step < 1 || step > steps.length() ? null : steps.optJSONObject(step - 1);
        if (st != null && Store.has(st.optJSONArray("approvers"), uid)) return st.optString("post");
        JSONObject staff = Store.find(c.optJSONArray("staff"), "id", uid);
        return staff == null ? "" : staff.optString("post");
    }

    private static JSONObject entry(Req r, JSONObject c, JSONObject f, String post, String opinion, String result, JSONArray attach) throws Exception {
        return obj("userID", r.uid(), "name", r.store.name(c, r.uid()), "post", post, "time", Store.now(), "opinion", opinion,
                "result", result, "attach", attach == null ? new JSONArray() : attach, "step", f.optString("currentStep", "1"));
    }

    private static void notice(Req r, JSONObject f, String uid, String subject, String body) throws Exception {
        r.store.notice(uid, subject, body, "工作通知", NOTICE, f.optString("id"));
    }

    private static void toNext(Req r, JSONObject c, JSONObject f) throws Exception {
        for (String id : strings(f.optJSONArray("next")))
            notice(r, f, id, "待审批：" + f.optString("title"), r.store.name(c, f.optString("authorID")) + "提交的" + f.optString("title") + "等待您审批。");
    }

    /** (Re)submits the flow by its author to the chosen approvers; an edited flow keeps its history. */
    static String submit(Req r, JSONObject c, JSONObject f, List<String> next) throws Exception {
        if (next.isEmpty()) return "请选择下一步审批人！";
        JSONArray a = f.optJSONArray("approval");
        if (a == null) f.put("approval", a = new JSONArray());
        JSONObject l = last(f);
        if (l != null && l.optString("result").equals("submit")) a.remove(a.length() - 1); // withdrawn unseen: its submit is redone
        f.put("state", "审批中").put("currentStep", "1").put("next", new JSONArray(next)).put("date", Store.now());
        JSONObject e = entry(r, c, f, "申请人", "", "submit", null);
        e.put("step", "0");
        a.put(e);
        toNext(r, c, f);
        return "ok";
    }

    /** The user approves: the step ends when all its approvers have, then the flow goes to whom they chose, else ends. */
    static String yes(Req r, JSONObject c, JSONObject f, String opinion, List<String> chosen, boolean again, JSONArray attach) throws Exception {
        String uid = r.uid();
        if (!f.optString("state").equals("审批中") || !Store.has(f.optJSONArray("next"), uid)) return "该流程已被撤回或已由他人处理。";
        int step = Integer.parseInt(f.optString("currentStep", "1"));
        JSONObject e = entry(r, c, f, post(c, template(c, f), step, uid), opinion, "yes", attach);
        e.put("chosen", new JSONArray(chosen)).put("again", again);
        f.getJSONArray("approval").put(e);
        List<String> next = strings(f.optJSONArray("next"));
        next.remove(uid);
        if (next.isEmpty()) {
            Set<String> pending = new LinkedHashSet<>();
            for (JSONObject o : Store.list(f.getJSONArray("approval")))
                if (o.optString("step").equals(String.valueOf(step)) && o.optString("result").equals("yes")) pending.addAll(strings(o.optJSONArray("chosen")));
            if (pending.isEmpty()) // whoever asked to approve again gets it back
                for (JSONObject o : Store.list(f.getJSONArray("approval")))
                    if (o.optBoolean("again") && o.optString("step").equals(String.valueOf(step - 1))) {
                        pending.add(o.optString("userID"));
                        o.put("again", false);
                    }
            next.addAll(pending);
            if (next.isEmpty()) return finish(r, c, f);
            f.put("currentStep", String.valueOf(step + 1));
            f.put("next", new JSONArray(next));
            toNext(r, c, f);
        } else f.put("next", new JSONArray(next));
        return "ok";
    }

    private static String finish(Req r, JSONObject c, JSONObject f) throws Exception {
        f.put("state", "已完成").put("next", new JSONArray());
        JSONObject t = template(c, f);
        List<String> copy = strings(f.optJSONArray("copyTo"));
        for (String id : strings(t == null ? null : t.optJSONArray("copyTo"))) if (!copy.contains(id)) copy.add(id);
        f.put("copyTo", new JSONArray(copy));
        notice(r, f, f.optString("authorID"), "审批完成：" + f.optString("title"), "您提交的" + f.optString("title") + "已审批完成。");
        for (String id : copy)
            notice(r, f, id, "抄送：" + f.optString("title"), r.store.name(c, f.optString("authorID")) + "提交的" + f.optString("title") + "已审批完成，抄送给您。");
        return "ok";
    }

    /** The user returns the flow to its author ("return") or refuses it ("no"), which ends it. */
    static String end(Req r, JSONObject c, JSONObject f, String result, String opinion, JSONArray attach) throws Exception {
        String uid = r.uid();
        if (!f.optString("state").equals("审批中") || !Store.has(f.optJSONArray("next"), uid)) return "该流程已被撤回或已由他人处理。";
        int step = Integer.parseInt(f.optString("currentStep", "1"));
        f.getJSONArray("approval").put(entry(r, c, f, post(c, template(c, f), step, uid), opinion, result, attach));
        String state = result.equals("return") ? "退回" : "不同意";
        f.put("state", state).put("next", new JSONArray());
        notice(r, f, f.optString("authorID"), state + "：" + f.optString("title"),
                "您提交的" + f.optString("title") + "被" + r.store.name(c, uid) + (result.equals("return") ? "退回，请修改后再提交。" : "审批不同意。"));
        return "ok";
    }

    /** The author takes back an unseen submit, or an approver an approval nobody has acted on since. */
    static String withdraw(Req r, JSONObject f, String lastApproveTime) throws Exception {
        String uid = r.uid();
        if (!canWithdraw(f, uid) || lastApproveTime != null && !lastApproveTime.equals(lastTime(f))) return "该流程已有后续审批，无法撤回。";
        JSONObject l = last(f);
        if (l.optString("result").equals("submit")) {
            f.put("state", "撤回").put("next", new JSONArray());
            return "ok";
        }
        JSONArray a = f.getJSONArray("approval");
        a.remove(a.length() - 1);
        List<String> next = strings(f.optJSONArray("next"));
        if (!l.optString("step").equals(f.optString("currentStep"))) { // the step had moved on: back to it
            next.clear();
            f.put("currentStep", l.optString("step"));
        }
        next.add(uid);
        f.put("next", new JSONArray(next));
        return "ok";
    }

    /** A new flow of a template by the signed-in user, not yet submitted. */
    static JSONObject create(Req r, JSONObject c, JSONObject t, String title, JSONArray item) throws Exception {
        JSONArray flows = c.optJSONArray("flows");
        JSONObject f = obj("id", Store.nextId(flows), "type", t.optString("type"), "ttype", t.optString("type"), "templateID", t.optString("id"),
                "title", title, "authorID", r.uid(), "date", Store.now(), "state", "审批中", "currentStep", "1", "next", new JSONArray(),
                "copyTo", new JSONArray(), "item", item, "attach", new JSONArray(), "approval", new JSONArray());
        flows.put(f);
        return f;
    }
}
