/*
 * Signs a user in. initView wires the buttons, and the login button requires both fields to be
 * non-empty. login() hashes the password, settles the main server's scheme on a background thread,
 * then passes the finished URL back to the UI thread for getData. On a "true" result, getData
 * stores the reply's server settings, user fields, hashed password and cookie, and fills
 * Const.username and Const.my. It then starts MainActivity as a fresh task with extra "login" set
 * to true. Any other result shows the server's "err" text.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.bean.User;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.SystemUtil;
import cn.elnevo.rtoaapp.utils.ViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    TextView text_err;
    EditText edit_username, edit_pwd;
    View progress, layout_root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setTitle("用户登录");
        initView();
    }

    private void initView() {
        text_err = findViewById(R.id.text_err);
        edit_username = findViewById(R.id.edit_username);
        edit_pwd = findViewById(R.id.edit_pwd);
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);

        findViewById(R.id.btn_login).setOnClickListener(v -> {
            // The text is compared with "" without trimming, so a field holding only spaces passes
            // this check.
            if (edit_username.getText().toString().equals("") || edit_pwd.getText().toString().equals("")) {
                text_err.setText("请输入用户名和密码！");
            } else {
                text_err.setText("");
                login();
            }
        });
        findViewById(R.id.btn_register).setOnClickListener(v ->
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class)));
        findViewById(R.id.btn_reset).setOnClickListener(v ->
                startActivity(new Intent(LoginActivity.this, ResetActivity.class)));
        findViewById(R.id.btn_privacy).setOnClickListener(v -> {
            Intent intent = new Intent(LoginActivity.this, ExplorerActivity.class);
            intent.putExtra("title", "隐私政策");
            intent.putExtra("url", Const.MAIN_SERVER + "/PrivacyPolicy.aspx");
            startActivity(intent);
        });
    }

    //登录
    private void login() {
        String username = edit_username.getText().toString();
        // The MD5 hash, not the typed text, goes into the URL, and the same hash is later saved as
        // "pwd".
        String pwd = HttpUtil.md5(edit_pwd.getText().toString());
        ViewUtil.showProgress(this, layout_root, progress, true);
        new Thread(() -> {
            //主服务器协议
            if (!Const.MAIN_SERVER.startsWith("http")) {
                if (HttpUtil.isHttpsSupported(Const.MAIN_SERVER, "443"))
                    Const.MAIN_SERVER = "https://" + Const.MAIN_SERVER;
                else
                    Const.MAIN_SERVER = "http://" + Const.MAIN_SERVER;
            }
            // The username and password hash are URL-encoded. The brand is upper-cased, and the
            // version and device ID are appended as they are.
            String url = Const.MAIN_SERVER + "/App/Login.ashx?mode=login&username=" + HttpUtil.encodeURL(username)
                    + "&password=" + HttpUtil.encodeURL(pwd)
                    + "&brand=" + SystemUtil.getDeviceBrand().toUpperCase() + "&version=" + SystemUtil.getAppVersion(this)
                    + "&deviceID=" + SystemUtil.getAndroidId(this);
            // Only the built URL crosses back to the UI thread, because getData updates views.
            runOnUiThread(() -> getData(url, pwd));
        }).start();
    }

    private void getData(String url, String pwd) {
        new HttpUtil().getNetData(this, url, data -> {
            try {
                JSONObject json = new JSONObject(new String(data));
                if (!json.getString("result").equals("true")) {
                    text_err.setText(json.getString("err"));
                    return;
                }
                // Each later getString throws JSONException on a missing key, and that lands in
                // the error dialog after any earlier saves have already been written.
                IOUtil.saveNewServer(this, json);
                IOUtil.saveData(this, "userID", json.getString("userID"));
                IOUtil.saveData(this, "name", json.getString("name"));
                IOUtil.saveData(this, "username", json.getString("username"));
                IOUtil.saveData(this, "userJid", json.getString("userJid"));
                IOUtil.saveData(this, "pwd", pwd);
                IOUtil.saveCookie(this);
                Const.username = json.getString("username");
                Const.my = new User();
                Const.my.setUserID(json.getString("userID"));
                Const.my.setName(json.getString("name"));
                Const.my.setUsername(json.getString("username"));

                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("login", true);
                // NEW_TASK together with CLEAR_TASK removes this login screen and everything
                // beneath it, so pressing Back in MainActivity does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } catch (JSONException e) {
                new DialogUtil().errorShow(this, e.toString());
            }
        });
    }
}
