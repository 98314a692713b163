/*
 * Loads one record of a type chosen by the caller from the FactorEdit.ashx endpoint and shows only
 * the matching block of edit fields. The record is then either saved or deleted through the same
 * endpoint. onCreate runs initView before getNetData, so the views and button listeners exist
 * before the reply fills them. getNetData stores the intent's searchType and id in fields, and
 * submit and delete reuse those fields to build their own URLs. Each of the five type strings maps
 * to one layout block and a fixed set of JSON keys, which readJSONObject and submit use alike. A
 * reply of exactly "ok" closes the screen; any other reply text is shown in a toast.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FactorEditActivity extends AppCompatActivity {

    /**
     * Swapped with layout_root: this is shown while a request runs and hidden once the form can be
     * shown.
     */
    private View progress;
    /**
     * Parent of all five type blocks; it stays hidden until a reply has been read.
     */
    private LinearLayout layout_root;
    /**
     * Of the five blocks, readJSONObject sets only the one matching searchType visible.
     */
    private LinearLayout layout_unit;
    private LinearLayout layout_worker_group;
    private LinearLayout layout_machine_group;
    private LinearLayout layout_worker;
    private LinearLayout layout_machine;
    private EditText edit_unit_name;
    private EditText edit_worker_group_name;
    private EditText edit_worker_leader_name;
    private EditText edit_worker_leader_idNumber;
    private EditText edit_worker_leader_phone;
    private EditText edit_machine_leader_name;
    private EditText edit_machine_leader_phone;
    private EditText edit_worker_name;
    private EditText edit_worker_idNumber;
    private EditText edit_worker_phone;
    private EditText edit_machine_name;
    private EditText edit_machine_model;
    private EditText edit_machine_number;
    /**
     * Read from the intent in getNetData; the switch cases expect "unit", "workerGroup",
     * "machineGroup", "worker" or "machine".
     */
    private String searchType;
    /**
     * Record key taken from the intent, reused unchanged in the select, update and delete URLs.
     */
    private String id;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factor_edit);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("修改人机内容");
            actionBar.setHomeButtonEnabled(true);//Home按钮是否可用
            actionBar.setDisplayHomeAsUpEnabled(true);//是否显示回退箭头
        }
        // getNetData touches layout_root and progress, so the views must be looked up first.
        initView();
        getNetData();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // This local id shadows the record id field inside this method only.
        int id = item.getItemId();
        // The up arrow just closes this screen, and the item is still passed on to super.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //初始化UI settings
    private void initView() {
        progress = findViewById(R.id.progress);

        layout_root = findViewById(R.id.layout_root);
        layout_unit = findViewById(R.id.layout_unit);
        layout_worker_group = findViewById(R.id.layout_worker_group);
        layout_machine_group = findViewById(R.id.layout_machine_group);
        layout_worker = findViewById(R.id.layout_worker);
        layout_machine = findViewById(R.id.layout_machine);

        edit_unit_name = findViewById(R.id.edit_unit_name);
        edit_worker_group_name = findViewById(R.id.edit_worker_group_name);
        edit_worker_leader_name = findViewById(R.id.edit_worker_leader_name);
        edit_worker_leader_idNumber = findViewById(R.id.edit_worker_leader_idNumber);
        edit_worker_leader_phone = findViewById(R.id.edit_worker_leader_phone);
        edit_machine_leader_name = findViewById(R.id.edit_machine_leader_name);
        edit_machine_leader_phone = findViewById(R.id.edit_machine_leader_phone);
        edit_worker_name = findViewById(R.id.edit_worker_name);
        edit_worker_idNumber = findViewById(R.id.edit_worker_idNumber);
        edit_worker_phone = findViewById(R.id.edit_worker_phone);
        edit_machine_name = findViewById(R.id.edit_machine_name);
        edit_machine_model = findViewById(R.id.edit_machine_model);
        edit_machine_number = findViewById(R.id.edit_machine_number);


        Button button_submit = findViewById(R.id.button_submit);
        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        Button button_del = findViewById(R.id.button_del);
        button_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting asks for confirmation first; only the positive button leads to
                // delete().
                new AlertDialog.Builder(FactorEditActivity.this)
                        .setTitle("警告：")
                        .setMessage("您选择了删除，该条记录将被删除，请再次确认！")
                        .setPositiveButton("是，删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog click already arrives on the main thread, so
                                // runOnUiThread runs delete at once.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        delete();
                                    }
                                });
                            }
                        })
                        .setNegativeButton("否，我点错了", new DialogInterface.OnClickListener() {
                            // Empty handler: the dialog closes itself and nothing is sent.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }
        });
    }

    //从网络获取数据
    private void getNetData() {
        // The form stays hidden behind the progress view until readJSONObject has filled it.
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        // Both extras are kept in fields because submit and delete build their URLs from them
        // later.
        searchType = getIntent().getStringExtra("searchType");
        id = getIntent().getStringExtra("id");

        // Values go in unencoded; for searchType "worker" and id "15" the query ends
        // "mode=select&searchType=worker&id=15".
        String url = Const.host + "/App/Project/FactorEdit.ashx?mode=select&searchType=" + searchType + "&id=" + id;
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] data) {
                // Decoded with the platform default charset.
                String result = new String(data);
                try {
                    JSONObject resultObj = new JSONObject(result);
                    // A reply that is not a JSON object is only logged here.
                    readJSONObject(resultObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void readJSONObject(JSONObject resultObj) {
        try {
            // A type that matches no case shows no block, yet the empty form is still revealed
            // below.
            switch (searchType) {
                case "unit": {
                    layout_unit.setVisibility(View.VISIBLE);
                    // getString throws JSONException when a key is absent, which jumps to the
                    // catch and skips the two visibility lines at the end.
                    edit_unit_name.setText(resultObj.getString("unitName"));
                    break;
                }
                case "workerGroup": {//工人班组
                    layout_worker_group.setVisibility(View.VISIBLE);
                    edit_worker_group_name.setText(resultObj.getString("groupName"));
                    edit_worker_leader_name.setText(resultObj.getString("leaderName"));
                    edit_worker_leader_idNumber.setText(resultObj.getString("leaderIDNumber"));
                    edit_worker_leader_phone.setText(resultObj.getString("leaderPhone"));
                    break;
                }
                case "machineGroup": {//机械班组
                    layout_machine_group.setVisibility(View.VISIBLE);
                    // Same key names as the workerGroup case, but written into the machine leader
                    // fields.
                    edit_machine_leader_name.setText(resultObj.getString("leaderName"));
                    edit_machine_leader_phone.setText(resultObj.getString("leaderPhone"));
                    break;
                }
                case "worker": {//工人
                    layout_worker.setVisibility(View.VISIBLE);
                    edit_worker_name.setText(resultObj.getString("name"));
                    edit_worker_idNumber.setText(resultObj.getString("idNumber"));
                    edit_worker_phone.setText(resultObj.getString("phone"));
                    break;
                }
                case "machine": {//机械数据
                    layout_machine.setVisibility(View.VISIBLE);
                    edit_machine_name.setText(resultObj.getString("machineName"));
                    edit_machine_model.setText(resultObj.getString("machineModel"));
                    edit_machine_number.setText(resultObj.getString("machineNumber"));
                    break;
                }
            }
            // Reached only after every key of the chosen case was read.
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void submit() {
        // Same searchType and id as the select request, with mode=update.
        String url = Const.host + "/App/Project/FactorEdit.ashx?mode=update&searchType=" + searchType + "&id=" + id;

        // Keys per type mirror those read in readJSONObject, so the server gets back the names it
        // sent.
        HashMap<String, String> pars = new HashMap<>();

        // An unknown type leaves pars empty, and the request is still sent.
        switch (searchType) {
            case "unit": {
                pars.put("unitName", edit_unit_name.getText().toString());
                break;
            }
            case "workerGroup": {//工人班组
                pars.put("groupName", edit_worker_group_name.getText().toString());
                pars.put("leaderName", edit_worker_leader_name.getText().toString());
                pars.put("leaderIDNumber", edit_worker_leader_idNumber.getText().toString());
                pars.put("leaderPhone", edit_worker_leader_phone.getText().toString());
                break;
            }
            case "machineGroup": {//机械班组
                pars.put("leaderName", edit_machine_leader_name.getText().toString());
                pars.put("leaderPhone", edit_machine_leader_phone.getText().toString());
                break;
            }
            case "worker": {//工人
                pars.put("name", edit_worker_name.getText().toString());
                pars.put("idNumber", edit_worker_idNumber.getText().toString());
                pars.put("phone", edit_worker_phone.getText().toString());
                break;
            }
            case "machine": {//机械数据
                pars.put("machineName", edit_machine_name.getText().toString());
                pars.put("machineModel", edit_machine_model.getText().toString());
                pars.put("machineNumber", edit_machine_number.getText().toString());
                break;
            }
        }
        // Empty arrays: the request carries only the form fields, no files.
        File[] files = new File[0];
        String[] fileNames = new String[0];
        // The form is hidden while the request runs. On a non-"ok" reply uploadFiles has shown it
        // again and a toast shows the server text.
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        new HttpUtil().uploadFiles(FactorEditActivity.this, url, files, fileNames, pars, false, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String result) {
                // Exact match only; "OK" or "ok" followed by a newline falls to the else branch.
                if (result.equals("ok")) {
                    Toast.makeText(FactorEditActivity.this, "提交成功。", Toast.LENGTH_SHORT).show();
                    // Success closes the editor and returns to the previous screen.
                    finish();
                } else {
                    Toast.makeText(FactorEditActivity.this, result, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void delete() {
        // Uses mode=delete with the stored type and id; unlike submit, the form stays visible
        // while this request runs.
        String url = Const.host + "/App/Project/FactorEdit.ashx?mode=delete&searchType=" + searchType + "&id=" + id;
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] data) {
                String result = new String(data);
                // The same exact "ok" rule as in submit decides success.
                if (result.equals("ok")) {
                    Toast.makeText(FactorEditActivity.this, "删除成功。", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(FactorEditActivity.this, result, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
