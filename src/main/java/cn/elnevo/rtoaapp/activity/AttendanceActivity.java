/*
 * Runs the attendance clock-in screen. It loads the chosen day's schedule from the server, then
 * shows either a face-registration panel or the clock windows, with a clock button on the window
 * that holds the current server time. getData feeds readJSONObject, which fills the set in/out
 * times and passes the windows to addClockItemView. A clock tap either calls submit directly or,
 * when face detection is on, starts capture in verify mode; onActivityResult uploads that image,
 * and a passing verify goes on to submit. The mode field decides how each capture result is
 * handled, so it must hold the right value before startCollect runs.
 */
package cn.elnevo.rtoaapp.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.elnevo.rtoaapp.OAApplication;
import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.bean.MapPoint;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.BaiduAiUtil;
import cn.elnevo.rtoaapp.utils.BitmapUtil;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.LocationUtil;
import cn.elnevo.rtoaapp.utils.ViewUtil;

import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.ui.utils.IntentUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceActivity extends AppCompatActivity {
    ConstraintLayout layout_root;
    ProgressBar progress;
    TextView text_group;
    Button btn_clock,btn_detect;
    Button btn_submit;
    ConstraintLayout layout_register,layout_clock;
    LinearLayout layout_clock_inout,layout_my_clock;
    LinearLayout layout_date;
    TextView text_day;
    /**
     * Set from the server reply. When true, a clock-in needs a face verify first, and a user with
     * no face on file gets the register panel instead.
     */
    private boolean isFaceDetection=false;
    private Bitmap mHeadBmp;
    private ImageView avatarIv;
    /**
     * Image string from the last capture, as read in onActivityResult; the submit button refuses
     * to upload while it is empty.
     */
    private String bmpStr;
    /**
     * Either register or verify. onActivityResult branches on it, and uploadImage also sends it as
     * the server's mode parameter.
     */
    private String mode="register";
    /**
     * True only when the shown day equals the server's date; clock buttons are offered only then.
     */
    private boolean isToday=false;
    /**
     * Attendance point and allowed radius as strings from the server, passed unchanged to
     * LocationUtil.isInRange.
     */
    private String location,radius;
    /**
     * Address from the last location fix that fell within range; submit sends it with the
     * clock-in.
     */
    String address="";
    /**
     * Location and network permissions, asked for once on first focus and checked again before a
     * clock button is enabled or acts.
     */
    private final String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_WIFI_STATE
    };
    /**
     * Focus changes fire many times, so this flag keeps the permission request to the first one.
     */
    private boolean isAsked=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null){
            // 标题为页面具体名称
            actionBar.setTitle("考勤打卡");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // initView already starts the first schedule load, so that request is under way before the
        // face SDK license is set up.
        initView();
        // 百度初始化操作
        BaiduAiUtil baiduAiUtil = new BaiduAiUtil();
        baiduAiUtil.initLicense(this);
    }

    // 监听返回键
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // 获取位置权限
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!isAsked) {
            isAsked = true;
            // 请求打开位置权限
            IOUtil.checkPermission(this,permissions,"attendance_location");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the captured head bitmap and releases the face SDK that startCollect uses.
        if (mHeadBmp != null) {
            mHeadBmp.recycle();
        }
        FaceSDKManager.getInstance().release();
    }

    /**
     * Binds views, hides the content behind the progress bar, puts today's date in text_day and
     * starts a load. It is also called again after a successful register or clock-in to redraw the
     * screen, which rebinds views and adds the listeners again.
     */
    private void initView(){
        layout_root = findViewById(R.id.layout_root);
        progress = findViewById(R.id.progress);
        text_group = findViewById(R.id.text_group);
        layout_register = findViewById(R.id.layout_register);
        layout_clock = findViewById(R.id.layout_clock);
        layout_clock_inout = findViewById(R.id.layout_clock_inout);
        layout_my_clock = findViewById(R.id.layout_my_clock);
        layout_date = findViewById(R.id.layout_date);
        text_day = findViewById(R.id.text_day);
        avatarIv = findViewById(R.id.avatar_iv);
        btn_detect = findViewById(R.id.btn_detect);
        btn_submit = findViewById(R.id.btn_submit);
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        TextView text_waite = findViewById(R.id.text_waite);
        text_waite.setVisibility(View.GONE);
        // Picking another day hides the content and reloads the schedule for the date now written
        // in text_day.
        layout_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showDateDialog(AttendanceActivity.this, text_day, 3, new DialogUtil.DoAfter() {
                    @Override
                    public void doAfter() {
                        layout_root.setVisibility(View.GONE);
                        progress.setVisibility(View.VISIBLE);
                        getData();
                    }
                });
            }
        });
        // Today's date in the same yyyy-MM-dd form that getData sends and readJSONObject parses
        // back out of text_day.
        String today=new SimpleDateFormat("yyyy-MM-dd",Locale.CHINESE).format(new Date(System.currentTimeMillis()));
        text_day.setText(today);
        getData();
        btn_detect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capture starts only if the face SDK reported a successful init; otherwise the
                // tap does nothing.
                if (OAApplication.isBaiduFaceInitSuccess) {
                    startCollect();
                }
            }
        });
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(bmpStr)){
                    Toast.makeText(AttendanceActivity.this,"请先进行人脸采集",Toast.LENGTH_LONG).show();
                    return;
                }
                layout_root.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                // Register mode is set again here, since an earlier clock tap may have left it as
                // verify.
                mode="register";
                uploadImage(bmpStr,mode);
            }
        });
        ViewUtil.showHeadImage(layout_root);
    }

    /**
     * Fetches the schedule for the day in text_day. The day goes into the query string unencoded.
     * A reply that is not JSON is only logged; getNetData shows the content again either way.
     */
    private void getData(){
        String day= text_day.getText().toString();
        String url= Const.host+"/App/Personnel/Attendance.ashx?mode=init&day="+day;
        HttpUtil util=new HttpUtil();
        util.getNetData(AttendanceActivity.this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                // Decodes the reply bytes with the platform default charset.
                String s=new String(bytes);
                try {
                  JSONObject jsonObject=new JSONObject(s);
                  readJSONObject(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Redraws the schedule from the init reply. Both lists are cleared first so a reload does not
     * duplicate rows. A missing key throws JSONException, which is only logged and leaves whatever
     * was drawn before it.
     */
    private void readJSONObject(JSONObject jsonObject){
        try {
            layout_clock_inout.removeAllViews();
            layout_my_clock.removeAllViews();
            if (jsonObject.getString("result").equals("true")){
                String group="考勤组:"+jsonObject.getString("groupName");
                // Example: an eight-character group name makes a twelve-character label with the
                // four-character prefix, so it is cut to the first 10 characters plus an ellipsis.
                if (group.length()>10){
                    group=group.substring(0,10)+"...";
                }
                text_group.setText(group);
                isFaceDetection=jsonObject.getBoolean("isFaceDetection");
                String isHasFace=jsonObject.getString("isHasFace");
                // The register panel shows only when detection is on and the server says no face
                // is on file; every other case shows the clock panel.
                if (isFaceDetection && isHasFace.equals("false")){
                    layout_clock.setVisibility(View.GONE);
                    layout_register.setVisibility(View.VISIBLE);
                }else {
                    layout_register.setVisibility(View.GONE);
                    layout_clock.setVisibility(View.VISIBLE);
                    String now=jsonObject.getString("now");
                    SimpleDateFormat dayFormat=new SimpleDateFormat("yyyy-MM-dd",Locale.CHINESE);
                    try {
                        // The first 10 characters of now are the server's date. If either date
                        // fails to parse, isToday keeps its earlier value.
                        Date serverDay=dayFormat.parse(now.substring(0,10));
                        Date shownDay=dayFormat.parse(text_day.getText().toString());
                        if (serverDay.getTime()==shownDay.getTime()){
                            isToday=true;
                        }else {
                            isToday=false;
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    location=jsonObject.getString("location");
                    radius=jsonObject.getString("radius");
                    // An empty location only warns; the windows are still drawn below.
                    if (location.equals("")){
                        Toast.makeText(this,"您所在的考勤组没有设置考勤地址",Toast.LENGTH_LONG).show();
                    }
                    addClockItemView(jsonObject,location,radius);
                    JSONArray jsonArray=jsonObject.getJSONArray("clockInOut");
                    // Each clockInOut entry adds two rows, its clock-in time followed by its
                    // clock-out time.
                    for (int i=0;i<jsonArray.length();i++){
                        View item= LayoutInflater.from(AttendanceActivity.this).inflate(R.layout.attendance_settime_item,null);
                        TextView text_set_time=item.findViewById(R.id.text_set_time);
                        JSONObject setTime=jsonArray.getJSONObject(i);
                        text_set_time.setText("上班时间 "+setTime.getString("clockIn"));
                        layout_clock_inout.addView(item);
                        View itemOut=LayoutInflater.from(AttendanceActivity.this).inflate(R.layout.attendance_settime_item,null);
                        TextView text_set_time_out=itemOut.findViewById(R.id.text_set_time);
                        text_set_time_out.setText("下班时间 "+setTime.getString("clockOut"));
                        layout_clock_inout.addView(itemOut);
                    }
                }
            }else {
                text_group.setText(jsonObject.getString("err"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one row per clockStartEnd entry, showing its window, the user's clock time and address.
     * On the row whose window holds the server time, it shows a clock button and sets it up for
     * that window.
     */
    private void addClockItemView(JSONObject jsonObject,String location,String radius){
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("clockStartEnd");
            String now=jsonObject.getString("now");
            SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm",Locale.CHINESE);
            // lastEnd is the lower bound of the current window. It starts at midnight and becomes the
            // previous end_time after each item. Example: with windows ending at 12:00 and 18:00,
            // a time of 13:00 opens only the second item.
            Date lastEnd=timeFormat.parse("00:00");
            for (int i=0;i<jsonArray.length();i++){
                View clockItem= LayoutInflater.from(AttendanceActivity.this).inflate(R.layout.attendance_clock_item,null);
                TextView text_clock_time=clockItem.findViewById(R.id.text_clock_time);
                JSONObject clockWindow=jsonArray.getJSONObject(i);
                String start=clockWindow.getString("clockStart");
                String end=clockWindow.getString("clockEnd");
                text_clock_time.setText("允许打卡时间 "+start+"--"+end);
                TextView text_my_time=clockItem.findViewById(R.id.text_my_time);
                String clockTime=clockWindow.getString("clock");
                // An empty clock value means this window has no clock-in yet; the test below
                // relies on it staying empty.
                if (!clockTime.equals("")){
                    clockTime="我的打卡时间 "+clockTime;
                    text_my_time.setText(clockTime);
                }
                TextView text_address=clockItem.findViewById(R.id.text_address);
                String clockAddress=clockWindow.getString("address");
                if (!clockAddress.equals("")){
                    ImageView img_location=clockItem.findViewById(R.id.img_location);
                    img_location.setVisibility(View.VISIBLE);
                    text_address.setText(clockAddress);
                }
                // Blank bounds fall back to the whole day so the window can still be compared.
                if (start.equals("")){
                    start="00:00";
                }
                if (end.equals("")){
                    end="23:59";
                }
                Date start_time=timeFormat.parse(start);
                Date end_time=timeFormat.parse(end);
                // substring(11) skips the date and the separator; HH:mm parsing reads hours and
                // minutes and ignores what follows.
                Date now_time=timeFormat.parse(now.substring(11));
                // Example: windows 08:00–12:00 and 13:00–18:00 at 12:30. The first fails the end
                // test; the second passes (12:30 is after 12:00 and before 18:00), but 12:30 is
                // not after 13:00, so its button appears disabled with the not-yet label. Both
                // comparisons are strict, so a time equal to a bound does not match.
                if (isToday && clockTime.equals("") &&
                        now_time.getTime()>lastEnd.getTime() && now_time.getTime()<end_time.getTime()){
                    ImageView imgDot=clockItem.findViewById(R.id.img_dot);
                    imgDot.setImageResource(R.drawable.ic_dot_blue_5dp);
                    btn_clock=clockItem.findViewById(R.id.btn_clock);
                    btn_clock.setVisibility(View.VISIBLE);
                    // With permission, a location fix either stores its address for submit or
                    // greys out the button when it is out of range.
                    if (IOUtil.queryPermission(this,permissions)){
                        new LocationUtil(this, new LocationUtil.GetPoint() {
                            @Override
                            public void onReceive(MapPoint point) {
                                if (LocationUtil.isInRange(location,radius,point)){
                                    address=point.getAddress();
                                }else {
                                    btn_clock.setEnabled(false);
                                    btn_clock.setText("未在考勤点范围");
                                    btn_clock.setBackgroundResource(R.drawable.gray_circle_48dp);
                                }
                            }
                        });
                    }else {
                        btn_clock.setEnabled(false);
                        btn_clock.setText("未得到获取位置授权");
                        btn_clock.setBackgroundResource(R.drawable.gray_circle_48dp);
                    }
                    // The button is enabled only once the server time is past the window's start.
                    if (now_time.getTime()>start_time.getTime()){
                        btn_clock.setEnabled(true);
                    }else {
                        btn_clock.setEnabled(false);
                        btn_clock.setText("未到时间");
                        btn_clock.setBackgroundResource(R.drawable.gray_circle_48dp);
                    }
                    // Without permission the tap does nothing. With face detection it captures in
                    // verify mode first; otherwise it clocks in at once.
                    btn_clock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (IOUtil.queryPermission(AttendanceActivity.this,permissions)) {
                                if (isFaceDetection) {
                                    mode = "verify";
                                    if (OAApplication.isBaiduFaceInitSuccess) {
                                        startCollect();
                                    }
                                } else {
                                    submit();
                                }
                            }
                        }
                    });
                }
                layout_my_clock.addView(clockItem);
                // This window's end becomes the lower bound for the next row, whether or not this
                // row got a button.
                lastEnd=end_time;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    // 跳转至百度采集视图
    public void startCollect() {
        // 区分活体和非活体
        Intent intent = OAApplication.isActionLive ? new Intent(this, FaceLivenessExpActivity.class) :
                new Intent(this, FaceDetectExpActivity.class);
        // 用startActivityForResult方法，待拍摄结束后返回一个intent到onActivityResult方法
        startActivityForResult(intent, 1000);
    }

    /**
     * Sends the clock-in with the stored address. The reply shows the content again and, on
     * success, rebuilds the whole view through initView; on failure it toasts the server's err
     * text.
     */
    private void submit(){
        // address stays empty unless a location reply fell within range; the server then refuses the clock-in.
        String url= Const.host+"/App/Personnel/Attendance.ashx?mode=insert&address="+HttpUtil.encodeURL(address);
        HttpUtil util=new HttpUtil();
        util.getNetData(AttendanceActivity.this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                try{
                    layout_root.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    JSONObject jsonObject=new JSONObject(new String(bytes));
                    if (jsonObject.getString("result").equals("true")){
                        Toast.makeText(AttendanceActivity.this,"打卡成功！",Toast.LENGTH_SHORT).show();
                        initView();
                    }else {
                        Toast.makeText(AttendanceActivity.this,jsonObject.getString("err"),Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the result code is tested; the image string comes from IntentUtils, not from the
     * returned intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Kept in bmpStr in both modes, so a later submit tap can upload the last verify
            // image.
            bmpStr = IntentUtils.getInstance().getBitmap();
            if (TextUtils.isEmpty(bmpStr)) {
                return;
            }
            switch (mode) {
                case "register":
                    // The previous avatar bitmap is recycled before being replaced, so only one is
                    // held at a time.
                    if (mHeadBmp != null) {
                        mHeadBmp.recycle();
                    }
                    mHeadBmp = BitmapUtil.base64ToBitmap(bmpStr);
                    if (mHeadBmp != null) {
                        avatarIv.setImageBitmap(mHeadBmp);
                    }
                    break;
                case "verify":
                    layout_root.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    uploadImage(bmpStr,mode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts the image as a text field named image, with no files, to the endpoint for the given
     * mode. The parameter shadows the mode field, so the value passed when the upload started
     * decides the branch.
     */
    private void uploadImage(String imgData,String mode){
        String url=Const.host+"/App/Personnel/Attendance.ashx?mode="+mode;
        File[] files=new File[]{};
        String[] params=new String[]{};
        Map<String,String> textParams=new HashMap<>();
        textParams.put("image",imgData);
        HttpUtil util=new HttpUtil();
        util.uploadFiles(this, url, files, params, textParams, false, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String result) {
                try {
                    // Stays -1 for any mode other than register or verify, so a success then does
                    // nothing.
                    int m=-1;
                    JSONObject jsonObject=new JSONObject(result);
                    if (jsonObject.getString("result").equals("true")){
                        // A successful register reloads the view. A successful verify goes on to
                        // the actual clock-in. uploadFiles has shown the content again either way.
                        switch (mode){
                            case "register":
                                m=0;
                                break;
                            case "verify":
                                m=1;
                                break;
                        }
                        switch (m) {
                            case 0:
                                layout_root.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.GONE);
                                Toast.makeText(AttendanceActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                                initView();
                                break;
                            case 1:
                                submit();
                                break;
                            default:
                                break;
                        }
                    }else {
                        Toast.makeText(AttendanceActivity.this,jsonObject.getString("err"),Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
