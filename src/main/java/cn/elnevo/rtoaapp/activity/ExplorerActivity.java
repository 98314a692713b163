/*
 * Shows the page from the "url" extra in a WebView, with the "title" extra as the action bar
 * title. The up button closes the screen.
 */
package cn.elnevo.rtoaapp.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;

public class ExplorerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explorer);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getIntent().getStringExtra("title"));
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        String url = getIntent().getStringExtra("url");
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
        WebView webView = findViewById(R.id.web_view);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    //菜单栏
    public boolean onOptionsItemSelected(MenuItem mi) {
        if (mi.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(mi);
    }
}
