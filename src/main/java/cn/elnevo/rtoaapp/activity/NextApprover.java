/*
 * Parses the "approver" extra into departments, each with its staff, and shows them in an
 * ApproverAdapter for ticking. The ticked staff are kept by ApproverAdapter and reached through
 * class-level calls. onCreate therefore clears them first, so choices from an earlier visit do not
 * carry over. Submit copies the ticked staff into an ArrayList, puts it in a Bundle under
 * "staffs", and returns that Bundle under the same name.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.adapter.ApproverAdapter;
import cn.elnevo.rtoaapp.bean.Approver;
import cn.elnevo.rtoaapp.bean.Staff;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks extra next approvers from the extra "approver", the server's list
 * [{"department","staff":[{"id","name","departName"}]}]; returns RESULT_OK with Bundle "staffs" →
 * ArrayList&lt;Staff&gt; "staffs".
 */
public class NextApprover extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next_approver);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("添加审批人");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ApproverAdapter.listClear();
        List<Approver> list = new ArrayList<>();
        String approver = getIntent().getStringExtra("approver");
        // A null or empty extra skips parsing and leaves the list empty.
        if (!TextUtils.isEmpty(approver)) {
            try {
                JSONArray jsonArray = new JSONArray(approver);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    JSONArray staffArray = object.getJSONArray("staff");
                    List<Staff> listStaff = new ArrayList<>();
                    for (int j = 0; j < staffArray.length(); j++) {
                        JSONObject jStaff = staffArray.getJSONObject(j);
                        Staff staff = new Staff();
                        staff.setID(jStaff.getString("id"));
                        staff.setName(jStaff.getString("name"));
                        staff.setDepartName(jStaff.getString("departName"));
                        listStaff.add(staff);
                    }
                    Approver item = new Approver();
                    item.setDepartment(object.getString("department"));
                    item.setListStaff(listStaff);
                    list.add(item);
                }
            } catch (JSONException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
        if (list.size() == 0) Toast.makeText(this, "没有可选的审批人", Toast.LENGTH_LONG).show();
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(new ApproverAdapter(this, list));
        // Submitting with nothing ticked still returns RESULT_OK, with an empty list.
        findViewById(R.id.button_submit).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // The ticked staff are wrapped in a new ArrayList, which is Serializable, before going
            // into the Bundle.
            bundle.putSerializable("staffs", new ArrayList<>(ApproverAdapter.getListChecked()));
            Intent intent = new Intent();
            intent.putExtra("staffs", bundle);
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
