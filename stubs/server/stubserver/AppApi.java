package stubserver;

import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.Req.obj;

/** AppVersion.ashx, the apk, ErrorApp.ashx (crash logs) and the plain pages shown in a WebView. */
class AppApi {
    static void add(Map<String, BackendServer.Handler> m) {
        m.put("/App/AppVersion.ashx", AppApi::version);
        m.put("/App/oa.apk", r -> {
            r.type = "application/vnd.android.package-archive";
            r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"oa.apk\"");
            // The same fixed 22 bytes are always served, whatever versionCode or upgrade text the
            // data file holds, whereas the real server hands out the app's package.
            return new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        });
        m.put("/App/ErrorApp.ashx", r -> {
            if (r.files.isEmpty()) return Req.err("没有上传文件！");
            r.store.crashes.addAll(r.files);
            return Req.ok();
        });
        m.put("/PrivacyPolicy.aspx", r -> page("隐私政策", "<p>本应用仅收集为提供办公审批、考勤、通讯等服务所必需的信息：账号、姓名、所属公司与部门、"
                + "您提交的审批内容与附件、考勤时的位置和人脸照片、设备标识（用于消息推送）。</p>"
                + "<p>这些信息只保存在您所在公司的服务器上，仅用于公司内部办公，不向第三方提供。"
                + "您可以在“我的设置”中修改密码或删除账号。</p>", r));
        m.put("/", r -> page("下载app", "<p><a href=\"/App/oa.apk\">点击下载最新版app</a></p>", r));
    }

    static Object version(Req r) throws Exception {
        if (r.mode().equals("version")) return obj("versionCode", r.store.data.getJSONObject("app").getInt("versionCode"));
        if (r.mode().equals("upgrade")) return obj("upgrade", r.store.data.getJSONObject("app").getString("upgrade"));
        return Req.err("未知的请求：" + r.mode());
    }

    static byte[] page(String title, String body, Req r) {
        r.type = "text/html; charset=utf-8";
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>").getBytes(UTF_8);
    }
}
