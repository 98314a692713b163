package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import static stubserver.Req.obj;

/** Flow/ContractNew.ashx and Flow/ContractApprove.ashx: contract-type flows (contract, scheme). */
class ContractApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Flow/ContractNew.ashx", ContractApi::contractNew);
        m.put("/App/Flow/ContractApprove.ashx", ContractApi::contractApprove);
    }

    /** The form of a template: formCode is the flow type, which ContractNewActivity names its K4 field by. */
    private static JSONObject form(Req r, JSONObject c, JSONObject t, JSONArray item) throws Exception {
        return FlowWork.next(r.store, c, t, 0).put("formCode", t.optString("type")).put("templateID", t.optString("id")).put("item", item)
                .put("category", t.has("category") ? t.getJSONArray("category") : new JSONArray());
    }

    static Object contractNew(Req r) throws Exception {
        JSONObject c = r.company();
        switch (r.mode()) {
            case "init": {
                JSONObject t = FlowWork.template(c, r.get("templateID"));
                return t == null ? Req.err("没有该表单！") : form(r, c, t, FormApi.items(c, t));
            }
            case "select": {
                JSONObject f = FlowWork.flow(r, "contract");
                if (f == null) return Req.err("流程不存在！");
                JSONArray approval = new JSONArray();
                for (JSONObject a : Store.list(f.optJSONArray("approval")))
                    approval.put(obj("post", a.optString("post"), "name", a.optString("name"), "time", a.optString("time"), "opinion", a.optString("opinion")));
                return form(r, c, FlowWork.template(c, f), f.getJSONArray("item")).put("attach", f.optJSONArray("attach"))
                        .put("state", f.optString("state")).put("approval", approval);
            }
            case "insert":
            case "update":
                return FormApi.save(r, c, "contract", ContractApi::title);
        }
        return Req.err("未知的请求：" + r.mode());
    }

    /** A contract is listed by its name (K4, or the first field named so). */
    private static String title(JSONArray values, String otherwise) {
        for (JSONObject v : Store.list(values))
            if (v.optString("field").endsWith("名称") && !v.optString("field").equals("项目名称") && !v.optString("value").isEmpty()) return v.optString("value");
        return otherwise;
    }

    static Object contractApprove(Req r) throws Exception {
        JSONObject c = r.company();
        switch (r.mode()) {
            case "next":
                return FlowWork.next(r.store, c, FlowWork.template(c, r.get("templateID")), 0);
            case "approver":
                return FlowWork.approvers(c, r.get("authorID"));
        }
        JSONObject f = FlowWork.flow(r, "contract");
        if (f == null) return r.mode().equals("select") ? Req.err("流程不存在！") : "流程不存在！";
        switch (r.mode()) {
            case "select":
                return FormApi.show(r, c, f);
            case "update":
                return FlowWork.yes(r, c, f, r.get("myOpinion"), FlowWork.ids(r.get("next")), r.get("isApproveAgain").equals("true"),
                        FlowWork.attach(r, c, null, f.getString("id")));
            case "withdraw":
                return FlowWork.withdraw(r, f, r.p.containsKey("lastApproveTime") ? r.get("lastApproveTime") : null);
        }
        return "未知的请求：" + r.mode();
    }
}
