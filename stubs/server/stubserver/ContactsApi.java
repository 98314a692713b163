package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import static stubserver.Req.obj;

/** Contacts.ashx: the company's departments and staff. */
class ContactsApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/Contacts.ashx", ContactsApi::contacts);
    }

    static Object contacts(Req r) throws Exception {
        if (!r.mode().equals("staff")) return Req.err("未知的请求：" + r.mode());
        JSONObject c = r.company(), d = Store.find(c.getJSONArray("departs"), "id", r.get("departID"));
        JSONArray a = new JSONArray();
        if (d != null) for (JSONObject s : Store.list(c.getJSONArray("staff")))
            if (s.getString("departID").equals(d.getString("id")))
                a.put(obj("id", s.getString("id"), "name", s.getString("name"), "jid", s.getString("jid") + "@" + Store.XMPP_DOMAIN, "departName", d.getString("departName")));
        return a;
    }
}
