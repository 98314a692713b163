package cn.elnevo.rtoaapp.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.OAApplication;
import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.utils.BitmapUtil;

import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.baidu.idl.face.platform.ui.utils.IntentUtils;

/**
 * Face capture with a liveness action. The camera is a device the host does not have: the preview
 * area stands in for it and the capture hands on a generated face picture (base64 JPEG) through
 * IntentUtils, then RESULT_OK. Without a licensed face SDK nothing is captured.
 */
public class FaceLivenessExpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_liveness_exp);
        if (OAApplication.livenessList.size() > 0) {
            LivenessTypeEnum type = OAApplication.livenessList.get(0);
            TextView text_hint = findViewById(R.id.text_hint);
            text_hint.setText(type == LivenessTypeEnum.Eye ? "请眨眨眼" : type == LivenessTypeEnum.Mouth ? "请张张嘴" : "请缓慢抬头");
        }
        findViewById(R.id.btn_capture).setOnClickListener(v -> capture(this));
    }

    static void capture(Activity activity) {
        if (!OAApplication.isBaiduFaceInitSuccess) {
            Toast.makeText(activity, "人脸识别初始化失败，无法采集！", Toast.LENGTH_LONG).show();
            return;
        }
        // The crop size BaiduAiUtil sets: 480 x 640.
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.LTGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(240, 200, 170));
        canvas.drawOval(new RectF(bitmap.getWidth() * 0.2f, bitmap.getHeight() * 0.15f,
                bitmap.getWidth() * 0.8f, bitmap.getHeight() * 0.75f), paint);
        IntentUtils.getInstance().setBitmap(Base64.encodeToString(BitmapUtil.BitmapToBytes(bitmap), Base64.NO_WRAP));
        bitmap.recycle();
        activity.setResult(RESULT_OK);
        activity.finish();
    }
}
