/*
 * Queries a server for a project's worker-hour total and shows the project name, the total and the
 * groups it returns. onCreate reads the project ID from the launching intent, starts in date-range
 * mode and sends the first query. The search button sends it again with the current filters.
 * getNetData gathers the name, dates and chosen group into a GET URL. readJSONObject fills the
 * views from the reply and only then swaps the progress view for the content. It also stores the
 * group list that the picker dialog reads, so groups can be picked only after a reply has been
 * read.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class WorkerTimeTotal extends AppCompatActivity {
    private View layout_root, progress;
    private TextView text_project_value, text_group_value, text_day, text_duration;
    private TextView text_start_date, text_end_date, text_total, border_text_day, border_text_duration;
    private EditText edit_name;
    private View layout_end_date;
    private AlertDialog dialogGroup;

    /**
     * Values held by viewMode: MODE_DAY sends one date as both bounds, while MODE_DURATION sends a
     * separate start and end date.
     */
    private final int MODE_DAY = 1, MODE_DURATION = 2;
    private String pid;
    /**
     * Group rows from the last reply, each map holding "groupID" and "groupName"; readJSONObject
     * clears and refills it, and showGroupDialog reads it.
     */
    private final List<HashMap<String, String>> listGroup = new ArrayList<>();
    private int viewMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_time_total);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("民工工时统计");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Sent as the pid query parameter on every request.
        pid = getIntent().getStringExtra("projectID");
        viewMode = MODE_DURATION;
        initView();
        getNetData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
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
        edit_name = findViewById(R.id.edit_name);
        text_day = findViewById(R.id.text_day);
        border_text_day = findViewById(R.id.border_text_day);
        text_duration = findViewById(R.id.text_duration);
        border_text_duration = findViewById(R.id.border_text_duration);
        View layout_start_date = findViewById(R.id.layout_start_date);
        layout_end_date = findViewById(R.id.layout_end_date);
        text_start_date = findViewById(R.id.text_start_date);
        text_end_date = findViewById(R.id.text_end_date);
        Button button = findViewById(R.id.button_search);
        text_total = findViewById(R.id.text_total);
        // The content stays hidden behind the progress view until readJSONObject has read a reply.
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        text_group_value.setOnClickListener(v -> showGroupDialog());
        // Day mode hides the end-date row, swaps which of the plain and bordered labels show, and
        // pre-fills the start date with today's date in yyyy-MM-dd form, so a search right after
        // it always carries a date.
        layout_day.setOnClickListener(v -> {
            text_day.setVisibility(View.GONE);
            border_text_day.setVisibility(View.VISIBLE);
            text_duration.setVisibility(View.VISIBLE);
            border_text_duration.setVisibility(View.GONE);
            layout_end_date.setVisibility(View.GONE);
            viewMode = MODE_DAY;
            String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
            text_start_date.setText(dateStr);
        });
        // Range mode resets the start label to its placeholder, which getNetData turns back into
        // an empty parameter; the end-date text keeps whatever was last picked.
        layout_duration.setOnClickListener(v -> {
            text_day.setVisibility(View.VISIBLE);
            border_text_day.setVisibility(View.GONE);
            text_duration.setVisibility(View.GONE);
            border_text_duration.setVisibility(View.VISIBLE);
            layout_end_date.setVisibility(View.VISIBLE);
            viewMode = MODE_DURATION;
            text_start_date.setText("开始日期");
        });
        // The date dialog writes the picked date into the given TextView; the callback does
        // nothing here, so a pick only takes effect at the next search.
        layout_start_date.setOnClickListener(v -> DialogUtil.showDateDialog(this, text_start_date, 3, () -> {
        }));
        layout_end_date.setOnClickListener(v -> DialogUtil.showDateDialog(this, text_end_date, 3, () -> {
        }));
        // Queries again with the current filters; the content is hidden until the new reply is
        // read.
        button.setOnClickListener(v -> {
            layout_root.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            getNetData();
        });
    }

    /**
     * Builds a new dialog on each call with one row per entry in listGroup, so it has no rows
     * before the first reply. Tapping a row copies its name to the group label and its groupID,
     * kept in the row's tag, to the label's tag, where getNetData reads it.
     */
    private void showGroupDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_select, null);
        LinearLayout layout_select = dialogView.findViewById(R.id.layout_select);
        for (HashMap<String, String> group : listGroup) {
            View item = getLayoutInflater().inflate(R.layout.dialog_select_item, null);
            TextView text_name = item.findViewById(R.id.text_name);
            text_name.setText(group.get("groupName"));
            text_name.setTag(group.get("groupID"));
            text_name.setOnClickListener(v -> {
                text_group_value.setText(text_name.getText());
                String id = text_name.getTag().toString();
                text_group_value.setTag(id);
                // dialogGroup holds the dialog this call just created, which is the one showing
                // when a row is tapped.
                dialogGroup.dismiss();
            });
            layout_select.addView(item);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择班组");
        builder.setView(dialogView);
        dialogGroup = builder.create();
        dialogGroup.show();
    }

    private void getNetData() {
        String name = edit_name.getText().toString();
        String startDate = text_start_date.getText().toString();
        // The placeholder label text means no date was picked, so the value is sent as empty.
        if (startDate.equals("开始日期")) {
            startDate = "";
        }
        String endDate = "";
        if (viewMode == MODE_DURATION) {
            endDate = text_end_date.getText().toString();
            if (endDate.equals("结束日期")) {
                endDate = "";
            }
        } else {
            // Single-day mode queries one day only
            endDate = startDate;
        }
        // The group ID is carried in the label's tag, which the group picker sets.
        String groupID = text_group_value.getTag().toString();
        // An empty date leaves its bound blank in the URL, for example startDate=&endDate= when no
        // dates were picked in range mode.
        String url = Const.host + "/App/Project/Worker.ashx?mode=totalTime&startDate=" + startDate + "&endDate=" + endDate + "&groupID=" + groupID + "&name=" + name + "&groupType=worker&pid=" + pid;
        new HttpUtil().getNetData(this, url, bytes -> {
            // Decodes the bytes with the platform default charset; a parse failure is only logged,
            // which leaves the progress view showing.
            String json = new String(bytes);
            try {
                JSONObject jsonObject = new JSONObject(json);
                readJSONObject(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Expects keys project, total and group, where group is an array of objects with groupID and
     * groupName. A missing key throws before the views are revealed, so the progress view stays
     * up. IDs and names are stored through toString, so numeric IDs become strings.
     */
    private void readJSONObject(JSONObject jsonObject) {
        try {
            text_project_value.setText(jsonObject.getString("project"));
            text_total.setText(jsonObject.getString("total"));
            JSONArray jsonArray = jsonObject.getJSONArray("group");
            listGroup.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                HashMap<String, String> group = new HashMap<>();
                group.put("groupID", obj.get("groupID").toString());
                group.put("groupName", obj.get("groupName").toString());
                listGroup.add(group);
            }
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
