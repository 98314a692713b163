/*
 * Edits one day's machine shift entry in three modes taken from the "mode" extra: "insert",
 * "update", or any other value, which only displays the record. onCreate picks the first request:
 * the work groups of the project for insert, or the saved record for the other modes.
 * readJSONObject then fills listGroup or builds the machine rows. In insert mode choosing a group
 * in showGroupDialog fetches that group's machines through getMachine, and initLayoutList replaces
 * the rows with them. submit collects hour, minute and task text from every row into a JSON array,
 * posts it with the date, and on an "ok" reply returns result 20 so the list reloads.
 */
package cn.elnevo.rtoaapp.activity;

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

public class MachineTimeDa extends AppCompatActivity {
    
    private View progress;
    /**
     * Decides which request onCreate sends, which controls initView makes active, how
     * readJSONObject reads the reply, and the endpoint name used in submit.
     */
    private String mode;
    private String pid;
    /**
     * Set only when mode is not "insert"; it is then used both to load the record and in the
     * update URL.
     */
    private String id;
    /**
     * Its tag holds the groupID chosen in showGroupDialog, and submit reads that tag in insert
     * mode.
     */
    private TextView text_group_value;
    private TextView text_date_value;
    /**
     * Filled only in insert mode from the "group" array; each map holds groupID and groupName and
     * becomes one choice in the group dialog.
     */
    private final List<HashMap<String, String>> listGroup = new ArrayList<>();
    /**
     * Kept as a field so the row click listeners built before the dialog is created can dismiss it
     * later.
     */
    private AlertDialog dialogGroup;
    private ConstraintLayout layout_root;
    private LinearLayout layout_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_time_da);
        
        mode = getIntent().getStringExtra("mode");
        pid = getIntent().getStringExtra("projectID");
        
        // The request URL is set only inside the action bar block together with the title, because
        // both depend on mode.
        String url = "";
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String modeStr;
            if (mode.equals("insert")) {
                modeStr = "添加机械台班";
                url = Const.host + "/App/Project/Machine.ashx?mode=workGroup&pid=" + pid;
            } else {
                id = getIntent().getStringExtra("id");
                url = Const.host + "/App/Project/Machine.ashx?mode=selectTime&id=" + id;
                if (mode.equals("update")) {
                    modeStr = "修改机械台班";
                } else {
                    modeStr = "查看机械台班";
                }
            }
            actionBar.setTitle(modeStr);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initView();
        getNetData(url);
    }
    
    // region 菜单

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // endregion

    // region 自定义方法

    private void initView() {
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        layout_list = findViewById(R.id.layout_list);
        
        ConstraintLayout layout_worker = findViewById(R.id.layout_worker);
        text_group_value = findViewById(R.id.text_group_value);
        text_date_value = findViewById(R.id.text_date_value);
        TextView text_date_more = findViewById(R.id.text_date_more);
        LinearLayout layout_button = findViewById(R.id.layout_button);
        Button button_submit = layout_button.findViewById(R.id.button_submit);
        Button button_del = layout_button.findViewById(R.id.button_del);

        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        // In any other mode none of these listeners is attached and the button bar keeps its
        // layout visibility, so the form stays read-only.
        if (mode.equals("insert") || mode.equals("update")) {
            if (mode.equals("insert")) {
                text_group_value.setOnClickListener(view -> showGroupDialog());
                // Insert starts with today's date in yyyy-MM-dd form; update overwrites this field
                // with the saved doDate when the record arrives.
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
                text_date_value.setText(today);
            }
            // One button_click instance per view; its onClick decides what to do from the view ID.
            text_date_value.setOnClickListener(new button_click());
            text_date_more.setOnClickListener(new button_click());
            text_date_more.setVisibility(View.VISIBLE);
            text_date_value.setTextColor(Color.parseColor("#499BF7"));
            
            layout_button.setVisibility(View.VISIBLE);
            button_del.setVisibility(View.GONE);
            button_submit.setOnClickListener(new button_click());
        }
    }
    
    /**
     * Builds one clickable row per group in listGroup, so the dialog has no choices until the
     * workGroup reply has been read.
     */
    private void showGroupDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_select, null);
        LinearLayout layout_select = view.findViewById(R.id.layout_select);
        
        //单击成员项
        for (HashMap<String, String> map : listGroup) {
            View viewItem = getLayoutInflater().inflate(R.layout.dialog_select_item, null);

            TextView text_name = viewItem.findViewById(R.id.text_name);
            text_name.setText(map.get("groupName"));
            text_name.setTag(map.get("groupID"));
            text_name.setOnClickListener((v) -> {
                text_group_value.setText(text_name.getText());

                // The groupID travels from the list map through the row's tag to
                // text_group_value's tag, where submit reads it.
                String groupID = text_name.getTag().toString();
                text_group_value.setTag(groupID);
                
                dialogGroup.dismiss();
                
                // Choosing a group loads that group's machines, which replace any rows built for a
                // group chosen earlier.
                getMachine(groupID);
            });
            
            layout_select.addView(viewItem);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择机主");
        builder.setView(view);
        
        dialogGroup = builder.create();
        dialogGroup.show();
    }
    
    /**
     * The reply is a JSON object whose "machine" array goes to initLayoutList.
     */
    private void getMachine(String groupID) {
        String url = Const.host + "/App/Project/Machine.ashx?mode=machine&groupID=" + groupID;
        new HttpUtil().getNetData(this, url,
                bytes -> {
                    String result = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONArray jsonArray = jsonObject.getJSONArray("machine");
                        
                        initLayoutList(jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
    }
    
    private void initLayoutList(JSONArray jsonArray) {
        try {
            // All old rows are removed first, so picking a different group replaces the machine
            // rows instead of adding to them.
            layout_list.removeAllViews();

            String machineID, machine;
            
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                machineID = jsonObject.getString("machineID");
                machine = jsonObject.getString("machine");
                View view = getLayoutInflater().inflate(R.layout.item_machine_time_da, null);
                
                TextView text_machine = view.findViewById(R.id.text_machine);
                EditText edit_hour = view.findViewById(R.id.edit_hour);
                EditText edit_minute = view.findViewById(R.id.edit_minute);
                EditText edit_doWhat = view.findViewById(R.id.edit_doWhat);
                
                // The machineID is stored on the row view and its edit fields; submit reads it
                // back from the row view's tag.
                view.setTag(machineID);
                text_machine.setText(machine);
                edit_hour.setTag(machineID);
                edit_minute.setTag(machineID);
                edit_doWhat.setTag(machineID);
                
                // The stored record's modes fill the fields from the reply; rows from getMachine in
                // insert mode start empty.
                if (!mode.equals("insert")) {
                    edit_hour.setText(jsonObject.getString("hour"));
                    edit_minute.setText(jsonObject.getString("minute"));
                    edit_doWhat.setText(jsonObject.getString("doWhat"));
                }

                layout_list.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void getNetData(String url) {
        new HttpUtil().getNetData(this, url,
                bytes -> {
                    String result = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        readJSONObject(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
    }
    
    /**
     * Insert mode reads only the "group" array; update and any other (view) mode read "machine",
     * "groupName" and "doDate".
     */
    private void readJSONObject(JSONObject jsonObject) {
        try {
            if (mode.equals("insert")) {
                JSONArray jsonArray = jsonObject.getJSONArray("group");
                // The list is cleared before filling, so a repeated reply does not list the same
                // groups twice.
                listGroup.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("groupID", item.get("groupID").toString());
                    map.put("groupName", item.get("groupName").toString());
                    listGroup.add(map);
                }
            } else {
                JSONArray jsonArray = jsonObject.getJSONArray("machine");
                initLayoutList(jsonArray);
                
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
        String url;
        // The endpoint name is the mode plus "Time", e.g. "insert" gives mode=insertTime and
        // "update" gives mode=updateTime. Insert identifies the entry by the chosen group, update
        // by the record id.
        if (mode.equals("insert")) {
            url = Const.host + "/App/Project/Machine.ashx?mode=" + mode + "Time&pid=" + pid
                    + "&groupID=" + text_group_value.getTag().toString();
        } else {
            url = Const.host + "/App/Project/Machine.ashx?mode=" + mode + "Time&pid=" + pid
                    + "&id=" + id;
        }
        
        HashMap<String, String> params = new HashMap<>();
        
        // 将各机械的台班依次放入数组
        JSONArray jsonArray = new JSONArray();
        
        // Each child of layout_list is one machine row from initLayoutList, so the array has one
        // object per machine in screen order.
        for (int i = 0; i < layout_list.getChildCount(); i++) {
            View view = layout_list.getChildAt(i);

            try {
                EditText edit_hour = view.findViewById(R.id.edit_hour);
                EditText edit_minute = view.findViewById(R.id.edit_minute);
                EditText edit_doWhat = view.findViewById(R.id.edit_doWhat);

                JSONObject item = new JSONObject();
                item.put("machineID", view.getTag().toString());
                item.put("hour", edit_hour.getText().toString());
                item.put("minute", edit_minute.getText().toString());
                item.put("doWhat", edit_doWhat.getText().toString());
                jsonArray.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        // The rows are posted as one JSON string in the "machine" field, alongside the date shown
        // in text_date_value.
        params.put("machine", jsonArray.toString());
        params.put("doDate", text_date_value.getText().toString());
        
        new HttpUtil().postNetData(this, url, params, (result) -> {
            if (result.equals("ok")) {
                Toast.makeText(MachineTimeDa.this, "提交成功。", Toast.LENGTH_SHORT).show();
                // Result code 20 is what MachineTime checks in onActivityResult before reloading
                // its list from page 0.
                setResult(Const.SUBMIT_OK, new Intent());
                finish();
            } else {
                Toast.makeText(MachineTimeDa.this, result, Toast.LENGTH_LONG).show();
            }
        });
    }
    

    // region 内部类

    // 自定义按钮点击类
    private class button_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Both date views open the same date dialog, which writes the chosen date into
            // text_date_value; the callback passed here does nothing.
            if (v.getId() == R.id.text_date_value || v.getId() == R.id.text_date_more) {
                DialogUtil.showDateDialog(MachineTimeDa.this, text_date_value, 3,
                        () -> {
                        });
            } else if (v.getId() == R.id.button_submit) {
                submit();
            }
        }
    }

    // endregion


}
