/*
 * Runs the worker exit form: the user picks a project, a labour company and a crew in turn, ticks
 * the workers present in that crew, picks an exit date and submits. One init request fills the
 * project list and, when there is only one choice, fills in the company and crew lists up front.
 * Each later pick fetches the next list over HTTP into the shared lists that the pick dialogs read
 * when they open. The crew pick loads the workers as checkboxes, and submit gathers the chosen IDs
 * from the TextView tags and the ticked boxes.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.ViewUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in the TextViews: the visible text is what the user sees, and the tag holds the
 * matching server ID that submit() reads.
 */
public class WorkerOutActivity extends AppCompatActivity {

    //工人退场

    //加载进度
    private View progress;
    //根布局
    private LinearLayout layout_root;
    //给工人勾选的空间
    private LinearLayout layout_name;
    //项目
    private TextView text_project;
    //劳务公司
    private TextView text_unit;
    //班组
    private TextView text_group;
    //撤场日期
    private TextView text_out_date;

    //用于存储获取的数据
    private List<HashMap<String ,String>> listProject = new ArrayList<>();
    /**
     * Filled either by readJSONObject (one project only) or by getUnit; each entry maps "unitID"
     * and "unitName".
     */
    private List<HashMap<String ,String>> listUnit = new ArrayList<>();
    /**
     * Filled by readJSONObject (one company only) or by getGroup; only getGroup entries also carry
     * "leaderName".
     */
    private List<HashMap<String ,String>> listGroup = new ArrayList<>();

