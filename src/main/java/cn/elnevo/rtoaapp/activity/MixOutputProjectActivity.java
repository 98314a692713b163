/*
 * Shows mixture arrival totals per material model for one project, loaded by a single request sent
 * from onCreate. The project name and id come from the launching Intent's "project" and "id"
 * extras, and the id is sent with mode=projectID. The JSON response goes to readJSONObject, which
 * adds one row per model to layout_body and shows either the total or the no-data text.
 */
package cn.elnevo.rtoaapp.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixOutputProjectActivity extends AppCompatActivity {
    
    private ConstraintLayout layout_root;
    private LinearLayout layout_body;
    private View progress;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mix_output_project);
    
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("项目混合料到场统计");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        initView();
        getNetData();
    }
    
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Hides the root and shows progress before the request is sent. The screen title is the
     * "project" extra.
     */
    private void initView(){
        layout_root = findViewById(R.id.layout_root);
        layout_body = findViewById(R.id.layout_body);
        progress = findViewById(R.id.progress);
        
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        
        TextView text_title = findViewById(R.id.text_title);
        text_title.setText(getIntent().getStringExtra("project"));
    }
    
    private void getNetData(){
        
        // The query is fixed apart from the id: "?mode=projectID&id=" plus the id extra.
        String url = Const.host + "/App/Project/MixOutput.ashx?mode=projectID&id=" + getIntent().getStringExtra("id");
        
        HttpUtil httpUtil = new HttpUtil();
        HttpUtil.GetData getOutputMsg = new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                try {
                    // Decoded with the platform default charset. Parse errors are only logged, and
                    // no view is updated.
                    JSONObject jsonObject = new JSONObject(new String(bytes));
                    readJSONObject(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        httpUtil.getNetData(MixOutputProjectActivity.this, url, getOutputMsg);
    }
    
    /**
     * Rows are appended without clearing layout_body first. In this class getNetData runs only
     * from onCreate, so each new activity fills an empty container once.
     */
    private void readJSONObject(JSONObject jsonObject){
        try {
            JSONArray output = jsonObject.getJSONArray("output");
            // Each entry becomes one inflated row showing the model with a colon and the weight
            // with " T". A missing key throws, and rows added before it stay in place.
            for (int i = 0; i < output.length(); i++) {
                JSONObject itemJson = output.getJSONObject(i);
                View itemView = View.inflate(this, R.layout.item_mix_output_total, null);
                TextView text_model = itemView.findViewById(R.id.text_model);
                TextView text_weight = itemView.findViewById(R.id.text_weight);
                text_model.setText(itemJson.getString("model") + ":");
                text_weight.setText(itemJson.getString("weight") + " T");
                layout_body.addView(itemView);
            }
            TextView text_total = layout_root.findViewById(R.id.text_total);
            TextView text_null = layout_root.findViewById(R.id.text_null);
            // An empty array shows the no-data text and hides the total without reading "total".
            // Otherwise "total" must be present, or the exception skips the visibility changes.
            if (output.length() == 0) {
                text_null.setVisibility(View.VISIBLE);
                text_total.setVisibility(View.GONE);
            }else {
                text_null.setVisibility(View.GONE);
                text_total.setText("合计：  " + jsonObject.getString("total") + " T");
                text_total.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
