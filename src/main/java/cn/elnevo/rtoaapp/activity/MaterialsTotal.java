/*
 * Shows a material statistic total for one project, with the statistic kind (in, out, inventory or
 * check) taken from the launching Intent's "mode" extra. onCreate titles the action bar from that
 * mode, wires the form in initView and runs a first query, and the search button reruns it.
 * getNetData builds a GET query from the material id kept in the material field's tag and the
 * chosen date or range. readJSONObject then fills in the project name and total and swaps the
 * progress view for the form. Picking a material in MaterialsSelect comes back through
 * onActivityResult, which stores the new id and blanks the old total.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MaterialsTotal extends AppCompatActivity {
    /**
     * pid and mode come from the "projectID" and "mode" extras; mode both picks the title and is
     * sent to the server as mode + "Total", so "out" becomes outTotal.
     */
    private String pid, mode;
    private TextView text_project_value;                            //工程名称
    private TextView text_material_value;                           //材料名称
    private TextView text_day;
    private TextView border_text_day;
    private TextView text_duration;
    private TextView border_text_duration;
    private View layout_end_date;                                   //结束日期
    private TextView text_start_date;                               //起始日期
    private TextView text_end_date;                                 //结束日期
    private TextView text_total;                                    //合计数量

    /**
     * Starts at 0, which is neither MODE_DAY nor MODE_DURATION, so until the range tab is tapped
     * getNetData sends the start date as the end date, the same as day mode.
     */
    private int viewMode;                                           //视图模式——日／段
    private final int MODE_DAY = 1;
    private final int MODE_DURATION = 2;

    private View layout_root;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materials_total);

        pid = getIntent().getStringExtra("projectID");
        mode = getIntent().getStringExtra("mode");

        //设置返回按钮
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            String title = "材料";
            // A mode not listed here adds nothing, giving just 材料统计; "out", for example, yields
            // 材料出库统计.
            switch (mode) {
                case "in":
                    title += "入库";
                    break;
                case "out":
                    title += "出库";
                    break;
                case "inventory":
                    title += "库存";
                    break;
                case "check":
                    title += "盘点";
                    break;
            }
            title += "统计";
            ab.setTitle(title);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        initView();
        getNetData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        layout_root = findViewById(R.id.layout_root);
        progress = findViewById(R.id.progress);
        text_project_value = findViewById(R.id.text_project_value);
        text_material_value = findViewById(R.id.text_material_value);
        View layout_date_row = findViewById(R.id.layout_date_row);
        View layout_day = findViewById(R.id.layout_day);
        View layout_duration = findViewById(R.id.layout_duration);
        View layout_start_date = findViewById(R.id.layout_start_date);
        text_day = findViewById(R.id.text_day);
        border_text_day = findViewById(R.id.border_text_day);
        text_duration = findViewById(R.id.text_duration);
        border_text_duration = findViewById(R.id.border_text_duration);
        layout_end_date = findViewById(R.id.layout_end_date);
        text_start_date = findViewById(R.id.text_start_date);
        text_end_date = findViewById(R.id.text_end_date);
        Button button_search = findViewById(R.id.button_search);
        text_total = findViewById(R.id.text_total);

        // The form stays hidden behind the progress view until readJSONObject handles a reply.
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        //库存需要隐藏日期栏
        if (mode.equals("inventory")) {
            // Inventory shows no date filter, though getNetData still reads and sends whatever the
            // date fields hold.
            layout_date_row.setVisibility(View.GONE);
        } else {
            layout_date_row.setVisibility(View.VISIBLE);
        }
        //单日按钮点击事件
        layout_day.setOnClickListener(v -> {
            text_day.setVisibility(View.GONE);
            border_text_day.setVisibility(View.VISIBLE);
            text_duration.setVisibility(View.VISIBLE);
            border_text_duration.setVisibility(View.GONE);
            layout_end_date.setVisibility(View.GONE);
            // The end date field is only hidden, not cleared; outside MODE_DURATION getNetData
            // ignores it and sends startDate as endDate.
            viewMode = MODE_DAY;
            //设置起始日期为今天
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(new Date(System.currentTimeMillis()));
            text_start_date.setText(today);
        });
        //时段按钮点击事件
        layout_duration.setOnClickListener(v -> {
            text_day.setVisibility(View.VISIBLE);
            border_text_day.setVisibility(View.GONE);
            text_duration.setVisibility(View.GONE);
            border_text_duration.setVisibility(View.VISIBLE);
            layout_end_date.setVisibility(View.VISIBLE);
            viewMode = MODE_DURATION;
            // Resets the start field to its placeholder text, which getNetData turns into an empty
            // startDate, so an unpicked start sends no lower bound.
            text_start_date.setText("开始日期");
        });
        //开始日期选择
        layout_start_date.setOnClickListener(v ->
                //显示日期选择弹窗
                DialogUtil.showDateDialog(MaterialsTotal.this, text_start_date, 3, () -> {
                })
        );
        //结束日期选择
        layout_end_date.setOnClickListener(v ->
                //显示日期选择弹窗
                DialogUtil.showDateDialog(MaterialsTotal.this, text_end_date, 3, () -> {
                })
        );
        //选择原材料
        text_material_value.setOnClickListener(v -> {
            Intent intent = new Intent(MaterialsTotal.this, MaterialsSelect.class);
            intent.putExtra("projectID", pid);
            // Request code 1 is what onActivityResult matches to accept the picked material.
            startActivityForResult(intent, 1);
        });
        //查询按钮
        button_search.setOnClickListener(v -> {
            layout_root.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            getNetData();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a reply with Const.SELECT_OK updates the field; the id goes into the tag that
        // getNetData reads, and the stale total is blanked until the user searches again.
        if (requestCode == 1 && resultCode == Const.SELECT_OK) {
            String materialID = data.getStringExtra("materialID");
            String material = data.getStringExtra("material");
            text_material_value.setText(material);
            text_material_value.setTag(materialID);
            text_total.setText("");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getNetData() {
        String materialID = text_material_value.getTag().toString();
        String startDate = text_start_date.getText().toString();
        // The placeholder texts stand for no date: in range mode with a start picked and the end
        // still showing 结束日期, endDate is sent empty.
        if (startDate.equals("开始日期")) {
            startDate = "";
        }
        String endDate;
        if (viewMode == MODE_DURATION) {
            endDate = text_end_date.getText().toString();
            if (endDate.equals("结束日期")) {
                endDate = "";
            }
        } else {
            endDate = startDate;
        }
        // For mode "in" this requests mode=inTotal with the material id, project id and both dates
        // as query parameters.
        String url = Const.host + "/App/Project/Materials.ashx?mode=" + mode + "Total"
                + "&materialID=" + materialID
                + "&pid=" + pid
                + "&startDate=" + startDate
                + "&endDate=" + endDate;
        HttpUtil util = new HttpUtil();
        util.getNetData(this, url, bytes -> {
            //获取成功，开始解析数据数据
            String json = new String(bytes);
            try {
                JSONObject jsonObject = new JSONObject(json);
                readJSONObject(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Expects "project" and "total" strings; if either is missing the exception is only logged and
     * the progress view stays on screen.
     */
    private void readJSONObject(JSONObject object) {
        try {
            text_project_value.setText(object.getString("project"));
            text_total.setText(object.getString("total"));

            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
