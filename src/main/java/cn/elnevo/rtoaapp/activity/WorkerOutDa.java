/*
 * Form for adding or editing a worker exit record, with the "mode" extra ("insert" or "update")
 * choosing which. onCreate loads the unit and group lists through getData and readJSONObject; in
 * update mode the reply also carries the saved record. When inserting, the user picks in a fixed
 * order: a unit, then a group from that unit, then ticks workers. Choosing a unit fetches its
 * groups, and choosing a group fetches its present workers as checkboxes. submit posts the date
 * and either a comma-joined list of worker ids or the record id. On an "ok" reply it returns
 * result code 20 to the caller and finishes.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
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
import cn.elnevo.rtoaapp.utils.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkerOutDa extends AppCompatActivity {
    private View progress;
    private TextView text_unit, text_group, text_name, text_out_date;
    /**
     * These lists back the selection dialogs, so an index picked in a dialog is the same index in
     * its list.
     */
    private final List<HashMap<String, String>> listUnit = new ArrayList<>(), listGroup = new ArrayList<>();
    private AlertDialog dialogUnit, dialogGroup;
    /**
     * id is set only in update mode.
     */
    private String pid, project, mode, id;
    private LinearLayout layout_name_insert, layout_root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_out_da);
        pid = getIntent().getStringExtra("projectID");
        project = getIntent().getStringExtra("project");
        mode = getIntent().getStringExtra("mode");
        // mode must be "insert" or "update"; for any other value id stays null.
        if (mode.equals("update"))
            id = getIntent().getStringExtra("id");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Any mode other than "insert" gets the edit title.
            String title = (mode.equals("insert") ? "添加" : "修改 ") + "民工退场";
            actionBar.setTitle(title);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initView();

        String url;
        // initOut returns only the picker data; selectOut also returns the saved record's fields
        // for this id.
        if (mode.equals("insert"))
            url = Const.host + "/App/Project/Worker.ashx?mode=initOut&pid=" + pid;
        else
            url = Const.host + "/App/Project/Worker.ashx?mode=selectOut&pid=" + pid + "&id=" + id;
        getData(url);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            WorkerOutDa.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        layout_name_insert = findViewById(R.id.layout_name_insert);
        LinearLayout layout_name_update = findViewById(R.id.layout_name_update);
        TextView text_project = findViewById(R.id.text_project);
        text_unit = findViewById(R.id.text_unit);
        text_group = findViewById(R.id.text_group);
        TextView text_select_worker = findViewById(R.id.text_select_worker);
        text_name = findViewById(R.id.text_name);
        text_out_date = findViewById(R.id.text_out_date);

        progress.setVisibility(View.VISIBLE);
        layout_root.setVisibility(View.GONE);
        text_project.setText(project);
        // The unit and group pickers get click handlers only when inserting; in update mode they
        // just display the saved values.
        if (mode.equals("insert")) {
            text_select_worker.setVisibility(View.VISIBLE);
            layout_name_insert.setVisibility(View.VISIBLE);
            layout_name_update.setVisibility(View.GONE);
            text_unit.setOnClickListener(v -> showUnitDialog());
            text_group.setOnClickListener(v -> showGroupDialog());
        } else {
            text_select_worker.setVisibility(View.GONE);
            layout_name_insert.setVisibility(View.GONE);
            layout_name_update.setVisibility(View.VISIBLE);
        }
        // DialogUtil.showDateDialog writes the picked date into text_out_date; the empty callback
        // means nothing else reacts to the choice.
        text_out_date.setOnClickListener(v -> DialogUtil.showDateDialog(this, text_out_date, 3, () -> {
        }));

        Button button_submit = findViewById(R.id.button_submit);
        button_submit.setOnClickListener(v -> {
            // A field counts as filled once its text differs from the placeholder label. Only
            // these three text fields are checked here; the worker checkboxes are read later in
            // submit.
            if (!text_unit.getText().toString().equals("请选择 > ") &&
                    !text_group.getText().toString().equals("请选择 > ") &&
                    !text_out_date.getText().toString().equals("请选择 > ")) {
                submit();
            } else {
                Toast.makeText(WorkerOutDa.this, "请将内容填写完整！", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void getData(String url) {
        new HttpUtil().getNetData(this, url, bytes -> {
            String result = new String(bytes);
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(result);
                readJSONObject(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void readJSONObject(JSONObject jsonObject) {
        try {
            // Both the "unit" and the "group" arrays must be present, or the JSONException goes to
            // the error dialog and the form stays hidden.
            JSONArray jsonArray = jsonObject.getJSONArray("unit");
            listUnit.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<>();
                // get(...).toString() accepts either numbers or strings from the server.
                hashMap.put("unitID", obj.get("unitID").toString());
                hashMap.put("unitName", obj.get("unitName").toString());
                listUnit.add(hashMap);
            }
            // With exactly one unit, it is preselected and its id is stored as the view tag, so
            // the dialog is not needed.
            if (listUnit.size() == 1) {
                HashMap<String, String> hashMap = listUnit.get(0);
                text_unit.setText(hashMap.get("unitName"));
                text_unit.setTag(hashMap.get("unitID"));
            }

            JSONArray jsonArray_group = jsonObject.getJSONArray("group");
            // getGroup later replaces the list when a unit is picked.
            for (int i = 0; i < jsonArray_group.length(); i++) {
                JSONObject obj = jsonArray_group.getJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("groupID", obj.get("groupID").toString());
                hashMap.put("groupName", obj.get("groupName").toString());
                hashMap.put("leaderName", obj.get("leaderName").toString());
                listGroup.add(hashMap);
            }

            // In update mode the saved record's names and date overwrite the fields, including any
            // unit preselected above.
            if (mode.equals("update")) {
                text_unit.setText(jsonObject.getString("unitName"));
                text_group.setText(jsonObject.getString("groupName"));
                text_name.setText(jsonObject.getString("name"));
                text_out_date.setText(jsonObject.getString("outDate"));
            }

            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            // Any parse error is shown in a dialog, and the progress view stays up.
            DialogUtil dialog = new DialogUtil();
            dialog.errorShow(this, e.toString());
        }
    }

    private void showUnitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择劳务公司");
        String[] items = new String[listUnit.size()];
        for (int i = 0; i < listUnit.size(); i++) items[i] = listUnit.get(i).get("unitName");
        // -1 means no item starts checked; tapping one sets the text and tag, then loads that
        // unit's groups.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                text_unit.setText(items[which]);
                String unitID = listUnit.get(which).get("unitID");
                text_unit.setTag(unitID);
                // parseInt needs a numeric unitID string; anything else throws
                // NumberFormatException.
                getGroup(Integer.parseInt(unitID));
                dialogUnit.dismiss();
            }
        });
        // The dialog is kept in a field so the click listener above can dismiss it.
        dialogUnit = builder.create();
        dialogUnit.show();
    }

    private void getGroup(int unitID) {
        // The request is scoped both by the project and by the chosen unit.
        String url = Const.host + "/App/Project/Worker.ashx?mode=group&pid=" + pid + "&unitID=" + unitID;
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String string = new String(bytes);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(string);
                    JSONArray jsonArray = jsonObject.getJSONArray("group");
                    // The list is cleared only after the "group" array has been read, so a reply
                    // without it keeps the previous groups.
                    listGroup.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("groupID", obj.get("groupID").toString());
                        hashMap.put("groupName", obj.get("groupName").toString());
                        hashMap.put("leaderName", obj.get("leaderName").toString());
                        listGroup.add(hashMap);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showGroupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择班组");
        String[] items = new String[listGroup.size()];
        for (int i = 0; i < listGroup.size(); i++) {
            HashMap<String, String> hashMap = listGroup.get(i);
            // Each label is the leader name, two spaces, then the group name.
            items[i] = hashMap.get("leaderName") + "  " + hashMap.get("groupName");
        }
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                text_group.setText(items[which]);
                String groupID = listGroup.get(which).get("groupID");
                text_group.setTag(groupID);
                // Choosing a group triggers the worker load for that group.
                getWorker(Integer.parseInt(groupID));
                dialogGroup.dismiss();
            }
        });
        dialogGroup = builder.create();
        dialogGroup.show();
    }

    private void getWorker(int groupID) {
        // workerPresent returns the group's workers; each one becomes a checkbox tagged with its
        // id.
        String url = Const.host + "/App/Project/Worker.ashx?mode=workerPresent&groupID=" + groupID;
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String string = new String(bytes);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(string);
                    JSONArray jsonArray = jsonObject.getJSONArray("worker");
                    // Old boxes are removed so that switching groups does not mix workers from
                    // different groups.
                    layout_name_insert.removeAllViews();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        CheckBox checkBox = new CheckBox(WorkerOutDa.this);
                        checkBox.setText(obj.getString("name"));
                        // The tag keeps the raw JSON id value, which submit reads back with
                        // toString.
                        checkBox.setTag(obj.get("id"));
                        layout_name_insert.addView(checkBox);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void submit() {
        String url = "";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("outDate", text_out_date.getText().toString());

        if (mode.equals("insert")) {
            url = Const.host + "/App/Project/Worker.ashx?mode=insertOut";
            // The ids are joined with commas. For example, ticking the boxes tagged 12 and 15
            // builds "12,15,", and the trailing comma is removed to give "12,15". With no box
            // ticked, the value is an empty string.
            StringBuilder workerIDs = new StringBuilder();
            int childCount = layout_name_insert.getChildCount();
            for (int i = 0; i < childCount; i++) {
                CheckBox checkBox = (CheckBox) layout_name_insert.getChildAt(i);
                if (checkBox.isChecked()) {
                    workerIDs.append(checkBox.getTag().toString()).append(",");
                }
            }
            if (workerIDs.toString().endsWith(",")) {
                workerIDs.deleteCharAt(workerIDs.length() - 1);
            }
            hashMap.put("workerIDs", workerIDs.toString());

        } else if (mode.equals("update")) {
            url = Const.host + "/App/Project/Worker.ashx?mode=updateOut";
            // In update mode the record id is sent under the same workerIDs key.
            hashMap.put("workerIDs", id);
        }

        // There are no attachments, so the empty arrays make uploadFiles send only the form
        // fields.
        File[] files = new File[0];
        String[] fileNames = new String[0];

        // Hides the form and shows the progress view while the request runs.
        ViewUtil.showProgress(this, layout_root, progress, true);
        new HttpUtil().uploadFiles(this, url, files, fileNames, hashMap, false, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String result) {
                // "ok" means success, and result code 20 makes WorkerInOut reload from page 0; any
                // other reply text is shown as a toast.
                if (result.equals("ok")) {
                    Toast.makeText(WorkerOutDa.this, "提交成功。", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    WorkerOutDa.this.setResult(Const.SUBMIT_OK, intent);
                    WorkerOutDa.this.finish();
                } else {
                    Toast.makeText(WorkerOutDa.this, result, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
