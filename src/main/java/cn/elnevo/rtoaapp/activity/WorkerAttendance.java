/*
 * Lists the workers of one project group with their attendance state for a chosen day, and lets
 * them clock in through a face liveness capture screen. getNetData fetches one page of workers.
 * readJSONObject parses it and checks the device location against the project's attendance radius
 * once. readWorker then appends the rows to listWorker, and scrolling to the footer requests the
 * next page. Capture results return through onActivityResult and are posted by uploadImage; a
 * successful upload either reloads from page zero or reopens capture for the next repeat clock-in.
 * Each reload clears listWorker in place and resets pageIndex to 0 before fetching.
 */
package cn.elnevo.rtoaapp.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.adapter.WorkerAttendanceAdapter;
import cn.elnevo.rtoaapp.bean.MapPoint;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.AudioPlay;
import cn.elnevo.rtoaapp.utils.BaiduAiUtil;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.LocationUtil;

import com.baidu.idl.face.platform.ui.utils.IntentUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkerAttendance extends AppCompatActivity {
    /**
     * Zero-based page sent to the server; when it is 0, readWorker builds a new adapter instead of
     * notifying the existing one.
     */
    private int pageIndex;
    /**
     * Set when the scroll listener requests a page and cleared only when readWorker receives a
     * non-empty page, so an empty last page stops further scroll loads.
     */
    private boolean isLoading = false;
    private TextView mFootTextView;
    private ProgressBar mFootProgress;
    private View footer;
    private ListView listView;
    private WorkerAttendanceAdapter mAdapter;
    /**
     * Rows for the adapter, one map per worker with idNumber, name, projectID, groupID and state;
     * the adapter wraps this same list, so it is cleared in place and never replaced.
     */
    private List<HashMap<String, String>> listWorker = new ArrayList<>();
    private String projectID;
    private String groupID;
    private TextView text_group_name;
    private TextView text_location;
    private TextView text_date;
    private TextView text_err;
    private LinearLayout layout_date;
    private ProgressBar progress;
    private LinearLayout layout_root;
    /**
     * Holds the current date at midnight, set in initView and compared by millisecond value with
     * the selected day to decide isToday.
     */
    private Date today;
    /**
     * Empty until the first response arrives; an empty value from the server means the project has
     * no attendance location set.
     */
    private String location = "";
    private String radius = "";
    /**
     * Becomes true after the first location fix; later responses reuse isInRange instead of
     * locating again.
     */
    private boolean isGet;
    private boolean isInRange;
    private boolean isToday;
    private Button btn_repeat;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_attendance);
        ActionBar actionBar= getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setTitle("民工考勤");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        new BaiduAiUtil().initLicense(getApplicationContext());
        AudioPlay.initSound(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the permission request run on the first focus gain only, since focus changes again
     * whenever dialogs or other activities come and go.
     */
    private boolean isAsked=false;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!isAsked) {
            isAsked=true;
            IOUtil.checkPermission(this,permissions,"attendance_location");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode==RESULT_OK) {
            switch (requestCode) {
                case Const.REQUEST_CODE_REGISTER_FACE:
                    listWorker.clear();
                    if (mAdapter!=null) mAdapter.notifyDataSetChanged();
                    pageIndex=0;
                    getNetData();
                case Const.REQUEST_CODE_CLOCK_IN_REPEAT://通用打卡
                case Const.REQUEST_CODE_CLOCK_IN:
                    // The captured image is read from the shared IntentUtils holder, not from the
                    // result Intent; requestCode tells uploadImage whether a single chosen worker
                    // is being clocked in.
                    uploadImage(IntentUtils.getInstance().getBitmap(),requestCode);
                    break;
            }
        } else  if (requestCode==Const.REQUEST_CODE_CLOCK_IN_REPEAT) {
            listWorker.clear();
            if (mAdapter!=null ) mAdapter.notifyDataSetChanged();
            pageIndex=0;
            getNetData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Frees the sounds loaded in onStart.
        AudioPlay.release();
        super.onDestroy();
    }

    private void initView() {
        projectID=getIntent().getStringExtra("projectID");
        groupID=getIntent().getStringExtra("groupID");

        layout_root=findViewById(R.id.layout_root);
        progress=findViewById(R.id.progress);
        listView=findViewById(R.id.list_view_worker);
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        layout_date=findViewById(R.id.layout_date);

        text_group_name=findViewById(R.id.text_group_name);
        text_location=findViewById(R.id.text_location);
        text_date=findViewById(R.id.text_date);
        text_err=findViewById(R.id.text_err);
        btn_repeat=findViewById(R.id.btn_repeat);

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // A time such as 14:37 today is formatted to a date-only string, and parsing that string
        // gives 00:00 of the same day, the value readJSONObject later gets from text_date.
        String date=format.format(today=new Date(System.currentTimeMillis()));
        try {//剔除时分秒多余信息
            today=format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // text_date holds the selected day, and getNetData and readJSONObject both read it back
        // from here.
        text_date.setText(date);
        initListView();
    }

    private void initListView() {
        listWorker.clear();
        pageIndex=0;
        // The footer serves both as the loading indicator and as the end-of-data message.
        footer=getLayoutInflater().inflate(R.layout.listview_footer,null);
        mFootProgress=footer.findViewById(R.id.listview_footview_progressBar);
        mFootTextView=footer.findViewById(R.id.listview_footview_textview);
        listView.addFooterView(footer);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page loads only when scrolling stops with the last row visible;
                // getCount includes the footer, so the footer itself must be in view.
                if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && !isLoading && view.getLastVisiblePosition()==(view.getCount()-1)) {
                    isLoading = true;
                    footer.setVisibility(View.VISIBLE);
                    mFootProgress.setVisibility(View.VISIBLE);
                    mFootTextView.setVisibility(View.VISIBLE);
                    pageIndex++;
                    getNetData();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) { }
        });
        // The first page is requested at once, and the list stays hidden behind the progress bar
        // until readJSONObject reveals it.
        getNetData();
    }

    public void myClick(View v) {
        switch (v.getId()) {
            case R.id.layout_date:
                // After a new date is chosen, the list and paging are reset and the progress view
                // returns before the data for that date is fetched.
                DialogUtil.showDateDialog(this, text_date, 3, new DialogUtil.DoAfter() {
                    @Override
                    public void doAfter() {
                        listWorker.clear();
                        if (mAdapter!=null)  mAdapter.notifyDataSetChanged();
                        pageIndex=0;
                        layout_root.setVisibility(View.GONE);
                        progress.setVisibility(View.VISIBLE);
                        getNetData();
                    }
                });
                break;

            case R.id.text_location:
                Intent intent=new Intent(this,ProjectLocation.class);
                intent.putExtra("projectID",projectID);
                startActivity(intent);
                break;

            case R.id.btn_repeat:
                // Starts the repeat clock-in loop: no worker row is chosen, and each successful
                // upload reopens this capture screen.
                Intent faceIntent=new Intent(this, FaceLivenessExpActivity.class);
                startActivityForResult(faceIntent,Const.REQUEST_CODE_CLOCK_IN_REPEAT);
                break;
        }
    }

    private void getNetData() {
        // The day parameter is the current text of text_date, so a changed date applies to every
        // later page request.
        String url= Const.host+"/App/Project/WorkerAttendance.ashx?mode=worker&projectID="+projectID+"&groupID="+groupID
                +"&day="+text_date.getText().toString()+"&pageIndex="+pageIndex;
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                try {
                    JSONObject jObject = new JSONObject(new String(bytes));
                    WorkerAttendance.this.readJSONObject(jObject);
                } catch (JSONException e) {
                    // Invalid JSON only produces a toast; readJSONObject never runs, so the
                    // progress view stays visible.
                    Toast.makeText(WorkerAttendance.this,e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Applies a page response: group header, attendance location and radius, then the worker rows.
     * The location is resolved only once per activity (isGet). Later pages reuse the cached
     * isInRange result.
     */
    private void readJSONObject(JSONObject jObject) {
        try {
            String groupName=jObject.getString("groupName");
            text_group_name.setText(groupName);
            location=jObject.getString("location");
            radius=jObject.getString("radius");

            SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date=format.parse(text_date.getText().toString());
            // Both dates are midnight values parsed with the same pattern, so equal milliseconds
            // mean the selected day is today.
            isToday=(date.getTime()==today.getTime());
            if (isToday) {
                text_err.setVisibility(View.VISIBLE);
            } else {
                text_err.setVisibility(View.GONE);
            }
            if (location.equals(""))
                text_err.setText("本项目还没有考勤地址！请先设置。");
            // Uses the cached range result, which stays false until the first location fix, so on
            // the first page the location callback shows the button instead.
            if (isInRange && isToday)//在范围内的当天
                btn_repeat.setVisibility(View.VISIBLE);
            else
                btn_repeat.setVisibility(View.GONE);
            if (!location.equals("")) {
                if (!isGet) {
                    // Without location permission no fix is requested and readWorker is not called
                    // for this page, so the list stays empty apart from the message.
                    if (IOUtil.queryPermission(this,permissions))
                        new LocationUtil(this, new LocationUtil.GetPoint() {
                            @Override
                            public void onReceive(MapPoint point) {
                                isGet=true;
                                boolean inRange = LocationUtil.isInRange(location,radius, point);
                                isInRange=inRange;
                                if (!inRange)
                                    text_err.setText("当前位置没在考勤地址范围内！");
                                if (inRange && isToday)
                                    btn_repeat.setVisibility(View.VISIBLE);
                                // On the first response, the page's rows reach the list only here,
                                // once the location fix has arrived.
                                WorkerAttendance.this.readWorker(jObject,isToday,inRange);
                            }
                        });
                    else
                        text_err.setText("未得到获取位置授权！");
                } else {
                    readWorker(jObject,isToday,isInRange);
                }
            } else {
                readWorker(jObject,isToday,false);
            }
            // Runs before the asynchronous location fix returns, so the layout can appear while
            // the list is still empty.
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Location and Wi-Fi/network permissions, requested on first focus and checked again before
     * each location request.
     */
    private final String[] permissions={
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_WIFI_STATE
    };

    /**
     * Appends one page of workers to listWorker, blanking the states the user may not act on, then
     * attaches or refreshes the adapter.
     */
    private void readWorker(JSONObject jObject,boolean isToday,boolean isInRange) {
        try {
            JSONArray jArray = jObject.getJSONArray("worker");
            int len=jArray.length();
            // An empty page leaves the footer showing the end message and leaves isLoading set, so
            // later scrolls request nothing.
            if (len==0) {//没有数据！
                mFootTextView.setText("没有更多的数据");
                footer.setVisibility(View.VISIBLE);
                mFootTextView.setVisibility(View.VISIBLE);
                mFootProgress.setVisibility(View.GONE);
            }
            else {
                for (int i=0;i<len;i++) {
                    JSONObject object = jArray.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<>();
                    item.put("idNumber", object.getString("idNumber"));
                    item.put("name", object.getString("name"));
                    item.put("projectID", projectID);
                    item.put("groupID", groupID);
                    String state=object.getString("state");
                    // 非当天或不在范围内时，只保留已打卡状态
                    if (!state.equals("ok") && (!isInRange || !isToday)) {
                        state="";
                    }
                    item.put("state", state);
                    listWorker.add(item);
                }
                isLoading = false;
                // Page 0 creates the adapter over listWorker; later pages only notify the adapter
                // created then.
                if (pageIndex==0) {
                    mAdapter =new WorkerAttendanceAdapter(this,listWorker);
                    listView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
                footer.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the captured face image as a form field to the verify endpoint; a single clock-in
     * sends the idNumber of the row last clicked in the adapter, and a repeat clock-in sends an
     * empty idNumber.
     */
    private void uploadImage(String image,int requestCode) {
        String idNumber="";
        if (requestCode==Const.REQUEST_CODE_CLOCK_IN) {
            int clickIndex = mAdapter.getClickIndex();
            // A negative index means no row is recorded as clicked, so nothing is uploaded.
            if (clickIndex < 0) return;
            idNumber = listWorker.get(clickIndex).get("idNumber");
        }
        String url=Const.host+"/App/Project/WorkerAttendance.ashx?mode=verify&idNumber="+idNumber
                +"&projectID="+projectID+"&groupID="+groupID;
        // No files are sent; the image travels in tags under the key image.
        File[] files=new File[0];
        String[] keys=new String[0];
        Map<String,String> tags=new HashMap<>();
        tags.put("image",image);
        new HttpUtil().uploadFiles(this, url, files, keys, tags, false, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String back) {
                try {
                    JSONObject jObject=new JSONObject(back);
                    String result=jObject.getString("result");
                    if (result.equals("true")) {
                        layout_root.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        AudioPlay.playSound(R.raw.ok);
                        Toast.makeText(WorkerAttendance.this,"打卡成功！",Toast.LENGTH_SHORT).show();
                        // A single clock-in reloads from page 0 to refresh the states, while a
                        // repeat clock-in reopens capture for the next person; the list refreshes
                        // only when that loop ends in onActivityResult.
                        if (requestCode==Const.REQUEST_CODE_CLOCK_IN) {
                            listWorker.clear();
                            mAdapter.notifyDataSetChanged();
                            pageIndex=0;
                            getNetData();
                        } else if (requestCode==Const.REQUEST_CODE_CLOCK_IN_REPEAT) {
                            Intent intent=new Intent(WorkerAttendance.this, FaceLivenessExpActivity.class);
                            startActivityForResult(intent,Const.REQUEST_CODE_CLOCK_IN_REPEAT);
                        }
                    } else {
                        // On failure the server's err text is shown and the list stays as it is;
                        // no capture is reopened, so a repeat loop also ends here.
                        AudioPlay.playSound(R.raw.err);
                        Toast.makeText(WorkerAttendance.this,jObject.getString("err"),Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } );
    }
}
