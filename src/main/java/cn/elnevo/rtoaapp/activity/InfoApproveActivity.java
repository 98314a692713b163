/*
 * Shows one flow item and lets the user act on it, depending on the "mode" intent extra. onCreate
 * hides the form behind a progress view and requests the item by its "id" extra; the reply fills
 * the title fields, loads the item's page into a WebView, builds attachment buttons and, in
 * approving mode, the next-step radio choices, then setButton reveals the action controls for that
 * mode. Approve and return go through submit, withdraw through withdraw; each finishes with a
 * result code only when the server answers "ok". The state field is set by the load reply and read
 * later by setButton.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.view.MyRadioGroup;
import cn.elnevo.rtoaapp.view.TouchWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoApproveActivity extends AppCompatActivity {
    private View mProgress;
    private LinearLayout mRootLayout;
    private TouchWebView mWebView;
    private ScrollView scroll;

    /**
     * Status text from the select reply; setButton compares it with "审批中" to decide whether the
     * withdraw button appears.
     */
    private String state;
    private boolean isLast=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_approve);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle(getIntent().getStringExtra("title"));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mProgress=findViewById(R.id.progress);
        mRootLayout=findViewById(R.id.layout_root);
        scroll=findViewById(R.id.scroll);
        mProgress.setVisibility(View.VISIBLE);
        mRootLayout.setVisibility(View.GONE);

        // The same handler serves every action, chosen by the mode parameter: select here, and
        // yes, return or withdraw in the button handlers.
        String url= Const.host+"/App/Flow/InfoApprove.ashx?mode=select&id="+getIntent().getStringExtra("id");
        getNetData(url);
    }

    /** 监听菜单 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if(mWebView!=null){
            // Teardown order matters: the page is blanked and history cleared, the view is
            // detached from its parent and only then destroyed. mWebView is null when the load
            // reply never arrived or failed before the WebView was created.
            mWebView.loadDataWithBaseURL(null, "","text/html", "utf-8",null);
            mWebView.clearHistory();
            ((ViewGroup)mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
        }
        super.onDestroy();
    }

    //**************************
    //从网络获取数据
    //*************************
    private void getNetData(String url){
        HttpUtil httpUtil=new HttpUtil();
        // All building of the screen happens in this reply callback, in order: state, WebView,
        // item fields, attachments, next steps, then buttons.
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String result=new String(bytes);
                try {
                    JSONObject obj=new JSONObject(result);
                    state=obj.get("state").toString();

                    ViewGroup.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A new TouchWebView is created for each reply and appended to layout_form
                    // instead of being declared in the layout.
                    mWebView=new TouchWebView(InfoApproveActivity.this);
                    mWebView.setLayoutParams(layoutParams);
                    LinearLayout viewParent=findViewById(R.id.layout_form);
                    viewParent.addView(mWebView);

                    //Item
                    JSONObject item=obj.getJSONObject("item");
                    TextView textTitle=findViewById(R.id.text_title);
                    TextView textAuthor=findViewById(R.id.text_author);
                    TextView textTime=findViewById(R.id.text_time);
                    textTitle.setText(item.getString("title"));
                    textAuthor.setText(item.getString("author"));
                    textTime.setText(item.getString("time"));

                    //WebView
                    String infoShowUrl=Const.host + "/App/Flow/InfoShow.aspx?id=" + getIntent().getStringExtra("id");
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    // Cookies held in Const.cookieStore are copied into the WebView's cookie
                    // manager for this URL, so the page request carries the same cookies as the
                    // HttpUtil requests.
                    if(Const.cookieStore!=null){
                        for (final Cookie cookie : (List<Cookie>) Const.cookieStore) {
                            cookieManager.setCookie(infoShowUrl, cookie.toString());
                        }
                    }
                    WebSettings webSettings = mWebView.getSettings();
                    webSettings.setSupportZoom(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setDisplayZoomControls(false);
                    mWebView.loadUrl(infoShowUrl);
                    mWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view,String url){
                            view.loadUrl(url);
                            return true;
                        }
                    });

                    //附件
                    List<HashMap<String,Object>> listAttach=new ArrayList<>();
                    // getJSONArray throws when "attach" is missing, so the catch below shows an
                    // error and the next-step list and buttons are never set up.
                    JSONArray attach=obj.getJSONArray("attach");
                    for (int i = 0; i < attach.length(); i++) {
                        JSONObject val = attach.getJSONObject(i);
                        HashMap<String,Object> map=new HashMap<>();
                        map.put("fileName",val.get("fileName"));
                        map.put("path",val.get("path"));
                        listAttach.add(map);
                    }
                    addAttach(listAttach);

                    //等待审批后续
                    if(getIntent().getStringExtra("mode").equals("approving")){
                        List<HashMap<String,Object>> listNext=new ArrayList<>();
                        JSONArray next=obj.getJSONArray("next");
                        for (int i = 0; i < next.length(); i++) {
                            JSONObject val = next.getJSONObject(i);
                            HashMap<String,Object> map=new HashMap<>();
                            map.put("id",val.get("id"));
                            map.put("name",val.get("name"));
                            listNext.add(map);
                        }
                        // For example, two next steps show layout_next with two unchecked radios,
                        // while one step shows a single radio that addNext checks already.
                        if (listNext.size() > 0) {
                            LinearLayout linearNext=findViewById(R.id.layout_next);
                            linearNext.setVisibility(View.VISIBLE);
                            addNext(listNext);
                        }
                        else{
                            isLast=true;
                            TextView textHint=findViewById(R.id.text_hint);
                            textHint.setText("您是本审批流程最后一步。");
                        }

                    }

                    setButton();
                } catch (JSONException ex){
                    new DialogUtil()
                            .errorShow(InfoApproveActivity.this, ex.toString());
                }

            }
        });
    }

    //附件
    private void addAttach(List<HashMap<String,Object>> listAttach){
        LinearLayout layoutAttach = findViewById(R.id.layout_attach);
        // The attachment area stays hidden when the list is empty; otherwise one full-width
        // borderless button per file is added, with the server path kept in its tag.
        if(listAttach.size()>0){
            layoutAttach.setVisibility(View.VISIBLE);
        }
        for (HashMap map:listAttach){
            Button btn=new Button(this);
            btn.setText(map.get("fileName").toString());
            btn.setTag(map.get("path").toString());
            btn.setBackground(null);
            ViewGroup.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            btn.setLayoutParams(layoutParams);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String path=view.getTag().toString();
                    // The suffix test is case-sensitive: "a.jpg" opens in ImageActivity with the
                    // relative path, but "a.JPG" or "a.pdf" goes to downLoadAttach.
                    if(!path.endsWith(".jpg") && !path.endsWith(".png") && !path.endsWith(".jpeg")){
                        downLoadAttach(path);
                    }
                    else{
                        Intent intent = new Intent(InfoApproveActivity.this,ImageActivity.class);
                        intent.putExtra("path", path);
                        startActivity(intent);
                    }
                }
            });
            layoutAttach.addView(btn);
        }
    }

    //附件下载
    private void downLoadAttach(String path){
        // The stored path is relative, so the host is prefixed before DownLoadActivity receives
        // the full URL.
        String fileUrl=Const.host+path;
        Intent intent = new Intent(InfoApproveActivity.this,DownLoadActivity.class);
        intent.putExtra("url",fileUrl);
        startActivity(intent);
    }

    private void setButton(){
        // "myStart" and "approved" share the withdraw branch, shown only while state equals "审批中";
        // any other mode adds no buttons.
        switch (getIntent().getStringExtra("mode")){
            case "myStart":
            case "approved":
                if(state.equals("审批中")){
                    withdrawBtn();
                }
                break;

            case "approving":
                doIsApproving();
                break;
        }
    }

    //后续按钮
    private void addNext(List<HashMap<String,Object>> listNext){
        MyRadioGroup radioGroup=findViewById(R.id.radio_group);
        for (HashMap map:listNext){
            ViewGroup.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            RadioButton radio=new RadioButton(this);
            radio.setId(View.generateViewId());
            radio.setLayoutParams(layoutParams);
            // The next step's id is kept in the tag, which submit reads from whichever radio is
            // checked.
            radio.setTag(map.get("id"));
            radio.setText(map.get("name").toString());
            radio.setTextColor(Color.GRAY);
            radio.setTextSize(16);
            // With exactly one option it is checked ahead of time, so approving needs no extra
            // tap.
            if(listNext.size()==1){
                radio.setChecked(true);
            }
            radioGroup.addView(radio);
        }
    }

    private void doIsApproving(){
        LinearLayout linearApproving=findViewById(R.id.layout_approving);
        linearApproving.setVisibility(View.VISIBLE);

        Button btnYes=findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Approve is sent at once, while return first asks for confirmation in a dialog;
                // both go through submit, so both carry the selected next step.
                String url= Const.host+"/App/Flow/InfoApprove.ashx?mode=yes" + "&id=" + getIntent().getStringExtra("id");
                submit(url);
            }
        });
        Button btnReturn=findViewById(R.id.btn_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(InfoApproveActivity.this)
                        .setTitle("提示：")
                        .setMessage("您选择了退回，该申请将退回到申请人手中，请再次确认。")
                        .setPositiveButton("是，退回", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        String url= Const.host+"/App/Flow/InfoApprove.ashx?mode=return" + "&id=" + getIntent().getStringExtra("id");
                                        submit(url);
                                    }
                                });
                            }
                        })
                        .setNegativeButton("否，我点错了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });
    }

    private void withdrawBtn(){
        Button btnWithdraw=findViewById(R.id.btn_withdraw);
        btnWithdraw.setVisibility(View.VISIBLE);
        btnWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(InfoApproveActivity.this)
                        .setTitle("提示：")
                        .setMessage("该申请将撤回到您的手中，确定要撤回？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        String url= Const.host+"/App/Flow/InfoApprove.ashx?mode=withdraw" + "&id=" + getIntent().getStringExtra("id");
                                        withdraw(url);
                                    }
                                });
                            }
                        })
                        .setNegativeButton("不", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });

    }

    //**************************
    //提交审批
    //*************************
    private void submit(String url){
        HashMap<String,String> param=new HashMap<>();
        MyRadioGroup radioGroup=findViewById(R.id.radio_group);
        RadioButton radioNext;
        // getCheckedRadioButtonId returns -1 when nothing is checked, and findViewById then gives
        // null, so "next" is sent as an empty string, as for a last-step approver.
        radioNext=findViewById(radioGroup.getCheckedRadioButtonId());
        if(radioNext!=null){
            param.put("next",radioNext.getTag().toString());
        }
        else{
            param.put("next","");
        }
        //除了参数之外的form
        File[] fileList=new File[0];
        String[] keyList=new String[0];
        // The form is hidden while the request runs; uploadFiles shows it again on the reply, and a
        // non-"ok" reply is shown in a toast.
        mProgress.setVisibility(View.VISIBLE);
        mRootLayout.setVisibility(View.GONE);
        HttpUtil httpUtil=new HttpUtil();
        httpUtil.uploadFiles(this, url, fileList, keyList, param, false, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String result) {
                // Only the exact text "ok" counts as success; any other reply text is shown to the
                // user as the failure reason.
                if(result.equals("ok")){
                    Toast toast=Toast.makeText(InfoApproveActivity.this,	"提交成功。", Toast.LENGTH_SHORT);
                    toast.show();

                    Intent intent=new Intent();
                    // The caller's list position is returned (-1 if it passed none), so the caller
                    // can tell which row was handled.
                    intent.putExtra("position",getIntent().getIntExtra("position",-1));
                    setResult(Const.APPROVE_OK,intent);
                    finish();
                }
                else{
                    //提交失败，显示返回信息
                    Toast toast=Toast.makeText(InfoApproveActivity.this,	result, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }

    //**************************
    //撤回
    //*************************
    private void withdraw(String url){
        HttpUtil httpUtil=new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String result=new String(bytes);
                // Only an exact "ok" sets WITHDRAW_OK and closes; any other reply leaves the
                // screen open with no message.
                if(result.equals("ok")){
                    Toast.makeText(InfoApproveActivity.this, "撤回成功。", Toast.LENGTH_SHORT).show();

                    Intent intent=new Intent();
                    setResult(Const.WITHDRAW_OK,intent);
                    finish();
                }
            }
        });
    }
}
