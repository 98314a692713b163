/*
 * Registers the user's face for attendance by capturing a face image, previewing it and uploading
 * it to the server. The capture button starts a face-capture activity, and onActivityResult reads
 * the captured image as a base64 string and decodes it into a preview bitmap. The submit button
 * sends that same string to a registration endpoint, which depends on the attendance type passed
 * in the launching intent. On a successful server reply it returns RESULT_OK to its caller and
 * closes.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.OAApplication;
import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.BitmapUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import com.baidu.idl.face.platform.ui.utils.IntentUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FaceRegister extends AppCompatActivity {

    private LinearLayout layout_root;
    private ProgressBar progress;

    /**
     * Decoded preview of the latest capture; the old bitmap is recycled before a new one is
     * assigned.
     */
    private Bitmap mHeadBmp;
    /**
     * Base64 image from the latest capture; submit checks it and uploads it unchanged.
     */
    private String bmpStr;
    private ImageView avatarIv;
    private Button btn_detect;
    private Button btn_submit;

    private String attendanceType; //考勤类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_register);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("注册人脸");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes this screen without returning a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1000 is the one startCollect uses for both capture activities. The image is read
        // from the IntentUtils singleton, not from the data intent, and cancelled results are
        // ignored.
        if (requestCode == Const.REQUEST_CODE_REGISTER_FACE && resultCode == Activity.RESULT_OK) {
            bmpStr = IntentUtils.getInstance().getBitmap();
            // An empty capture still overwrites bmpStr, so the old preview stays on screen but
            // submit will ask for a new capture.
            if (TextUtils.isEmpty(bmpStr)) {
                return;
            }
            // Frees the previous bitmap's pixel memory before decoding the new one.
            if (mHeadBmp != null) {
                mHeadBmp.recycle();
                mHeadBmp = null;
            }
            mHeadBmp = BitmapUtil.base64ToBitmap(bmpStr);
            if (mHeadBmp != null) {
                avatarIv.setImageBitmap(mHeadBmp);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initView() {
        // Read once here; uploadImage later uses it to choose the endpoint.
        attendanceType = getIntent().getStringExtra("attendanceType");
        layout_root = findViewById(R.id.layout_root);
        progress = findViewById(R.id.progress);

        avatarIv = findViewById(R.id.avatar_iv);
        btn_detect = findViewById(R.id.btn_detect);
        btn_detect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the SDK start-up flag is false, the click does nothing.
                if (OAApplication.isBaiduFaceInitSuccess) {
                    startCollect();
                }
            }
        });

        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(bmpStr)) {
                    Toast.makeText(FaceRegister.this, "请先进行人脸采集", Toast.LENGTH_LONG).show();
                } else {
                    // The form is hidden and a progress bar shown while the upload runs.
                    layout_root.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    uploadImage(bmpStr);
                }
            }
        });
    }

    /**
     * 开始采集
     */
    public void startCollect() {
        // isActionLive selects the liveness-action capture over plain detection; both report back
        // with request code 1000.
        if (OAApplication.isActionLive) {
            startActivityForResult(new Intent(this, FaceLivenessExpActivity.class), Const.REQUEST_CODE_REGISTER_FACE);
        } else {
            startActivityForResult(new Intent(this, FaceDetectExpActivity.class), Const.REQUEST_CODE_REGISTER_FACE);
        }
    }

    private void uploadImage(String imageBase64) {
        String url = "";
        // "staff" uses the personnel endpoint. "worker" also passes idNumber, projectID and
        // groupID from the launching intent, appended to the query string without encoding.
        if (attendanceType.equals("staff")) {
            url = Const.host + "/App/Personnel/Attendance.ashx?mode=register";
        } else if (attendanceType.equals("worker")) {
            String idNumber = getIntent().getStringExtra("idNumber");
            String projectID = getIntent().getStringExtra("projectID");
            String groupID = getIntent().getStringExtra("groupID");
            url = Const.host + "/App/Project/WorkerAttendance.ashx?mode=register&idNumber="
                    + idNumber + "&projectID=" + projectID + "&groupID=" + groupID;
        }
        // Empty arrays mean no file parts are sent; the image travels as the "image" form
        // parameter.
        File[] files = new File[0];
        String[] fileKeys = new String[0];
        Map<String, String> params = new HashMap<>();
        params.put("image", imageBase64);
        // 带参上传，不传文件
        new HttpUtil().uploadFiles(this, url, files, fileKeys, params, false, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String responseStr) {
                try {
                    JSONObject result = new JSONObject(responseStr);
                    // Success is the string "true" in "result". The views are restored, RESULT_OK
                    // is set with an empty intent, and the activity finishes.
                    if (result.getString("result").equals("true")) {
                        layout_root.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        Toast.makeText(FaceRegister.this, "注册成功", Toast.LENGTH_SHORT).show();
                        Intent resultIntent = new Intent();
                        setResult(Activity.RESULT_OK, resultIntent);
                        FaceRegister.this.finish();
                    } else {
                        // Any other result shows the server's "err" text.
                        Toast.makeText(FaceRegister.this, result.getString("err"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Malformed JSON or a missing key only prints the stack trace.
                    e.printStackTrace();
                }
            }
        });
    }
}
