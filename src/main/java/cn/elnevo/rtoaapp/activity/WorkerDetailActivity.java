/*
 * Shows a project's workers over a date range, grouped by unit and then by group, building the
 * whole view tree in code from one server response. onCreate sets up the toolbar and calls
 * getData, which reads startDate, endDate and projectID from the launching Intent and fetches the
 * JSON. readJSONObject then adds one vertical block per unit to layout_root and shows it in place
 * of the progress view.
 */
package cn.elnevo.rtoaapp.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkerDetailActivity extends AppCompatActivity {
    private View progress;
    private LinearLayout layout_root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_detail);
        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar= getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setTitle("项目工人明细");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        progress=findViewById(R.id.progress);
        layout_root=findViewById(R.id.layout_root);
        getData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The extras are appended to the query as they are; a missing extra becomes the text null in
     * the URL.
     */
    private void getData() {
        String startDate=getIntent().getStringExtra("startDate");
        String endDate=getIntent().getStringExtra("endDate");
        String projectID=getIntent().getStringExtra("projectID");
        String url= Const.host+"/App/Project/ProjectFactor.ashx?mode=worker"
                +"&startDate="+startDate
                +"&endDate="+endDate
                +"&projectID="+projectID;
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String json=new String(bytes);
                try {
                    JSONObject jObject=new JSONObject(json);
                    readJSONObject(jObject);
                } catch (JSONException e) {
                    // Malformed JSON is only logged, which leaves the progress view on screen.
                    e.printStackTrace();
                }
            }
        });
    }

    private void readJSONObject(JSONObject jObject) {
        try {
            // Expected shape: unit[] entries with unitName and group[], and each group with
            // leaderName, groupName, leaderPhone and worker[].
            JSONArray jArray = jObject.getJSONArray("unit");
            for (int i=0;i<jArray.length();i++) {
                JSONObject object=jArray.getJSONObject(i);
                LinearLayout layout_unit=new LinearLayout(this);
                // This single LayoutParams instance is shared by the unit block, the unit title
                // and every group title, giving each full width and wrapped height.
                LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout_unit.setLayoutParams(param);
                layout_unit.setOrientation(LinearLayout.VERTICAL);

                TextView text_unit_name = new TextView(this);
                text_unit_name.setLayoutParams(param);
                text_unit_name.setTextSize(16);
                text_unit_name.setTextColor(Color.BLACK);
                text_unit_name.setPadding(0,10,0,10);
                String unitName=object.getString("unitName");
                text_unit_name.setText(unitName);
                layout_unit.addView(text_unit_name);
                // The dividers give each unit block this order: title, line, then for each group a
                // title, its worker rows and a line, and a closing line at the end.
                layout_unit.addView(getBoundary());

                JSONArray jArrayGroup = object.getJSONArray("group");
                for (int j=0;j<jArrayGroup.length();j++) {
                    JSONObject objectGroup=jArrayGroup.getJSONObject(j);
                    TextView text_group_name = new TextView(this);
                    text_group_name.setLayoutParams(param);
                    text_group_name.setTextSize(14);
                    text_group_name.setTextColor(Color.BLACK);
                    // The 20-pixel left padding indents group titles under the unit title.
                    text_group_name.setPadding(20,10,0,10);
                    String groupName=objectGroup.getString("leaderName")+"  "+objectGroup.getString("groupName")
                            +"  "+objectGroup.getString("leaderPhone");
                    text_group_name.setText(groupName);
                    layout_unit.addView(text_group_name);

                    JSONArray jArrayWorker = objectGroup.getJSONArray("worker");
                    for (int k=0;k<jArrayWorker.length();k++) {
                        JSONObject objectWorker=jArrayWorker.getJSONObject(k);
                        // The item is inflated with a null parent, so layout params on the item's
                        // root in XML are not applied.
                        View itemView = LayoutInflater.from(this).inflate(R.layout.worker_detail_item,null);
                        ((TextView)itemView.findViewById(R.id.text_name)).setText(objectWorker.getString("name"));
                        ((TextView)itemView.findViewById(R.id.text_id_number)).setText(objectWorker.getString("idNumber"));
                        ((TextView)itemView.findViewById(R.id.text_phone)).setText(objectWorker.getString("phone"));
                        ((TextView)itemView.findViewById(R.id.text_in_date)).setText(objectWorker.getString("inDate"));
                        ((TextView)itemView.findViewById(R.id.text_out_date)).setText(objectWorker.getString("outDate"));
                        ((TextView)itemView.findViewById(R.id.text_sum)).setText(objectWorker.getString("sum"));
                        layout_unit.addView(itemView);
                    } layout_unit.addView(getBoundary());
                }
                layout_unit.addView(getBoundary());
                layout_root.addView(layout_unit);
            }
            // A missing key stops parsing partway through; units already added stay, but the
            // progress view remains and layout_root is never made visible.
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private View getBoundary() {
        View view=new View(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
        view.setBackgroundColor(Color.parseColor("#B3B3B3"));
        return view;
    }
}
