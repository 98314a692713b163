/*
 * Form for adding (mode "insert") or editing (mode "update") a worker's site entry in a project.
 * onCreate reads the extras and sets the title, initView hides the form behind a progress view and
 * wires the pickers and submit button, and getData loads either initIn or selectIn. readJSONObject
 * fills the unit and group lists, prefills the fields in update mode and only then reveals the
 * form. The unit and group dialogs write a name into a TextView and an ID into its tag; tag "0"
 * marks a unit or group typed in by the user, whose details submit then sends. submit checks the
 * ID card number, posts every field to the insertIn or updateIn endpoint and returns SUBMIT_OK
 * when the server answers "ok".
 */
package cn.elnevo.rtoaapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IDCardValidator;
import cn.elnevo.rtoaapp.utils.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkerInDa extends AppCompatActivity {

    private View progress;
    private LinearLayout layout_root;
    private TextView text_unit, text_group, text_in_date;
    private EditText edit_name, edit_id_number, edit_phone, edit_work_type, edit_wage;

    /**
     * mode is compared against "insert" and "update"; id is read only in update mode and is used
     * in the selectIn and updateIn URLs.
     */
    private String project, pid, mode, id;
    private final List<HashMap<String, String>> listUnit = new ArrayList<>();
    private final List<HashMap<String, String>> listGroup = new ArrayList<>();
    /**
     * Filled only when the user types a new group in showGroupDialog; submit sends them only while
     * the group tag is "0".
     */
    private String leaderName, leaderIDNumber, leaderPhone, groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_in_da);
        pid = getIntent().getStringExtra("projectID");
        project = getIntent().getStringExtra("project");
        mode = getIntent().getStringExtra("mode");
        if (mode.equals("update")) {
            id = getIntent().getStringExtra("id");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            String titlePrefix = "添加";
            // Any mode other than "insert" gets the edit title.
            if (!mode.equals("insert")) titlePrefix = "修改 ";
            actionBar.setTitle(titlePrefix + "民工进场");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initView();
        String address;
        // initIn returns only the unit and group lists; selectIn additionally returns the saved
        // record that readJSONObject copies into the fields.
        if (mode.equals("insert")) {
            address = Const.host + "/App/Project/Worker.ashx?mode=initIn&pid=" + pid;
        } else {
            address = Const.host + "/App/Project/Worker.ashx?mode=selectIn&pid=" + pid + "&id=" + id;
        }
        getData(address);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        TextView text_project = findViewById(R.id.text_project);
        text_unit = findViewById(R.id.text_unit);
        text_group = findViewById(R.id.text_group);
        text_in_date = findViewById(R.id.text_in_date);
        edit_name = findViewById(R.id.edit_name);
        edit_id_number = findViewById(R.id.edit_id_number);
        edit_phone = findViewById(R.id.edit_phone);
        edit_work_type = findViewById(R.id.edit_work_type);
        edit_wage = findViewById(R.id.edit_wage);

        // 显示进程
        progress.setVisibility(View.VISIBLE);
        // The form stays hidden until readJSONObject reaches its end; on a JSONException it only
        // prints the stack trace, so the progress view remains.
        layout_root.setVisibility(View.GONE);

        text_project.setText(project);
        text_unit.setOnClickListener(view -> showUnitDialog());
        text_group.setOnClickListener(view -> showGroupDialog());
        // The date dialog writes the chosen date into text_in_date; the completion callback does
        // nothing.
        text_in_date.setOnClickListener(view -> DialogUtil.showDateDialog(this, text_in_date, 3, () -> {
        }));
        Button button_submit = findViewById(R.id.button_submit);
        button_submit.setOnClickListener(view -> {
            // The placeholder text means no unit, group or date was chosen; name, ID number and
            // phone must be non-empty, while work type and wage may stay empty.
            if (text_unit.getText().toString().equals("请选择 > ") ||
                    text_group.getText().toString().equals("请选择 > ") ||
                    edit_name.getText().toString().equals("") || edit_id_number.getText().toString().equals("") ||
                    edit_phone.getText().toString().equals("") || text_in_date.getText().toString().equals("请选择 > ")) {
                Toast.makeText(WorkerInDa.this, "请将内容填写完整！", Toast.LENGTH_LONG).show();
            } else {
                submit();
            }
        });
    }

    private void getData(String address) {
        // The body is parsed as a single JSON object, and parse errors are only printed.
        new HttpUtil().getNetData(this, address, bytes -> {
            String result = new String(bytes);
            try {
                JSONObject jsonObject = new JSONObject(result);
                readJSONObject(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void readJSONObject(JSONObject jsonObject) {
        try {
            // A missing "unit" array throws here and skips everything below, including revealing
            // the form.
            JSONArray jsonArray = jsonObject.getJSONArray("unit");
            listUnit.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("unitID", object.get("unitID").toString());
                map.put("unitName", object.get("unitName").toString());
                listUnit.add(map);
            }
            // 当只有一个单位时，默认为进场单位。
            if ((listUnit.size() == 1) && mode.equals("insert")) {
                // With exactly one unit in insert mode it is preselected, and its ID goes into the
                // tag that submit reads.
                HashMap<String, String> map = listUnit.get(0);
                text_unit.setText(map.get("unitName"));
                text_unit.setTag(map.get("unitID"));
            }

            // Groups from the initial response fill the picker until a unit chosen in the dialog
            // replaces them through getGroup.
            JSONArray jsonArrayGroup = jsonObject.getJSONArray("group");
            for (int i = 0; i < jsonArrayGroup.length(); i++) {
                JSONObject object = jsonArrayGroup.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("groupID", object.get("groupID").toString());
                map.put("groupName", object.get("groupName").toString());
                map.put("leaderName", object.get("leaderName").toString());
                listGroup.add(map);
            }
            if (mode.equals("update")) {
                // Update mode overwrites the fields, and the unit and group tags, with the saved
                // record; any missing key throws and leaves the form hidden.
                text_unit.setText(jsonObject.getString("unitName"));
                text_unit.setTag(jsonObject.getString("unitID"));
                text_group.setText(jsonObject.getString("groupName"));
                text_group.setTag(jsonObject.getString("groupID"));
                edit_name.setText(jsonObject.getString("name"));
                edit_phone.setText(jsonObject.getString("phone"));
                edit_work_type.setText(jsonObject.getString("workType"));
                edit_id_number.setText(jsonObject.getString("idNumber"));
                edit_wage.setText(jsonObject.getString("wage"));
                text_in_date.setText(jsonObject.getString("inDate"));
            }

            // 解除进程
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showUnitDialog() {
        // The layout holds a radio group for existing units and a text field for naming a new one.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_select_or_add_item, null);
        RadioGroup radio_unit = view.findViewById(R.id.radio_unit);
        for (HashMap<String, String> map : listUnit) {
            RadioButton radioButton = new RadioButton(this);
            // RadioGroup tracks its checked child by view ID, so each button needs a unique ID for
            // getCheckedRadioButtonId to find it.
            radioButton.setId(View.generateViewId());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            radioButton.setLayoutParams(params);
            radioButton.setText(map.get("unitName"));
            radioButton.setTag(map.get("unitID"));
            radio_unit.addView(radioButton);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择劳务公司");
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With nothing checked, getCheckedRadioButtonId returns -1 and the lookup yields
                // null, which selects the typed-name branch.
                RadioButton radioButton = view.findViewById(radio_unit.getCheckedRadioButtonId());
                if (radioButton != null) {
                    String unitID = radioButton.getTag().toString();
                    // Refetches that unit's groups; the request is asynchronous, so listGroup is
                    // replaced only when the response arrives.
                    getGroup(Integer.parseInt(unitID));
                    text_unit.setText(radioButton.getText().toString());
                    text_unit.setTag(radioButton.getTag());
                } else {
                    EditText edit_text = view.findViewById(R.id.edit_text);
                    text_unit.setText(edit_text.getText().toString());
                    // Tag "0" tells submit() to send the typed unit name so that a new unit is
                    // created. A new unit has no groups yet.
                    text_unit.setTag("0");
                    listGroup.clear();
                }
                // The group chosen before belongs to the previous unit.
                text_group.setText("请选择 > ");
            }
        });
        builder.create().show();
    }

    private void getGroup(int unitId) {
        // For example pid 7 and unit 3 give ".../Worker.ashx?mode=group&pid=7&unitID=3".
        String address = Const.host + "/App/Project/Worker.ashx?mode=group&pid=" + pid + "&unitID=" + unitId;
        new HttpUtil().getNetData(this, address, bytes -> {
            String result = new String(bytes);
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("group");
                // The clear runs only after the "group" array was found, so a response without it
                // leaves the previous groups in place.
                listGroup.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("groupID", object.get("groupID").toString());
                    map.put("groupName", object.get("groupName").toString());
                    map.put("leaderName", object.get("leaderName").toString());
                    listGroup.add(map);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @SuppressLint("InflateParams")
    private void showGroupDialog() {
        // The layout holds a radio group plus fields for a new group's name, leader name, leader
        // ID number and leader phone.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_worker_group, null);
        RadioGroup radio_group = view.findViewById(R.id.radio_group);
        for (HashMap<String, String> map : listGroup) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setId(View.generateViewId());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            radioButton.setLayoutParams(params);
            // The label uses the form "leader  group", the same shape the typed-group branch
            // builds for text_group.
            radioButton.setText(map.get("leaderName") + "  " + map.get("groupName"));
            radioButton.setTag(map.get("groupID"));
            radio_group.addView(radioButton);

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择班组");
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No checked button gives null here as in showUnitDialog, so the typed values are
                // used instead.
                RadioButton radioButton = view.findViewById(radio_group.getCheckedRadioButtonId());
                if (radioButton != null) {
                    text_group.setText(radioButton.getText().toString());
                    text_group.setTag(radioButton.getTag());
                } else {
                    EditText edit_group_name = view.findViewById(R.id.edit_group_name);
                    // Stored in fields because submit reads them later; the local groupName below
                    // shadows this field, so the field is reached through WorkerInDa.this.
                    groupName = edit_group_name.getText().toString();
                    EditText edit_leader_name = view.findViewById(R.id.edit_leader_name);
                    leaderName = edit_leader_name.getText().toString();
                    String groupName = leaderName + "  " + WorkerInDa.this.groupName;
                    text_group.setText(groupName);
                    // Tag "0" tells submit to send the new group's name and leader details.
                    text_group.setTag("0");
                    EditText edit_leader_idNumber = view.findViewById(R.id.edit_leader_idNumber);
                    leaderIDNumber = edit_leader_idNumber.getText().toString();
                    EditText edit_leader_phone = view.findViewById(R.id.edit_leader_phone);
                    leaderPhone = edit_leader_phone.getText().toString();
                }
            }
        });
        builder.create().show();
    }

    private void submit() {
        // 检查身份证
        if (!IDCardValidator.isValidatedIdCard(edit_id_number.getText().toString())) {
            Toast.makeText(this, "身份证号码有误。", Toast.LENGTH_LONG).show();
            return;
        }
        // 拼接绝对路径。
        String url = Const.host + "/App/Project/Worker.ashx?mode=" + mode + "In&pid=" + pid;
        if (mode.equals("update")) url += "&id=" + id;

        HashMap<String, String> map = new HashMap<>();
        // The tag comes from the preselected unit, the unit dialog or the update prefill.
        String unitID = text_unit.getTag().toString();
        map.put("unitID", unitID);
        if (unitID.equals("0")) {
            // The unit name is sent only for a typed-in unit, marked by tag "0".
            map.put("unitName", text_unit.getText().toString());
        }
        String groupID = text_group.getTag().toString();
        map.put("groupID", groupID);
        if (groupID.equals("0")) {
            // New group details come from the fields set in showGroupDialog, not from text_group,
            // whose text also contains the leader name.
            map.put("groupName", groupName);
            map.put("leaderName", leaderName);
            map.put("leaderIDNumber", leaderIDNumber);
            map.put("leaderPhone", leaderPhone);
        }
        map.put("name", edit_name.getText().toString());
        map.put("idNumber", edit_id_number.getText().toString());
        map.put("phone", edit_phone.getText().toString());
        map.put("workType", edit_work_type.getText().toString());
        map.put("wage", edit_wage.getText().toString());
        map.put("inDate", text_in_date.getText().toString());

        // Empty file and key arrays make uploadFiles send only the form fields in map.
        File[] files = new File[]{};
        String[] keys = new String[]{};
        ViewUtil.showProgress(this, layout_root, progress, true);
        new HttpUtil().uploadFiles(this, url, files, keys, map, false, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String result) {
                // Only the literal reply "ok" counts as success; any other reply text is shown as
                // a long toast.
                if (result.equals("ok")) {
                    Toast.makeText(WorkerInDa.this, "提交成功。", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // SUBMIT_OK lets the caller know a record was saved.
                    setResult(Const.SUBMIT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(WorkerInDa.this, result, Toast.LENGTH_LONG).show();
                }
            }
        });

    }
}
