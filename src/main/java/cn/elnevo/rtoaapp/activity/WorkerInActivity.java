/*
 * Runs a worker check-in form: it fetches projects, labour units and work groups from the server,
 * lets the user pick them in a chain (project, then unit, then group), plus an entry date, and
 * posts the whole form. Network callbacks fill the three shared lists, and the pick dialogs read
 * those lists to build their options. Each pick stores its ID as the tag of its text view, with
 * "0" marking a unit or group the user typed in as new, and submit() reads those tags back.
 * Details of a typed-in group are kept in fields until submit() sends them.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IDCardValidator;
import cn.elnevo.rtoaapp.utils.ViewUtil;
import cn.elnevo.rtoaapp.view.MyRadioGroup;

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

public class WorkerInActivity extends AppCompatActivity {

    private View progress;
    private LinearLayout layout_root;
    /**
     * These pickers show the chosen name as text and keep the matching ID in their tag; the
     * placeholder text "请选择 > " means nothing has been chosen yet.
     */
    private TextView text_project, text_unit, text_group, text_in_date;
    private EditText edit_name, edit_id_number, edit_phone;

    /**
     * Kept as a field so the item-click handler built before create() can dismiss the dialog that
     * holds it.
     */
    private AlertDialog dialogProject;


    /**
     * Each entry is a map of string values keyed by the server's JSON field names, e.g.
     * "projectID" and "project"; list order is the order shown in the dialogs.
     */
    private List<HashMap<String, String>> listProject = new ArrayList<>();
    private List<HashMap<String, String>> listUnit = new ArrayList<>();
    private List<HashMap<String, String>> listGroup = new ArrayList<>();

    /**
     * Filled only when the group dialog is confirmed with no existing group checked, and read by
     * submit() only when the group tag is "0".
     */
    private String groupName, leaderName, leaderIDNumber, leaderPhone;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_in);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null)
        {
            actionBar.setTitle("工人进场");
            actionBar.setHomeButtonEnabled (true);//使左上角图标是否可以响应点击事件。
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        initView();

        Button button_submit = findViewById(R.id.button_submit);
        button_submit.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Unset pickers are spotted by comparing with the same placeholder string the pick
                // handlers write back on reset, so the two must stay identical; text fields are
                // only checked for being empty here, while the ID number and age are checked in
                // submit().
                if(text_project.getText().toString().equals("请选择 > ")
                        || text_unit.getText().toString().equals("请选择 > ")
                        || text_group.getText().toString().equals("请选择 > ")
                        || edit_name.getText().toString().equals("")
                        || edit_id_number.getText().toString().equals("")
                        || edit_phone.getText().toString().equals("")
                        || text_in_date.getText().toString().equals("请选择 > ")
                        )
                    Toast.makeText(WorkerInActivity.this, "请将内容填写完整！", Toast.LENGTH_LONG).show();
                else
                    submit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; the result of the superclass is still returned
        // for every item.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }



    private void initView(){


        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);

        text_project = findViewById(R.id.text_project);
        text_unit = findViewById(R.id.text_unit);
        text_group = findViewById(R.id.text_group);
        text_in_date = findViewById(R.id.text_in_date);

        edit_name = findViewById(R.id.edit_name);
        edit_id_number = findViewById(R.id.edit_id_number);
        edit_phone = findViewById(R.id.edit_phone);



        // Starts the first fetch, whose reply fills the lists and reveals the form; until then the
        // form stays hidden behind the progress view.
        getData(Const.host + "/App/Project/InOut.ashx?mode=workerInInit");



        text_project.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showProjectDialog();
            }
        });

        text_unit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showUnitDialog();
            }
        });

        text_group.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showGroupDialog();
            }
        });

        text_in_date.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showDatePickerDialog(WorkerInActivity.this, AlertDialog.THEME_HOLO_LIGHT, text_in_date);
            }
        });
    }


    private void getData(String url) {
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                // Decodes the reply with the platform's default charset.
                String strResult = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(strResult);
                    // If the reply is not a JSON object, only the stack trace is printed and
                    // readJSONObject is never called, so the progress view stays on screen.
                    readJSONObject(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Fills the project list, and reads "unit" only when there is exactly one project and "group"
     * only when there is also exactly one unit, choosing those single entries on the user's
     * behalf. For example, one project and three units selects the project and fills listUnit, but
     * listGroup stays empty until a unit is picked and getGroup answers; with two projects,
     * neither the "unit" nor the "group" array is read.
     */
    private void readJSONObject(JSONObject jsonIn) {
        try {

            JSONArray jsonArrayProject = jsonIn.getJSONArray("project");

            for (int i=0;i<jsonArrayProject.length();i++) {
                JSONObject jsonObjectProject = jsonArrayProject.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                // get(...).toString() turns numeric IDs into text, e.g. 12 becomes "12"; a missing
                // key throws JSONException, which skips the rest, including revealing the form.
                map.put("projectID", jsonObjectProject.get("projectID").toString());
                map.put("project", jsonObjectProject.get("project").toString());

                listProject.add(map);
            }

            if(listProject.size()==1) {//只有1个项目的时候
                HashMap<String, String> map = listProject.get(0);
                text_project.setText(map.get("project"));
                text_project.setTag(map.get("projectID"));

                JSONArray jsonArrayUnit = jsonIn.getJSONArray("unit");
                listUnit.clear();
                for (int i=0;i<jsonArrayUnit.length();i++) {
                    JSONObject jsonObjectUnit = jsonArrayUnit.getJSONObject(i);
                    HashMap<String, String> unitMap = new HashMap<>();
                    unitMap.put("unitID", jsonObjectUnit.get("unitID").toString());
                    unitMap.put("unitName", jsonObjectUnit.get("unitName").toString());

                    listUnit.add(unitMap);
                }

                if(listUnit.size()==1) {//只有1个劳务公司的时候
                    HashMap<String, String> unitMap = listUnit.get(0);
                    text_unit.setText(unitMap.get("unitName"));
                    text_unit.setTag(unitMap.get("unitID"));

                    JSONArray jsonArrayGroup = jsonIn.getJSONArray("group");
                    // listGroup is not cleared first; this path runs only from the first fetch.
                    for (int i=0;i<jsonArrayGroup.length();i++) {
                        JSONObject jsonObject = jsonArrayGroup.getJSONObject(i);
                        HashMap<String, String> groupMap = new HashMap<>();
                        groupMap.put("groupID", jsonObject.get("groupID").toString());
                        groupMap.put("groupName", jsonObject.get("groupName").toString());
                        groupMap.put("leaderName", jsonObject.get("leaderName").toString());

                        listGroup.add(groupMap);
                    }
                }
            }

            // Reached only when every array read above succeeded.
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void showProjectDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("请选择项目");

        // Labels stay in the same order as listProject, so the clicked index "which" picks the
        // matching map below.
        final String[] items = new String[listProject.size()];
        for (int i=0;i<listProject.size();i++) {
            items[i] = listProject.get(i).get("project");
        }

        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                text_project.setText(items[which]);
                // The ID must be numeric text, since getUnit receives it through Integer.valueOf,
                // which throws NumberFormatException otherwise.
                String projectID = listProject.get(which).get("projectID");
                text_project.setTag(projectID);

                // The unit list is reloaded for the chosen project. The fetch is asynchronous, so
                // opening the unit dialog before it returns shows the previous list. The unit and
                // group chosen before belong to the previous project.
                getUnit(Integer.valueOf(projectID));
                text_unit.setText("请选择 > ");
                text_group.setText("请选择 > ");


                dialogProject.dismiss();
            }
        });
        dialogProject = dialogBuilder.create();
        dialogProject.show();
    }


    /**
     * Replaces listUnit with the units of the given project when the reply arrives; listGroup is
     * left as it is.
     */
    private void getUnit(int projectID) {

        String url = Const.host + "/App/Project/InOut.ashx?mode=unit&unitType=worker&projectID=" + projectID;

        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String strResult = new String(bytes);
                try {
                    JSONObject jsonIn = new JSONObject(strResult);
                    JSONArray jsonArrayUnit = jsonIn.getJSONArray("unit");
                    // Clearing happens only after the "unit" array was read, so a bad reply keeps
                    // the previous list.
                    listUnit.clear();
                    for (int i=0;i<jsonArrayUnit.length();i++) {
                        JSONObject jsonObjectUnit = jsonArrayUnit.getJSONObject(i);
                        HashMap<String, String> unitMap = new HashMap<>();
                        unitMap.put("unitID", jsonObjectUnit.get("unitID").toString());
                        unitMap.put("unitName", jsonObjectUnit.get("unitName").toString());
                        listUnit.add(unitMap);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }



    private void showUnitDialog() {


        // A fresh view is inflated on every opening and filled from the current listUnit, so no
        // earlier check mark carries over.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_subcontractor, null);

        final MyRadioGroup radioUnit = dialogView.findViewById(R.id.radio_unit);

        for (HashMap<String, String> hashMap : listUnit) {
            RadioButton rButton = new RadioButton(this);
            // Each button needs its own ID so that the checked ID can be turned back into the
            // button through findViewById in the confirm handler.
            rButton.setId(View.generateViewId());
            rButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rButton.setText(hashMap.get("unitName"));
            rButton.setTag(hashMap.get("unitID"));
            radioUnit.addView(rButton);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择劳务公司");
        builder.setView(dialogView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // A null result means no listed unit was checked, and the typed-in name is used
                // instead.
                RadioButton radioButton = dialogView.findViewById(radioUnit.getCheckedRadioButtonId());

                if (radioButton != null) {
                    String unitID = radioButton.getTag().toString();
                    // Picking a unit starts loading its groups.
                    getGroup(Integer.valueOf(unitID));
                    text_unit.setText(radioButton.getText().toString());
                    text_unit.setTag(radioButton.getTag());
                }
                else {
                    EditText editUnit = dialogView.findViewById(R.id.edit_text);
                    text_unit.setText(editUnit.getText().toString());
                    // With no radio button checked, the typed name is taken as a new unit, and tag
                    // "0" marks it so submit() sends unitName along with unitID. A new unit has no
                    // groups yet.
                    text_unit.setTag("0");
                    listGroup.clear();
                }
                // The group chosen earlier belongs to the previous unit.
                text_group.setText("请选择 > ");
            }
        });
        builder.create().show();
    }



    /**
     * Replaces listGroup with the groups of the given unit when the reply arrives.
     */
    private void getGroup(int unitID) {

        String url = Const.host + "/App/Project/InOut.ashx?mode=group&groupType=worker&unitID=" + unitID;

        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String strResult = new String(bytes);
                try {
                    JSONObject jsonIn = new JSONObject(strResult);
                    JSONArray jsonArrayGroup = jsonIn.getJSONArray("group");
                    // As in getUnit, the old list survives a reply without a "group" array.
                    listGroup.clear();
                    for (int i=0;i<jsonArrayGroup.length();i++) {
                        JSONObject jsonObject = jsonArrayGroup.getJSONObject(i);
                        HashMap<String, String> groupMap = new HashMap<>();
                        groupMap.put("groupID", jsonObject.get("groupID").toString());
                        groupMap.put("groupName", jsonObject.get("groupName").toString());
                        groupMap.put("leaderName", jsonObject.get("leaderName").toString());

                        listGroup.add(groupMap);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void showGroupDialog() {

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_worker_group, null);

        final MyRadioGroup radioGroup = dialogView.findViewById(R.id.radio_group);

        for (HashMap<String, String> hashMap : listGroup) {
            RadioButton rButton = new RadioButton(this);
            rButton.setId(View.generateViewId());
            rButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Labels use the form "leader  group" with two spaces, the same form used below for a
            // typed-in group.
            rButton.setText(hashMap.get("leaderName") + "  " + hashMap.get("groupName"));
            rButton.setTag(hashMap.get("groupID"));
            radioGroup.addView(rButton);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择班组");
        builder.setView(dialogView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RadioButton radioButton = dialogView.findViewById(radioGroup.getCheckedRadioButtonId());
                if(radioButton!=null) {
                    text_group.setText(radioButton.getText().toString());
                    text_group.setTag(radioButton.getTag());
                }
                else {
                    // The group name and leader name are stored in fields so that submit() can
                    // send them separately from the combined label.
                    EditText edit_group = dialogView.findViewById(R.id.edit_group_name);
                    groupName = edit_group.getText().toString();

                    EditText edit_leader_name = dialogView.findViewById(R.id.edit_leader_name);
                    leaderName = edit_leader_name.getText().toString();

                    // This local variable hides the field, so the field is reached through
                    // WorkerInActivity.this.
                    String groupName = leaderName + "  " + WorkerInActivity.this.groupName;
                    text_group.setText(groupName);
                    // Tag "0" tells submit() to send the four leader and group fields kept above.
                    text_group.setTag("0");

                    EditText edit_id_number = dialogView.findViewById(R.id.edit_leader_idNumber);
                    leaderIDNumber = edit_id_number.getText().toString();

                    EditText edit_phone = dialogView.findViewById(R.id.edit_leader_phone);
                    leaderPhone = edit_phone.getText().toString();
                }

            }
        });
        builder.create().show();
    }



    /**
     * Opens a date picker preset to today and writes the picked date into textView as
     * year-month-day text.
     */
    private static void showDatePickerDialog(Activity activity, int themeResId, final TextView textView) {
        SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        SimpleDateFormat monthDateFormat = new SimpleDateFormat("MM", Locale.getDefault());
        SimpleDateFormat dayDateFormat = new SimpleDateFormat("dd", Locale.getDefault());

        Date date = new Date(System.currentTimeMillis());

        //获取年月日
        int year = Integer.valueOf(yearDateFormat.format(date));
        // DatePickerDialog counts months from 0, so the two-digit month text is lowered by one,
        // e.g. "03" becomes 2.
        int month = Integer.valueOf(monthDateFormat.format(date)) - 1;
        int day = Integer.valueOf(dayDateFormat.format(date));



        DatePickerDialog dpd = new DatePickerDialog(activity, themeResId, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // The month is raised back by one; month and day are not zero-padded, so the fifth
                // day of the third month ends in "-3-5".
                String date = String.valueOf(year) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(dayOfMonth);

                textView.setText(date);
            }
        }, year, month, day);

        dpd.show();
    }







    /**
     * Checks the worker's ID number and age, then gathers the IDs from the picker tags and the
     * text fields into one form request; any failed check shows a toast and sends nothing.
     */
    private void submit()
    {
        final String id_number = edit_id_number.getText().toString();
        if(IDCardValidator.isValidatedIdCard(id_number)){

            // Only ages from 18 to 59 pass, as worked out by IDCardValidator from the ID number.
            int age = IDCardValidator.getAge(id_number);

            if(age<18)
            {
                Toast.makeText(this, "年龄不能小于18岁。", Toast.LENGTH_LONG).show();
                return ;
            }
            if(age>59)
            {
                Toast.makeText(this, "年龄不能大于60岁。", Toast.LENGTH_LONG).show();
                return ;
            }
        }
        else
        {
            Toast.makeText(this, "身份证号码有误。", Toast.LENGTH_LONG).show();
            return ;
        }


        String url = Const.host + "/App/Project/InOut.ashx?mode=workerInInsert";


        HashMap<String, String> params = new HashMap<>();

        // Tags are read with toString(), so the project, unit and group must have been set through
        // the pick handlers or the single-entry path in readJSONObject.
        params.put("projectID", text_project.getTag().toString());

        String unitID = text_unit.getTag().toString();
        params.put("unitID", unitID);
        // Tag "0" marks a unit typed in by the user, so its name is sent along with the ID.
        if(unitID.equals("0"))
            params.put("unitName", text_unit.getText().toString());

        String groupID = text_group.getTag().toString();
        params.put("groupID", groupID);
        if(groupID.equals("0")) {
            params.put("groupName", groupName);
            params.put("leaderName", leaderName);
            params.put("leaderIDNumber", leaderIDNumber);
            params.put("leaderPhone", leaderPhone);
        }

        params.put("workerName", edit_name.getText().toString());
        params.put("idNumber", edit_id_number.getText().toString());
        params.put("phone", edit_phone.getText().toString());
        params.put("inDate", text_in_date.getText().toString());


        // Empty arrays send only the form fields, with no attachments.
        File[] files = {};
        String[] fileNames = {};
        ViewUtil.showProgress(this, layout_root, progress, true);
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.uploadFiles(this, url, files, fileNames, params, false, new HttpUtil.UpCallBack(){
            @Override
            public void afterUpLoad(String result) {
                // The server answers with the text "ok" on success; any other reply is shown to
                // the user as the error message.
                if(result.equals("ok")) {
                    Toast.makeText(WorkerInActivity.this, "提交成功。", Toast.LENGTH_SHORT).show();
                    finish();
                }
                else
                    Toast.makeText(WorkerInActivity.this, result, Toast.LENGTH_LONG).show();
            }
        });
    }

}
