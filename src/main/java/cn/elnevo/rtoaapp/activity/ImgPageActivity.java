package cn.elnevo.rtoaapp.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.utils.BitmapUtil;

/**
 * Full-screen view of a chat image; extra "url" is the Uri string of the stored picture.
 * A tap closes it.
 */
public class ImgPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_page);
        ImageView imageView = findViewById(R.id.image_view);
        imageView.setImageBitmap(BitmapUtil.getSmallBitmap(this, Uri.parse(getIntent().getStringExtra("url")), 1280, 1280));
        imageView.setOnClickListener(v -> finish());
    }
}
