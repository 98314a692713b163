/*
 * Shows one info item read-only. A JSON request fills the title, author, time, toolbar title and
 * attachment buttons. A WebView built in code then loads the item's page, after the cookies in
 * Const.cookieStore are copied into the WebView cookie store. The int "id" extra, defaulting to 0,
 * selects the item for both requests, and onDestroy detaches and destroys the WebView.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoShowActivity extends AppCompatActivity
{
    private LinearLayout mRootLayout;
    private View mProgress;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_show);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mProgress = findViewById(R.id.progress);
        mRootLayout = findViewById(R.id.layout_root);
        // The progress view is shown and the content hidden while the request is pending.
        mProgress.setVisibility(View.VISIBLE);
        mRootLayout.setVisibility(View.GONE);

        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Built in code and added to layout_form, which is the parent onDestroy later removes it
        // from.
        mWebView = new WebView(this);
        mWebView.setLayoutParams(webViewParams);
        WebSettings webSettings = mWebView.getSettings();
        // Pinch zoom is allowed, but the on-screen zoom buttons are hidden.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        LinearLayout layoutForm = findViewById(R.id.layout_form);
        layoutForm.addView(mWebView);
        // A missing "id" extra requests id 0.
        getNetData(Const.host + "/App/Flow/InfoApprove.ashx?mode=select&id="
                + getIntent().getIntExtra("id", 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mWebView != null)
        {
            ((ViewGroup) (mWebView.getParent())).removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
        }
    }

    private void getNetData(String url)
    {
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData()
        {
            @Override
            public void getBytes(byte[] bytes)
            {
                // Decoded with the platform default charset. A missing key at any step stops the
                // rest and shows the error dialog.
                String result = new String(bytes);
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    List<HashMap<String, Object>> listAttach = new ArrayList<>();
                    JSONArray jsonAttach = jsonObject.getJSONArray("attach");//获取附件
                    for (int i = 0; i < jsonAttach.length(); i++)
                    {
                        JSONObject attachItem = jsonAttach.getJSONObject(i);
                        final HashMap<String, Object> map = new HashMap<>();
                        map.put("fileName", attachItem.get("fileName"));
                        map.put("path", attachItem.get("path"));
                        listAttach.add(map);
                    }
                    addAttach(listAttach);//添加附件
                    JSONObject jsonItem = jsonObject.getJSONObject("item");
                    TextView textTitle = findViewById(R.id.text_title);
                    TextView textAuthor = findViewById(R.id.text_author);
                    TextView textTime = findViewById(R.id.text_time);
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null)
                        actionBar.setTitle(jsonItem.getString("newsType"));
                    textTitle.setText(jsonItem.getString("title"));
                    textAuthor.setText(jsonItem.getString("author"));
                    textTime.setText(jsonItem.getString("time"));

                    int id = getIntent().getIntExtra("id", 0);
                    String url = Const.host + "/App/Flow/InfoShow.aspx?id=" + id;
                    // Each okhttp Cookie's string form is set for the page URL, so the WebView
                    // request carries the cookies held in Const.cookieStore.
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    List<Cookie> cookies = Const.cookieStore;
                    if (cookies != null)
                        for (Cookie cookie : cookies)
                        {
                            cookieManager.setCookie(url, cookie.toString());//设置cookie
                        }
                    mWebView.loadUrl(url);
                    // Set after loadUrl. Links tapped later load inside this WebView, because
                    // returning true means the system does not handle them.
                    mWebView.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            view.loadUrl(url);
                            return true;
                        }
                    });
                }
                catch (JSONException e)
                {
                    new DialogUtil().errorShow(InfoShowActivity.this, e.toString());
                }
            }
        });
    }

    private void addAttach(List<HashMap<String, Object>> list)
    {
        LinearLayout layout = findViewById(R.id.layout_attach);
        // With an empty list, the attachment section keeps whatever visibility the layout gives
        // it.
        if (list.size() > 0)
        {
            layout.setVisibility(View.VISIBLE);
        }
        for (HashMap<String, Object> item : list)
        {
            Button button = new Button(this);
            button.setText(item.get("fileName").toString());
            button.setTag(item.get("path").toString());
            // A null background makes each button look like a plain text line.
            button.setBackground(null);
            button.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String str = v.getTag().toString();//path
                    // The extension check is case-sensitive. Only lowercase .jpg, .png and .jpeg
                    // paths open in ImageActivity.
                    if (str.endsWith(".jpg") || str.endsWith(".png") || str.endsWith(".jpeg"))
                    {
                        Intent intent = new Intent(InfoShowActivity.this, ImageActivity.class);
                        intent.putExtra("path", str);
                        startActivity(intent);
                    }
                    else
                        downLoadAttach(str);
                }
            });
            layout.addView(button);
        }
    }

    private void downLoadAttach(String path)
    {
        // The server-relative path is appended to Const.host and passed to DownLoadActivity as
        // "url".
        String url = Const.host + path;
        Intent intent = new Intent(this, DownLoadActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }
}
