/*
 * Drives the account screens through Device against a fresh backend for each test: registration,
 * password reset by SMS code, password change and account deletion. Each test taps from the splash
 * screen and checks the error line, the screen text or the current activity after every step. The
 * reset test reads the SMS code from what the server prints.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.elnevo.rtoaapp.ServerCase;
import cn.elnevo.rtoaapp.model.Const;

import org.junit.Test;


import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubrun.Device;

public class AccountTest extends ServerCase {
    /**
     * Reads the form's error line, where these screens report failed checks.
     */
    private static String err(Device d) {
        return ((TextView) d.view("text_err")).getText().toString();
    }

    /** The login screen after the consent was given (e.g. after signing out). */
    private static Device login(String user, String password) {
        Device d = new Device().start(SplashActivity.class);
        // Only holds when consent was already given earlier in the same test, because otherwise
        // the splash screen shows the privacy dialog first.
        assertEquals(LoginActivity.class, d.current().getClass());
        d.type("edit_username", user).type("edit_pwd", password);
        return d.tap("btn_login");
    }

    private static void fill(Device d, String user, String pwd1, String pwd2, String id) {
        d.type("edit_username", user).type("edit_pwd1", pwd1).type("edit_pwd2", pwd2).type("edit_id_number", id);
    }

    @Test
    public void registerChecksTheFormThenTheNewAccountSignsIn() {
        // Accepting the privacy dialog first leads to the login screen, where the register button
        // is tapped.
        Device d = new Device().start(SplashActivity.class).tap("btn_yes").tap("btn_register");
        assertEquals(RegisterActivity.class, d.current().getClass());
        assertTrue(d.screen().contains("用户注册"));

        // Moving focus off the username field makes the app check the name. settle waits for the
        // answer before the error is read.
        d.view("edit_username").requestFocus();
        d.type("edit_username", "lisi");
        d.view("edit_pwd1").requestFocus();
        d.settle();
        assertEquals("该用户名已被注册！", err(d));
        d.type("edit_pwd1", "abc123");
        d.view("edit_pwd2").requestFocus();
        d.type("edit_pwd2", "abc124");
        d.view("edit_id_number").requestFocus();
        d.settle();
        assertEquals("两次输入的密码不一致！", err(d));

        // Submitting checks consent, then that every field is filled, then the ID number, the name
        // and the password match. Each later step corrects only the last failure to reach the next
        // check.
        d.tap("btn_register");
        assertEquals("请阅读并同意隐私政策！", err(d));
        d.tap("radio_yes");
        // Ticking consent clears the error line.
        assertEquals("", err(d));
        d.tap("btn_register");
        assertEquals("请将信息输入完整！", err(d));
        // This ID number differs from the accepted one only in its last digit, and the app rejects
        // it.
        fill(d, "lisi", "abc123", "abc123", "110101199501010012");
        d.tap("btn_register");
        assertEquals("身份证号码有误！", err(d));
        d.type("edit_id_number", "110101199501010011").tap("btn_register");
        assertEquals("该用户名已被注册！", err(d));
        d.type("edit_pwd2", "abc124").tap("btn_register");
        assertEquals("两次输入的密码不一致！", err(d));
        d.type("edit_pwd2", "abc123");

        // With the other fields already corrected, a free name is all the form still needs.
        d.type("edit_username", "xiaoming").tap("btn_register");
        assertTrue(d.screen().contains("注册成功，请登录。"));
        assertEquals(LoginActivity.class, d.current().getClass());
        d.type("edit_username", "xiaoming").type("edit_pwd", "abc123").tap("btn_login");
        assertEquals(MainActivity.class, d.current().getClass());
    }

    @Test
    public void forgottenPasswordIsResetAfterTheSmsCheck() {
        Device d = new Device().start(SplashActivity.class).tap("btn_yes").tap("btn_reset");
        assertEquals(ResetActivity.class, d.current().getClass());
        // Next stays disabled until a code has been sent. After the send, the same button answers
        // with the missing-code error.
        assertFalse(d.view("btn_next").isEnabled());
        d.tap("btn_code");
        assertEquals("请输入您的身份证号码！", err(d));
        d.type("edit_id_number", "110101198503121238").tap("btn_code");
        assertEquals("身份证号码有误！", err(d));

        // The server prints the SMS code to standard output, so the output is captured while the
        // send is tapped. The finally block restores System.out even if the tap throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            d.type("edit_id_number", "110101198503121239").tap("btn_code");
        } finally {
            System.setOut(out);
        }
        Matcher m = Pattern.compile("验证码 (\\d{6})").matcher(log.toString());
        assertTrue(log.toString(), m.find());
        assertTrue(d.screen().contains("重新发送("));
        d.tap("btn_next");
        assertEquals("请输入验证码！", err(d));
        // Picks a six-digit code that is sure to differ from the one sent: 000001 when the sent
        // code is 000000, otherwise 000000.
        d.type("edit_code", m.group(1).equals("000000") ? "000001" : "000000").tap("btn_next");
        assertEquals("验证码错误！", err(d));

        d.type("edit_code", m.group(1)).tap("btn_next");
        // A correct code opens the register screen in reset mode with the ID number already filled
        // in.
        assertEquals(RegisterActivity.class, d.current().getClass());
        assertTrue(d.screen().contains("重设账号密码"));
        assertEquals("110101198503121239", ((TextView) d.view("edit_id_number")).getText().toString());
        d.type("edit_username", "zhangsan").type("edit_pwd1", "new456").type("edit_pwd2", "new456");
        d.tap("radio_yes").tap("btn_register");
        assertEquals(LoginActivity.class, d.current().getClass());
        d.type("edit_username", "zhangsan").type("edit_pwd", "new456").tap("btn_login");
        assertEquals(MainActivity.class, d.current().getClass());
    }

    @Test
    public void unregisteredIdNumberGetsNoCode() {
        Device d = new Device().start(SplashActivity.class).tap("btn_yes").tap("btn_reset");
        d.type("edit_id_number", "440304198812120025").tap("btn_code");
        assertEquals("该身份证号码尚未注册！", err(d));
    }

    @Test
    public void changedPasswordNeedsTheOldOneAndSignsInAfterwards() {
        Device d = signIn("zhangsan", "123456").tap("我的").tap("layout_pwd");
        assertEquals(UpdatePassword.class, d.current().getClass());
        d.tap("btn_submit");
        assertEquals("确认新密码不能为空！", err(d));
        d.type("edit_old", "111111").type("edit_new1", "654321").type("edit_new2", "654320").tap("btn_submit");
        assertEquals("两次输入的新密码不一致！", err(d));
        d.type("edit_new2", "654321").tap("btn_submit");
        // A wrong old password is reported on screen but does not leave the password screen.
        assertTrue(d.screen().contains("旧密码错误！"));
        assertEquals(UpdatePassword.class, d.current().getClass());

        d.type("edit_old", "123456").tap("btn_submit");
        assertTrue(d.screen().contains("您已成功修改密码，现在需要重新登录！"));
        d.tap("确定");
        // No current activity means the app closed after the dialog was confirmed.
        assertNull(d.current());

        // The old password now leaves the user on the login screen, while the new one reaches the
        // main screen.
        assertEquals(LoginActivity.class, login("zhangsan", "123456").current().getClass());
        assertEquals(MainActivity.class, login("zhangsan", "654321").current().getClass());
    }

    @Test
    public void deletedAccountCanNoLongerSignIn() {
        Device d = signIn("lisi", "123456").tap("我的").tap("layout_del");
        assertTrue(d.screen().contains("请再次确定是否要删除账号？"));
        d.tap("不，点错了");
        assertEquals(MainActivity.class, d.current().getClass());
        d.tap("layout_del").tap("是，删除账号");
        assertNull(d.current());
        Device again = login("lisi", "123456");
        assertEquals("用户名或密码错误", err(again));

        // This signs in a second account. Clearing Const.host and Const.my before a new start
        // shows that the splash screen reaches the main screen without them set in memory.
        again.type("edit_username", "wangwu").type("edit_pwd", "123456").tap("btn_login");
        Const.host = null;
        Const.my = null;
        d = new Device().start(SplashActivity.class);
        assertEquals(MainActivity.class, d.current().getClass());
        d.tap("我的").tap("layout_del").tap("是，删除账号");
        assertEquals("用户名或密码错误", err(login("wangwu", "123456")));
    }

    @Test
    public void deletionTheServerRefusesKeepsTheAppOpen() {
        Device d = signIn("lisi", "123456").tap("我的");
        // A server restarted on the same port has lost every session, so the deletion is refused
        // with the session-expired toast and the app stays on the main screen.
        restartServerOnItsPort(); // a restarted server knows no session
        d.tap("layout_del").tap("是，删除账号");
        assertEquals(MainActivity.class, d.current().getClass());
        assertTrue(d.screen().contains("[toast] 登录已失效，请重新登录！"));
    }
}
