/*
 * Shows the staff of one department with a checkbox per row. onCreate fetches the staff JSON array
 * and installs StaffAdapter. Each row tap adds or removes that Staff in listChecked and ticks the
 * clicked row's checkbox. Submit requires at least one ticked person, wraps listChecked in a
 * Bundle and returns it. StaffAdapter redraws each checkbox from listChecked, so the ticks stay
 * right after scrolling.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.bean.Staff;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the staff of one department (extras "departID", "departName"); the ticked staff go back
 * with result DEPART_STAFF_OK as Bundle "staffs" → ArrayList&lt;Staff&gt; "staffs".
 */
public class DepartStaffActivity extends AppCompatActivity {
    private final List<Staff> listStaff = new ArrayList<>();
    /**
     * Declared as ArrayList so it can go into the Bundle as a Serializable.
     */
    private final ArrayList<Staff> listChecked = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_depart_staff);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getIntent().getStringExtra("departName"));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        listView = findViewById(R.id.list_view);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Staff staff = listStaff.get(position);
            // Membership is decided by contains and remove, that is by Staff.equals, so a second
            // tap on the same row unticks it.
            if (listChecked.contains(staff)) listChecked.remove(staff);
            else listChecked.add(staff);
            ((CheckBox) view.findViewById(R.id.item_checkbox)).setChecked(listChecked.contains(staff));
        });
        findViewById(R.id.button_submit).setOnClickListener(v -> {
            // An empty selection is refused with a hint, and the screen stays open.
            if (listChecked.size() == 0) {
                Toast.makeText(this, "请选择人员！", Toast.LENGTH_SHORT).show();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("staffs", listChecked);
            Intent intent = new Intent();
            intent.putExtra("staffs", bundle);
            setResult(Const.DEPART_STAFF_OK, intent);
            finish();
        });
        getNetData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    private void getNetData() {
        // The department id from the intent is appended as given as the departID query value.
        String url = Const.host + "/App/Contacts.ashx?mode=staff&departID=" + getIntent().getStringExtra("departID");
        new HttpUtil().getNetData(this, url, bytes -> {
            try {
                // This endpoint returns a bare array, unlike the department list, which is wrapped
                // in an object.
                JSONArray jsonArray = new JSONArray(new String(bytes));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Staff staff = new Staff();
                    staff.setID(object.getString("id"));
                    staff.setName(object.getString("name"));
                    staff.setJid(object.getString("jid"));
                    staff.setDepartName(object.getString("departName"));
                    listStaff.add(staff);
                }
                listView.setAdapter(new StaffAdapter());
            } catch (JSONException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private class StaffAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return listStaff.size();
        }

        @Override
        public Object getItem(int i) {
            return listStaff.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so every field below is set again for the new
            // position.
            if (convertView == null) convertView = getLayoutInflater().inflate(R.layout.staff_item, parent, false);
            Staff staff = listStaff.get(position);
            ((TextView) convertView.findViewById(R.id.item_name)).setText(staff.getName());
            CheckBox checkBox = convertView.findViewById(R.id.item_checkbox);
            // The row click toggles the choice.
            checkBox.setClickable(false);
            // A focusable child inside a row stops ListView from delivering item clicks, so the
            // checkbox gives up focus.
            checkBox.setFocusable(false);
            // Recomputed on every bind, because a recycled view still shows the tick of the row it
            // last held.
            checkBox.setChecked(listChecked.contains(staff));
            return convertView;
        }
    }
}
