/*
 * Downloads the file named by the "url" extra into the directory from IOUtil.getFilePath and shows
 * progress in a bar and as a percentage. When the download succeeds it opens the file in a
 * matching app. An .apk is handed to the package installer. If the open succeeds the screen
 * closes. If no app can handle the file it stays open with a message.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IOUtil;

public class DownLoadActivity extends AppCompatActivity {
    private ProgressBar progress_download;
    private TextView text_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down_load);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("文件下载");
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        progress_download = findViewById(R.id.progress_download);
        text_progress = findViewById(R.id.text_progress);
        String url = getIntent().getStringExtra("url");
        ((TextView) findViewById(R.id.text_name)).setText(url.substring(url.lastIndexOf("/") + 1));

        new HttpUtil().downLoadFile(this, url, IOUtil.getFilePath(this), new HttpUtil.DownloadListener() {
            @Override
            public void onDownLoading(int progress) {
                progress_download.setProgress(progress);
                // The same value drives the bar and the text, e.g. 42 → "42%".
                text_progress.setText(progress + "%");
            }

            @Override
            public void onSuccess(Uri filePath) {
                text_progress.setText("下载完成");
                openFile(filePath);
            }

            @Override
            public void onFailure() {
                text_progress.setText("下载失败！");
                Toast.makeText(DownLoadActivity.this, "下载失败！", Toast.LENGTH_LONG).show();
            }
        });
    }

    //菜单栏
    public boolean onOptionsItemSelected(MenuItem mi) {
        if (mi.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(mi);
    }

    //打开文件，apk则安装
    private void openFile(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The lowercase test also matches names such as "App.APK". Other files get only the URI,
        // so the system picks a handler from it alone.
        if (uri.toString().toLowerCase().endsWith(".apk"))
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        else intent.setData(uri);
        // Lets the receiving app read the URI, which a content URI needs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
            // Closes only after an app has accepted the intent. Otherwise the catch below keeps
            // the screen open.
            finish();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可以打开该文件的应用！", Toast.LENGTH_LONG).show();
        }
    }
}
