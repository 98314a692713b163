/*
 * Lets the user view and change how often approval text messages are sent to them. initView hides
 * the form behind the progress bar and wires the radio group and submit button. It then calls
 * getFrequency, which fetches the current setting and checks the radio button whose tag equals it.
 * The shared frequency field holds the chosen tag, set either from the server reply or by the
 * radio listener. submit posts that value to the update endpoint.
 */
package cn.elnevo.rtoaapp.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFrequency extends AppCompatActivity {
    LinearLayout layout_root;
    ProgressBar progress;
    /**
     * Tag of the selected option; it is null until the server reply or a user choice sets it,
     * which submit checks before posting.
     */
    String frequency;
    RadioGroup radioGroup;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_frequency);

        //设置返回按钮
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("审批短信接收频率");
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        layout_root = findViewById(R.id.layout_root);
        progress = findViewById(R.id.progress);

        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        radioGroup = findViewById(R.id.radio_group);
        //选择监听
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> frequency = ((RadioButton)findViewById(checkedId)).getTag().toString());

        //提交按钮
        Button button = findViewById(R.id.btn_submit);
        button.setOnClickListener(view -> submit());

        getFrequency();
    }

    private void getFrequency() {
        String url = Const.host + "/App/Fragment.ashx?mode=frequency_select";
        HttpUtil util = new HttpUtil();
        util.getNetData(this, url, bytes -> {
            try {
                JSONObject jsonObject = new JSONObject(new String(bytes));
                frequency = jsonObject.getString("frequency");
                // Only the first button whose tag equals the stored value is checked. If none
                // matches, nothing is checked, but frequency still holds the server value, so
                // submitting sends it unchanged.
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    RadioButton button = (RadioButton) radioGroup.getChildAt(i);
                    String tag = button.getTag().toString();
                    if (tag.equals(frequency)) {
                        button.setChecked(true);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void submit() {
        String url = Const.host + "/App/Fragment.ashx?mode=frequency_update";
        HashMap<String, String> content = new HashMap<>();
        // Covers the case where neither the server reply nor the user has supplied a value yet.
        if (frequency == null) {
            Toast.makeText(this, "请选择接收频率！", Toast.LENGTH_SHORT).show();
            return;
        }
        content.put("frequency", frequency);
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        HttpUtil util = new HttpUtil();
        util.postNetData(this, url, content, s -> {
            try {
                JSONObject jsonObject = new JSONObject(s);
                // A result of "true" confirms and closes the screen; any other result shows the
                // server's "err" text for longer and the screen stays open.
                if (jsonObject.getString("result").equals("true")) {
                    Toast.makeText(MessageFrequency.this.getApplicationContext(), "提交成功！", Toast.LENGTH_SHORT).show();
                    MessageFrequency.this.finish();
                } else {
                    String err = jsonObject.getString("err");
                    Toast.makeText(MessageFrequency.this.getApplicationContext(), err, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
