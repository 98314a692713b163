/*
 * Displays one image fetched from the server. The "path" extra is appended to Const.host, and
 * FinalBitmap loads that address into the ImageView, showing a placeholder drawable until the
 * image arrives. A tap on the image or on the action bar's up arrow closes the screen.
 */
package cn.elnevo.rtoaapp.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;

import net.tsz.afinal.FinalBitmap;

/**
 * Shows an attached image; extra "path" is its path on the server.
 */
public class ImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("查看图片");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ImageView imageView = findViewById(R.id.image_view);
        FinalBitmap finalBitmap = FinalBitmap.create(this);
        finalBitmap.configLoadingImage(R.drawable.location_default);
        finalBitmap.display(imageView, Const.host + getIntent().getStringExtra("path"));
        imageView.setOnClickListener(v -> finish());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id belongs to the up arrow enabled in onCreate. The call still falls through to
        // the superclass after finish().
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
