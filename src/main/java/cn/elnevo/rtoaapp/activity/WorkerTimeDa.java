/*
 * Form for entering or editing the hours of every worker in one work group for one day. The list
 * screen opens it with mode insert or update, and any other mode makes it view-only. In insert
 * mode the first request loads the project's work groups; choosing one in the dialog fetches that
 * group's workers and builds one row per worker in layout_list. In update mode the first request
 * returns the record's workers, group name and date, which fill the form directly. Submit reads
 * every row back, posts them as a JSON array together with the date, and on an ok reply sets
 * result code 20 and closes.
 */
package cn.elnevo.rtoaapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkerTimeDa extends AppCompatActivity {

    private ConstraintLayout layout_root;
    private View progress;
    private LinearLayout layout_list;
    private TextView text_group_value;
    private TextView text_date_value;

    /**
     * Kept in a field so each group item's click handler can close the dialog it sits in.
     */
    private AlertDialog dialogGroup;

    /**
     * Record id, read only when mode is not insert; used for the selectTime request and the update
     * URL.
     */
    private String id;
    private String pid;
    private String mode;
    /**
     * Work groups from the insert-mode reply, each map holding groupID and groupName; the group
     * dialog is built from it.
     */
    private final List<HashMap<String,String>> listGroup=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_time_da);

        mode=getIntent().getStringExtra("mode");
        pid=getIntent().getStringExtra("projectID");

        // Insert asks for the project's groups; every other mode asks for the stored record by id.
        String url="";
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            if(mode.equals("insert")){
                actionBar.setTitle("添加民工工时");
                url=Const.host + "/App/Project/Worker.ashx?mode=workGroup&pid="+pid;
            }else{
                id=getIntent().getStringExtra("id");
                url=Const.host + "/App/Project/Worker.ashx?mode=selectTime&id="+id;
                if(mode.equals("update"))
                    actionBar.setTitle("修改民工工时");
                else
                    actionBar.setTitle("查看民工工时");
            }
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initView();
        getNetData(url);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId()==android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    private void initView(){
        progress=findViewById(R.id.progress);
        layout_root=findViewById(R.id.layout_root);
        layout_list=findViewById(R.id.layout_list);

        text_group_value=findViewById(R.id.text_group_value);
        text_date_value=findViewById(R.id.text_date_value);
        TextView text_date_more=findViewById(R.id.text_date_more);
        LinearLayout layout_button=findViewById(R.id.layout_button);

        Button button_submit=layout_button.findViewById(R.id.button_submit);
        Button button_del=layout_button.findViewById(R.id.button_del);

        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        // Only insert and update make the form editable. In any other mode no click listeners are
        // attached.
        if(mode.equals("insert")||mode.equals("update")){
            //mode=insert：打开班组窗口提示选择
            if(mode.equals("insert")){
                text_group_value.setOnClickListener(v -> {
                    //提示选择班组
                    showGroupDialog();
                });

                // Insert starts with today's date as yyyy-MM-dd, for example 2-digit month and
                // day; update takes the date from the server reply instead.
                SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String date=format.format(new Date(System.currentTimeMillis()));
                text_date_value.setText(date);
            }
            //点击日期
            text_date_value.setOnClickListener(new ButtonClick());
            text_date_more.setOnClickListener(new ButtonClick());
            text_date_more.setVisibility(View.VISIBLE);
            text_date_value.setTextColor(Color.parseColor("#499BF7"));

            //显示确认按钮，隐藏删除按钮
            layout_button.setVisibility(View.VISIBLE);
            // Delete is never offered here, so submit is the only action.
            button_del.setVisibility(View.GONE);
            button_submit.setOnClickListener(new ButtonClick());
        }
    }

    private void showGroupDialog(){
        @SuppressLint("InflateParams") View view=getLayoutInflater().inflate(R.layout.dialog_select,null);
        LinearLayout layout_select=view.findViewById(R.id.layout_select);

        // Each item's tag carries its groupID, so the click handler reads it without looking back
        // into listGroup.
        for(HashMap<String,String> map:listGroup){
            @SuppressLint("InflateParams") View viewItem=getLayoutInflater().inflate(R.layout.dialog_select_item,null);
            TextView textView=viewItem.findViewById(R.id.text_name);
            textView.setText(map.get("groupName"));
            textView.setTag(map.get("groupID"));
            textView.setOnClickListener(v -> {
                text_group_value.setText(textView.getText());
                String groupID=textView.getTag().toString();
                // submit checks this tag to know a group was chosen and puts it into the insert
                // URL.
                text_group_value.setTag(groupID);
                dialogGroup.dismiss();

                //选择班组后，获取所属民工列表，添加到layout_list中
                getWorker(groupID);
            });
            layout_select.addView(viewItem);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择班组");
        builder.setView(view);
        // Assigned before show, so the item handlers above, which only run on a later click, find
        // dialogGroup set.
        dialogGroup = builder.create();
        dialogGroup.show();
    }

    private void getWorker(String groupID){
        String url= Const.host + "/App/Project/Worker.ashx?mode=worker&groupID="+groupID;
        HttpUtil util=new HttpUtil();
        util.getNetData(this,url,bytes -> {
            String json=new String(bytes);
            try {
                JSONObject object=new JSONObject(json);
                // The reply is an object whose worker array lists the group's workers.
                JSONArray array=object.getJSONArray("worker");
                initLayoutList(array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void initLayoutList(JSONArray data){
        try {
            // Clears the earlier rows, so choosing another group replaces the worker list instead
            // of appending to it.
            layout_list.removeAllViews();
            for(int n=0;n<data.length();n++){
                //组装
                JSONObject jsonObject=data.getJSONObject(n);
                String workerID=jsonObject.getString("workerID");
                String name=jsonObject.getString("name");
                @SuppressLint("InflateParams") View viewItem=getLayoutInflater().inflate(R.layout.item_worker_time_da,null);
                TextView text_name=viewItem.findViewById(R.id.text_name);
                EditText edit_hour=viewItem.findViewById(R.id.edit_hour);
                EditText edit_minute=viewItem.findViewById(R.id.edit_minute);
                EditText edit_doWhat=viewItem.findViewById(R.id.edit_doWhat);

                // submit reads the workerID from the row view's tag; the edit fields carry the
                // same tag.
                viewItem.setTag(workerID);
                text_name.setText(name);
                edit_hour.setTag(workerID);
                edit_minute.setTag(workerID);
                edit_doWhat.setTag(workerID);

                // The stored record's modes prefill hour, minute and doWhat from the reply; insert
                // rows start empty.
                if(!mode.equals("insert")){
                    edit_hour.setText(jsonObject.getString("hour"));
                    edit_minute.setText(jsonObject.getString("minute"));
                    edit_doWhat.setText(jsonObject.getString("doWhat"));
                }

                layout_list.addView(viewItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getNetData(String url){
        HttpUtil util=new HttpUtil();
        util.getNetData(this,url,bytes -> {
            String data=new String(bytes);
            try {
                // Every mode expects a JSON object. A parse failure is only logged, and the
                // progress view stays up.
                JSONObject jsonObject=new JSONObject(data);
                readJSONObject(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void readJSONObject(JSONObject jsonObject){
        try {
            // Insert keeps the groups for the dialog; update and view build the worker rows and
            // show the stored group name and date.
            if(mode.equals("insert")) {
                JSONArray array=jsonObject.getJSONArray("group");
                listGroup.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);

                    HashMap<String, String> map = new HashMap<>();
                    map.put("groupID", object.get("groupID").toString());
                    map.put("groupName", object.get("groupName").toString());
                    listGroup.add(map);
                }
            }else{
                JSONArray array=jsonObject.getJSONArray("worker");
                initLayoutList(array);
                text_group_value.setText(jsonObject.getString("groupName"));
                text_date_value.setText(jsonObject.getString("doDate"));
            }

            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void submit() {
        // In insert mode the group tag stays null until a group is chosen in the dialog, and the
        // URL below needs it.
        if(mode.equals("insert")&&text_group_value.getTag()==null){
            Toast.makeText(WorkerTimeDa.this,"请选择班组",Toast.LENGTH_SHORT).show();
            return;
        }
        String url;
        // The mode is joined with Time: insert posts insertTime with pid and groupID, and update
        // posts updateTime with pid and the record id.
        if(mode.equals("insert"))
            url= Const.host + "/App/Project/Worker.ashx?mode="+mode+"Time&pid="+pid+"&groupID="+text_group_value.getTag().toString();
        else
            url= Const.host + "/App/Project/Worker.ashx?mode="+mode+"Time&pid="+pid+"&id="+id;

        //组装表
        HashMap<String,String> map=new HashMap<>();
        JSONArray array=new JSONArray();
        // Builds one JSON object per worker row, in screen order. Values are the raw field text,
        // empty strings included, with no numeric check.
        for(int i=0;i<layout_list.getChildCount();i++) {
            View view=layout_list.getChildAt(i);
            try {
                EditText edit_hour=view.findViewById(R.id.edit_hour);
                EditText edit_minute=view.findViewById(R.id.edit_minute);
                EditText edit_doWhat=view.findViewById(R.id.edit_doWhat);

                JSONObject object=new JSONObject();
                object.put("workerID",view.getTag().toString());
                object.put("hour",edit_hour.getText().toString());
                object.put("minute",edit_minute.getText().toString());
                object.put("doWhat",edit_doWhat.getText().toString());
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The form carries two fields: worker, the whole array as one JSON string, and doDate,
        // exactly as shown on screen.
        map.put("worker",array.toString());
        map.put("doDate",text_date_value.getText().toString());

        //提交表
        new HttpUtil().postNetData(WorkerTimeDa.this,url ,map,result->{
            if(result.equals("ok")){
                Toast.makeText(WorkerTimeDa.this,"提交成功。",Toast.LENGTH_SHORT).show();
                setResult(Const.SUBMIT_OK,new Intent());
                finish();
            }else
                Toast.makeText(WorkerTimeDa.this,result,Toast.LENGTH_LONG).show();
        });
    }

    /**
     * 日期选择及提交点击事件
     */
    private class ButtonClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // One listener class serves the date text, its arrow and the submit button, told apart
            // by view id. The date views call DialogUtil.showDateDialog with text_date_value, 3
            // and an empty callback.
            if (v.getId() == R.id.text_date_value || v.getId() == R.id.text_date_more) {
                DialogUtil.showDateDialog(WorkerTimeDa.this, text_date_value, 3,
                        () -> {});
            } else if (v.getId() == R.id.button_submit) {
                submit();
            }
        }
    }

}
