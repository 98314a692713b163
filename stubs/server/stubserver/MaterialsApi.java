package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Req.obj;

/** Project/Materials.ashx: a project's materials, their receipts and issues ("inOut") and stocktakes ("checks"). */
class MaterialsApi {
    /** Rows of one page of the app's paged lists. */
    /** Days after entering a record in which its author may still change it (the rows' isWrite). */
    static final int WRITE_DAYS = 3;

    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Project/Materials.ashx", MaterialsApi::materials);
    }

    /** One page of the rows, as the lists ask for it by pageIndex (from 0). */
    /** "true" while the user who entered the record may still change it. */
    static String isWrite(JSONObject o, String uid) throws Exception {
        if (!o.optString("userID").equals(uid) || o.optString("time").isEmpty()) return "false";
        long age = System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(o.getString("time")).getTime();
        return String.valueOf(age < WRITE_DAYS * 86400000L);
    }

    /** The user's right on the project ("2" write, "3" read, "0" none). */
    static String right(Req r, String pid) throws Exception {
        JSONObject p = Store.find(r.company().getJSONArray("projects"), "id", pid);
        return p == null ? "0" : ProjectApi.right(p, r.uid());
    }

    static BigDecimal num(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    static String text(BigDecimal d) {
        return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
    }

    static boolean inRange(String date, String start, String end) {
        return (start.isEmpty() || date.compareTo(start) >= 0) && (end.isEmpty() || date.compareTo(end) <= 0);
    }

    /** Expected stock of a material at the end of a day: opening stock plus receipts minus issues up to that day. */
    static BigDecimal stock(JSONArray inOut, JSONObject mat, String date) {
        BigDecimal s = num(mat.optString("stock"));
        for (JSONObject o : Store.list(inOut))
            if (o.optString("materialID").equals(mat.optString("id")) && (date.isEmpty() || o.optString("doDate").compareTo(date) <= 0))
                s = o.optString("direction").equals("in") ? s.add(num(o.optString("quantity"))) : s.subtract(num(o.optString("quantity")));
        return s;
    }

    static Object materials(Req r) throws Exception {
        JSONObject c = r.company();
        JSONArray mats = c.getJSONArray("materials"), inOut = c.optJSONArray("inOut"), checks = c.optJSONArray("checks");
        if (inOut == null) c.put("inOut", inOut = new JSONArray());
        if (checks == null) c.put("checks", checks = new JSONArray());
        String pid = r.get("pid");
        switch (r.mode()) {
            case "material": {
                JSONArray a = new JSONArray();
                for (JSONObject o : Store.list(mats))
                    if (o.getString("projectID").equals(pid))
                        a.put(obj("materialID", o.getString("id"), "material", o.getString("name"), "unit", o.getString("unit")));
                return a;
            }
            case "selectInOut": {
                JSONObject o = Store.find(inOut, "id", r.get("id"));
                if (o == null) return Req.err("记录不存在！");
                JSONObject mat = Store.find(mats, "id", o.getString("materialID"));
                return obj("materialID", mat.getString("id"), "material", mat.getString("name"), "unit", mat.getString("unit"),
                        "quantity", o.getString("quantity"), "doDate", o.getString("doDate"), "recipient", o.getString("recipient"));
            }
            case "insertInOut":
            case "updateInOut": {
                if (!right(r, pid).equals("2")) return "没有权限！";
                JSONObject mat = Store.find(mats, "id", r.get("materialID"));
                if (mat == null || !mat.getString("projectID").equals(pid)) return "材料不存在！";
                JSONObject o = r.mode().equals("insertInOut") ? obj("id", Store.nextId(inOut), "userID", r.uid(), "time", Store.now())
                        : Store.find(inOut, "id", r.get("id"));
                if (o == null) return "记录不存在！";
                if (r.mode().equals("insertInOut")) inOut.put(o);
                for (String k : new String[]{"materialID", "quantity", "doDate", "recipient"}) o.put(k, r.get(k));
                o.put("projectID", pid).put("direction", r.get("direction"));
                return "ok";
            }
            case "listInOut": {
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject o : Store.list(inOut))
                    if (o.optString("projectID").equals(pid) && o.optString("direction").equals(r.get("direction"))) l.add(o);
                l.sort((a, b) -> (b.optString("doDate") + b.optString("time")).compareTo(a.optString("doDate") + a.optString("time")));
                JSONArray a = new JSONArray();
                for (JSONObject o : Store.page(l, r)) {
                    JSONObject mat = Store.find(mats, "id", o.getString("materialID"));
                    a.put(obj("id", o.getString("id"), "material", mat.getString("name"), "unit", mat.getString("unit"), "quantity", o.getString("quantity"),
                            "doDate", o.getString("doDate"), "recipient", o.optString("recipient"), "isWrite", isWrite(o, r.uid())));
                }
                return a;
            }
            case "delInOut":
            case "delCheck": {
                JSONArray a = r.mode().equals("delInOut") ? inOut : checks;
                JSONObject o = Store.find(a, "id", r.get("id"));
                if (o == null) return "记录不存在！";
                if (!right(r, o.getString("projectID")).equals("2") || isWrite(o, r.uid()).equals("false")) return "没有权限！";
                for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i) == o) a.remove(i);
                return "ok";
            }
            case "calculation": {
                JSONObject mat = Store.find(mats, "id", r.get("materialID"));
                if (mat == null || !mat.getString("projectID").equals(pid)) return obj("err", "材料不存在！");
                return obj("calculation", text(stock(inOut, mat, r.get("doDate"))));
            }
            case "listCheck": {
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject o : Store.list(checks)) if (o.optString("projectID").equals(pid)) l.add(o);
                l.sort((a, b) -> (b.optString("doDate") + b.optString("time")).compareTo(a.optString("doDate") + a.optString("time")));
                JSONArray a = new JSONArray();
                for (JSONObject o : Store.page(l, r)) {
                    JSONObject mat = Store.find(mats, "id", o.getString("materialID"));
                    a.put(obj("id", o.getString("id"), "material", mat.getString("name"), "unit", mat.getString("unit"), "calculation", o.getString("calculation"),
                            "actual", o.getString("actual"), "deviation", o.getString("deviation"), "doDate", o.getString("doDate"), "isWrite", isWrite(o, r.uid())));
                }
                return a;
            }
            case "selectCheck": {
                JSONObject o = Store.find(checks, "id", r.get("id"));
                if (o == null) return Req.err("记录不存在！");
                JSONObject mat = Store.find(mats, "id", o.getString("materialID"));
                return obj("materialID", mat.getString("id"), "material", mat.getString("name"), "unit", mat.getString("unit"),
                        "calculation", o.getString("calculation"), "actual", o.getString("actual"), "deviation", o.getString("deviation"), "doDate", o.getString("doDate"));
            }
            case "insertCheck":
            case "updateCheck": {
                if (!right(r, pid).equals("2")) return "没有权限！";
                JSONObject mat = Store.find(mats, "id", r.get("materialID"));
                if (mat == null || !mat.getString("projectID").equals(pid)) return "材料不存在！";
                JSONObject o = r.mode().equals("insertCheck") ? obj("id", Store.nextId(checks), "userID", r.uid(), "time", Store.now())
                        : Store.find(checks, "id", r.get("id"));
                if (o == null) return "记录不存在！";
                if (r.mode().equals("insertCheck")) checks.put(o);
                for (String k : new String[]{"materialID", "doDate", "calculation", "actual", "deviation"}) o.put(k, r.get(k));
                o.put("projectID", pid);
                return "ok";
            }
            case "inTotal":
            case "outTotal":
            case "inventoryTotal":
            case "checkTotal": {
                JSONObject p = Store.find(c.getJSONArray("projects"), "id", pid);
                if (p == null) return Req.err("项目不存在！");
                String t = r.mode().replace("Total", ""), start = r.get("startDate"), end = r.get("endDate");
                StringBuilder total = new StringBuilder();
                for (JSONObject mat : Store.list(mats)) {
                    if (!mat.getString("projectID").equals(pid) || !(r.get("materialID").isEmpty() || r.get("materialID").equals(mat.getString("id")))) continue;
                    BigDecimal sum = BigDecimal.ZERO;
                    if (t.equals("inventory")) sum = stock(inOut, mat, "");
                    else for (JSONObject o : Store.list(t.equals("check") ? checks : inOut))
                        if (o.optString("materialID").equals(mat.getString("id")) && inRange(o.optString("doDate"), start, end)
                                && (t.equals("check") || o.optString("direction").equals(t)))
                            sum = sum.add(num(o.optString(t.equals("check") ? "deviation" : "quantity")));
                    total.append(total.length() == 0 ? "" : "\n").append(r.get("materialID").isEmpty() ? mat.getString("name") + "：" : "")
                            .append(text(sum)).append(" ").append(mat.getString("unit"));
                }
                return obj("project", p.getString("name"), "total", total.toString());
            }
        }
        return Req.err("未知的请求：" + r.mode());
    }
}
