package cn.elnevo.rtoaapp.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;

/**
 * Face capture without a liveness action; hands the picture on like FaceLivenessExpActivity.
 */
public class FaceDetectExpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detect_exp);
        findViewById(R.id.btn_capture).setOnClickListener(v -> FaceLivenessExpActivity.capture(this));
    }
}
