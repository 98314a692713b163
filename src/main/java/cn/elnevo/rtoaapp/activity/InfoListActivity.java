/*
 * Lists information items one page at a time and opens InfoShowActivity for a tapped row. onCreate
 * shows a progress view, sets up the list with a footer row and scroll listener, then loads page
 * 0. Each reply is parsed into listInfo maps; the first page creates and attaches the adapter,
 * later pages append and refresh it. Scrolling to the footer while idle requests the next page,
 * with isLoading preventing overlapping requests.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.os.Bundle;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.ViewUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoListActivity extends AppCompatActivity {
    private ListView listView;
    private View mProgress;
    private View mRootLayout;
    private View footer;
    private TextView mFootTextView;
    private ProgressBar mFootProgress;

    /**
     * Backing list for the adapter; pages are appended and never replaced, so rows accumulate in
     * server order.
     */
    private List<HashMap<String,Object>> listInfo=new ArrayList<>();
    private BaseAdapter mAdapter;
    /**
     * Zero-based page number sent to the server; it is incremented before each further request.
     */
    private int pageIndex=0;
    /**
     * Set when a further page is requested and cleared only after a non-empty page arrives, so an
     * empty page leaves it set and further scrolls trigger no requests.
     */
    private boolean isLoading = false;  //是否载入更多项目

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_list);
        Toolbar toolbar = findViewById(R.id.flow_list_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle(getIntent().getStringExtra("title"));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        listView=findViewById(R.id.listview_info);
        mRootLayout=findViewById(R.id.layout_root);
        mProgress=findViewById(R.id.progress);
        ViewUtil.showProgress(this,mRootLayout,mProgress,true);

        initListView();
        getNetData();
    }

    /** 监听菜单 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //**************************
    //初始化ListView
    //*************************
    private void initListView(){
        // The footer is added before any adapter is set, which is why the first page can attach
        // the adapter without removing and re-adding it.
        listInfo.clear();
        //加载完成后加载更多
        footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        mFootProgress = footer.findViewById(R.id.listview_footview_progressBar);
        mFootTextView = footer.findViewById(R.id.listview_footview_textview);
        listView.addFooterView(footer);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //最后一行可见、没有正在获取
                if(scrollState== SCROLL_STATE_IDLE && !isLoading && view.getLastVisiblePosition()==view.getCount()-1){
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

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows at listInfo.size() or beyond are the footer; for example with 20 items,
                // position 20 is ignored.
                if(position<listInfo.size()){
                    int listId=(int)listInfo.get(position).get("id");
                    Intent intent=new Intent(InfoListActivity.this,InfoShowActivity.class);
                    // The id is passed as an int extra, taken from the "id" value stored by
                    // readJSONArray.
                    intent.putExtra("id",listId);
                    startActivity(intent);
                }
            }
        });
    }

    //**************************
    //从网络获取数据
    //*************************
    private void getNetData(){
        String url= Const.host+"/App/Flow/InfoList.ashx?mode=viewList" + "&pageIndex=" + pageIndex;
        HttpUtil httpUtil=new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String result=new String(bytes);
                try {
                    JSONArray array=new JSONArray(result);
                    readJSONArray(array);
                } catch (JSONException ex){
                    Toast.makeText(InfoListActivity.this,ex.toString(),Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //装载信息
    private void readJSONArray(JSONArray array){
        try {
            int count=array.length();
            // An empty page means the end of the data: the footer turns into a text-only notice
            // and the progress bar is hidden.
            if(count==0){
                mFootTextView.setText("没有更多的数据");
                footer.setVisibility(View.VISIBLE);
                mFootTextView.setVisibility(View.VISIBLE);
                mFootProgress.setVisibility(View.GONE);
            }
            else{
                for (int i = 0; i < count; i++) {
                    JSONObject val = array.getJSONObject(i);
                    HashMap<String,Object> map=new HashMap<>();
                    map.put("id",val.getInt("id"));
                    map.put("title",val.getString("title"));
                    map.put("newsType",val.getString("newsType"));
                    map.put("author",val.getString("author"));
                    // The server time "yyyy/MM/dd HH:mm:ss" is shown as "yyyy-MM-dd" only; if
                    // parsing fails the row keeps an empty time instead of dropping the item.
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
                    SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String time="";
                    try {
                        time=sdf2.format(sdf.parse(val.getString("time")));
                    }
                    catch (ParseException ex){
                        ex.printStackTrace();
                    }
                    map.put("time",time);
                    listInfo.add(map);
                }

                isLoading=false;
                // Page 0 creates and attaches the adapter; later pages only notify it, since the
                // adapter reads listInfo directly.
                if(pageIndex==0){
                    mAdapter=new ListViewAdapter();

                    listView.setAdapter(mAdapter);
                }
                else{
                    //不是第一次，通知刷新列表即可
                    mAdapter.notifyDataSetChanged();
                }
                // After a non-empty page the footer is hidden again until the next scroll to the
                // end shows it.
                footer.setVisibility(View.GONE);
            }
        } catch (JSONException ex){
            new DialogUtil()
                    .errorShow(InfoListActivity.this, ex.toString());
        }
    }

    //**************************
    //处理ListView
    //*************************
    public class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return listInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row already carries its ViewHolder in the tag, so the three text views
            // are looked up only when a row is inflated.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_info_item, null);
                holder.title = convertView.findViewById(R.id.item_title);
                holder.time = convertView.findViewById(R.id.item_time);
                holder.author = convertView.findViewById(R.id.item_author);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (listInfo != null) {
                HashMap<String, Object> map = listInfo.get(position);
                holder.title.setText(Objects.requireNonNull(map.get("title")).toString());
                holder.time.setText(Objects.requireNonNull(map.get("time")).toString());
                holder.author.setText(Objects.requireNonNull(map.get("author")).toString());
            }
            return convertView;
        }

        class ViewHolder {
            TextView title;
            TextView time;
            TextView author;
        }
    }
}
