/*
 * Shows one machine check for a project in one of three modes read from the launching intent:
 * insert, update or show. Once the views are wired, getNetData sends a query built from the shown
 * date, the rental company tag and the machine owner tag. readJSONObject then rebuilds the company
 * and owner choice lists and the machine rows from the reply. Each machine row adds a
 * CheckMachineItem to listMachine, and its check box writes back into that list, so submit and
 * delete send whatever listMachine holds at that moment. Picking a company, owner or date re-runs
 * the query and replaces everything shown; a successful save or delete returns result code 20 and
 * closes the screen.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.bean.CheckMachineItem;
import cn.elnevo.rtoaapp.bean.CheckWorkerItem;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IOUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FactorCheckDetailActivity extends AppCompatActivity {
    private ConstraintLayout layout_root;
    private View progress;//读取动画
    private LinearLayout layout_list;//核查列表
    private TextView text_unit_value;//机械租赁公司名称的tag是unit
    private TextView text_group_value;//机长的tag是group
    private TextView text_date_value;//日期
    private TextView text_date_more;
    private TextView text_check_name_value;
    /**
     * Read only through mode.equals(...), so the launching intent has to supply it. For the title,
     * any value other than insert or update is treated as show.
     */
    private String mode;//窗口模式，有3种：insert,update,show;
    /**
     * Kept as fields so that an item's click listener can dismiss the dialog it sits in. A new
     * dialog replaces the field each time one is opened.
     */
    private AlertDialog dialogUnit, dialogGroup;
    private final ArrayList<CheckWorkerItem> listWorker = new ArrayList<>();//核查人员
    /**
     * Mirrors the machine rows now on screen. It is cleared and refilled on every load, and it is
     * the only source of what submit and delete post.
     */
    private final ArrayList<CheckMachineItem> listMachine = new ArrayList<>();//核查机械
    /**
     * Each map holds unitID and unitName, the choices offered by showUnitDialog; it is rebuilt
     * from every server reply.
     */
    private final ArrayList<HashMap<String,String>> listUnit = new ArrayList<>();//公司名称
    /**
     * Each map holds groupID and groupName, the choices offered by showGroupDialog; it is rebuilt
     * from every server reply.
     */
    private final ArrayList<HashMap<String,String>> listGroup = new ArrayList<>();//机长
    /**
     * Project id taken from the intent and sent with every query, save and delete.
     */
    private String pid;
    private ConstraintLayout layout_worker,layout_machine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factor_check_detail);

        mode = this.getIntent().getStringExtra("mode");
        pid = this.getIntent().getStringExtra("projectID");

        ActionBar actionBar = getSupportActionBar();
        if(null != actionBar){
            if(mode.equals("insert")){
                actionBar.setTitle("添加机械核查");
            }else if(mode.equals("update")){
                actionBar.setTitle("修改机械核查");
            }else{
                actionBar.setTitle("查看机械核查");
            }
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // initView has to run first, because getNetData reads the date text and the unit and group
        // view tags found there.
        initView();
        getNetData();//获取组件的数据
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /*左上角返回键的判断*/
        if(item.getItemId() == android.R.id.home){
            // The screen finishes on the up arrow, and the item is still handed on to the
            // superclass, whose result is returned.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView(){
        //根据传递过来的参数设置标头
        String title = this.getIntent().getStringExtra("project");
        TextView text_project = findViewById(R.id.text_project);
        text_project.setText(title);

        progress = this.findViewById(R.id.progress);
        layout_root = this.findViewById(R.id.layout_root);
        layout_list = this.findViewById(R.id.layout_list);//核查内容

        layout_worker = this.findViewById(R.id.layout_worker);
        layout_machine = this.findViewById(R.id.layout_machine);

        text_unit_value = this.findViewById(R.id.text_unit_value);
        text_group_value = this.findViewById(R.id.text_group_value);
        text_date_value = this.findViewById(R.id.text_date_value);
        text_date_more = this.findViewById(R.id.text_date_more);
        text_check_name_value = this.findViewById(R.id.text_check_name_value);
        //tag for unit
        text_unit_value.setOnClickListener(view -> showUnitDialog());
        //tag for group
        text_group_value.setOnClickListener(view -> showGroupDialog());


        LinearLayout layout_button = this.findViewById(R.id.layout_button);
        Button button_submit = layout_button.findViewById(R.id.button_submit);
        Button button_del = layout_button.findViewById(R.id.button_del);

        // In show mode only the passed date is displayed. No date picker, submit or delete
        // listener is attached, and machine check boxes are disabled later in getView_Machine.
        if(mode.equals("show")){
            String date = getIntent().getStringExtra("checkDate");
            text_date_value.setText(date);
        }else if(mode.equals("insert")){
            // A new check starts on today's date, formatted as a four-digit year, month and day
            // joined by hyphens. This is the checkDate value that getNetData and submit later
            // send.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String date = sdf.format(new Date(System.currentTimeMillis()));
            text_date_value.setText(date);
            // Only insert mode makes the date editable; the date text and the "more" text both
            // open the same picker.
            text_date_value.setOnClickListener(new DateClick());
            text_date_more.setOnClickListener(new DateClick());
            text_date_more.setVisibility(View.VISIBLE);
            text_date_value.setTextColor(Color.parseColor("#499BF7"));
            layout_button.setVisibility(View.VISIBLE);//显示按钮部分
            // Delete is hidden here because an insert has no saved record yet.
            button_del.setVisibility(View.GONE);
            button_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submit();
                }
            });
        } else if(mode.equals("update")){
            // In update mode the date comes from the intent and is not made clickable. Submit and
            // delete both put this date into their URLs together with pid.
            String date = getIntent().getStringExtra("checkDate");
            text_date_value.setText(date);

            layout_button.setVisibility(View.VISIBLE);
            button_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Delete runs only from the positive button of this confirmation; the negative
                    // button just closes the dialog.
                    new AlertDialog.Builder(FactorCheckDetailActivity.this)
                            .setTitle("警告：")
                            .setMessage("您选择了删除，请再次确认！")
                            .setPositiveButton("是，删除",(dialogInterface,i)->
                                    FactorCheckDetailActivity.this.runOnUiThread(FactorCheckDetailActivity.this::delete)
                            ).setNegativeButton("否，我点错了",(dialogInterface,i)->{}).show();
                }
            });
            button_submit.setOnClickListener(view -> submit());
        }
    }

    //显示机械公司名称的dialog
    private void showUnitDialog(){
        // A fresh dialog is built on every click from the current listUnit. An empty list gives a
        // dialog holding only its title.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_select,null);
        LinearLayout layout_select = view.findViewById(R.id.layout_select);

        for(HashMap<String,String> map : listUnit){
            View item = LayoutInflater.from(this).inflate(R.layout.dialog_select_item, layout_select,false);
            TextView text_name = item.findViewById(R.id.text_name);
            text_name.setText(map.get("unitName"));
            text_name.setTag(map.get("unitID"));
            text_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The label shows the company name, while the tag carries its unitID for the
                    // next query.
                    FactorCheckDetailActivity.this.text_unit_value.setText(text_name.getText());
                    FactorCheckDetailActivity.this.text_unit_value.setTag(text_name.getTag());
                    // The owner choice is reset to the prompt with tag "0", so the reload below
                    // sends the new company with groupID=0.
                    FactorCheckDetailActivity.this.text_group_value.setText("请选择 > ");
                    FactorCheckDetailActivity.this.text_group_value.setTag("0");
                    // The dialog is dismissed before reloading, and getNetData then rebuilds
                    // listUnit and listGroup from the new reply.
                    FactorCheckDetailActivity.this.dialogUnit.dismiss();
                    FactorCheckDetailActivity.this.getNetData();
                }
            });
            layout_select.addView(item);
        }


        AlertDialog.Builder dialog =  new AlertDialog.Builder(this);
        dialog.setTitle("请选择机械租赁公司");
        dialog.setView(view);
        dialogUnit = dialog.create();
        dialogUnit.show();
    }

    //机主的dialog
    private void showGroupDialog(){
        View view =  LayoutInflater.from(this).inflate(R.layout.dialog_select,null);
        LinearLayout layout_select = view.findViewById(R.id.layout_select);

        // Works like showUnitDialog, but choosing an owner keeps the selected company and only
        // replaces the group text and tag before reloading.
        for(HashMap<String,String> map : listGroup){
            View item =  LayoutInflater.from(this).inflate(R.layout.dialog_select_item,null);
            TextView text_name = item.findViewById(R.id.text_name);
            text_name.setText(map.get("groupName"));
            text_name.setTag(map.get("groupID"));
            text_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FactorCheckDetailActivity.this.text_group_value.setText(text_name.getText());
                    FactorCheckDetailActivity.this.text_group_value.setTag(text_name.getTag());
                    FactorCheckDetailActivity.this.dialogGroup.dismiss();
                    FactorCheckDetailActivity.this.getNetData();
                }
            });
            layout_select.addView(item);
        }

        AlertDialog.Builder dialog =  new AlertDialog.Builder(this);
        dialog.setTitle("请选择机主");
        dialog.setView(view);
        dialogGroup = dialog.create();
        dialogGroup.show();
    }

    //日期更改之后联网更新内容
    private class DateClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // getNetData is passed as the callback, so choosing a new date reloads the company,
            // owner and machine data for that date.
            DialogUtil.showDateDialog(FactorCheckDetailActivity.this, text_date_value,3, () -> getNetData());
        }
    }

    //联网获取核查人员和机械
    private void getNetData(){
        //查询内容有：日期、机械公司、机长

        String checkDate = text_date_value.getText().toString();
        // The view texts show names, while the tags hold the ids sent to the server. Both tags are
        // read with toString, so they must be set before the first load.
        String unitID = text_unit_value.getTag().toString();
        String groupID = text_group_value.getTag().toString();

        // For example, with unit tag 5 and group tag 0 the query ends in "&unitID=5&groupID=0".
        // The values are joined in as they stand.
        String urlStr = Const.host+"/App/Project/ProjectFactor.ashx?mode=machineCheck" +
                "&checkDate=" + checkDate +
                "&pid=" + pid +
                "&unitID="+unitID +
                "&groupID="+groupID;

        new HttpUtil().getNetData(this, urlStr, (byte[] byte_data) -> {
            // The reply bytes are decoded with the platform default charset. A parse failure is
            // only printed, so the progress view stays as it was.
            String json_data = new String(byte_data);
            try {
                JSONObject obj = new JSONObject(json_data);
                readJSONObject(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    //解析核查数据，加载到界面上面
    private void readJSONObject(JSONObject obj){

        try {
            // Every list and every machine row is cleared first, so each reply replaces the screen
            // instead of appending to it.
            listUnit.clear();
            listGroup.clear();
            listWorker.clear();
            listMachine.clear();
            layout_list.removeAllViews();

            //核查的基本参数，核查日期，核查机械公司名称，核查机长
            JSONArray units = obj.getJSONArray("unit");
            JSONArray groups = obj.getJSONArray("group");
            JSONArray machines = obj.getJSONArray("machine");

            // A new check shows the checker name saved locally under "name"; update and show take
            // checkName from the reply instead.
            if(mode.equals("insert")){
                text_check_name_value.setText(IOUtil.getData(FactorCheckDetailActivity.this,"name"));

            }else{
                String checkName = obj.getString("checkName");//名字
                text_check_name_value.setText(checkName);
            }

            //解析机械公司
            for (int i = 0; i < units.length(); i++) {
                JSONObject unit = units.getJSONObject(i);
                HashMap<String ,String> map = new HashMap<>();
                map.put("unitID",unit.getString("unitID"));
                map.put("unitName",unit.getString("unitName"));
                listUnit.add(map);
            }

            //解析机长
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                HashMap<String,String> map = new HashMap<>();
                map.put("groupID",group.getString("groupID"));
                map.put("groupName",group.getString("groupName"));
                listGroup.add(map);
            }

            //解析机械
            for(int i = 0; i < machines.length(); i++){
                JSONObject machine = machines.getJSONObject(i);
                // getView_Machine also appends to listMachine, so the list order matches the row
                // order in layout_list.
                layout_list.addView(getView_Machine(machine));
            }


            // The content appears only after every array has parsed without an exception.
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //创建人员的view
    private View getView_Worker(JSONObject obj){
        View view = LayoutInflater.from(this).inflate(R.layout.check_worker_item,null);
        try {
            CheckWorkerItem worker = new CheckWorkerItem();
            worker.setWorkerID(obj.getString("workerID"));
            worker.setName(obj.getString("name"));
            worker.setIsIn(obj.getBoolean("isIn"));
            listWorker.add(worker);//将item添加到列表中

            //将内容加载到item中
            TextView text_name = view.findViewById(R.id.text_name);
            CheckBox check_is_in = view.findViewById(R.id.check_is_in);
            text_name.setText(worker.getName());
            check_is_in.setChecked(worker.getIsIn());
            check_is_in.setTag(worker.getWorkerID());

            if(mode.equals("show")){
                //如果是查询模式，点击无效，不能勾选
                check_is_in.setEnabled(false);
            }else{
                check_is_in.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String workerID = check_is_in.getTag().toString();
                        for(CheckWorkerItem item : listWorker){
                            if(item.getWorkerID().equals(workerID)){
                                item.setIsIn(check_is_in.isChecked());
                            }
                        }
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    //创建机械item
    private View getView_Machine(JSONObject obj){
        // Builds one machine row and records it in listMachine as a side effect. A JSON error
        // leaves the row partly filled and may leave the item out of the list, but the view is
        // still returned and added.
        View view = LayoutInflater.from(this).inflate(R.layout.check_machine_item,null);
        try {
            CheckMachineItem machine = new CheckMachineItem();
            machine.setMachineID(obj.getString("machineID"));
            machine.setMachineName(obj.getString("machineName"));
            machine.setMachineModel(obj.getString("machineModel"));
            machine.setMachineNumber(obj.getString("machineNumber"));
            // getBoolean throws when isIn is missing, which skips the add below.
            machine.setIsIn(obj.getBoolean("isIn"));
            listMachine.add(machine);

            //加载数值
            TextView text_machine_name = view.findViewById(R.id.text_machine_name);
            TextView text_machine_model = view.findViewById(R.id.text_machine_model);
            TextView text_machine_number = view.findViewById(R.id.text_machine_number);
            CheckBox check_is_in = view.findViewById(R.id.check_is_in);

            text_machine_name.setText(machine.getMachineName());
            text_machine_model.setText(machine.getMachineModel());
            text_machine_number.setText(machine.getMachineNumber());
            check_is_in.setChecked(machine.getIsIn());
            // The tag carries the machine id, so the click listener can find the matching item
            // without holding a reference to it.
            check_is_in.setTag(machine.getMachineID());

            // Show mode disables the box; update and insert attach a listener, and any other mode
            // leaves the box clickable but unsynced.
            if(mode.equals("show")){
                check_is_in.setEnabled(false);
            }else if(mode.equals("update") || mode.equals("insert")){
                check_is_in.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Every item with this id is updated, so duplicate ids in the reply all
                        // take the new checked state.
                        String machineID = check_is_in.getTag().toString();
                        for(CheckMachineItem item : listMachine){
                            if(item.getMachineID().equals(machineID)){
                                item.setIsIn(check_is_in.isChecked());
                            }
                        }
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    //后台提交数据
    private void submit(){

        // The date on screen is the key sent along with pid and checkType=machine.
        String date = text_date_value.getText().toString();

        String url = Const.host + "/App/Project/ProjectFactor.ashx?mode=saveCheck" +
                "&pid=" + pid +
                "&checkDate=" + date +
                "&checkType=machine";

        HashMap<String, String> params = new HashMap<>();

        //组装CheckMachineItem
        JSONArray machine_array = new JSONArray();
        try {
            // Each entry carries only machineID and isIn, for example
            // [{"machineID":"7","isIn":true}].
            for(CheckMachineItem item : listMachine){
                JSONObject obj = new JSONObject();
                obj.put("machineID",item.getMachineID());
                obj.put("isIn",item.getIsIn());
                machine_array.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no machines loaded nothing is posted, and the user is told there are no machines
        // that day.
        if(machine_array.length() == 0){
            Toast.makeText(this,"当天没有机械！",Toast.LENGTH_LONG).show();
            return;
        }

        // The whole array is sent as a single form field named check.
        params.put("check",machine_array.toString());//核查内容


        new HttpUtil().postNetData(FactorCheckDetailActivity.this, url, params, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String result) {
                // Only the exact reply "ok" counts as success; any other text is shown to the user
                // as the error message.
                if (result.equals("ok")) {
                    Toast.makeText(FactorCheckDetailActivity.this, "提交成功。", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // Result code 20 tells the calling screen that the data changed.
                    FactorCheckDetailActivity.this.setResult(Const.SUBMIT_OK,intent);
                    FactorCheckDetailActivity.this.finish();
                } else {
                    Toast.makeText(FactorCheckDetailActivity.this, result, Toast.LENGTH_LONG).show();
                }
            }
        });

    }


    //删除数据
    private void delete(){

        String date = text_date_value.getText().toString();

        String url = Const.host + "/App/Project/ProjectFactor.ashx?mode=deleteCheck" +
                "&pid=" + pid +
                "&checkDate=" + date +
                "&checkType=machine";

        HashMap<String, String> params = new HashMap<>();

        //组装CheckMachineItem
        JSONArray machine_array = new JSONArray();
        // Only machine ids are sent, without isIn. Unlike submit there is no empty check, so with
        // no rows this posts "[]".
        try {
            for(CheckMachineItem item : listMachine){
                JSONObject obj = new JSONObject();
                obj.put("machineID",item.getMachineID());
                machine_array.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("check",machine_array.toString());//核查内容


        new HttpUtil().postNetData(FactorCheckDetailActivity.this, url, params, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String result) {
                // Success is judged the same way as in submit, by the exact reply "ok", and it
                // also returns result code 20.
                if (result.equals("ok")) {
                    Toast.makeText(FactorCheckDetailActivity.this, "删除成功。", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    FactorCheckDetailActivity.this.setResult(Const.SUBMIT_OK,intent);
                    FactorCheckDetailActivity.this.finish();
                } else {
                    Toast.makeText(FactorCheckDetailActivity.this, result, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