    //弹窗
    private AlertDialog dialogProject;
    /**
     * Each of these is rebuilt on every show and kept so the item click handler can dismiss it.
     */
    private AlertDialog dialogUnit;
    private AlertDialog dialogGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView runs, because findViewById searches this content
        // view.
        setContentView(R.layout.activity_worker_out);
        //使用Toolbar代替ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //获取actionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar !=null){
            //设置个标题
            actionBar.setTitle("工人退场");
            //显示左上角的返回按钮
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //初始化界面UI
        initView();
        //获取数据
        String url = Const.host+"/App/Project/InOut.ashx?mode=workerOutInit";
        // The request is asynchronous; the form stays hidden behind the progress view until
        // readJSONObject finishes parsing the reply.
        getData(url);
        //提交退场
        Button button_submit = findViewById(R.id.button_submit);
        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "请选择 > " is the placeholder that the pick handlers write back when a parent
                // choice changes, so any field still showing it blocks submit. This guard also
                // keeps submit() from reading a tag that was never set.
                if(text_project.getText().toString().equals("请选择 > ") || text_unit.getText().toString().equals("请选择 > ") || text_group.getText().toString().equals("请选择 > ") || text_out_date.getText().toString().equals("请选择 > ")){
                    Toast.makeText(WorkerOutActivity.this,"请将内容填写完整！",Toast.LENGTH_LONG).show();
                }else {
                    submit();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            //点击返回按钮
            case android.R.id.home:
                // There is no break or return, so after finish() the item still goes on to the
                // superclass handler.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //初始化界面UI
    private void initView(){
        // The project field gets no click listener here. readJSONObject adds it after the lists
        // load, so the project dialog can't open on an empty list.
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        layout_name = findViewById(R.id.layout_name);
        text_project = findViewById(R.id.text_project);
        text_unit = findViewById(R.id.text_unit);
        text_group = findViewById(R.id.text_group);
        text_out_date = findViewById(R.id.text_out_date);
        //显示劳务公司弹窗
        text_unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnitDialog();
            }
        });
        //显示班组名称弹窗
        text_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupDialog();
            }
        });
        //显示日期弹窗
        text_out_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(WorkerOutActivity.this,AlertDialog.THEME_HOLO_LIGHT,text_out_date);
            }
        });
    }

    //获取后台返回的数据
    private void getData(String url){
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] data) {
                // The bytes are decoded with the platform default charset.
                String result = new String(data);
                try {
                    JSONObject jobjTotal = new JSONObject(result);
                    //初始化界面UI
                    readJSONObject(jobjTotal);
                } catch (JSONException e) {
                    // A parse failure is only logged here, so the progress view stays up and the
                    // form never appears.
                    e.printStackTrace();
                }
            }
        });

    }

    //初始化界面UI
    private void readJSONObject(JSONObject jobjTotal){
        try {
            // getJSONArray and get throw JSONException for a missing key, which the catch below
            // turns into an error dialog.
            JSONArray arrayProject = jobjTotal.getJSONArray("project");
            for(int j = 0;j<arrayProject.length();j++){
                //按照key读取
                JSONObject object = arrayProject.getJSONObject(j);
                HashMap<String ,String> map = new HashMap<>();
                map.put("projectID",object.get("projectID").toString());
                map.put("project",object.get("project").toString());
                listProject.add(map);
            }
            //如果只有一个项目
            if(listProject.size() == 1){
                HashMap<String,String> map = listProject.get(0);
                text_project.setText(map.get("project"));
                text_project.setTag(map.get("projectID"));
                JSONArray arrayUnit = jobjTotal.getJSONArray("unit");
                // Clearing first means the list holds only this reply's companies.
                listUnit.clear();
                for(int j = 0;j<arrayUnit.length();j++){
                    JSONObject object = arrayUnit.getJSONObject(j);
                    HashMap<String ,String> unitMap = new HashMap<>();
                    unitMap.put("unitID",object.get("unitID").toString());
                    unitMap.put("unitName",object.get("unitName").toString());
                    listUnit.add(unitMap);
                }
                //如果只有一个劳务公司
                if(listUnit.size() == 1){
                    HashMap<String ,String> unitMap = listUnit.get(0);
                    text_unit.setText(unitMap.get("unitName"));
                    text_unit.setTag(unitMap.get("unitID"));
                    JSONArray arrayGroup = jobjTotal.getJSONArray("group");
                    for(int j = 0;j<arrayGroup.length();j++){
                        JSONObject object = arrayGroup.getJSONObject(j);
                        HashMap<String ,String> groupMap = new HashMap<>();
                        groupMap.put("groupID",object.get("groupID").toString());
                        groupMap.put("groupName",object.get("groupName").toString());
                        listGroup.add(groupMap);
                    }
                }
            }
            //选择项目
            text_project.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProjectDialog();
                }
            });
            // Swaps the loading view for the form only on a full parse; the catch path leaves the
            // form hidden.
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);//显示根布局
        } catch (JSONException e) {
            // The raw exception text is what the user sees in the error dialog.
            DialogUtil.errorShow(this,e.toString());
        }

    }
    //显示项目
    private void showProjectDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择项目");
        // Labels are taken from listProject at the moment the dialog opens, so the index 'which'
        // lines up with the list.
        final String[] items = new String[listProject.size()];
        for(int i =0;i<listProject.size();i++){
            HashMap<String, String> map = listProject.get(i);
            items[i] = map.get("project");
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                text_project.setText(items[which]);
                String projectID = listProject.get(which).get("projectID");
                //给该控件设置一个Tag
                text_project.setTag(projectID);
                //选择项目之后马上获取劳务公司，并清除原项目的劳务公司和班组
                getUnit(Integer.valueOf(projectID));
                // Resetting both child fields to the placeholder makes the submit check fail until
                // a company and a crew are picked again for the new project.
                text_unit.setText("请选择 > ");
                text_group.setText("请选择 > ");
                dialogProject.dismiss();
            }
        });
        dialogProject = builder.create();
        dialogProject.show();
    }

    //通过项目获取劳务公司
    private void getUnit(int projectID){
        // The project ID is added straight to the query string. unitType=worker asks only for
        // worker companies.
        String url = Const.host+"/App/Project/InOut.ashx?mode=unit&unitType=worker&projectID="+projectID;
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] data) {
                String result = new String(data);
                try {
                    JSONObject object = new JSONObject(result);
                    JSONArray unit = object.getJSONArray("unit");
                    // The reply replaces the whole list, so companies from an earlier project
                    // don't remain. If a parse fails, the list is left empty.
                    listUnit.clear();
                    for(int i = 0;i<unit.length();i++){
                        JSONObject unitobj = unit.getJSONObject(i);
                        HashMap<String ,String> map= new HashMap<>();
                        map.put("unitID",unitobj.get("unitID").toString());
                        map.put("unitName",unitobj.get("unitName").toString());
                        listUnit.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //选择劳务公司
    private void showUnitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择劳务公司");
        final String[] items = new String[listUnit.size()];
        for(int i =0;i<listUnit.size();i++){
            HashMap<String, String> map = listUnit.get(i);
            items[i] = map.get("unitName");
        }
        // -1 means no item starts checked. Single-choice lists don't close on a click, so the
        // handler dismisses the dialog itself.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                text_unit.setText(items[which]);
                String unitID = listUnit.get(which).get("unitID");
                //给该控件设置一个Tag
                text_unit.setTag(unitID);
                //选择劳务公司之后马上获取班组，并清除原劳务公司的班组
                getGroup(Integer.valueOf(unitID));
                text_group.setText("请选择 > ");
                dialogUnit.dismiss();
            }
        });
        dialogUnit = builder.create();
        dialogUnit.show();
    }

    //通过劳务公司获取班组
    private void getGroup(int unitID){
        // groupType=worker limits the crews to worker crews under the chosen company.
        String url = Const.host+"/App/Project/InOut.ashx?mode=group&groupType=worker&unitID="+unitID;
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] data) {
                String result = new String(data);
                try {
                    JSONObject object = new JSONObject(result);
                    JSONArray group = object.getJSONArray("group");
                    // The old crews are dropped before the new reply is added, so the list holds
                    // only the current company's crews.
                    listGroup.clear();
                    for(int i = 0;i<group.length();i++){
                        JSONObject groupobj = group.getJSONObject(i);
                        HashMap<String ,String> map= new HashMap<>();
                        map.put("groupID",groupobj.get("groupID").toString());
                        map.put("groupName",groupobj.get("groupName").toString());
                        // Stored only so the crew dialog can show the leader next to the crew
                        // name.
                        map.put("leaderName",groupobj.get("leaderName").toString());
                        listGroup.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //显示班组选择
    private void showGroupDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择班组");
        final String[] items = new String[listGroup.size()];
        for(int i =0;i<listGroup.size();i++){
            HashMap<String, String> map = listGroup.get(i);
            // The label joins leader and crew with two spaces. For example, leader "A" and crew
            // "Team 1" give "A  Team 1".
            items[i] = map.get("leaderName") + "  " + map.get("groupName");
        }
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                text_group.setText(items[which]);
                String groupID = listGroup.get(which).get("groupID");
                //给该控件设置一个Tag
                text_group.setTag(groupID);
                //选择班组之后马上获取工人
                getWorker(Integer.valueOf(groupID));
                dialogGroup.dismiss();
            }
        });
        dialogGroup = builder.create();
        dialogGroup.show();
    }

    //通过班组获取工人
    private void getWorker(int groupID){
        String url = Const.host+"/App/Project/InOut.ashx?mode=workerPresent&groupID="+groupID;
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] data) {
                String result = new String(data);
                try {
                    JSONObject object = new JSONObject(result);
                    JSONArray worker =  object.getJSONArray("worker");
                    // Old checkboxes are removed first, so switching crews replaces the list
                    // rather than adding to it.
                    layout_name.removeAllViews();//删除layout_name下面的所有子空间
                    for(int i = 0;i<worker.length();i++){
                        JSONObject workerobj = worker.getJSONObject(i);
                        CheckBox checkBox = new CheckBox(WorkerOutActivity.this);
                        checkBox.setText(workerobj.getString("name"));
                        // The tag keeps the raw JSON value of "id"; submit() turns it into a
                        // string with toString().
                        checkBox.setTag(workerobj.get("id"));//设置tag为工人ID号
                        layout_name.addView(checkBox);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //日期组件
    private void showDatePickerDialog(Activity activity, int themeResId, final TextView textView) {
        // Today's year, month and day are formatted one by one and parsed back to ints, giving the
        // starting date for the picker.
        SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy", Locale.getDefault());
        String strYear = sdfYear.format(new Date(System.currentTimeMillis()));
        SimpleDateFormat sdfMonth = new SimpleDateFormat("MM", Locale.getDefault());
        String strMonth = sdfMonth.format(new Date(System.currentTimeMillis()));
        SimpleDateFormat sdfDay = new SimpleDateFormat("dd", Locale.getDefault());
        String strDay = sdfDay.format(new Date(System.currentTimeMillis()));
        // 直接创建一个DatePickerDialog对话框实例，并将它显示出来
        int year = Integer.valueOf(strYear);
        int month = Integer.valueOf(strMonth);
        int day = Integer.valueOf(strDay);
        // DatePickerDialog counts months from zero, so the 1–12 value from "MM" is lowered by one.
        // For example, March gives "03", then 3, then index 2.
        DatePickerDialog dpd = new DatePickerDialog(activity, themeResId,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    // onDateSet方法会在用户选择完日期点击确定后触发
                    public void onDateSet(DatePicker view, int year,
                                          int month, int day) {
                        // The zero-based month is raised back by one, and no zero padding is
                        // added. For example, year Y, month index 2 and day 5 give "Y-3-5".
                        String date = String.valueOf(year) + "-"+ String.valueOf(month + 1) + "-"
                                + String.valueOf(day);
                        textView.setText(date);
                    }
                }, year, month - 1, day);
        dpd.show();
    }

    //提交退场
    private void submit(){
        String url = Const.host+"/App/Project/InOut.ashx?mode=workerOutUpdate";
        HashMap<String ,String> params = new HashMap<>();
        // The tags come from the pick handlers or from auto-fill. The company tag is never sent;
        // only the project and crew IDs go to the server.
        params.put("projectID",text_project.getTag().toString());//项目ID
        params.put("groupID",text_group.getTag().toString());//班组ID
        params.put("outDate",text_out_date.getText().toString());//退场时间
        //遍历组件（CheckBox）
        int count = layout_name.getChildCount();
        StringBuilder builder = new StringBuilder();
        for(int i = 0;i<count;i++){
            CheckBox checkBox = (CheckBox) layout_name.getChildAt(i);
            if(checkBox.isChecked()){
                builder.append(checkBox.getTag().toString());//得到被勾选的Tag标签
                builder.append(",");//加上逗号
            }
        }

        // The loop leaves a trailing comma. For example, ticking workers 7 and 9 gives "7,9," and
        // then "7,9". With nothing ticked, an empty string is sent.
        if(builder.toString().endsWith(",")){
            //删除最后一个逗号
            builder.deleteCharAt(builder.length()-1);
        }
        params.put("workerIDs",builder.toString());//拼接成字符串
        // Empty file and key arrays make the upload send only the form fields in params.
        File[] files = new File[]{};
        String[] keys = new String[]{};
        // The form is hidden behind the progress view while the request runs.
        ViewUtil.showProgress(this,layout_root,progress,true);
        new HttpUtil().uploadFiles(this, url, files, keys, params, false, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String result) {
                // Only the exact reply "ok" counts as success and closes the screen. Any other
                // text is shown to the user as is.
                if(result.equals("ok")){
                    Toast.makeText(WorkerOutActivity.this, "提交成功。", Toast.LENGTH_SHORT).show();
                    finish();
                }else {
                    Toast.makeText(WorkerOutActivity.this, result, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
