/*
 * Shows a project's machine shift totals and lets the user filter them by machine owner group, by
 * machine, and by one day or a date range. onCreate reads the project id, sets range mode and
 * calls getNetData, which builds a totalTime query from the on-screen date texts and the tags of
 * the group and machine views. readJSONObject puts the response into the project and total views,
 * refills listGroup and reveals the content. Picking a group fetches that group's machines into
 * listMachine, which the machine dialog lists.
 */
package cn.elnevo.rtoaapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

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

public class MachineTimeTotal extends AppCompatActivity {

    private View layout_root;
    private View progress;
    private View layout_end_date;

    private TextView text_project_value;
    private TextView text_group_value;
    private TextView text_machine_value;
    private TextView text_day;
    private TextView border_text_day;
    private TextView text_duration;
    private TextView border_text_duration;
    private TextView text_start_date;
    private TextView text_end_date;
    private TextView text_total;

    /**
     * Values for viewMode: MODE_DAY queries a single day, and MODE_DURATION queries a start-to-end
     * range.
     */
    private final int MODE_DAY = 1;
    private final int MODE_DURATION = 2;
    /**
     * Set to MODE_DURATION in onCreate and changed only by the two mode toggles in initView;
     * getNetData reads it to pick the end date.
     */
    private int viewMode;
    private String pid;
    /**
     * Rows keyed by groupID/groupName and machineID/machine. readJSONObject rebuilds listGroup and
     * getMachine rebuilds listMachine; each dialog is built from its list when it opens.
     */
    private final List<HashMap<String, String>> listGroup = new ArrayList<>();
    private final List<HashMap<String, String>> listMachine = new ArrayList<>();

