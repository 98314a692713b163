/*
 * Shows one salary approval record chosen by the "id" extra, loaded from Salary.ashx with
 * mode=select, and offers actions decided by the "mode" extra and by fields in the reply. onCreate
 * shows the progress view and starts the load; the load callback fills the views, may build a list
 * of next approvers, and then calls setButton. currentStep and isWithdraw are set by that reply
 * and read by setButton, so the buttons are wired only after a successful load. submit sends the
 * chosen action plus the id of any checked next approver, then returns a result carrying the
 * caller's "position" extra.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.ViewUtil;
import cn.elnevo.rtoaapp.view.MyRadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Salary extends AppCompatActivity {
    /**
     * Set from the reply; the value "1" causes the next-approver list to be shown and, in myStart
     * or approved mode without withdraw, the submit button.
     */
    String currentStep;
    /**
     * Becomes true only when the reply's "isWithdraw" is exactly "true"; in setButton it takes
     * precedence over currentStep.
     */
    boolean isWithdraw=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salary);
        ActionBar ab=getSupportActionBar();
        if (ab!=null){
            ab.setTitle(getIntent().getStringExtra("title"));
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        initView();
        getNetData();
    }

    //菜单栏
    public boolean onOptionsItemSelected(MenuItem mi) {
        if (mi.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(mi);
    }

    private View layout_root, progress;
    private void initView(){
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        // The progress view stays up until a successful load hides it in getNetData.
        ViewUtil.showProgress(Salary.this,layout_root, progress, true);
    }

    //获取数据
    private void getNetData() {
        String url = Const.host+"/App/Flow/Salary.ashx?mode=select&id="+getIntent().getStringExtra("id");
        new HttpUtil().getNetData(Salary.this, url, data -> {
            String result=new String(data);
            try {
                JSONObject json=new JSONObject(result);
                currentStep=json.getString("currentStep");
                //年月
                TextView text=findViewById(R.id.text_yearMonth);
                text.setText(json.getString("yearMonth"));
                //是否撤回按钮
                if (json.getString("isWithdraw").equals("true")) isWithdraw=true;
                //附件
                Button btn_attach=findViewById(R.id.btn_attach);
                btn_attach.setText(json.getString("pdfName"));
                // The attachment path is kept as the button's tag and read back when it is
                // clicked.
                btn_attach.setTag(json.getString("pdfPath"));
                btn_attach.setOnClickListener(v -> {
                    String path=v.getTag().toString();
                    // Extension matching is case-sensitive: "a.jpg" opens in ImageActivity, while
                    // "a.PNG" goes to download.
                    if (path.endsWith(".jpg")||path.endsWith(".png")||path.endsWith(".jpeg")){
                        Intent intent = new Intent(Salary.this, ImageActivity.class);
                        intent.putExtra("path", path);
                        startActivity(intent);
                    }
                    else downLoadAttach(path);
                });
                //批注
                text=findViewById(R.id.text_approved);
                text.setText(json.getString("approved"));
                //提示
                TextView text_hint=findViewById(R.id.text_hint);
                json.getString("state");

                //核准中
                if (Objects.equals(getIntent().getStringExtra("mode"), "approving") ||
                        currentStep.equals("1")){
                    List<HashMap<String, Object>> list = new ArrayList<>();
                    JSONArray jsonArray=json.getJSONArray("next");
                    // Each approver entry keeps only its "id" and "name" values.
                    for (int i=0;i<jsonArray.length();i++){
                        JSONObject user=jsonArray.getJSONObject(i);
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("id", user.get("id"));
                        hashMap.put("name", user.get("name"));
                        list.add(hashMap);
                    }
                    LinearLayout layout=findViewById(R.id.layout_next);
                    layout.setVisibility(View.VISIBLE);
                    addNext(list);
                    // With no approvers the group is left empty and the hint marks this as the
                    // final step.
                    if (list.size()==0) text_hint.setText("您是本审批流程最后一步。");
                }
                //按钮
                setButton();

                progress.setVisibility(View.GONE);
                layout_root.setVisibility(View.VISIBLE);
            }catch (JSONException e){
                new DialogUtil().errorShow(this, e.toString());
            }
        });
    }

    //添加下一步
    private void addNext(List<HashMap<String, Object>> list) {
        MyRadioGroup group=findViewById(R.id.radio_group);
        // Clears earlier buttons so a second call does not duplicate approvers.
        group.removeAllViews();
        for (HashMap<String, Object> hashMap : list) {
            RadioButton radioButton = new RadioButton(this);
            // Generated ids let submit find the checked button through getCheckedRadioButtonId.
            radioButton.setId(View.generateViewId());
            radioButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            radioButton.setTag(hashMap);
            radioButton.setText(hashMap.get("name").toString());
            radioButton.setTextColor(Color.GRAY);
            radioButton.setTextSize(16);
            // A single approver is pre-checked, so submit can send it without a tap; with two or
            // more, none is checked.
            if (list.size() == 1) radioButton.setChecked(true);
            group.addView(radioButton);
        }
    }

    //下载附件
    private void downLoadAttach(String path){
        // The path from the reply is relative to Const.host.
        String url = Const.host+path;
        Intent intent = new Intent(Salary.this, DownLoadActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    //按钮
    private void setButton(){
        // A missing "mode" extra throws here; any mode not listed below shows no action buttons.
        String mode=Objects.requireNonNull(getIntent().getStringExtra("mode"));
        switch (mode) {
            case "myStart":
            case "approved":
                // Withdraw wins over submit: with isWithdraw true, the submit button is not shown
                // even at step "1".
                if (isWithdraw) {
                    Button btn_withdraw = findViewById(R.id.btn_withdraw);
                    btn_withdraw.setVisibility(View.VISIBLE);
                    btn_withdraw.setOnClickListener(v -> submit("withdraw"));
                } else if (currentStep.equals("1")) {
                    findViewById(R.id.btn_submit).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_submit).setOnClickListener(v -> submit("start"));
                }
                break;
            case "approving":
                findViewById(R.id.layout_approving).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_yes).setOnClickListener(v -> submit("yes"));
                findViewById(R.id.btn_return).setOnClickListener(v -> submit("return"));
                break;
        }
    }
    //提交审批
    private void submit(String mode){
        // If the checked id matches no view, findViewById returns null and the "next" parameter is
        // left out of the URL.
        RadioButton checked = findViewById(((MyRadioGroup) findViewById(R.id.radio_group)).getCheckedRadioButtonId());
        String url = Const.host + "/App/Flow/Salary.ashx?mode="+mode+
                "&id=" + getIntent().getStringExtra("id") +
                (checked == null ? "" : "&next=" + ((HashMap<?, ?>) checked.getTag()).get("id"));
        ViewUtil.showProgress(Salary.this, layout_root, progress, true);

        new HttpUtil().getNetData(Salary.this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] data) {
                String result = new String(data);
                // This handler answers in plain text, with "ok" meaning success, not JSON.
                if (result.equals("ok")) {
                    Toast.makeText(Salary.this, "操作成功。", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // Echoes the caller's "position" extra, -1 when absent, so the caller can
                    // match the result to its item.
                    intent.putExtra("position", getIntent().getIntExtra("position", -1));
                    // withdraw and start return WITHDRAW_OK; yes and return give APPROVE_OK.
                    if (mode.equals("withdraw")||mode.equals("start")) setResult(Const.WITHDRAW_OK, intent);
                    else setResult(Const.APPROVE_OK, intent);
                } else {
                    Toast.makeText(Salary.this, result, Toast.LENGTH_LONG).show();
                }
                // The screen closes on failure too, with no result set in that case.
                finish();
            }
        });
    }
}
