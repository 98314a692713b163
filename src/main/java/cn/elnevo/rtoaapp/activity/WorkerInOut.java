/*
 * Shows a paged list of worker entry or exit records for one project, with the "mode" extra ("in"
 * or "out") choosing which kind. getNetData fetches one page into the shared list. readJSONArray
 * then appends the rows and either installs a fresh ListViewAdapter on page 0 or notifies the
 * existing one on later pages. The scroll listener asks for the next page once the last row is
 * visible and no load is running. A privilege string, fetched when the options menu is built,
 * decides whether the add action and the row context menu appear. Add and edit open WorkerInDa or
 * WorkerOutDa for a result, and result code 20 reloads from page 0.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkerInOut extends AppCompatActivity {
    /**
     * privilege stays null until the options-menu request returns; the context menu compares it
     * with "2".equals, so a null value simply adds no items.
     */
    private String pid, project, mode, privilege;
    /**
     * Holds one map per JSON row, with every key stored as a string; the adapter, the context menu
     * and delete all index it by list-view position.
     */
    private final List<HashMap<String, String>> list = new ArrayList<>();
    private BaseAdapter mAdapter;
    private ListView listView;
    private View layout_root, progress, footer;
    private ProgressBar mFootProgress;
    private TextView mFootTextView;
    /**
     * Zero-based page number sent to the server; a value of 0 also means start over and rebuild
     * the adapter.
     */
    private int pageIndex = 0;
    /**
     * Set when a next-page request starts and cleared in readJSONArray, so another idle scroll at
     * the bottom cannot fire a second request while one is in flight.
     */
    private boolean isLoading = false;
    /**
     * Request codes for startActivityForResult; onActivityResult treats both the same way.
     */
    private final int codeInsert = 0x01, codeUpdate = 0x02;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_in_out);
        pid = getIntent().getStringExtra("projectID");
        project = getIntent().getStringExtra("project");
        mode = getIntent().getStringExtra("mode");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // mode must not be null here; any value other than "in" gets the exit-record title.
            actionBar.setTitle(mode.equals("in") ? "民工进场记录" : "民工退场记录");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initView();
        // initView must run first, because the getNetData callback touches the footer views and
        // the list view.
        getNetData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Asks the server for this user's privilege type on the project; a reply body of "2"
        // unlocks adding and editing.
        String url = Const.host + "/App/SearchWord.ashx?mode=project&pid=" + pid + "&privilegeType=factor";
        // Items are added inside the callback, once the request returns, with item id 0, which
        // onOptionsItemSelected matches.
        new HttpUtil().getNetData(this, url, bytes -> {
            privilege = new String(bytes);
            // Only the exact string "2" grants an item, and mode values other than "in" or "out"
            // add nothing.
            if (privilege.equals("2")) {
                if (mode.equals("in"))
                    menu.add(0, 0, 0, "添加民工进场");
                else if (mode.equals("out"))
                    menu.add(0, 0, 0, "添加民工退场");
            }
            MenuCompat.setGroupDividerEnabled(menu, true);
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
        } else if (id == 0) {
            Intent intent;
            if (mode.equals("in"))
                intent = new Intent(this, WorkerInDa.class);
            else
                intent = new Intent(this, WorkerOutDa.class);
            intent.putExtra("projectID", pid);
            intent.putExtra("project", project);
            // This is the child form's own mode ("insert"), not this list's in/out mode.
            intent.putExtra("mode", "insert");
            startActivityForResult(intent, codeInsert);
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        listView = findViewById(R.id.list_view);
        layout_root = findViewById(R.id.layout_root);
        progress = findViewById(R.id.progress);
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        // The footer serves both as the loading spinner and as the end-of-list message; it is
        // added once here and then shown or hidden for each page.
        footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        mFootProgress = footer.findViewById(R.id.listview_footview_progressBar);
        mFootTextView = footer.findViewById(R.id.listview_footview_textview);
        listView.addFooterView(footer);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The load fires only when the last visible position equals getCount()-1, and that
                // count includes the footer. For example, with 10 rows, getCount() is 11, so the
                // footer at position 10 must be on screen.
                if (scrollState == SCROLL_STATE_IDLE && !isLoading) {
                    if (view.getLastVisiblePosition() == view.getCount()-1) {
                        isLoading = true;
                        footer.setVisibility(View.VISIBLE);
                        mFootProgress.setVisibility(View.VISIBLE);
                        mFootTextView.setVisibility(View.VISIBLE);
                        // The increment comes before getNetData so that the URL asks for the next
                        // page.
                        pageIndex++;
                        getNetData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        listView.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
            // Item ids 0 (edit) and 1 (delete) match onContextItemSelected; delete is offered only
            // for entry records. The footer row gets no items.
            if ("2".equals(privilege) && ((AdapterView.AdapterContextMenuInfo) menuInfo).position < list.size()) {
                menu.add(0, 0, 0, "修改");
                if (mode.equals("in"))
                    menu.add(0, 1, 1, "删除");
            }
        });
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position indexes straight into list.
        int index = info.position;
        HashMap<String, String> hashMap = list.get(index);
        if (item.getItemId() == 0) {
            Intent intent;
            if (mode.equals("in"))
                intent = new Intent(this, WorkerInDa.class);
            else
                intent = new Intent(this, WorkerOutDa.class);
            intent.putExtra("projectID", pid);
            intent.putExtra("project", project);
            // Passes the row's server "id" so the form loads that record.
            intent.putExtra("id", hashMap.get("id"));
            intent.putExtra("mode", "update");
            startActivityForResult(intent, codeUpdate);
        } else if (item.getItemId() == 1) {
            delItem(index);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == codeInsert || requestCode == codeUpdate) {
            // 20 is the code the forms set after a successful submit; any other code, such as
            // plain back navigation, leaves the list as it is.
            if (resultCode == Const.SUBMIT_OK) {
                // Resetting to page 0 makes getNetData clear the list and makes readJSONArray
                // create a new adapter.
                pageIndex = 0;
                getNetData();
            }
        }
    }

    private void getNetData() {
        if (pageIndex == 0) {
            // Clearing and notifying before the request keeps the view from showing stale rows
            // during a reload.
            list.clear();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        }
        String url = Const.host + "/App/Project/Worker.ashx?pageIndex=" + pageIndex + "&pid=" + pid;
        if (mode.equals("in"))
            url = url + "&mode=listIn";
        else
            url = url + "&mode=listOut";
        // readJSONArray is not called for a reply that fails to parse; the next scroll to the end
        // asks for the same page again.
        new HttpUtil().getNetData(this, url, bytes -> {
            String str = new String(bytes);
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(str);
                readJSONArray(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
                isLoading = false;
                pageIndex--;
            }
        });
    }

    private void readJSONArray(JSONArray jsonArray) {
        try {
            int length = jsonArray.length();
            // An empty page marks the end: the footer shows the end message and hides its spinner.
            // isLoading is cleared below in both branches.
            if (length == 0) {
                mFootTextView.setText("没有更多的数据");
                footer.setVisibility(View.VISIBLE);
                mFootTextView.setVisibility(View.VISIBLE);
                mFootProgress.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < length; i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    HashMap<String, String> hashMap = new HashMap<>();
                    Iterator<String> keys = obj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // getString stores every value in its string form, including numbers.
                        hashMap.put(key, obj.getString(key));
                    }
                    list.add(hashMap);
                }
                footer.setVisibility(View.GONE);
            }
            isLoading = false;
            // Page 0 gets a new adapter, whether on first load or on reload; later pages only
            // notify the existing one, which an earlier page 0 must have created.
            if (pageIndex == 0) {
                mAdapter = new ListViewAdapter();
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            // On the first load this swaps the full-screen spinner for the content.
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void delItem(int index) {
        String id = list.get(index).get("id");
        // Always sends the delete-entry mode; the context menu offers delete only when mode is
        // "in".
        String url = Const.host + "/App/Project/Worker.ashx?mode=delIn&id=" + id;
        new HttpUtil().getNetData(this, url, bytes -> {
            String result = new String(bytes);
            // The server replies "ok" on success; any other body is shown to the user as the
            // message.
            if (result.equals("ok")) {
                // index is the position captured when the menu opened; removing the row locally
                // avoids a reload.
                list.remove(index);
                mAdapter.notifyDataSetChanged();
                Toast.makeText(this, "删除成功。", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this,result,Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads directly from the outer list; getItemId returns the position, not the record id.
     */
    public class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Filled from findViewById on a fresh row, or replaced by the holder tagged on a
            // recycled row.
            ViewHolder vh = new ViewHolder();
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_worker_in_out, null);
                vh.text_name = convertView.findViewById(R.id.text_name);
                vh.text_phone = convertView.findViewById(R.id.text_phone);
                vh.text_work_type = convertView.findViewById(R.id.text_work_type);
                vh.text_date = convertView.findViewById(R.id.text_date);
                vh.text_date_value = convertView.findViewById(R.id.text_date_value);
                vh.text_wage = convertView.findViewById(R.id.text_wage);
                vh.layout_wage = convertView.findViewById(R.id.layout_wage);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // A position past the end of list returns the row without filling it.
            if (list.size() > position) {
                HashMap<String, String> hashMap = list.get(position);
                vh.text_name.setText(hashMap.get("name"));
                vh.text_phone.setText(hashMap.get("phone"));
                vh.text_work_type.setText(hashMap.get("workType"));
                vh.text_wage.setText(hashMap.get("wage"));
                // Exit mode shows outDate instead of inDate and hides the wage row.
                if (mode.equals("in")) {
                    vh.text_date.setText("进场日期：");
                    vh.text_date_value.setText(hashMap.get("inDate"));
                    vh.layout_wage.setVisibility(View.VISIBLE);
                } else {
                    vh.text_date.setText("退场日期：");
                    vh.text_date_value.setText(hashMap.get("outDate"));
                    vh.layout_wage.setVisibility(View.GONE);
                }

            }

            return convertView;
        }

        class ViewHolder {
            TextView text_name, text_phone, text_work_type, text_date, text_date_value, text_wage;
            View layout_wage;
        }
    }
}
