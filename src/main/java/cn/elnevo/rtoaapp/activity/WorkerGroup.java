/*
 * Shows the worker groups of one project as a list and, when opened with the extra "from" set to
 * "attendance", opens WorkerAttendance for the tapped group. onCreate reads "from", builds the
 * list through initView and initListView (footer plus scroll and click listeners), then getNetData
 * fetches a JSON array that readJSONArray copies into listGroup and binds through a new adapter.
 * listGroup is shared by the adapter and the click listener, so a row position is also an index
 * into that list. Everything arrives in one request, and the footer only reports that nothing more
 * exists.
 */
package cn.elnevo.rtoaapp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.adapter.WorkerGroupAdapter;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkerGroup extends AppCompatActivity {

    private ListView listView;
    private WorkerGroupAdapter mAdapter;
    private View footer;
    private LinearLayout layout_root;
    private ProgressBar progress;
    private ProgressBar mFootProgress;
    private TextView mFootTextView;
    private boolean isLoading = false;
    /**
     * Each row holds the keys groupID, groupName and detail; the same list object is handed to the
     * adapter.
     */
    private List<HashMap<String, String>> listGroup = new ArrayList<>();
    private String from;
    /**
     * Request code that onActivityResult compares against.
     */
    private int codeTime = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_group);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("请选择民工班组");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Decides what a row tap does; only "attendance" leads anywhere.
        from = getIntent().getStringExtra("from");

        initView();
        getNetData();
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


    // 自定义加载模板
    @SuppressLint("InflateParams")
    private void initListView() {
        footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        mFootProgress = footer.findViewById(R.id.listview_footview_progressBar);
        mFootTextView = footer.findViewById(R.id.listview_footview_textview);
        listView.addFooterView(footer);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires once scrolling settles on the last position. getCount includes the footer,
                // so with 5 groups the count is 6 and the footer at position 5 must be visible.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isLoading && view.getLastVisiblePosition() == view.getCount() - 1) {
                    mFootTextView.setText("没有更多的数据");
                    footer.setVisibility(View.VISIBLE);
                    mFootTextView.setVisibility(View.VISIBLE);
                    mFootProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rejects the footer row: with 5 groups the footer sits at position 5, which is
                // not below listGroup.size() of 5.
                if (position < listGroup.size()) {
                    HashMap<String, String> map = listGroup.get(position);
                    if (from.equals("attendance")) {
                        Intent intent = new Intent(WorkerGroup.this, WorkerAttendance.class);
                        // The projectID extra is passed through unchanged from this activity's own
                        // Intent.
                        intent.putExtra("projectID", getIntent().getStringExtra("projectID"));
                        intent.putExtra("groupID", map.get("groupID"));
                        startActivity(intent);
                    }
                }
            }
        });
    }


    private void initView() {
        layout_root = findViewById(R.id.layout_root);
        progress = findViewById(R.id.progress);
        listView = findViewById(R.id.list_worker_group);

        initListView();
    }

    private void getNetData() {
        /* 从上级页面的Intent中获取应用参数 */
        String projectID = getIntent().getStringExtra("projectID");
        /* 拼接Web server绝对路径 */
        String address = Const.host + "/App/Project/WorkerAttendance.ashx?mode=workerGroup&projectID=" + projectID;
        // HttpUtil hands the response body to getBytes; a body that is not a JSON array ends in a
        // long toast showing the exception text.
        new HttpUtil().getNetData(this, address, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                try {
                    // new String(bytes) decodes with the platform default charset.
                    JSONArray jsonArray = new JSONArray(new String(bytes));
                    readJSONArray(jsonArray);
                } catch (JSONException e) {
                    Toast.makeText(WorkerGroup.this, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void readJSONArray(JSONArray jsonArray) {
        // Clearing first means a repeated load replaces the rows instead of appending duplicates.
        listGroup.clear();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("groupID", jsonObject.getString("groupID"));
                map.put("groupName", jsonObject.getString("groupName"));
                map.put("detail", jsonObject.getString("detail"));
                /* 每获取到一条，就即时添加到列表中 */
                listGroup.add(map);
            }
            /* 循环渲染完毕后，再参与渲染列表 */
            mAdapter = new WorkerGroupAdapter(this, listGroup);
            // A new adapter over the same list is set on each load rather than notifying an
            // existing one.
            listView.setAdapter(mAdapter);
            // The footer stays hidden until the scroll listener reveals it at the bottom.
            footer.setVisibility(View.GONE);

        } catch (JSONException e) {
            // A malformed row or a missing key stops the loop, and no adapter is set for that
            // load.
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes SUBMIT_OK on to this activity's caller and closes, so the caller sees the child's
        // success.
        if (requestCode == codeTime && resultCode == Const.SUBMIT_OK) {
            setResult(Const.SUBMIT_OK, new Intent());
            finish();
        }
    }
}
