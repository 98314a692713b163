package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import static stubserver.Req.obj;

/**
 * Flow/InfoNew.ashx, Flow/InfoApprove.ashx (news items written, approved, published into the company's "info"
 * under their flow's id), Flow/InfoList.ashx (the news, page by page) and Flow/InfoShow.aspx (an item's page).
 */
class InfoApi {

    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Flow/InfoNew.ashx", InfoApi::infoNew);
        m.put("/App/Flow/InfoApprove.ashx", InfoApi::infoApprove);
        m.put("/App/Flow/InfoList.ashx", InfoApi::infoList);
        m.put("/App/Flow/InfoShow.aspx", InfoApi::infoShow);
    }

    private static String value(JSONObject f, String key) {
        JSONObject o = Store.find(f.optJSONArray("item"), "key", key);
        return o == null ? "" : o.optString("value");
    }

    private static JSONObject template(JSONObject c) {
        return Store.find(c.optJSONArray("templates"), "type", "info");
    }

    private static JSONArray item(Req r) {
        return new JSONArray().put(obj("key", "section", "field", "类别", "value", r.get("section"))).put(obj("key", "title", "field", "标题", "value", r.get("title")))
                .put(obj("key", "newsType", "field", "信息类别", "value", r.get("newsType"))).put(obj("key", "content", "field", "内容", "value", r.get("content")));
    }

    private static String check(Req r) throws Exception {
        if (r.get("title").trim().isEmpty()) return "标题不能为空！";
        if (r.get("content").trim().isEmpty()) return "内容不能为空！";
        return FlowWork.ids(r.get("next")).isEmpty() ? "请选择下一步审批人！" : null;
    }

    static Object infoNew(Req r) throws Exception {
        JSONObject c = r.company();
        switch (r.mode()) {
            case "init":
                return FlowWork.next(r.store, c, template(c), 0);
            case "select": {
                JSONObject f = FlowWork.flow(r, "info");
                if (f == null) return Req.err("流程不存在！");
                return FlowWork.next(r.store, c, template(c), 0).put("attach", f.optJSONArray("attach"))
                        .put("item", obj("section", value(f, "section").equals("industry") ? "行业动态" : "公司资讯", "title", f.optString("title"),
                                "newsType", value(f, "newsType"), "content", value(f, "content")));
            }
            case "insert": {
                String err = check(r);
                if (err != null) return err;
                JSONObject f = FlowWork.create(r, c, template(c), r.get("title"), item(r));
                // a news item is published under its flow's id, so that id must be no news item's yet
                f.put("id", String.valueOf(Math.max(Integer.parseInt(f.getString("id")), Integer.parseInt(Store.nextId(c.optJSONArray("info"))))));
                f.put("attach", FlowWork.attach(r, c, null, f.getString("id")));
                return FlowWork.submit(r, c, f, FlowWork.ids(r.get("next")));
            }
            case "update": {
                JSONObject f = FlowWork.editable(r, "info");
                if (f == null)
                    return "该流程不能修改！";
                String err = check(r);
                if (err != null) return err;
                f.put("title", r.get("title")).put("item", item(r)).put("attach", FlowWork.attach(r, c, f.optJSONArray("attach"), f.getString("id")));
                return FlowWork.submit(r, c, f, FlowWork.ids(r.get("next")));
            }
        }
        return Req.err("未知的请求：" + r.mode());
    }

    /** A published news item by id, else the news flow of that id. */
    static Object infoApprove(Req r) throws Exception {
        JSONObject c = r.company(), f = FlowWork.flow(r, "info");
        JSONObject news = Store.find(c.optJSONArray("info"), "id", r.get("id"));
        switch (r.mode()) {
            case "select":
                if (news != null)
                    return obj("state", "已发布", "item", obj("newsType", news.optString("newsType"), "title", news.optString("title"),
                            "author", news.optString("author"), "time", news.optString("time")), "attach", news.has("attach") ? news.getJSONArray("attach") : new JSONArray(),
                            "next", new JSONArray());
                if (f == null) return Req.err("信息不存在！");
                return FlowWork.next(r.store, c, f).put("state", f.optString("state")).put("attach", f.optJSONArray("attach"))
                        .put("item", obj("newsType", value(f, "newsType"), "title", f.optString("title"), "author", r.store.name(c, f.optString("authorID")), "time", f.optString("date")));
        }
        if (f == null) return "流程不存在！";
        switch (r.mode()) {
            case "yes": {
                if (FlowWork.ids(r.get("next")).isEmpty() && FlowWork.next(r.store, c, f).getJSONArray("next").length() > 0
                        && Store.has(f.optJSONArray("next"), r.uid()) && f.optJSONArray("next").length() == 1) return "请选择下一步审批人！";
                String res = FlowWork.yes(r, c, f, "同意", FlowWork.ids(r.get("next")), false, null);
                if (f.optString("state").equals("已完成") && news == null) publish(r, c, f);
                return res;
            }
            case "return":
                return FlowWork.end(r, c, f, "return", "退回", null);
            case "withdraw":
                return FlowWork.withdraw(r, f, null);
        }
        return "未知的请求：" + r.mode();
    }

    private static void publish(Req r, JSONObject c, JSONObject f) throws Exception {
        JSONObject news = obj("id", f.getString("id"), "title", f.optString("title"), "newsType", value(f, "newsType"),
                "author", r.store.name(c, f.optString("authorID")), "time", Store.now(), "content", value(f, "content"),
                "section", value(f, "section"), "attach", f.optJSONArray("attach"));
        c.getJSONArray("info").put(news);
        for (JSONObject st : Store.list(c.optJSONArray("staff")))
            r.store.notice(st.optString("id"), news.optString("newsType"), news.optString("title"), "新闻公告", FlowWork.NEWS, news.optString("id"));
    }

    static Object infoList(Req r) throws Exception {
        List<JSONObject> l = Store.list(r.company().optJSONArray("info"));
        l.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm"), out = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        JSONArray a = new JSONArray();
        for (JSONObject o : Store.page(l, r))
            a.put(obj("id", Integer.parseInt(o.getString("id")), "title", o.optString("title"), "newsType", o.optString("newsType"),
                    "author", o.optString("author"), "time", out.format(in.parse(o.optString("time")))));
        return a;
    }

    static Object infoShow(Req r) throws Exception {
        JSONObject c = r.company(), news = Store.find(c.optJSONArray("info"), "id", r.get("id")), f = FlowWork.flow(r, "info");
        String title = news != null ? news.optString("title") : f != null ? f.optString("title") : "信息不存在";
        String content = news != null ? news.optString("content") : f != null ? value(f, "content") : "";
        r.type = "text/html; charset=utf-8";
        return "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><p>" + esc(content).replace("\n", "<br>") + "</p></body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
