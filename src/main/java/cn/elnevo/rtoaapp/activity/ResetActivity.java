/*
 * Verifies a user by ID number and a server-sent code before handing off to RegisterActivity to
 * set account details again. Pressing the code button validates the ID locally, requests a code
 * with mode=getCode, starts a 60-second countdown on the button and enables the next button.
 * Pressing next sends the code and ID with mode=validate; on success RegisterActivity opens with
 * the ID as its "idNumber" extra. The countdown object tc is created in initView before the code
 * button's listener can start it. All messages go to text_err, which focusing either input clears.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IDCardValidator;

import org.json.JSONObject;

public class ResetActivity extends AppCompatActivity {
    TextView text_err;
    Button btn_next, btn_code;
    EditText edit_id_number, edit_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);
        initView();
    }

    //菜单栏
    public boolean onOptionsItemSelected(MenuItem mi) {
        if (mi.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(mi);
    }

    //初始界面
    private void initView() {
        text_err = findViewById(R.id.text_err);
        btn_next = findViewById(R.id.btn_next);
        btn_code = findViewById(R.id.btn_code);
        edit_id_number = findViewById(R.id.edit_id_number);
        edit_code = findViewById(R.id.edit_code);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("用户验证");
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        //按钮倒计时
        tc = new TimeCount(60000, 1000);
        //获取验证码
        btn_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_err.setText("");
                String id_number=edit_id_number.getText().toString();
                // Empty input and an invalid ID get different messages; unlike RegisterActivity
                // the text is not trimmed before validation.
                if (!id_number.equals("")) {
                    if (IDCardValidator.isValidatedIdCard(id_number)) {
                        // getCode is asynchronous; the button is locked and the timer started at
                        // once, without waiting for the reply, so a failed request still locks the
                        // button for the full countdown.
                        getCode();
                        btn_code.setClickable(false);
                        tc.start();
                        // Next becomes enabled and turns blue only after a code has been requested
                        // for a valid ID.
                        btn_next.setEnabled(true);
                        btn_next.setBackgroundResource(R.drawable.blue_btn);
                    }else text_err.setText("身份证号码有误！");
                }else text_err.setText("请输入您的身份证号码！");
            }
        });
        //下一步，验证码
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked locally; whether the code is correct is decided by the
                // server in submit.
                if (!edit_code.getText().toString().equals("")) {
                    submit();
                } else text_err.setText("请输入验证码！");
            }
        });
        //验证码输入框
        edit_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)	text_err.setText("");
            }
        });
        //身份证号输入框
        edit_id_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) text_err.setText("");
            }
        });
    }

    /********获取验证码*********/
    TimeCount tc;
    //获取验证码
    private void getCode() {
        // The ID number is appended to the URL as typed, without encoding.
        String url = Const.MAIN_SERVER + "/App/Register.ashx?mode=getCode&idNumber=" +
                edit_id_number.getText().toString();
        new HttpUtil().getNetData(ResetActivity.this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] data) {
                String result=new String(data);
                try {
                    JSONObject json=new JSONObject(result);
                    // Only failures are reported; on success nothing is shown beyond the running
                    // countdown.
                    if (!json.getString("result").equals("true")) {
                        String msg=json.getString("err");
                        text_err.setText(msg);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Inner class so the timer callbacks can restyle btn_code directly.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        //millisUntilFinished 还剩的毫秒数
        public void onTick(long millisUntilFinished) {
            // Styling and setClickable(false) are reapplied on every tick, keeping the button
            // locked for the whole countdown.
            btn_code.setBackgroundColor(Color.LTGRAY);
            btn_code.setTextColor(Color.WHITE);
            btn_code.setClickable(false);
            // Integer division drops the remainder: 45999 ms left shows "(45)".
            String msg="重新发送("+millisUntilFinished/1000+")";
            btn_code.setText(msg);
        }

        @Override
        public void onFinish() {
            // Restores the label, clickability and blue styling so a new code can be requested.
            btn_code.setText("获取验证码");
            btn_code.setClickable(true);
            btn_code.setTextColor(Color.BLUE);
            btn_code.setBackgroundResource(R.drawable.border_line_blue);
        }
    }

    //提交验证码
    private void submit() {
        String code = edit_code.getText().toString();
        String idNumber=edit_id_number.getText().toString();
        // Code and ID number are appended without encoding.
        String url = Const.MAIN_SERVER + "/App/Register.ashx?mode=validate&code=" + code+"&idNumber="+idNumber;
        new HttpUtil().getNetData(ResetActivity.this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] data) {
                String result=new String(data);
                try {
                    JSONObject json=new JSONObject(result);
                    if (json.getString("result").equals("true")){
                        Intent intent = new Intent(ResetActivity.this, RegisterActivity.class);
                        // idNumber was read at submit time, so the ID passed on is the one sent
                        // for validation, even if the field changes meanwhile.
                        intent.putExtra("idNumber", idNumber);
                        startActivity(intent);
                        // Finishing means back from RegisterActivity skips this verification
                        // screen.
                        finish();
                    }else text_err.setText(json.getString("err"));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
