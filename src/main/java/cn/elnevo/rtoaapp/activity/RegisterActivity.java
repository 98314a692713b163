/*
 * Collects a username, two password entries and an ID number, checks them locally as fields lose
 * focus and again when the register button is pressed, then sends them to the server's
 * Register.ashx handler. When started with an "idNumber" extra, as ResetActivity does after a code
 * check, the ID field is prefilled and the title switches to the reset wording; otherwise it shows
 * the registration title. Each check writes to, or clears, the one text_err view, so only the
 * latest message is visible. Server replies are JSON with a "result" string and an "err" message,
 * and a successful registration moves the user on to LoginActivity.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IDCardValidator;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Single error line shared by every local check and every server reply on this screen.
     */
    TextView text_err;
    EditText edit_username, edit_pwd1, edit_pwd2, edit_id_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }

    //菜单栏
    public boolean onOptionsItemSelected(MenuItem mi) {
        // Handles the up arrow enabled in initView by closing the screen; other items still reach
        // super.
        if (mi.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(mi);
    }

    private void initView(){
        text_err=findViewById(R.id.text_err);
        edit_username=findViewById(R.id.edit_username);
        edit_pwd1=findViewById(R.id.edit_pwd1);
        edit_pwd2=findViewById(R.id.edit_pwd2);
        edit_id_number=findViewById(R.id.edit_id_number);
        Button btn_register=findViewById(R.id.btn_register);
        Button btn_privacy=findViewById(R.id.btn_privacy);
        RadioButton radio_yes=findViewById(R.id.radio_yes);

        // Only non-null when launched with the extra, e.g. from ResetActivity after the code was
        // validated.
        String idNumber=getIntent().getStringExtra("idNumber");
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            if (idNumber != null) {
                edit_id_number.setText(idNumber);
                ab.setTitle("重设账号密码");
            }
            else ab.setTitle("用户注册");
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        //注册名格式是否正确
        edit_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The server check runs only when the field loses focus; the name is URL-encoded
                // because it is placed in the query string.
                if (!hasFocus){
                    String url=Const.MAIN_SERVER+"/App/Register.ashx?mode=userName&userName="+
                            HttpUtil.encodeURL(edit_username.getText().toString());
                    new HttpUtil().getNetData(RegisterActivity.this, url, new HttpUtil.GetData() {
                        @Override
                        public void getBytes(byte[] data) {
                            try {
                                JSONObject json = new JSONObject(new String(data));
                                // A "result" of "false" shows the server's "err" text; any other
                                // value clears the error line.
                                if (json.getString("result").equals("false")){
                                    String err=json.getString("err");
                                    text_err.setText(err);
                                }else text_err.setText("");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

        //第1次输入的密码是否为空
        edit_pwd1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    if (edit_pwd1.getText().toString().equals("")) text_err.setText("密码不能为空！");
                    else text_err.setText("");
                }
            }
        });

        //第2次输入的密码是否与第1次一致
        edit_pwd2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    if (edit_pwd2.getText().toString().equals("")) text_err.setText("确认密码不能为空！");
                    else if (!edit_pwd2.getText().toString().equals(edit_pwd1.getText().toString())){
                        text_err.setText("两次输入的密码不一致！");
                    }else text_err.setText("");
                }
            }
        });

        //隐私政策
        btn_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, ExplorerActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", Const.MAIN_SERVER + "/PrivacyPolicy.aspx");
                startActivity(intent);
            }
        });

        //阅读按钮是否被点击
        radio_yes.setOnClickListener(v -> text_err.setText(""));

        //注册
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is checked before anything else, so with it unticked no field checks run
                // even when fields are empty.
                if (!radio_yes.isChecked()) {
                    text_err.setText("请阅读并同意隐私政策！");
                    return;
                }
                // Compares raw text with equals(""), so a field holding only spaces passes this
                // test.
                if (edit_username.getText().toString().equals("") || edit_pwd1.getText().toString().equals("") ||
                        edit_pwd2.getText().toString().equals("")||edit_id_number.getText().toString().equals("")){
                    text_err.setText("请将信息输入完整！");
                }else if (!edit_pwd2.getText().toString().equals(edit_pwd1.getText().toString())){
                    text_err.setText("两次输入的密码不一致！");
                }else {
                    // The ID number is trimmed for the validator, but submit reads the field again
                    // and sends it untrimmed.
                    if (IDCardValidator.isValidatedIdCard(edit_id_number.getText().toString().trim())) submit();
                    else text_err.setText("身份证号码有误！");
                }
            }
        });
    }

    //提交注册信息
    private void submit() {
        // Reads all fields afresh, so edits made after the checks in the click handler are what
        // get sent.
        String username = HttpUtil.encodeURL(edit_username.getText().toString());
        // Only the first entry is sent; the second is used solely for the match check above. It
        // goes through HttpUtil.md5 and then encodeURL before being placed in the URL.
        String password = HttpUtil.encodeURL(HttpUtil.md5(edit_pwd1.getText().toString()));
        // The ID number is appended as entered, without encoding.
        String id_number = edit_id_number.getText().toString();
        String url = Const.MAIN_SERVER + "/App/Register.ashx?mode=register&userName=" + username +
                "&password="+password+"&idNumber="+id_number;
        new HttpUtil().getNetData(RegisterActivity.this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] data) {
                String result=new String(data);
                try {
                    JSONObject json=new JSONObject(result);
                    // Only a "result" of exactly "true" counts as success; finish() then removes
                    // this screen so back does not return to it.
                    if (json.getString("result").equals("true")) {
                        Toast.makeText(RegisterActivity.this, "注册成功，请登录。", Toast.LENGTH_LONG).show();
                        Intent it = new Intent(RegisterActivity.this, LoginActivity.class);
                        startActivity(it);
                        finish();
                    }else{
                        String err=json.getString("err");
                        text_err.setText(err);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
