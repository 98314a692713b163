/*
 * Shows a list of projects fetched from the server for the caller's privilegeType extra, and acts
 * on the tapped one according to the caller's from extra. onCreate reads the from and mode extras
 * and sets up the date row through initDate. It then binds listProject to a SimpleAdapter and only
 * after that starts getNetData, whose callback fills listProject and refreshes the adapter. A tap
 * goes to open, which returns the project to the caller, hands off to selectLog for a second pick
 * of a construction log, or starts another screen with the project ID and, for some callers, the
 * dates from the date row.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectSelectActivity extends AppCompatActivity {
    private View progress, layout_root;
    private TextView text_start_date, text_end_date;
    /**
     * Backing list of the adapter, filled in place by the getNetData callback so the reference
     * bound in onCreate sees new rows after notifyDataSetChanged; each map holds "id" and "name",
     * and only "name" is displayed.
     */
    private final List<HashMap<String, String>> listProject = new ArrayList<>();
    private SimpleAdapter mAdapter;
    /**
     * Both come from intent extras: from chooses the branch in open and the date row layout in
     * initDate, while mode is passed on to the next screen.
     */
    private String mode, from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_select);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("请选择项目");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // These must be read before initDate runs, because initDate calls from.equals and
        // mode.equals.
        mode = getIntent().getStringExtra("mode");
        from = getIntent().getStringExtra("from");
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        initDate();

        ListView listView = findViewById(R.id.list_project);
        // Binds each map's "name" value to text1 of the platform's one-line list item layout.
        mAdapter = new SimpleAdapter(this, listProject, android.R.layout.simple_list_item_1,
                new String[]{"name"}, new int[]{android.R.id.text1});
        listView.setAdapter(mAdapter);
        // The tapped position indexes listProject directly, since the list has no header rows.
        listView.setOnItemClickListener((parent, view, position, id) -> open(listProject.get(position)));
        // Started after the adapter exists, because the response callback calls
        // mAdapter.notifyDataSetChanged.
        getNetData();
    }

    //菜单栏
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen; the item is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    //核查日期（修改、查看核查），起止日期（人机统计）
    private void initDate() {
        text_start_date = findViewById(R.id.text_start_date);
        text_end_date = findViewById(R.id.text_end_date);
        // Both date fields start at today's date as yyyy-MM-dd, and open reads whatever they show
        // at the moment of the tap.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(new Date(System.currentTimeMillis()));
        text_start_date.setText(today);
        text_end_date.setText(today);
        // The empty callback means nothing reacts to a date change right away; the chosen dates
        // only matter when open reads the fields.
        text_start_date.setOnClickListener(v -> DialogUtil.showDateDialog(this, text_start_date, 3, () -> {}));
        text_end_date.setOnClickListener(v -> DialogUtil.showDateDialog(this, text_end_date, 3, () -> {}));
        TextView text_date_label = findViewById(R.id.text_date_label);
        // machineCheck in any mode, or check in any mode but insert, shows a single check date;
        // factor in show mode also reveals the end date for a range; every other case returns
        // early and leaves layout_date untouched.
        if (from.equals("machineCheck") || (from.equals("check") && !mode.equals("insert"))) {
            text_date_label.setText("核查日期：");
        } else if (from.equals("factor") && mode.equals("show")) {
            text_date_label.setText("起止日期：");
            text_end_date.setVisibility(View.VISIBLE);
        } else return;
        findViewById(R.id.layout_date).setVisibility(View.VISIBLE);
    }

    //获取项目列表
    private void getNetData() {
        ViewUtil.showProgress(this, layout_root, progress, true);
        // The privilegeType extra is appended to the query string unchanged.
        String url = Const.host + "/App/Project.ashx?mode=list&privilegeType=" + getIntent().getStringExtra("privilegeType");
        // The response is expected to be a JSON array of objects, each with "id" and "name"; a
        // parse error shows an error dialog instead of refreshing the list.
        new HttpUtil().getNetData(this, url, data -> {
            try {
                JSONArray array = new JSONArray(new String(data));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", obj.getString("id"));
                    map.put("name", obj.getString("name"));
                    listProject.add(map);
                }
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                new DialogUtil().errorShow(this, e.toString());
            }
        });
    }

    //选中项目后返回或进入相应界面
    private void open(HashMap<String, String> map) {
        String pid = map.get("id"), project = map.get("name");
        Intent intent;
        // flow returns the project as a result and finishes, doc defers to selectLog, and an
        // unknown from does nothing; every other case builds an intent and breaks to the shared
        // projectID and startActivity step at the end.
        switch (from) {
            case "flow":
                intent = new Intent();
                intent.putExtra("projectName", project);
                intent.putExtra("projectID", pid);
                setResult(RESULT_OK, intent);
                finish();
                return;
            case "doc":
                selectLog(pid);
                return;
            case "check":
            case "machineCheck":
                // Both check callers open the same detail screen and pass the start date field as
                // the check date.
                intent = new Intent(this, FactorCheckDetailActivity.class);
                intent.putExtra("mode", mode);
                intent.putExtra("project", project);
                intent.putExtra("checkDate", text_start_date.getText().toString());
                break;
            case "factor":
                // factor in update mode opens FactorSearchActivity; any other mode opens
                // WorkerDetailActivity with the range from both date fields.
                if (mode.equals("update")) {
                    intent = new Intent(this, FactorSearchActivity.class);
                } else {
                    intent = new Intent(this, WorkerDetailActivity.class);
                    intent.putExtra("startDate", text_start_date.getText().toString());
                    intent.putExtra("endDate", text_end_date.getText().toString());
                }
                break;
            case "workerIn":
            case "workerOut":
                intent = new Intent(this, WorkerInOut.class);
                intent.putExtra("project", project);
                // The caller name becomes the direction, so workerIn gives "in" and workerOut
                // gives "out".
                intent.putExtra("mode", from.equals("workerIn") ? "in" : "out");
                break;
            case "workerTime":
                intent = new Intent(this, WorkerTime.class);
                break;
            case "attendance":
                intent = new Intent(this, WorkerGroup.class);
                intent.putExtra("from", "attendance");
                break;
            case "machineIn":
                intent = new Intent(this, MachineInDa.class);
                intent.putExtra("project", project);
                intent.putExtra("mode", "insert");
                break;
            case "machineOut":
                intent = new Intent(this, MachineOutActivity.class);
                break;
            case "machineTime":
                intent = new Intent(this, MachineTime.class);
                break;
            case "materialsIn":
            case "materialsOut":
                intent = new Intent(this, MaterialsInOut.class);
                intent.putExtra("direction", from.equals("materialsIn") ? "in" : "out");
                break;
            case "materialsInventory":
                intent = new Intent(this, MaterialsTotal.class);
                intent.putExtra("mode", "inventory");
                break;
            case "materialsCheck":
                intent = new Intent(this, MaterialsCheck.class);
                break;
            default:
                return;
        }
        // Reached only by the branches that break, so each started screen gets projectID here.
        intent.putExtra("projectID", pid);
        startActivity(intent);
    }

    //选择施工日志
    private void selectLog(String pid) {
        // Fetches the construction logs of the chosen project. An empty array shows a toast and
        // keeps this screen open; otherwise a dialog lists the logs and the picked one is opened.
        String url = Const.host + "/App/Project/ConstructionLog.ashx?mode=list&projectID=" + pid;
        new HttpUtil().getNetData(this, url, data -> {
            try {
                JSONArray array = new JSONArray(new String(data));
                if (array.length() == 0) {
                    Toast.makeText(this, "该项目没有施工日志！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Parallel arrays: items[i] is the label "date  title" shown for the log whose ID
                // is ids[i], so the dialog's which index picks the matching ID.
                String[] ids = new String[array.length()], items = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    ids[i] = obj.getString("id");
                    items[i] = obj.getString("date") + "  " + obj.getString("title");
                }
                new AlertDialog.Builder(this).setTitle("请选择施工日志：").setItems(items, (dialog, which) -> {
                    Intent intent = new Intent(this, ConstructionLogActivity.class);
                    // The log screen gets this screen's mode and the log ID, but not the project
                    // ID.
                    intent.putExtra("mode", mode);
                    intent.putExtra("id", ids[which]);
                    startActivity(intent);
                }).show();
            } catch (JSONException e) {
                new DialogUtil().errorShow(this, e.toString());
            }
        });
    }
}
