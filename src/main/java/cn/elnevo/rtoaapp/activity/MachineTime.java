/*
 * Shows a project's machine shift records as a paged list and lets the user add, edit or delete
 * them through MachineTimeDa. onCreate reads the project ID and calls getNetData, which fetches
 * page pageIndex as a JSON array; readJSONArray then appends the rows to the shared list and binds
 * or refreshes the adapter. Scrolling to the footer increments pageIndex and fetches the next
 * page, while a successful result from MachineTimeDa resets pageIndex to 0 and reloads from the
 * start. A privilege string fetched while building the options menu decides which menu is inflated
 * and whether long-pressing a row offers edit and delete.
 */
package cn.elnevo.rtoaapp.activity;

import android.annotation.SuppressLint;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MachineTime extends AppCompatActivity {

    private View layout_root;                               //根布局
    private View progress;                                  //加载图标
    private ListView listView;                              //列表
    private BaseAdapter mAdapter;                           //数据适配器
    private View footer;                                    //加载提示
    private ProgressBar mFootProgress;                      //加载提示--进度条
    private TextView mFootTextView;                         //加载提示--文字
    private final List<HashMap<String, String>> list = new ArrayList<>();     //列表数据
    /**
     * Read from the "projectID" extra and sent with every list, privilege and insert request.
     */
    private String pid;                                     //项目ID
    /**
     * Zero means a fresh load that replaces the list; any higher value appends that page to what
     * is already shown.
     */
    private int pageIndex = 0;                              //页索引
    /**
     * Set when a scroll starts a page fetch and cleared in readJSONArray, so reaching the bottom
     * again cannot fire a second request meanwhile.
     */
    private boolean isLoading = false;                      //正在加载的标志变量
    /**
     * Request codes passed to startActivityForResult; onActivityResult reloads only for these two.
     */
    final private int codeInsert = 1;                       //添加
    final private int codeUpdate = 2;                       //修改
    /**
     * Stays null until the menu request answers; the long-press listener compares it with "2" by
     * calling equals on the literal, so null is allowed there.
     */
    private String privilege;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_time);
        pid = getIntent().getStringExtra("projectID");
        
        ActionBar actionBar = getSupportActionBar();    //标题栏的回退
        if (actionBar != null) {
            actionBar.setTitle("机械台班列表");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initView();                                     //初始化控件
        getNetData();                                   //取网数据并更新数据
    }

    // region 菜单
    
    //创建菜单项
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String url = Const.host + "/App/SearchWord.ashx?mode=project&pid=" + pid + "&privilegeType=factor";
        // The menu is inflated inside this callback, so its items depend on the server reply: "2"
        // gives menu_machine_time_write, "3" or "4" gives menu_time_read, and any other reply adds
        // no items.
        new HttpUtil().getNetData(MachineTime.this, url, bytes -> {
            privilege = new String(bytes);
            if (privilege.equals("2")) {
                //添加菜单项
                getMenuInflater().inflate(R.menu.menu_machine_time_write, menu);
            } else if (privilege.equals("3") || privilege.equals("4")) {
                //添加菜单项
                getMenuInflater().inflate(R.menu.menu_time_read, menu);
            }
            //菜单分组
            MenuCompat.setGroupDividerEnabled(menu, true);
        });
        return super.onCreateOptionsMenu(menu);
    }
    
    //点击菜单项
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.add_machine_time) {
            Intent intent = new Intent(MachineTime.this, MachineTimeDa.class);
            intent.putExtra("projectID", pid);
            intent.putExtra("mode", "insert");
            // The request code codeInsert makes onActivityResult reload the list when the editor
            // returns result 20.
            startActivityForResult(intent, codeInsert);
        } else if (id == R.id.show_total) {
            Intent intent = new Intent(MachineTime.this, MachineTimeTotal.class);
            intent.putExtra("projectID", pid);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    // endregion

    //初始化控件
    @SuppressLint("InflateParams")
    private void initView() {
        //根据id寻找控件
        listView = findViewById(R.id.list_view);
        layout_root = findViewById(R.id.layout_root);
        progress = findViewById(R.id.progress);

        //根布局隐藏，加载图标显示
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        //加载提示
        footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        mFootProgress = footer.findViewById(R.id.listview_footview_progressBar);
        mFootTextView = footer.findViewById(R.id.listview_footview_textview);

        //添加提示控件
        listView.addFooterView(footer);

        //滚动条事件
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // ListView.getCount includes the footer view, so this holds when the footer
                    // row is the last visible one, i.e. the user has scrolled to the very bottom.
                    if (!isLoading && view.getLastVisiblePosition() == view.getCount() - 1) {
                        isLoading = true;

                        //显示加载提示
                        footer.setVisibility(View.VISIBLE);
                        mFootProgress.setVisibility(View.VISIBLE);
                        mFootTextView.setVisibility(View.VISIBLE);

                        //加载更多数据
                        pageIndex++;
                        getNetData();
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        
        //长按列表项（权限尚未取回时或长按页脚时不显示菜单）
        listView.setOnCreateContextMenuListener((contextMenu, view, contextMenuInfo) -> {
            if ("2".equals(privilege) && ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position < list.size()) {
                contextMenu.add(0, 0, 0, "修改");
                contextMenu.add(0, 1, 1, "删除");
            }
        });
    }
    
    //点击长按项
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // menuInfo.position indexes straight into list, because the footer is added after the rows
        // and so never comes before them.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = menuInfo.position;

        HashMap<String, String> map;
        map = list.get(position);
        // The server sends isWrite as text, so only the exact string "true" enables edit and
        // delete; any other value shows the expired-time toast.
        boolean isWrite = Objects.equals(map.get("isWrite"), "true");
        if (isWrite) {
            // The item IDs 0 and 1 match the ones added in the long-press listener in initView.
            if (item.getItemId() == 0) {
                Intent intent = new Intent(this, MachineTimeDa.class);
                intent.putExtra("projectID", getIntent().getStringExtra("projectID"));
                intent.putExtra("id", map.get("id"));
                intent.putExtra("mode", "update");
                startActivityForResult(intent, codeUpdate);
            } else if (item.getItemId() == 1) {
                delItem(position);
            }
        } else {
            Toast.makeText(this, "已超过有效时间，不能再操作！", Toast.LENGTH_LONG).show();
        }
        return super.onContextItemSelected(item);
    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == codeInsert || requestCode == codeUpdate) {
            // MachineTimeDa sets result code 20 only after the server answers "ok", so cancelling
            // or going back leaves the list as it is.
            if (resultCode == Const.SUBMIT_OK) {
                pageIndex = 0;
                getNetData();
            }
        }
    }

    //取网络数据并更新列表
    private void getNetData() {
        // On a fresh load the old rows are cleared and the adapter is told at once, so the
        // ListView never draws rows that are no longer in list while the request is running.
        if (pageIndex == 0) {
            list.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        //取新数据
        String url = Const.host + "/App/Project/Machine.ashx?mode=listTime&pageIndex=" + pageIndex + "&pid=" + pid;

        // The response is parsed as a JSON array of records; on a parse failure the list keeps
        // whatever it showed before, and the next scroll to the end asks for the same page again.
        new HttpUtil().getNetData(this, url,
                new HttpUtil.GetData() {
                    public void getBytes(byte[] bytes) {
                        try {
                            JSONArray jsonArray = new JSONArray(new String(bytes));
                            readJSONArray(jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            isLoading = false;
                            pageIndex--;
                        }
                    }
                });
    }

    //读取JSONArray数据
    private void readJSONArray(JSONArray jsonArray) {
        try {
            int count = jsonArray.length();

            //判断是否有数据
            if (count == 0) {
                // An empty page means the end of the data: the footer stays visible with the text
                // and no spinner. pageIndex keeps its increased value, so scrolling again asks for
                // the page after it.
                mFootTextView.setText("没有更多的数据");
                footer.setVisibility(View.VISIBLE);
                mFootTextView.setVisibility(View.VISIBLE);
                mFootProgress.setVisibility(View.GONE);
            } else {
                JSONObject jsonObject;
                for (int i = 0; i < count; i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();

                    map.put("id", jsonObject.getString("id"));
                    map.put("machine", jsonObject.getString("machine"));
                    map.put("doDate", jsonObject.getString("doDate"));
                    map.put("duration", jsonObject.getString("duration"));
                    map.put("isWrite", jsonObject.getString("isWrite"));

                    list.add(map);
                }

                // After a page with rows the footer is hidden until the next scroll to the bottom
                // shows it again.
                footer.setVisibility(View.GONE);
            }

            //更新列表数据
            isLoading = false;
            // A new adapter is created only for page 0; for later pages the existing one is
            // notified, which keeps the scroll position.
            if (pageIndex == 0) {
                mAdapter = new ListViewAdapter();
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }

            //加载图标隐藏，根布局显示
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //删除列表中的一条记录
    private void delItem(final int position) {
        // The ID is taken from list now, so the lambda can remove the same position once the
        // server confirms.
        String id = list.get(position).get("id");

        //从网上删除
        String url = Const.host + "/App/Project/Machine.ashx?mode=delTime&id=" + id;
        new HttpUtil().getNetData(MachineTime.this, url,
                bytes -> {
                    String str = new String(bytes);
                    // Only the exact reply "ok" removes the row; any other text is shown to the
                    // user as the error message.
                    if (str.equals("ok")) {
                        list.remove(position);
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(MachineTime.this, "删除成功。", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MachineTime.this, str, Toast.LENGTH_LONG).show();
                    }
                });
    }
    
    //自定义列表适配器类
    public class ListViewAdapter extends BaseAdapter {
        
        //返回列表元素个数
        public int getCount() {
            // Counts only the data rows; ListView adds the footer to its own count.
            return list.size();
        }
        
        //返回当前列表项
        public Object getItem(int position) {
            return list.get(position);
        }
        
        //返回当前列表项的id
        public long getItemId(int position) {
            // Returns the position itself, because the rows have no numeric key of their own.
            return position;
        }
        
        //显示列表项内容
        public View getView(int position, View convertView, ViewGroup parent) {
            //初始化控件
            ViewHolder holder = new ViewHolder();

            //取当前列表项布局
            if (convertView == null) {
                // A new row view is inflated only when there is none to reuse; reused views
                // already carry their ViewHolder as the tag, so the lookups are skipped.
                convertView = getLayoutInflater().inflate(R.layout.item_machine_time, null);

                //根据id找到控件
                holder.machine = convertView.findViewById(R.id.text_machine);
                holder.date = convertView.findViewById(R.id.text_date);
                holder.duration = convertView.findViewById(R.id.text_duration);

                //保存控件实体
                convertView.setTag(holder);
            } else {
                //取已保存的控件实体
                holder = (ViewHolder) convertView.getTag();
            }

            //更新内容
            if (list.size() > position) {
                // The bounds check keeps a stale position from failing after list has been
                // cleared.
                HashMap<String, String> map;
                map = list.get(position);

                holder.machine.setText(map.get("machine"));
                holder.date.setText(map.get("doDate"));
                holder.duration.setText(map.get("duration"));
            }

            return convertView;
        }

        //内部类：控件实体
        class ViewHolder {
            TextView machine;           //机械名称
            TextView date;              //台班日期
            TextView duration;          //台班时数
        }
    }

}
