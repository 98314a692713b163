package stubserver;

import org.json.JSONObject;

import java.util.Map;

/** Flow/Salary.ashx: a salary sheet's flow, read, started by its author, approved, returned or withdrawn. */
class SalaryApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Flow/Salary.ashx", SalaryApi::salary);
    }

    private static final Map<String, String> RESULTS = Map.of("submit", "提交", "yes", "同意", "return", "退回", "no", "不同意");

    static Object salary(Req r) throws Exception {
        JSONObject c = r.company(), f = FlowWork.flow(r, "salary");
        if (f == null) return r.mode().equals("select") ? Req.err("流程不存在！") : "流程不存在！";
        boolean atAuthor = !f.optString("state").equals("审批中") && !f.optString("state").equals("已完成");
        switch (r.mode()) {
            case "select": {
                StringBuilder approved = new StringBuilder();
                for (JSONObject a : Store.list(f.optJSONArray("approval")))
                    approved.append(approved.length() == 0 ? "" : "\n").append(a.optString("time")).append("  ").append(a.optString("name"))
                            .append(" ").append(RESULTS.getOrDefault(a.optString("result"), "")).append(a.optString("opinion").isEmpty() ? "" : "：" + a.optString("opinion"));
                // currentStep "1": the sheet is with its author, to be (re)started
                JSONObject o = atAuthor ? FlowWork.next(r.store, c, FlowWork.template(c, f), 0) : FlowWork.next(r.store, c, f);
                return o.put("currentStep", atAuthor ? "1" : String.valueOf(Integer.parseInt(f.optString("currentStep", "1")) + 1))
                        .put("yearMonth", f.optString("yearMonth")).put("isWithdraw", String.valueOf(FlowWork.canWithdraw(f, r.uid())))
                        .put("pdfName", f.optString("pdfName")).put("pdfPath", f.optString("pdfPath")).put("approved", approved.toString())
                        .put("state", f.optString("state"));
            }
            case "start":
                if (!atAuthor || !f.optString("authorID").equals(r.uid())) return "该流程不能提交！";
                return FlowWork.submit(r, c, f, FlowWork.ids(r.get("next")));
            case "yes":
                if (FlowWork.ids(r.get("next")).isEmpty() && FlowWork.next(r.store, c, f).getJSONArray("next").length() > 0) return "请选择下一步审批人！";
                return FlowWork.yes(r, c, f, "", FlowWork.ids(r.get("next")), false, null);
            case "return":
                return FlowWork.end(r, c, f, "return", "", null);
            case "withdraw":
                return FlowWork.withdraw(r, f, null);
        }
        return "未知的请求：" + r.mode();
    }
}
