/*
 * Lists departments for picking staff. onCreate fetches the department JSON once and fills the
 * list. A tapped department opens DepartStaffActivity for a result. When that returns
 * DEPART_STAFF_OK with data, the same intent is passed up with DEPART_OK and this screen closes.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.adapter.CompanyDepartAdapter;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.view.DepartItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the company's departments; a department opens DepartStaffActivity, and the staff picked
 * there are handed back to the caller unchanged (Bundle "staffs" → ArrayList&lt;Staff&gt; "staffs").
 */
public class CompanyDepartActivity extends AppCompatActivity {
    /**
     * Request code for the staff picker; onActivityResult only acts on results carrying it.
     */
    private final int DEPART_CLICK = 1;
    private ListView listView;
    private final List<DepartItem> mListItemInfo = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_depart);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("选择部门");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        listView = findViewById(R.id.list_view);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes mListItemInfo, which is the list the adapter was built on.
            DepartItem itemInfo = mListItemInfo.get(position);
            Intent intent = new Intent(CompanyDepartActivity.this, DepartStaffActivity.class);
            intent.putExtra("departID", itemInfo.getId());
            intent.putExtra("departName", itemInfo.getDepartName());
            startActivityForResult(intent, DEPART_CLICK);
        });
        getNetData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as backing out of the staff list, leaves this screen open for
        // another choice.
        if (requestCode == DEPART_CLICK && resultCode == Const.DEPART_STAFF_OK && data != null) {
            setResult(Const.DEPART_OK, data);
            finish();
        }
    }

    private void getNetData() {
        // The response is an object whose "depart" array holds id, departName and num strings. A
        // missing key throws JSONException, which shows the error text and leaves the list without
        // an adapter.
        String url = Const.host + "/App/DepartStaff.ashx?key=depart";
        new HttpUtil().getNetData(this, url, bytes -> {
            try {
                JSONArray departArray = new JSONObject(new String(bytes)).getJSONArray("depart");
                for (int i = 0; i < departArray.length(); i++) {
                    JSONObject object = departArray.getJSONObject(i);
                    DepartItem itemInfo = new DepartItem();
                    itemInfo.setId(object.getString("id"));
                    itemInfo.setDepartName(object.getString("departName"));
                    itemInfo.setNum(object.getString("num"));
                    mListItemInfo.add(itemInfo);
                }
                // The adapter is created once, after the loop has added every item.
                listView.setAdapter(new CompanyDepartAdapter(this, mListItemInfo));
            } catch (JSONException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
