/*
 * Lets the user pick one of five record types from a grid, then type a keyword that is sent to the
 * FactorEdit.ashx search endpoint for the intent's "projectID", and lists the matches. A grid
 * click sets searchType; the text listener stores keyText and searches only once searchType is set
 * and the text has at least two characters, so type and keyword can be chosen in either order.
 * Each reply refills listResult and gets a new adapter. Tapping a row opens FactorEditActivity
 * with that row's id and searchType and closes this screen.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.adapter.SearchResultAdapter;
import cn.elnevo.rtoaapp.adapter.SearchTypeAdapter;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//人机修改功能的总搜寻
public class FactorSearchActivity extends AppCompatActivity {

    private LinearLayout layout_root;
    private LinearLayout layout_search_type;
    /**
     * Null until a grid item is tapped; the text listener does not search while it is null.
     */
    private String searchType;
    /**
     * Latest text from the search view, sent URL-encoded by search().
     */
    private String keyText;
    private View progress;
    private ListView list_view;
    /**
     * Display titles, index-aligned with aryTitleValue in initView.
     */
    private String[] arySearchTitle;
    /**
     * Assigned in onCreateOptionsMenu rather than initView; the grid click handler reads its
     * query.
     */
    private SearchView searchView;
    //列表
    private final List<HashMap<String, String>> listResult = new ArrayList<>();
    /**
     * Null until the first reply; after that it is replaced on every reply.
     */
    private SearchResultAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factor_search);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("搜索修改内容");
            actionBar.setHomeButtonEnabled(true);//Home按钮是否可用
            actionBar.setDisplayHomeAsUpEnabled(true);//是否显示回退箭头
        }

        initView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem myActionMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) myActionMenuItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Pressing the search key does nothing extra; searches start only from text
                // changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                keyText = newText;
                // length > 1 means at least two characters: "张" alone does not search, "张三" does.
                if (searchType != null && newText.length() > 1) {
                    search();
                }

                return true;
            }

        });
        // Opens the search field at once instead of showing only its icon.
        searchView.onActionViewExpanded();
        return super.onCreateOptionsMenu(menu);
    }

    private void initView() {
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        layout_search_type = findViewById(R.id.layout_search_type);
        list_view = findViewById(R.id.list_view);

        // The type grid shows first and is hidden after a type is picked.
        layout_search_type.setVisibility(View.VISIBLE);

        arySearchTitle = new String[]{"分包单位", "班组", "机主", "工人", "机械"};
        // Must stay aligned with arySearchTitle: position 2 shows "机主" and searches
        // "machineGroup".
        final String[] aryTitleValue = new String[]{"unit", "workerGroup", "machineGroup", "worker", "machine"};
        GridView grid_list = findViewById(R.id.grid_search);
        grid_list.setAdapter(new SearchTypeAdapter(this, arySearchTitle));
        grid_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Old rows are dropped so results of a previous type do not stay listed.
                listResult.clear();//reset
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }

                String key = searchView.getQuery().toString();
                // With no keyword yet, only the type and a matching hint are set and the search
                // waits for typing; otherwise it runs now with the text already in keyText.
                if (key.equals("")) {
                    searchType = aryTitleValue[position];
                    layout_search_type.setVisibility(View.GONE);
                    String msg = "搜索" + arySearchTitle[position];
                    searchView.setQueryHint(msg);
                } else {
                    searchType = aryTitleValue[position];
                    layout_search_type.setVisibility(View.GONE);
                    search();
                }


            }
        });

        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> data = listResult.get(position);

                Intent i = new Intent(FactorSearchActivity.this, FactorEditActivity.class);
                // The type comes from the server row, not from this screen's searchType.
                i.putExtra("id", data.get("id"));
                i.putExtra("searchType", data.get("searchType"));
                startActivity(i);
                finish();
            }
        });

    }

    private void search() {
        // The list stays hidden until readJSONObject has rebuilt it.
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        String projectID = getIntent().getStringExtra("projectID");

        // A missing projectID is sent as "null".
        String url = Const.host + "/App/Project/FactorEdit.ashx?mode=search&searchType=" + searchType + "&key=" + HttpUtil.encodeURL(keyText) + "&projectID=" + projectID;
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] data) {
                String result = new String(data);
                try {
                    JSONObject resultObj = new JSONObject(result);
                    readJSONObject(resultObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void readJSONObject(JSONObject result) {
        // Cleared before parsing, so a reply that fails mid-array leaves only the rows added
        // before the error.
        listResult.clear();
        try {
            JSONArray resArray = result.getJSONArray("result");
            for (int i = 0; i < resArray.length(); i++) {
                JSONObject row = resArray.getJSONObject(i);
                HashMap<String, String> data = new HashMap<>();
                // get().toString() also turns numbers into text, so an id of 42 becomes "42"; a
                // missing key throws.
                data.put("id", row.get("id").toString());
                data.put("result", row.get("result").toString());
                data.put("searchType", row.get("searchType").toString());
                listResult.add(data);
            }
            // A new adapter is built from the shared listResult on every reply.
            mAdapter = new SearchResultAdapter(FactorSearchActivity.this, listResult);
            list_view.setAdapter(mAdapter);

            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
