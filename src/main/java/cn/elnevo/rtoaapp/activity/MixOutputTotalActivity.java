/*
 * Builds two tappable lists, one of plants and one of projects (named after the reply's keys),
 * from a single init request. addItem turns each entry into a plain TextView appended to its
 * LinearLayout. A tap opens MixOutputPlantActivity or MixOutputProjectActivity with extra "id",
 * plus the name under "plant" or "project".
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.ViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixOutputTotalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mix_output_total);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("出料统计");
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        ViewUtil.showProgress(this, findViewById(R.id.layout_root), findViewById(R.id.progress), true);
        getNetData();
    }

    //菜单栏
    public boolean onOptionsItemSelected(MenuItem mi) {
        if (mi.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(mi);
    }

    //获取拌和站和项目
    private void getNetData() {
        String url = Const.host + "/App/Project/MixOutput.ashx?mode=init";
        new HttpUtil().getNetData(this, url, data -> {
            try {
                JSONObject object = new JSONObject(new String(data));
                // All plants are added before the project array is read, so a JSONException among
                // the projects leaves the plant rows already on screen.
                JSONArray array = object.getJSONArray("plant");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    addItem(R.id.layout_plant, MixOutputPlantActivity.class, "plant", obj.getString("plantID"), obj.getString("plant"));
                }
                array = object.getJSONArray("project");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    addItem(R.id.layout_project, MixOutputProjectActivity.class, "project", obj.getString("projectID"), obj.getString("project"));
                }
            } catch (JSONException e) {
                new DialogUtil().errorShow(this, e.toString());
            }
        });
    }

    /**
     * The listener captures id and name, so each row carries its own values. key chooses the extra
     * under which the name is sent.
     */
    private void addItem(int layoutID, Class<?> cls, String key, String id, String name) {
        TextView text = new TextView(this);
        text.setText(name);
        text.setTextSize(16);
        // setTextSize uses sp by default, while setPadding takes raw pixels.
        text.setPadding(0, 24, 0, 24);
        text.setOnClickListener(v -> {
            Intent intent = new Intent(this, cls);
            intent.putExtra("id", id);
            intent.putExtra(key, name);
            startActivity(intent);
        });
        ((LinearLayout) findViewById(layoutID)).addView(text);
    }
}
