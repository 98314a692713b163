package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Random;

import static stubserver.Req.err;
import static stubserver.Req.obj;
import static stubserver.Req.ok;

/** Login.ashx (session, companies) and Register.ashx (account, SMS check). */
class LoginApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Login.ashx", LoginApi::login);
        m.put("/App/Register.ashx", LoginApi::register);
    }

    static Object login(Req r) throws Exception {
        Store s = r.store;
        switch (r.mode()) {
            case "isLogin":
                return r.session() != null ? "ok" : "false";
            case "login": {
                JSONObject u = s.userByName(r.get("username"));
                if (u == null || !u.getString("pwd").equalsIgnoreCase(r.get("password"))) return err("用户名或密码错误");
                JSONArray cs = u.getJSONArray("companies");
                String cid = u.optString("companyID");
                return server(r, u, Store.has(cs, cid) ? cid : cs.getString(0));
            }
            case "push": {
                JSONObject u = r.user();
                for (String k : new String[]{"token", "deviceID", "brand", "version"}) u.put(k, r.get(k));
                return ok();
            }
            case "getCompany": {
                JSONObject u = s.userByName(r.get("username"));
                if (u == null) return err("用户不存在！");
                JSONObject ses = r.session();
                JSONObject o = companies(s, u, ses == null ? "" : ses.getString("companyID"));
                return obj("result", "true", "my", o.get("other"), "company", o.get("company"));
            }
            case "shiftCompany": {
                JSONObject u = r.user();
                String cid = r.get("id");
                if (!Store.has(u.getJSONArray("companies"), cid)) return err("您不是该公司的用户！");
                u.put("companyID", cid);
                return server(r, u, cid);
            }
            case "del": {
                JSONObject u = r.user();
                if (!u.getString("username").equals(r.get("username"))) return err("只能删除您自己的账号！");
                JSONArray users = s.users();
                for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i) == u) users.remove(i--);
                s.sessions.values().removeIf(x -> x.optString("userID").equals(u.optString("id")));
                return ok();
            }
        }
        return err("未知的请求：" + r.mode());
    }

    /** Signs the user in to the company: a new session cookie and where that company's server is. */
    static JSONObject server(Req r, JSONObject u, String cid) throws Exception {
        r.newSession(u.getString("id"), cid);
        return obj("result", "true", "protocol", "http://", "host", "127.0.0.1", "serverName", "localhost",
                "port", String.valueOf(r.port), "portSSL", "", "companyID", cid, "userID", u.getString("id"),
                "name", u.getString("name"), "username", u.getString("username"),
                "userJid", u.getString("username") + "@localhost");
    }

    /** The user's companies with what waits in each ("badge"), and "other": the sum outside the current one. */
    static JSONObject companies(Store s, JSONObject u, String current) throws Exception {
        JSONArray a = new JSONArray(), cs = u.getJSONArray("companies");
        int other = 0;
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = s.company(cs.getString(i));
            int n = s.todo(c, u.getString("id"));
            if (!c.getString("id").equals(current)) other += n;
            a.put(obj("id", c.getString("id"), "company", c.getString("company"), "badge", String.valueOf(n)));
        }
        return obj("other", String.valueOf(other), "company", a);
    }

    static Object register(Req r) throws Exception {
        Store s = r.store;
        String name = r.get("userName"), id = r.get("idNumber").toUpperCase();
        JSONObject u = Store.find(s.users(), "idNumber", id);
        switch (r.mode()) {
            case "userName":
                return !name.matches("\\w{3,20}") ? err("用户名只能由3-20位字母、数字或下划线组成！")
                        : s.userByName(name) != null ? err("该用户名已被注册！") : ok();
            case "register": {
                JSONObject other = s.userByName(name);
                if (name.isEmpty() || r.get("password").isEmpty() || id.isEmpty()) return err("请将信息输入完整！");
                if (!name.matches("\\w{3,20}")) return err("用户名只能由3-20位字母、数字或下划线组成！");
                if (other != null && other != u) return err("该用户名已被注册！");
                if (u != null && !"ok".equals(s.codes.get(id))) return err("该身份证号码已注册，请先通过短信验证！");
                s.codes.remove(id);
                if (u == null) {
                    JSONArray cs = new JSONArray().put(s.data.getJSONArray("companies").getJSONObject(0).getString("id"));
                    u = obj("id", Store.nextId(s.users()), "name", name, "idNumber", id, "phone", "", "companies", cs, "frequency", "1");
                    s.users().put(u);
                }
                u.put("username", name);
                u.put("pwd", r.get("password").toUpperCase());
                return ok();
            }
            case "getCode": {
                if (u == null) return err("该身份证号码尚未注册！");
                String code = String.format("%06d", new Random().nextInt(1000000));
                s.codes.put(id, code);
                System.out.println("SMS to " + u.optString("phone") + " (" + id + "): 验证码 " + code);
                return ok();
            }
            case "validate":
                if (u == null || !r.get("code").equals(s.codes.get(id))) return err("验证码错误！");
                s.codes.put(id, "ok");
                return ok();
        }
        return err("未知的请求：" + r.mode());
    }
}
