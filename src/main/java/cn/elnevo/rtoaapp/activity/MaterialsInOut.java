/*
 * Shows a paged list of a project's material receipts or issues, chosen by the "direction" extra
 * ("in" or "out"), and lets users with enough privilege add, edit or delete entries. getNetData
 * fetches one page for pageIndex, and readJSONArray appends its rows to the shared list. It
 * creates the adapter on page 0 and notifies it on later pages. Stopping a scroll with the footer
 * visible loads the next page, and returning from the edit screen with result 20 resets pageIndex
 * to 0 and reloads. The privilege string fetched in onCreateOptionsMenu decides which menu items
 * appear, and each row's isWrite flag decides whether edit and delete are allowed.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MenuCompat;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialsInOut extends AppCompatActivity {

    /**
     * Each row maps every key of one server JSON object to a string value. The adapter reads from
     * it, and getNetData clears it when pageIndex is 0.
     */
    private final List<HashMap<String, String>> list = new ArrayList<>();
    private ListView listView;
    private BaseAdapter mAdapter;
    private View layout_root, progress;
    /**
     * Zero-based page number sent to the server; the scroll listener increments it, and a
     * successful insert or update resets it to 0.
     */
    private int pageIndex = 0;
    private View footer;
    private TextView mFootTextView;
    private ProgressBar mFootProgress;
    /**
     * Stops a second page request while one is in flight; it is set in the scroll listener and
     * cleared in readJSONArray.
     */
    private boolean isLoading = false;
    /**
     * privilege stays null until the request in onCreateOptionsMenu answers, so before then the
     * context menu offers nothing.
     */
    private String pid, direction, privilege, txtDirection;
    /**
     * Request codes for the edit screen; both lead to a full reload when it reports result 20.
     */
    private final int codeInsert = 1, codeUpdate = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materials_in_out);

        pid = getIntent().getStringExtra("projectID");
        // Throws at once if the intent carries no direction extra.
        direction = Objects.requireNonNull(getIntent().getStringExtra("direction"));
        switch (direction){
            case "in": txtDirection = "入库"; break;
            case "out": txtDirection = "出库"; break;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("材料" + txtDirection + "记录");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initView();

        getNetData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added only after the privilege reply arrives. "2" gets both add and
        // statistics, "3" or "4" get only statistics, and any other reply gets none. Item ids 0
        // and 1 are the ones matched in onOptionsItemSelected.
        String url = Const.host + "/App/SearchWord.ashx?mode=project&pid=" + pid + "&privilegeType=factor";
        new HttpUtil().getNetData(this, url, bytes -> {
            privilege = new String(bytes);
            if (privilege.equals("2")){
                menu.add(0, 0, 0, "添加材料" + txtDirection);
                menu.add(1, 1, 1, "查看" + txtDirection + "统计");
            }else if (privilege.equals("3") || privilege.equals("4")){
                menu.add(1, 1, 1, "查看" + txtDirection + "统计");
            }
            MenuCompat.setGroupDividerEnabled(menu, true);
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }else if (itemId == 0){
            Intent intent = new Intent(MaterialsInOut.this, MaterialsInOutDa.class);
            intent.putExtra("projectID", pid);
            intent.putExtra("mode", "insert");
            intent.putExtra("direction", direction);
            startActivityForResult(intent, codeInsert);
        }else if (itemId == 1){
            Intent intent = new Intent(MaterialsInOut.this, MaterialsTotal.class);
            intent.putExtra("projectID", pid);
            // MaterialsTotal receives the direction under the key "mode".
            intent.putExtra("mode", direction);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 20 is what the edit screen returns after a successful save. The list reloads
        // from page 0, which first clears the current rows.
        if ((requestCode == codeInsert || requestCode == codeUpdate) && resultCode == Const.SUBMIT_OK){
            pageIndex = 0;
            getNetData();
        }
    }

    private void initView(){
        listView = findViewById(R.id.list_view);
        layout_root = findViewById(R.id.layout_root);
        progress = findViewById(R.id.progress);

        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        // The footer serves both as the loading indicator and as the end-of-data message.
        footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        mFootProgress = footer.findViewById(R.id.listview_footview_progressBar);
        mFootTextView = footer.findViewById(R.id.listview_footview_textview);
        listView.addFooterView(footer);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE){
                    // The next page loads only when scrolling stops with the last position
                    // visible. getCount includes the footer, so the footer appearing on screen is
                    // what triggers the load. For example, 20 rows plus the footer give a count of
                    // 21, so the last visible position must be 20.
                    if (!isLoading && view.getLastVisiblePosition() == (view.getCount() - 1)){
                        isLoading = true;
                        footer.setVisibility(View.VISIBLE);
                        mFootProgress.setVisibility(View.VISIBLE);
                        mFootTextView.setVisibility(View.VISIBLE);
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
            // Edit and delete are offered only for privilege "2" and not on the footer row;
            // onContextItemSelected then checks the row's own isWrite flag.
            if ("2".equals(privilege) && ((AdapterView.AdapterContextMenuInfo) menuInfo).position < list.size()){
                menu.add(0, 0, 0, "修改");
                menu.add(0, 1, 1, "删除");
            }
        });
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The long-pressed position indexes list directly, as no header view is added.
        int position = menuInfo.position;
        HashMap<String, String> hashMap = list.get(position);

        // Only rows the server marks with isWrite "true" may be changed; for any other row a toast
        // says the allowed time has passed.
        if (Objects.equals(hashMap.get("isWrite"), "true")){
            if (item.getItemId() == 0){
                Intent intent = new Intent(MaterialsInOut.this, MaterialsInOutDa.class);
                intent.putExtra("projectID", getIntent().getStringExtra("projectID"));
                intent.putExtra("id", hashMap.get("id"));
                intent.putExtra("mode", "update");
                intent.putExtra("direction", direction);
                startActivityForResult(intent, codeUpdate);
            }else if (item.getItemId() == 1){
                delItem(position);
            }
        }else Toast.makeText(MaterialsInOut.this, "已超过有效时间，不能再操作！", Toast.LENGTH_LONG).show();
        return super.onContextItemSelected(item);
    }

    private void getNetData() {
        // Page 0 starts a fresh list. Rows are cleared and any existing adapter is told at once,
        // so no stale rows show while the request runs.
        if (pageIndex == 0){
            list.clear();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        }

        String url = Const.host + "/App/Project/Materials.ashx?mode=listInOut&pageIndex=" + pageIndex + "&pid=" + pid + "&direction=" + direction;
        new HttpUtil().getNetData(this, url, bytes -> {
            try {
                // After a parse error the next scroll to the end asks for the same page again.
                JSONArray jsonArray = new JSONArray(new String(bytes));
                readJSONArray(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
                isLoading = false;
                pageIndex--;
            }
        });
    }

    private void readJSONArray(JSONArray jsonArray){
        try {
            int len = jsonArray.length();
            // An empty page means there is no more data, so the footer shows the message and hides
            // its spinner. isLoading is still cleared, so a later scroll to the end asks for the
            // following page number.
            if (len == 0) {
                mFootTextView.setText("没有更多的数据");
                footer.setVisibility(View.VISIBLE);
                mFootTextView.setVisibility(View.VISIBLE);
                mFootProgress.setVisibility(View.GONE);
            } else {
                for (int index = 0; index < len; index++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                    HashMap<String, String> hashMap = new HashMap<>();
                    Iterator<String> iterator = jsonObject.keys();
                    // Copies every key as a string, so fields such as id and isWrite reach the
                    // adapter and the menus without being listed here.
                    while (iterator.hasNext()){
                        String key = iterator.next();
                        hashMap.put(key, jsonObject.getString(key));
                    }
                    list.add(hashMap);
                }
                footer.setVisibility(View.GONE);
            }
            isLoading = false;
            // Page 0 installs a new adapter, including after a reload; later pages only notify the
            // existing one.
            if (pageIndex == 0){
                mAdapter = new ListViewAdapter();
                listView.setAdapter(mAdapter);
            }else {
                mAdapter.notifyDataSetChanged();
            }

            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void delItem(int position){
        // The delete is sent as a GET with the row id. Only an "ok" reply removes the row locally;
        // any other reply text is shown.
        String id = list.get(position).get("id");
        String url = Const.host + "/App/Project/Materials.ashx?mode=delInOut&id=" + id;
        new HttpUtil().getNetData(this, url, bytes -> {
            String result = new String(bytes);
            if (result.equals("ok")){
                // Removes the row at the position captured when the menu item was chosen.
                list.remove(position);
                mAdapter.notifyDataSetChanged();
                Toast.makeText(MaterialsInOut.this, "删除成功。", Toast.LENGTH_SHORT).show();
            }else Toast.makeText(MaterialsInOut.this, result, Toast.LENGTH_LONG).show();
        });
    }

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
            // A holder is filled only for newly inflated views; a reused view gets its own back
            // from the tag, replacing the fresh instance.
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_materials_in_out, null);
                viewHolder.text_material = convertView.findViewById(R.id.text_material);
                viewHolder.text_unit = convertView.findViewById(R.id.text_unit);
                viewHolder.text_quantity = convertView.findViewById(R.id.text_quantity);
                viewHolder.text_date = convertView.findViewById(R.id.text_date);
                viewHolder.text_recipient = convertView.findViewById(R.id.text_recipient);
                viewHolder.layout_recipient = convertView.findViewById(R.id.layout_recipient);
                // The recipient row is hidden for direction "in" when the view is first inflated;
                // a reused view keeps that setting.
                if (direction.equals("in")){
                    viewHolder.layout_recipient.setVisibility(View.GONE);
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Fills the row only when the position is within the current list size.
            if (list.size() > position){
                HashMap<String, String> hashMap = list.get(position);
                viewHolder.text_material.setText(hashMap.get("material"));
                viewHolder.text_unit.setText(hashMap.get("unit"));
                viewHolder.text_quantity.setText(hashMap.get("quantity"));
                viewHolder.text_date.setText(hashMap.get("doDate"));
                viewHolder.text_recipient.setText(hashMap.get("recipient"));

            }

            return convertView;
        }

        class ViewHolder {
            TextView text_material, text_unit, text_quantity, text_date, text_recipient;
            ConstraintLayout layout_recipient;
        }
    }
}
