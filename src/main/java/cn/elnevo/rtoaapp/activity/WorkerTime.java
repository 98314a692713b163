/*
 * Shows a paged list of worker-hour records for one project, fetched from the server page by page
 * and displayed through the inner adapter over the shared list of string maps. onCreate reads the
 * project id, builds the views and requests page 0. Stopping a scroll at the footer increments
 * pageIndex and fetches the next page, which readJSONArray appends to the same list. The privilege
 * string returned by the server decides which options-menu and context-menu entries appear. Insert
 * and update open WorkerTimeDa for a result, and a result code of 20 resets pageIndex to 0 and
 * reloads from scratch.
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
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkerTime extends AppCompatActivity {

    /**
     * One map per record with keys id, name, workType, doDate, duration and isWrite. The adapter,
     * the context menu and delete all share it, so a row position indexes straight into it.
     */
    private final List<HashMap<String,String>> list = new ArrayList<>();
    private BaseAdapter mAdapter;

    private View progress;
    private View layout_root;

    /**
     * Zero-based page to request next. 0 means a fresh load that clears list and installs a new
     * adapter.
     */
    private int pageIndex=0;
    /**
     * Set when a scroll-triggered fetch starts and cleared in readJSONArray, so repeated idle
     * scroll events at the bottom do not request pages while one is pending.
     */
    private boolean isLoading=false;

    private ListView listView;
    private View footer;
    private ProgressBar mFootProgress;
    private TextView mFootTextView;

    /**
     * Project id from the launching intent, sent with every request and passed on to WorkerTimeDa
     * and WorkerTimeTotal.
     */
    private String pid;
    /**
     * Server reply for this project: "2" gives the write menus and "3" or "4" the read menu. It
     * stays null until the reply arrives, and while null the context menu gets no items.
     */
    private String privilege;
    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult.
     */
    private final int codeInsert=1;
    private final int codeUpdate=2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_time);

        pid=getIntent().getStringExtra("projectID");

        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setTitle("民工工时列表");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initView();
        getNetData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //读取权限后加载对应菜单（2：写权限菜单，3、4：读权限菜单）
        String url= Const.host + "/App/SearchWord.ashx?mode=project&pid="+ pid+"&privilegeType=factor";
        HttpUtil util=new HttpUtil();

        // The menu is inflated inside the reply callback, so its entries depend on the privilege
        // text; any value other than 2, 3 or 4 leaves it empty.
        util.getNetData(this,url,bytes -> {
            privilege=new String(bytes);
            if(privilege.equals("2")){
                getMenuInflater().inflate(R.menu.menu_worker_time_write, menu);
            }else if(privilege.equals("3")||privilege.equals("4")){
                getMenuInflater().inflate(R.menu.menu_time_read, menu);
            }
            MenuCompat.setGroupDividerEnabled(menu,true);
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId=item.getItemId();
        // Up closes the screen; add opens WorkerTimeDa in insert mode expecting a result; total
        // opens WorkerTimeTotal without one.
        if(itemId==android.R.id.home)
            finish();
        else if(itemId==R.id.add_worker_time){
           Intent intent=new Intent(this, WorkerTimeDa.class);
           intent.putExtra("projectID",pid);
           intent.putExtra("mode","insert");
           startActivityForResult(intent,codeInsert);
        }else if(itemId==R.id.show_total){
            Intent intent=new Intent(this,WorkerTimeTotal.class);
            intent.putExtra("projectID",pid);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView(){
        listView=findViewById(R.id.list_view);
        layout_root=findViewById(R.id.layout_root);
        progress=findViewById(R.id.progress);

        // Content stays hidden behind the progress view until the first page has been parsed in
        // readJSONArray.
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        //设置listview的底部视图
        footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        mFootProgress= footer.findViewById(R.id.listview_footview_progressBar);
        mFootTextView= footer.findViewById(R.id.listview_footview_textview);

        //添加视图
        listView.addFooterView(footer);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more only when scrolling has stopped, no fetch is pending and the last
                // item is visible. getCount includes the footer, so with 10 rows the count is 11
                // and the footer at position 10 must be on screen.
                if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&!isLoading&&view.getLastVisiblePosition()==view.getCount()-1){
                    isLoading=true;
                    footer.setVisibility(View.VISIBLE);
                    mFootProgress.setVisibility(View.VISIBLE);
                    mFootTextView.setVisibility(View.VISIBLE);
                    pageIndex++;
                    getNetData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        //菜单事件
        listView.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
            // Edit and delete get item ids 0 and 1, which onContextItemSelected matches on; the footer row gets none.
            if("2".equals(privilege) && ((AdapterView.AdapterContextMenuInfo) menuInfo).position < list.size()) {
                menu.add(0, 0, 0, "修改");
                menu.add(0, 1, 1, "删除");
            }
        });
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Rows come before the footer, so info.position equals the row's index in list.
        AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position=info.position;
        HashMap<String,String> map=list.get(position);

        //是否允许再操作
        if(Objects.equals(map.get("isWrite"), "true")){
            if(item.getItemId()==0){//修改
                Intent intent=new Intent(this, WorkerTimeDa.class);
                intent.putExtra("projectID",getIntent().getStringExtra("projectID"));
                intent.putExtra("id",map.get("id"));
                intent.putExtra("mode","update");
                startActivityForResult(intent,codeUpdate);
            }else if(item.getItemId()==1){//删除
                delItem(position);
            }
        }else
            Toast.makeText(this,"已超过有效时间，不能再操作！",Toast.LENGTH_LONG).show();

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // WorkerTimeDa sets result code 20 after a successful submit. Reloading from page 0 picks
        // up the changed record and drops the pages loaded earlier.
        if ((requestCode == codeInsert||requestCode==codeUpdate)&& resultCode == Const.SUBMIT_OK){
            pageIndex=0;
            getNetData();
        }
    }

    private void getNetData(){
        // Page 0 starts over: list is emptied and the old adapter notified before the request, so
        // stale rows are not shown while it runs.
        if(pageIndex==0) {
            list.clear();
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }

        String url= Const.host + "/App/Project/Worker.ashx?mode=listTime&pageIndex="+pageIndex+"&pid="+pid;
        HttpUtil util=new HttpUtil();
        util.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                try {
                    // The reply is expected to be a bare JSON array of records; after a parse
                    // failure the next scroll to the end asks for the same page again.
                    JSONArray array=new JSONArray(new String(bytes));
                    readJSONArray(array);
                } catch (JSONException e) {
                    e.printStackTrace();
                    isLoading=false;
                    pageIndex--;
                }
            }
        });
    }

    private void readJSONArray(JSONArray array){
        try {
            int size=array.length();

            // An empty page means the end was reached, so the footer shows the no-more-data text
            // with its spinner hidden.
            if(size==0){
                mFootTextView.setText("没有更多的数据");
                footer.setVisibility(View.VISIBLE);
                mFootTextView.setVisibility(View.VISIBLE);
                mFootProgress.setVisibility(View.GONE);
            }else{
                // Fields are read with getString, so a record missing a key throws and the rest of
                // the page is not added.
                for(int i=0;i<size;i++){
                    JSONObject object=array.getJSONObject(i);
                    HashMap<String,String> map=new HashMap<>();
                    map.put("id",object.getString("id"));
                    map.put("name",object.getString("name"));
                    map.put("workType",object.getString("workType"));
                    map.put("doDate",object.getString("doDate"));
                    map.put("duration",object.getString("duration"));
                    map.put("isWrite",object.getString("isWrite"));
                    list.add(map);
                }
                footer.setVisibility(View.GONE);
            }
            // Cleared here so that the next idle scroll at the bottom can load another page.
            isLoading=false;

            // Page 0 gets a new adapter. Later pages only notify the existing one, because their
            // rows were appended to the same list.
            if(pageIndex==0){
                mAdapter=new ListViewAdapter();
                listView.setAdapter(mAdapter);
            }else{
                mAdapter.notifyDataSetChanged();
            }

            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void delItem(int position){
        // Sends the record id and removes the row locally only when the reply is exactly "ok". Any
        // other reply leaves list unchanged and shows no message.
        String id=list.get(position).get("id");
        String url=Const.host+"/App/Project/Worker.ashx?mode=delTime&id="+id;
        HttpUtil util=new HttpUtil();
        util.getNetData(this,url,bytes -> {
            String result=new String(bytes);
            if(result.equals("ok")){
                list.remove(position);
                mAdapter.notifyDataSetChanged();
                Toast.makeText(this,"删除成功。",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads straight from the outer list, so edits to list show after notifyDataSetChanged.
     */
    public class ListViewAdapter extends BaseAdapter{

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
            // The item id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            if(convertView==null){
                convertView = getLayoutInflater().inflate(R.layout.item_worker_time,null);//获取item界面布局
                holder.name=convertView.findViewById(R.id.text_name);
                holder.workType=convertView.findViewById(R.id.text_work_type);
                holder.date=convertView.findViewById(R.id.text_date);
                holder.duration=convertView.findViewById(R.id.text_duration);

                convertView.setTag(holder);//设置holder对象到convertView里面
            } else {
                //获取holder对象
                holder = (ViewHolder) convertView.getTag();
            }

            // If position is past the end of list, the row is returned with whatever text it
            // already held.
            if(list.size()>position) {
                HashMap<String,String> map=list.get(position);
                //填 数据
                holder.name.setText(map.get("name"));
                holder.workType.setText(map.get("workType"));
                holder.date.setText(map.get("doDate"));
                holder.duration.setText(map.get("duration"));
            }
            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView workType;
            TextView date;
            TextView duration;
        }
    }

}