    /**
     * Each is replaced each time its dialog opens, so the row click handlers dismiss the dialog
     * currently on screen.
     */
    private AlertDialog dialogGroup;
    private AlertDialog dialogMachine;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_time_total);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle("机械台班统计");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // Sent unchanged as the pid parameter of every totals query.
        pid = intent.getStringExtra("projectID");

        viewMode = MODE_DURATION;

        // initView must run first because getNetData reads the date, group and machine views it
        // looks up.
        initView();
        getNetData();
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item){
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        layout_root = findViewById(R.id.layout_root);
        progress = findViewById(R.id.progress);
        View layout_day = findViewById(R.id.layout_day);
        View layout_duration = findViewById(R.id.layout_duration);
        text_project_value = findViewById(R.id.text_project_value);
        text_group_value = findViewById(R.id.text_group_value);
        text_machine_value = findViewById(R.id.text_machine_value);
        text_day = findViewById(R.id.text_day);
        border_text_day = findViewById(R.id.border_text_day);
        text_duration = findViewById(R.id.text_duration);
        border_text_duration = findViewById(R.id.border_text_duration);
        View layout_start_date = findViewById(R.id.layout_start_date);
        layout_end_date = findViewById(R.id.layout_end_date);
        text_start_date = findViewById(R.id.text_start_date);
        text_end_date = findViewById(R.id.text_end_date);
        Button button_search = findViewById(R.id.button_search);
        text_total = findViewById(R.id.text_total);

        // The content stays hidden behind the progress view until readJSONObject parses a
        // response.
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        text_group_value.setOnClickListener(v -> showGroupDialog());
        text_machine_value.setOnClickListener(v -> showMachineDialog());

        // Day mode hides the end date and sets the start date to today in yyyy-MM-dd form.
        // getNetData then sends that date as both startDate and endDate.
        layout_day.setOnClickListener(v -> {
            text_day.setVisibility(View.GONE);
            border_text_day.setVisibility(View.VISIBLE);
            text_duration.setVisibility(View.VISIBLE);
            border_text_duration.setVisibility(View.GONE);
            layout_end_date.setVisibility(View.GONE);
            viewMode = MODE_DAY;
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String today = simpleDateFormat.format(new Date(System.currentTimeMillis()));
            text_start_date.setText(today);
        });
        // Range mode puts back the start placeholder, so a search sends an empty startDate until a
        // date is picked. The end date keeps whatever it showed before.
        layout_duration.setOnClickListener(v -> {
            text_day.setVisibility(View.VISIBLE);
            border_text_day.setVisibility(View.GONE);
            text_duration.setVisibility(View.GONE);
            border_text_duration.setVisibility(View.VISIBLE);
            layout_end_date.setVisibility(View.VISIBLE);
            viewMode = MODE_DURATION;
            text_start_date.setText("开始日期");
        });

        layout_start_date.setOnClickListener(v -> DialogUtil.showDateDialog(MachineTimeTotal.this, text_start_date, 3, () -> {}));
        layout_end_date.setOnClickListener(v -> DialogUtil.showDateDialog(MachineTimeTotal.this, text_end_date, 3, () -> {}));

        // Each search hides the results and shows progress again until the new response is parsed.
        button_search.setOnClickListener(v -> {
            layout_root.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            getNetData();
        });
    }

    private void showGroupDialog() {
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_select, null);
        LinearLayout layout_select = view.findViewById(R.id.layout_select);

        // Each group becomes one tappable row. Its id is kept in the row's tag and copied to
        // text_group_value's tag, which getNetData sends.
        for (HashMap<String, String> map : listGroup) {
            View selectView = getLayoutInflater().inflate(R.layout.dialog_select_item, null);
            TextView text_name = selectView.findViewById(R.id.text_name);
            text_name.setText(map.get("groupName"));
            text_name.setTag(map.get("groupID"));
            // Choosing a group dismisses the dialog and reloads the machines for that group. The
            // machine selection goes back to all machines, since it belonged to the old group.
            text_name.setOnClickListener(v -> {
                text_group_value.setText(text_name.getText());
                String groupID = text_name.getTag().toString();
                text_group_value.setTag(groupID);
                text_machine_value.setText("全部");
                text_machine_value.setTag("0");
                dialogGroup.dismiss();

                getMachine(groupID);
            });
            layout_select.addView(selectView);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择机主");
        builder.setView(view);
        // dialogGroup is assigned before the dialog is shown, so it is already set when a row
        // click handler uses it.
        dialogGroup = builder.create();
        dialogGroup.show();
    }

    private void showMachineDialog(){
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_select, null);
        LinearLayout layout_select = view.findViewById(R.id.layout_select);

        for(HashMap<String,String> map:listMachine){
            View selectView = getLayoutInflater().inflate(R.layout.dialog_select_item, null);
            TextView text_name = selectView.findViewById(R.id.text_name);
            text_name.setText(map.get("machine"));
            text_name.setTag(map.get("machineID"));
            // Copies the row's name and machineID tag to text_machine_value. The new filter
            // applies only at the next search.
            text_name.setOnClickListener(v -> {
                text_machine_value.setText(text_name.getText());
                text_machine_value.setTag(text_name.getTag());
                dialogMachine.dismiss();
            });
            layout_select.addView(selectView);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择机械");
        builder.setView(view);
        dialogMachine = builder.create();
        dialogMachine.show();
    }
    /**
     * Fills listMachine with the machines of one group for the machine dialog.
     */
    private void getMachine(final String groupID) {
        String url = Const.host + "/App/Project/Machine.ashx" + "?mode=machine&groupID=" + groupID;
        // The list is emptied before the request, so a machine dialog opened before the response
        // arrives lists no machines. If parsing fails partway, it keeps only the rows added so
        // far.
        listMachine.clear();
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, data -> {
            String s = new String(data);
            try {
                JSONObject jsonObject = new JSONObject(s);
                JSONArray jsonArray = jsonObject.getJSONArray("machine");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("machineID", object.getString("machineID"));
                    map.put("machine", object.getString("machine"));
                    listMachine.add(map);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * Builds and sends the totals query from what the screen shows, then hands the parsed object
     * to readJSONObject.
     */
    private void getNetData(){
        String startDate = text_start_date.getText().toString();
        // The placeholder text means no date was chosen and is sent as an empty value, for example
        // startDate=&.
        if(startDate.equals("开始日期")){
            startDate = "";
        }
        // In day mode the end date equals the start date, so the range is one day. Only range mode
        // reads text_end_date.
        String endDate = startDate;
        if(viewMode == MODE_DURATION){
            endDate = text_end_date.getText().toString();
            if(endDate.equals("结束日期")){
                endDate = "";
            }
        }

        // Both views must already carry a tag, because getTag() is dereferenced directly. The
        // group and machine dialogs replace these tags.
        String groupID = text_group_value.getTag().toString();
        String machineID = text_machine_value.getTag().toString();

        String url = Const.host + "/App/Project/Machine.ashx" + "?mode=totalTime&" + "startDate=" + startDate + "&endDate=" + endDate
                + "&groupID=" + groupID + "&machineID=" + machineID + "&groupType=machine&pid=" + pid;
        HttpUtil http = new HttpUtil();
        http.getNetData(this, url, data -> {
            String s = new String(data);
            try {
                JSONObject object = new JSONObject(s);
                readJSONObject(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * If any key is missing, the JSONException stops the method. The project or total text may
     * already be updated, but the progress view stays and the content stays hidden.
     */
    private void readJSONObject(JSONObject object) {
        try {
            text_project_value.setText(object.getString("project"));
            text_total.setText(object.getString("total"));
            // listGroup is cleared only after the group array is found, so a response without it
            // keeps the previous groups.
            JSONArray array = object.getJSONArray("group");
            listGroup.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject childObject = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                // get().toString() accepts both numeric and string ids and stores them as text.
                map.put("groupID", childObject.get("groupID").toString());
                map.put("groupName", childObject.get("groupName").toString());
                listGroup.add(map);
            }
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
