/*
 * Drives a form for taking machines out of a project. It loads projects from the server, lets the
 * user pick a project, rental company, owner and exit date, and posts the checked machines. Each
 * choice feeds the next: picking a project fetches its companies into listUnit, picking a company
 * fetches its owners into listGroup, and picking an owner fetches that owner's machines as check
 * boxes in layout_machine. The three lists, plus the view tags holding the chosen IDs, are the
 * state shared by the dialogs, the network callbacks and submit.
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
 * 机械退场
 */

public class MachineOutActivity extends AppCompatActivity {
    /**
     * Shown while data loads; readJSONObject hides it and reveals layout_root once the initial
     * data has parsed.
     */
    private View progress;//进度条
    private LinearLayout layout_root;//根布局

    /**
     * Filled by getMachine with one CheckBox per machine, and read back by submit to collect the
     * ticked IDs.
     */
    private LinearLayout layout_machine;//机械
    /**
     * These text fields show the chosen name and carry the chosen ID in their tag; the text "请选择 >
     * " marks a field with no choice yet, which the submit check relies on.
     */
    private TextView text_project;//项目
    private TextView text_unit;//租赁公司
    private TextView text_group;//机主
    private TextView text_out_date;//退场日期

    /**
     * Each map holds "projectID" and "project"; list order matches the dialog item order, so a
     * dialog index finds the matching ID.
     */
    private List<HashMap<String, String>> listProject = new ArrayList<>();//项目
    /**
     * Maps with "unitID" and "unitName", filled by getUnit or by the single-project path of
     * readJSONObject.
     */
    private List<HashMap<String, String>> listUnit = new ArrayList<>();//租赁公司
    /**
     * Maps with "groupID" and "leaderName", filled by getGroup or by the single-project,
     * single-unit path of readJSONObject.
     */
    private List<HashMap<String, String>> listGroup = new ArrayList<>();//机主

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_out);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("机械退场");// 设置标题文字
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Views must be bound before getData is called, because its callback writes into them.
        initView();
        // The init reply carries the project list and, for the auto-fill cases in readJSONObject,
        // the company and owner lists too.
        getData(Const.host + "/App/Project/InOut.ashx?mode=machineOutInit");
        Button button_submit = findViewById(R.id.button_submit);
        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the four text fields are checked; whether any machine box is ticked is not,
                // so submit can send an empty machineIDs string.
                if (text_project.getText().toString().equals("请选择 > ")
                        || text_unit.getText().toString().equals("请选择 > ")
                        || text_group.getText().toString().equals("请选择 > ")
                        || text_out_date.getText().toString().equals("请选择 > ")) {
                    Toast.makeText(MachineOutActivity.this, "请将内容填写完整！", Toast.LENGTH_LONG).show();
                } else {
                    submit();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // After finishing, control still falls through to the superclass, whose result is
            // returned.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        layout_machine = findViewById(R.id.layout_machine);
        text_project = findViewById(R.id.text_project);
        text_unit = findViewById(R.id.text_unit);
        text_group = findViewById(R.id.text_group);
        text_out_date = findViewById(R.id.text_out_date);
        // Each field opens its own chooser, which reads its list at the moment of the tap, so it
        // shows whatever the last reply put there.
        text_project.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProjectDialog();
            }
        });
        text_unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnitDialog();
            }
        });
        text_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupDialog();
            }
        });
        text_out_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static date helper writes the picked date straight into text_out_date.
                showDatePickerDialog(MachineOutActivity.this, AlertDialog.THEME_HOLO_LIGHT, text_out_date);
            }
        });
    }

    /**
     * 获取数据源
     *
     * @param url url
     */
    private void getData(String url) {
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                // Bytes are decoded with the platform default charset; a reply that is not a JSON
                // object is only logged, so the progress view stays up.
                String json = new String(bytes);
                try {
                    JSONObject jsonRoot = new JSONObject(json);
                    readJSONObject(jsonRoot);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 解析数据设置到控件
     *
     * @param jsonRoot json
     */
    private void readJSONObject(JSONObject jsonRoot) {
        try {
            // A missing "project", "unit" or "group" key, or a missing field inside them, throws
            // JSONException and the catch shows an error dialog instead of the form.
            JSONArray projects = jsonRoot.getJSONArray("project");
            for (int i = 0; i < projects.length(); i++) {
                JSONObject jsonObject = projects.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("projectID", jsonObject.get("projectID").toString());
                map.put("project", jsonObject.get("project").toString());
                listProject.add(map);
            }
            // Auto-fill cascade: with exactly one project it is filled in and the companies are
            // read; with exactly one company that is filled in too and the owners are read. With 1
            // project and 3 companies, the project is set, listUnit holds 3 entries and the owners
            // wait for the user's company pick; with 2 projects neither list is read here.
            if (listProject.size() == 1) {
                HashMap<String, String> map = listProject.get(0);
                text_project.setText(map.get("project"));
                text_project.setTag(map.get("projectID"));
                //获取租赁公司
                JSONArray units = jsonRoot.getJSONArray("unit");
                // Cleared before filling, the same way getUnit refills it, so entries never pile
                // up.
                listUnit.clear();
                for (int i = 0; i < units.length(); i++) {
                    JSONObject jsonObject = units.getJSONObject(i);
                    HashMap<String, String> mapUnit = new HashMap<>();
                    mapUnit.put("unitID", jsonObject.get("unitID").toString());
                    mapUnit.put("unitName", jsonObject.get("unitName").toString());
                    listUnit.add(mapUnit);
                }
                if (listUnit.size() == 1) {
                    HashMap<String, String> mapUnit = listUnit.get(0);
                    text_unit.setText(mapUnit.get("unitName"));
                    text_unit.setTag(mapUnit.get("unitID"));
                    //获取机主
                    JSONArray groups = jsonRoot.getJSONArray("group");
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject jsonObject = groups.getJSONObject(i);
                        HashMap<String, String> mapGroup = new HashMap<>();
                        mapGroup.put("groupID", jsonObject.get("groupID").toString());
                        mapGroup.put("leaderName", jsonObject.get("leaderName").toString());
                        listGroup.add(mapGroup);
                    }
                }
            }
            // Reached only when every read above succeeded, so the form is revealed only with
            // parsed data.
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            DialogUtil.errorShow(this, e.toString());
        }
    }

    private AlertDialog dialogProject;

    /**
     * 显示项目选择列表
     */
    private void showProjectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // items[i] and listProject.get(i) share an index, which lets the click handler map the
        // tapped name back to its ID.
        final String[] items = new String[listProject.size()];
        builder.setTitle("请选择项目");
        for (int i = 0; i < listProject.size(); i++) {
            final HashMap<String, String> item = listProject.get(i);
            items[i] = item.get("project");
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                text_project.setText(items[which]);
                HashMap<String, String> map = listProject.get(which);
                String projectID = map.get("projectID");
                text_project.setTag(projectID);
                // projectID comes from the server as text and must parse as an int, or
                // Integer.valueOf throws and the unit list is not refreshed. The unit and owner
                // chosen before belong to the previous project.
                getUnit(Integer.valueOf(projectID));
                // Both dependent fields go back to the placeholder, so the submit check forces
                // them to be chosen again for the new project.
                text_unit.setText("请选择 > ");
                text_group.setText("请选择 > ");
                // dialogProject is assigned before show, so it is set by the time any tap reaches
                // this dismiss.
                dialogProject.dismiss();
            }
        });
        dialogProject = builder.create();
        dialogProject.show();
    }

    /**
     * 获取租赁公司信息
     *
     * @param projectID id
     */
    private void getUnit(int projectID) {
        // Replaces listUnit asynchronously; if the unit dialog is opened before this reply arrives
        // it still shows the previous project's units.
        String url = Const.host + "/App/Project/InOut.ashx?mode=unit&unitType=machine&projectID=" + projectID;
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String json = new String(bytes);
                try {
                    JSONObject jsonRoot = new JSONObject(json);
                    JSONArray units = jsonRoot.getJSONArray("unit");
                    listUnit.clear();
                    for (int i = 0; i < units.length(); i++) {
                        JSONObject jsonObject = units.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("unitID", jsonObject.get("unitID").toString());
                        map.put("unitName", jsonObject.get("unitName").toString());
                        listUnit.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private AlertDialog dialogUnit;

    /**
     * 显示租赁公司选择列表
     */
    private void showUnitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String[] items = new String[listUnit.size()];
        builder.setTitle("请选择租赁公司");
        for (int i = 0; i < listUnit.size(); i++) {
            HashMap<String, String> item = listUnit.get(i);
            items[i] = item.get("unitName");
        }
        // -1 preselects no row; because a tap sets the field and dismisses at once, the dialog
        // behaves like a plain pick list.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                text_unit.setText(items[which]);
                HashMap<String, String> map = listUnit.get(which);
                String unitID = map.get("unitID");
                text_unit.setTag(unitID);
                // Only the owner list for the newly chosen unit is fetched; the machine check
                // boxes from an earlier owner remain until getMachine runs again, and the owner
                // must be chosen again.
                getGroup(Integer.valueOf(unitID));
                text_group.setText("请选择 > ");
                dialogUnit.dismiss();
            }
        });
        dialogUnit = builder.create();
        dialogUnit.show();
    }

    /**
     * 获取机主信息
     *
     * @param unitID id
     */
    private void getGroup(int unitID) {
        // Owners are requested for the chosen company only; the reply replaces listGroup.
        String url = Const.host + "/App/Project/InOut.ashx?mode=group&groupType=machine&unitID=" + unitID;
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String json = new String(bytes);
                try {
                    JSONObject jsonRoot = new JSONObject(json);
                    JSONArray groups = jsonRoot.getJSONArray("group");
                    // Cleared before filling, so the owner dialog lists only the latest company's
                    // owners.
                    listGroup.clear();
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject jsonObject = groups.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("groupID", jsonObject.get("groupID").toString());
                        map.put("leaderName", jsonObject.get("leaderName").toString());
                        listGroup.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private AlertDialog dialogGroup;

    /**
     * 显示机主选择列表
     */
    private void showGroupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String[] items = new String[listGroup.size()];
        builder.setTitle("请选择机主");
        for (int i = 0; i < listGroup.size(); i++) {
            HashMap<String, String> item = listGroup.get(i);
            items[i] = item.get("leaderName");
        }
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                text_group.setText(items[which]);
                HashMap<String, String> map = listGroup.get(which);
                String groupID = map.get("groupID");
                text_group.setTag(groupID);
                // The owner ID is parsed as an int the same way as the project and company IDs,
                // and the machines for that owner are then fetched.
                getMachine(Integer.valueOf(groupID));
                dialogGroup.dismiss();
            }
        });
        dialogGroup = builder.create();
        dialogGroup.show();
    }

    /**
     * 根据机主获取机械
     *
     * @param groupID 机主id
     */
    private void getMachine(int groupID) {
        // The reply's "machine" array becomes the check boxes that submit reads.
        String url = Const.host + "/App/Project/InOut.ashx?mode=machinePresent&groupID=" + groupID;
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String json = new String(bytes);
                try {
                    JSONObject jsonRoot = new JSONObject(json);
                    JSONArray machines = jsonRoot.getJSONArray("machine");
                    // Old boxes are removed first, so only the latest owner's machines can be
                    // ticked.
                    layout_machine.removeAllViews();
                    for (int i = 0; i < machines.length(); i++) {
                        JSONObject jsonObject = machines.getJSONObject(i);
                        CheckBox checkBox = new CheckBox(MachineOutActivity.this);
                        // Each label joins name, model and number with three spaces; getString
                        // throws on a missing key, leaving the boxes added so far in place.
                        checkBox.setText(jsonObject.getString("machineName") + "   " + jsonObject.getString("machineModel") + "   " + jsonObject.getString("machineNumber"));
                        // The tag holds the machine ID as an Integer; submit turns it into text
                        // with toString.
                        checkBox.setTag(jsonObject.getInt("id"));
                        layout_machine.addView(checkBox);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示日期控件
     *
     * @param activity   activity
     * @param theme      主题
     * @param label_date 目标控件
     */
    private static void showDatePickerDialog(Activity activity, int theme, final TextView label_date) {
        // Today's year, month and day are read by formatting the current time and parsing the
        // digits back into ints.
        SimpleDateFormat yearF = new SimpleDateFormat("yyyy", Locale.getDefault());
        SimpleDateFormat monthF = new SimpleDateFormat("MM", Locale.getDefault());
        SimpleDateFormat dayF = new SimpleDateFormat("dd", Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        int year = Integer.valueOf(yearF.format(date));
        // "MM" yields 1 to 12 while DatePickerDialog counts months from 0, which is why month - 1
        // is passed below.
        int month = Integer.valueOf(monthF.format(date));
        int day = Integer.valueOf(dayF.format(date));
        // 直接创建一个DatePickerDialog对话框实例，并将它显示出来
        DatePickerDialog dialog = new DatePickerDialog(activity, theme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                // The 0-based month gets 1 added back and no zero padding is applied, so month 2
                // and day 5 give "<year>-3-5".
                String textDate = String.valueOf(selectedYear) + "-" + String.valueOf(selectedMonth + 1) + "-" + String.valueOf(selectedDay);
                label_date.setText(textDate);
            }
        }, year, month - 1, day);
        dialog.show();
    }

    /**
     * 提交
     */
    private void submit() {
        String url = Const.host + "/App/Project/InOut.ashx?mode=machineOutUpdate";
        HashMap<String, String> params = new HashMap<>();
        params.put("outDate", text_out_date.getText().toString());
        //循环读取勾选的机械
        int count = layout_machine.getChildCount();
        StringBuilder machineIDs = new StringBuilder();
        for (int i = 0; i < count; i++) {
            CheckBox checkBox = (CheckBox) (layout_machine.getChildAt(i));
            if (checkBox.isChecked()) {
                machineIDs.append(checkBox.getTag().toString());
                machineIDs.append(",");
            }
        }
        //去除最后的一个","
        if (machineIDs.toString().endsWith(",")) {
            machineIDs.deleteCharAt(machineIDs.length() - 1);
        }
        params.put("machineIDs", machineIDs.toString());
        // Empty file arrays mean the request carries only the two form parameters.
        File[] files = {};
        String[] fileNames = {};
        // The form is hidden and the progress view shown while the upload runs.
        ViewUtil.showProgress(this, layout_root, progress, true);
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.uploadFiles(this, url, files, fileNames, params, false, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String result) {
                // Only the exact reply "ok" counts as success and closes the screen; any other
                // text is shown to the user and the activity stays open.
                if (result.equals("ok")) {
                    Toast.makeText(MachineOutActivity.this, "提交成功。", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(MachineOutActivity.this, result, Toast.LENGTH_LONG).show();
                }
            }
        });

    }
}
