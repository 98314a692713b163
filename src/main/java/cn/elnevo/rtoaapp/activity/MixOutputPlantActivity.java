/*
 * Shows one mixing plant's output totals by material model for a chosen day, month or year,
 * fetched from the server as JSON. onCreate starts in day mode, wires the views and sends the
 * first request, and each mode tab and each date picker row calls getNetData again. viewMode and
 * the three date TextViews are the shared state: getNetData reads them to build the query, so they
 * must be set before it is called. The response passes to readJSONObject, which rebuilds
 * layout_body with one row per model and shows either the total or the no-data text. The plant
 * name and id come from the launching Intent's "plant" and "id" extras.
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
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixOutputPlantActivity extends AppCompatActivity {
    
    /**
     * Assigned in initView. progress is looked up inside layout_root, and layout_body is the
     * container that readJSONObject refills on every response.
     */
    private View layout_root;
    private LinearLayout layout_body;
    private View progress;
    
    /**
     * Tab buttons for the three modes. Each tab has a plain label and a bordered label, and each
     * click handler shows one of each pair and hides the other, so the bordered label marks the
     * active mode.
     */
    private ConstraintLayout mode_year;
    private ConstraintLayout mode_month;
    private ConstraintLayout mode_day;
    private TextView text_year;
    private TextView text_month;
    private TextView text_day;
    private TextView border_text_year;
    private TextView border_text_month;
    private TextView border_text_day;
    
    /**
     * Date picker rows, one per mode; the tab handlers make only the active mode's row visible.
     * The date_* TextViews hold the selected period and getNetData sends their text as is, so
     * their format is what the server receives.
     */
    private LinearLayout layout_year;
    private LinearLayout layout_month;
    private LinearLayout layout_day;
    private TextView date_year;
    private TextView date_month;
    private TextView date_day;
    
    /**
     * Mode codes for getNetData's switch. As final int fields with constant initialisers they are
     * constant variables, which is what lets them serve as case labels.
     */
    private final int MODE_DAY = 1;
    private final int MODE_MONTH = 2;
    private final int MODE_YEAR = 3;
    /**
     * Current mode. Each handler sets it before calling getNetData so that the request matches the
     * visible tab.
     */
    private int viewMode;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mix_output_plant);
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("拌和站出料统计");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        // Day is the starting mode, so the first request uses the current date that initView
        // writes into date_day.
        viewMode = MODE_DAY;
        
        // initView must run first, because getNetData reads date_day and uses layout_body and
        // progress, all of which initView assigns.
        initView();
        getNetData();
    }
    
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action-bar up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void initView() {
        layout_root = findViewById(R.id.layout_root);
        layout_body = findViewById(R.id.layout_body);
        progress = layout_root.findViewById(R.id.progress);
    
        mode_year = findViewById(R.id.mode_year);
        mode_month = findViewById(R.id.mode_month);
        mode_day = findViewById(R.id.mode_day);
        
        text_year = findViewById(R.id.text_year);
        text_month = findViewById(R.id.text_month);
        text_day = findViewById(R.id.text_day);
        border_text_year = findViewById(R.id.border_text_year);
        border_text_month = findViewById(R.id.border_text_month);
        border_text_day = findViewById(R.id.border_text_day);
        
        layout_year = findViewById(R.id.layout_year);
        layout_month = findViewById(R.id.layout_month);
        layout_day = findViewById(R.id.layout_day);
        
        date_year = findViewById(R.id.date_year);
        date_month = findViewById(R.id.date_month);
        date_day = findViewById(R.id.date_day);
        
        // The root is hidden and the progress view shown while the first request is pending.
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        
        TextView text_title = findViewById(R.id.text_title);
        text_title.setText(getIntent().getStringExtra("plant"));
        
        // Year tab: shows the bordered year label and the plain labels of the other two tabs,
        // shows only the year picker row, then refetches with the value held in date_year. The
        // month and day handlers below follow the same pattern for their own pair and row.
        mode_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                text_year.setVisibility(View.GONE);
                border_text_year.setVisibility(View.VISIBLE);
                
                text_month.setVisibility(View.VISIBLE);
                border_text_month.setVisibility(View.GONE);
                
                text_day.setVisibility(View.VISIBLE);
                border_text_day.setVisibility(View.GONE);
                
                layout_year.setVisibility(View.VISIBLE);
                layout_month.setVisibility(View.GONE);
                layout_day.setVisibility(View.GONE);
                
                viewMode = MODE_YEAR;
                getNetData();
            }
        });
        
        mode_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                text_year.setVisibility(View.VISIBLE);
                border_text_year.setVisibility(View.GONE);
    
                text_month.setVisibility(View.GONE);
                border_text_month.setVisibility(View.VISIBLE);
    
                text_day.setVisibility(View.VISIBLE);
                border_text_day.setVisibility(View.GONE);
                
                layout_year.setVisibility(View.GONE);
                layout_month.setVisibility(View.VISIBLE);
                layout_day.setVisibility(View.GONE);
                
                viewMode = MODE_MONTH;
                getNetData();
            }
        });
        
        mode_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                text_year.setVisibility(View.VISIBLE);
                border_text_year.setVisibility(View.GONE);
    
                text_month.setVisibility(View.VISIBLE);
                border_text_month.setVisibility(View.GONE);
    
                text_day.setVisibility(View.GONE);
                border_text_day.setVisibility(View.VISIBLE);
                
                layout_year.setVisibility(View.GONE);
                layout_month.setVisibility(View.GONE);
                layout_day.setVisibility(View.VISIBLE);
    
                viewMode = MODE_DAY;
                getNetData();
            }
        });
        
        // Each date TextView starts at the current time, formatted as its mode sends it: yyyy,
        // yyyy-MM or yyyy-MM-dd, in the default locale. A single Date is shared, so all three
        // start at the same instant.
        SimpleDateFormat dfYear = new SimpleDateFormat("yyyy", Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        String yearString = dfYear.format(date);
        date_year.setText(yearString);
        layout_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The year row passes date_year with type 1; the month and day rows pass 2 and 3
                // with their own TextViews. The callback refetches after the dialog is done, so
                // getNetData reads whatever date_year holds at that point.
                DialogUtil.showDateDialog(MixOutputPlantActivity.this, date_year, 1, new DialogUtil.DoAfter() {
                    @Override
                    public void doAfter() {
                        getNetData();
                    }
                });
            }
        });
        SimpleDateFormat dfMonth = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        String monthString = dfMonth.format(date);
        date_month.setText(monthString);
        layout_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showDateDialog(MixOutputPlantActivity.this, date_month, 2, new DialogUtil.DoAfter() {
                    @Override
                    public void doAfter() {
                        getNetData();
                    }
                });
            }
        });
        SimpleDateFormat dfDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String dayString = dfDay.format(date);
        date_day.setText(dayString);
        layout_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showDateDialog(MixOutputPlantActivity.this, date_day, 3, new DialogUtil.DoAfter() {
                    @Override
                    public void doAfter() {
                        getNetData();
                    }
                });
            }
        });
    }
    
    /**
     * Hides the body and shows progress first, so the previous result is not on screen while the
     * new one loads.
     */
    private void getNetData() {
        layout_body.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        
        String mode;
        // Example: in month mode, with date_month holding a yyyy-MM value M, mode becomes
        // "plantMonth&month=M", so the url ends "?mode=plantMonth&month=M&id=" plus the id extra.
        // The default branch is reached only if viewMode holds none of the three codes, and it
        // would send an empty mode.
        switch (viewMode) {
            case MODE_DAY:
                mode = "plantDay&day=" + date_day.getText().toString();
                break;
            case MODE_MONTH:
                mode = "plantMonth&month=" + date_month.getText().toString();
                break;
            case MODE_YEAR:
                mode = "plantYear&year=" + date_year.getText().toString();
                break;
            default:
                mode = "";
                break;
        }
        
        String url = Const.host + "/App/Project/MixOutput.ashx?mode=" + mode + "&id=" + getIntent().getStringExtra("id");
        
        HttpUtil httpUtil = new HttpUtil();
        HttpUtil.GetData getOutputMsg = new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                try {
                    // The bytes are decoded with the platform default charset. Malformed JSON is
                    // only logged, so progress stays visible and the body stays hidden.
                    JSONObject jsonObject = new JSONObject(new String(bytes));
                    readJSONObject(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        httpUtil.getNetData(MixOutputPlantActivity.this, url, getOutputMsg);
    }
    
    private void readJSONObject(JSONObject jsonObject){
        // Clears the rows from the previous request, so switching mode or date does not add
        // duplicates.
        layout_body.removeAllViews();
        
        try {
            JSONArray output = jsonObject.getJSONArray("output");
            // One inflated row per entry: the model followed by a colon, and the weight followed
            // by " T". A missing key throws and skips the rest; rows already added remain, but the
            // body stays hidden and progress visible because the visibility lines at the end are
            // never reached.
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
            // An empty array shows the no-data text and hides the total. "total" is not read in
            // that case, so the response may leave it out.
            if (output.length() == 0) {
                text_null.setVisibility(View.VISIBLE);
                text_total.setVisibility(View.GONE);
            }else {
                text_null.setVisibility(View.GONE);
                text_total.setText("合计：  " + jsonObject.getString("total") + " T");
                text_total.setVisibility(View.VISIBLE);
            }
            
            // Reached only when every field parsed, so the body and the progress view switch over
            // together.
            layout_body.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
