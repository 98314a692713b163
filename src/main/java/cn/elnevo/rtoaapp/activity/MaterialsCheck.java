/*
 * Lists the material check records of one project, fetched page by page from the server into a
 * shared list that an inner adapter displays. onCreate hides the content behind a progress view,
 * initView sets up a footer and scroll-to-end paging, and getNetData requests page pageIndex;
 * readJSONArray appends the rows and then either creates the adapter (page 0) or refreshes it. A
 * privilege string fetched while building the options menu decides which options and context menu
 * items appear. Inserts and edits open MaterialsCheckDa for a result, and result code 20 reloads
 * from page 0. Deletes go to the server and, once it confirms, remove the row locally.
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
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialsCheck extends AppCompatActivity
{
    private View footer;
    private ProgressBar mFootProgress;
    private TextView mFootTextView;
    private View layout_root;
    private View progress;

    /**
     * One map per record, holding every JSON field as a string. The index in this list is the
     * ListView position, because only a footer and no header is added, and the context menu and
     * delete rely on that.
     */
    private final List<HashMap<String, String>> list = new ArrayList<>();
    private String pid;
    private ListView listView;
    /**
     * Stays null until the privilege response arrives. The context menu listener compares with
     * "2".equals, so a null value just adds no items.
     */
    private String privilege;
    /**
     * Starts at 0. The scroll listener increments it, and a result code of 20 resets it to 0,
     * which makes getNetData clear the list.
     */
    private int pageIndex = 0;
    /**
     * Set before a next-page request and cleared in readJSONArray, so a second idle scroll at the
     * end does not request another page while one is still pending.
     */
    private boolean isLoading = false;
    private BaseAdapter mAdapter;
    /**
     * Request codes. onActivityResult treats both the same way.
     */
    private final int codeInsert = 1;
    private final int codeUpdate = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materials_check);

        pid = getIntent().getStringExtra("projectID");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle("材料盘点记录");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initView();

        getNetData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu items are added inside the response callback, after this method has already
        // returned. Item ids 0 and 1 are the ids onOptionsItemSelected checks, and the separate
        // groups 0 and 1 let the divider appear between them.
        String url = Const.host + "/App/SearchWord.ashx?mode=project&pid=" + pid + "&privilegeType=factor";
        HttpUtil net = new HttpUtil();
        net.getNetData(this, url, data ->
        {
            privilege = new String(data);
            // "2" gets both the add item and the statistics item, "3" or "4" gets only statistics,
            // and any other response adds nothing.
            if (privilege.equals("2"))
            {
                menu.add(0, 0, 0, "添加材料盘点");
                menu.add(1, 1, 1, "查看盘点统计");
            }
            else if (privilege.equals("3") || privilege.equals("4"))
            {
                menu.add(1, 1, 1, "查看盘点统计");
            }
            MenuCompat.setGroupDividerEnabled(menu, true);
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            finish();
        }
        else if (itemId == 0)
        {
            // Opens the editor in "insert" mode. Its result comes back in onActivityResult under
            // codeInsert.
            Intent intent = new Intent(MaterialsCheck.this, MaterialsCheckDa.class);
            intent.putExtra("projectID", pid);
            intent.putExtra("mode", "insert");
            startActivityForResult(intent, codeInsert);
        }
        else if (itemId == 1)
        {
            // Statistics open in "check" mode with plain startActivity, so their result never
            // triggers a reload.
            Intent intent = new Intent(MaterialsCheck.this, MaterialsTotal.class);
            intent.putExtra("projectID", pid);
            intent.putExtra("mode", "check");
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView()
    {
        listView = findViewById(R.id.list_view);
        layout_root = findViewById(R.id.layout_root);
        progress = findViewById(R.id.progress);

        // The content stays hidden until the first page has been parsed. readJSONArray reverses
        // these two visibilities.
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

		// The footer is added here, before readJSONArray ever sets an adapter. It doubles as the
		// loading indicator and the end-of-data message.
		footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        mFootProgress = footer.findViewById(R.id.listview_footview_progressBar);
        mFootTextView = footer.findViewById(R.id.listview_footview_textview);

        listView.addFooterView(footer);

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState)
            {
                // getCount includes the footer, so the last position is the footer itself. For
                // example, 10 rows make a count of 11, and only when position 10 is visible while
                // scrolling is idle does page 1 load.
                if (!isLoading && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
                    if (absListView.getLastVisiblePosition() == absListView.getCount() - 1)
                    {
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
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });
        
        // Edit (id 0) and delete (id 1) are offered only when privilege is "2", and not on the footer row.
        // onContextItemSelected dispatches on these ids.
        listView.setOnCreateContextMenuListener((contextMenu, view, contextMenuInfo) ->
        {
            if ("2".equals(privilege) && ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position < list.size())
            {
                contextMenu.add(0, 0, 0, "修改");
                contextMenu.add(0, 1, 1, "删除");
            }
        });
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item)
    {
        // position indexes list directly, because no header view shifts the positions.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = menuInfo.position;
        HashMap<String, String> hash = list.get(position);

        // A row can be changed only when its server field "isWrite" is exactly "true". Otherwise
        // only the expiry toast is shown.
        if (Objects.equals(hash.get("isWrite"), "true"))
        {
            if (item.getItemId() == 0)
            {
                Intent intent = new Intent(MaterialsCheck.this, MaterialsCheckDa.class);
                intent.putExtra("projectID", getIntent().getStringExtra("projectID"));
                intent.putExtra("id", hash.get("id"));
                intent.putExtra("mode", "update");
                startActivityForResult(intent, codeUpdate);
            }
            else if (item.getItemId() == 1)
            {
                delItem(position);
            }
        }
        else
        {
            Toast.makeText(MaterialsCheck.this, "已超过有效时间，不能再操作！", Toast.LENGTH_LONG).show();
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 20 reloads. Resetting pageIndex to 0 makes getNetData clear the list
        // and fetch the first page again.
        if (requestCode == codeInsert || requestCode == codeUpdate)
        {
            if (resultCode == Const.SUBMIT_OK)
            {
                pageIndex = 0;
                getNetData();
            }
        }
    }

    private void getNetData()
    {
        // On page 0 the old rows are dropped and any existing adapter is notified, so stale rows
        // are not shown while the fresh page loads.
        if (pageIndex == 0)
        {
            list.clear();
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }

        String url = Const.host + "/App/Project/Materials.ashx?mode=listCheck&pageIndex=" + pageIndex +
                        "&pid=" + pid;
        HttpUtil net = new HttpUtil();
        net.getNetData(this, url, data ->
        {
            try
            {
                // A response that does not parse as a JSON array leaves the list and views as they
                // were, and the next scroll to the end asks for the same page again.
                JSONArray array = new JSONArray(new String(data));
                readJSONArray(array);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                isLoading = false;
                pageIndex--;
            }
        });
    }

    private void readJSONArray(JSONArray array)
    {
        try
        {
            int length = array.length();
            // An empty page marks the end. The footer shows the no-more-data text with its spinner
            // hidden, and no rows are added.
            if(length == 0)
            {
                mFootTextView.setText("没有更多的数据");
                footer.setVisibility(View.VISIBLE);
                mFootTextView.setVisibility(View.VISIBLE);
                mFootProgress.setVisibility(View.GONE);
            }
            else
            {
                JSONObject jsonObject;
                HashMap<String, String> hash;
                Iterator<String> iterator;
                String key;
                for (int i = 0; i < length; i++)
                {
                    jsonObject = array.getJSONObject(i);
                    hash = new HashMap<>();
                    iterator = jsonObject.keys();
                    while (iterator.hasNext())
                    {
                        key = iterator.next();
                        // Every value is stored through getString, so numbers are kept as their
                        // text form.
                        hash.put(key, jsonObject.getString(key));
                    }
                    list.add(hash);
                }
                // The footer is hidden after a non-empty page and shown again by the next
                // scroll-triggered load.
                footer.setVisibility(View.GONE);
            }
            isLoading = false;

            // Page 0 always runs first, which creates mAdapter, so later pages can safely call
            // notifyDataSetChanged on it.
            if (pageIndex == 0)
            {
                mAdapter = new ListViewAdapter();
                listView.setAdapter(mAdapter);
            }
            else
            {
                mAdapter.notifyDataSetChanged();
            }

            // Runs after every successfully parsed page, including an empty one.
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * idx is fixed when the request is sent, and the row is removed only if the server answers
     * with the exact text "ok". Any other answer is shown as a long toast.
     */
    private void delItem(int idx)
    {
        HashMap<String, String> hash = list.get(idx);
        String id = hash.get("id");
        
        String url = Const.host + "/App/Project/Materials.ashx?mode=delCheck&id=" + id;
        HttpUtil net = new HttpUtil();
        net.getNetData(this, url, data ->
        {
            String msg = new String(data);
            if (msg.equals("ok"))
            {
                list.remove(idx);
                mAdapter.notifyDataSetChanged();
                Toast.makeText(MaterialsCheck.this, "删除成功。", Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(MaterialsCheck.this, msg, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Reads the enclosing activity's list directly, so changes to list become visible only after
     * notifyDataSetChanged.
     */
    public class ListViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return list.size();
        }

        @Override
        public Object getItem(int position)
        {
            return list.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup)
        {
            // A fresh holder is filled only for a newly inflated view. A recycled view replaces it
            // with the holder stored in its tag.
            ViewHolder holder = new ViewHolder();
            if (view == null)
            {
                view = getLayoutInflater().inflate(R.layout.item_materials_check, null);

                holder.text_material = view.findViewById(R.id.text_material);
                holder.text_unit = view.findViewById(R.id.text_unit);
                holder.text_calculation = view.findViewById(R.id.text_calculation);
                holder.text_actual = view.findViewById(R.id.text_actual);
                holder.text_deviation = view.findViewById(R.id.text_deviation);
                holder.text_date = view.findViewById(R.id.text_date);

                view.setTag(holder);
            }
            else
                holder = (ViewHolder) view.getTag();

            // If the position is beyond the list, the view keeps whatever text it already showed.
            if (list.size() > position)
            {
                HashMap<String, String> hash = list.get(position);
                holder.text_material.setText(hash.get("material"));
                holder.text_unit.setText(hash.get("unit"));
                holder.text_calculation.setText(hash.get("calculation"));
                holder.text_actual.setText(hash.get("actual"));
                holder.text_deviation.setText(hash.get("deviation"));
                holder.text_date.setText(hash.get("doDate"));
            }

            return view;
        }

        /**
         * Caches the six text views of one row, so findViewById runs only when a view is first
         * inflated.
         */
        class ViewHolder
        {
            TextView text_material;
            TextView text_unit;
            TextView text_calculation;
            TextView text_actual;
            TextView text_deviation;
            TextView text_date;
        }
    }
}
