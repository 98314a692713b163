/*
 * Covers launch: the splash screen's privacy consent leading to login and then to the news on the
 * main screen, a rejected password, and a later start that rebuilds the server address from saved
 * settings and resumes the session without asking to sign in.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.elnevo.rtoaapp.ServerCase;
import cn.elnevo.rtoaapp.model.Const;

import org.junit.Test;

import stubrun.Device;

public class StartTest extends ServerCase {
    @Test
    public void launcherAsksConsentThenLogsInToTheNews() {
        Device d = new Device().start(SplashActivity.class);
        assertTrue(d.screen().contains("《隐私政策》"));
        d.tap("btn_yes");
        assertEquals(LoginActivity.class, d.current().getClass());

        d.type("edit_username", "zhangsan");
        d.type("edit_pwd", "123456");
        d.tap("btn_login");
        assertEquals(MainActivity.class, d.current().getClass());
        assertTrue(d.screen(), d.screen().contains("关于做好冬季施工安全工作的通知"));
    }

    @Test
    public void wrongPasswordShowsTheServersAnswer() {
        Device d = signIn("zhangsan", "654321");
        assertEquals(LoginActivity.class, d.current().getClass());
        // The error label shows the server's own message.
        assertEquals("用户名或密码错误", ((TextView) d.view("text_err")).getText().toString());
    }

    @Test
    public void savedSettingsBuildTheHostAndResumeTheSession() {
        signIn("zhangsan", "123456");
        // Clearing the static host means the splash screen must rebuild it from the saved settings
        // rather than reuse the value set at sign-in.
        Const.host = null;
        Device again = new Device().start(SplashActivity.class);
        assertEquals("http://127.0.0.1:" + server.port(), Const.host);
        assertEquals(MainActivity.class, again.current().getClass());
    }
}
