/*
 * Fetches a project's materials, lists each by name with its unit underneath, and returns the
 * tapped row to the caller. Each JSON entry is copied into a map in list. That same list backs
 * both the adapter and the click handler, so a row position indexes directly into it.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists a project's materials (extra "projectID"); a tap returns result 21 with "materialID",
 * "material" and "unit".
 */
public class MaterialsSelect extends AppCompatActivity {
    /**
     * The adapter is built on this very list, so a row and its entry always share a position.
     */
    private final List<HashMap<String, String>> list = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materials_select);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("选择材料");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        listView = findViewById(R.id.list_view);
        // Clicks can only happen after setAdapter, which runs once list has been filled.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            HashMap<String, String> hashMap = list.get(position);
            Intent intent = new Intent();
            intent.putExtra("materialID", hashMap.get("materialID"));
            intent.putExtra("material", hashMap.get("material"));
            intent.putExtra("unit", hashMap.get("unit"));
            setResult(Const.SELECT_OK, intent);
            finish();
        });

        String url = Const.host + "/App/Project/Materials.ashx?mode=material&pid=" + getIntent().getStringExtra("projectID");
        new HttpUtil().getNetData(this, url, bytes -> {
            try {
                JSONArray jsonArray = new JSONArray(new String(bytes));
                // A missing materialID, material or unit in any entry throws. The toast below is
                // then shown, and setAdapter is never reached, so entries added before the error
                // are not displayed.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("materialID", jsonObject.getString("materialID"));
                    hashMap.put("material", jsonObject.getString("material"));
                    hashMap.put("unit", jsonObject.getString("unit"));
                    list.add(hashMap);
                }
                // An empty array still gets an empty adapter after the toast.
                if (list.size() == 0) Toast.makeText(this, "没有材料", Toast.LENGTH_LONG).show();
                listView.setAdapter(new SimpleAdapter(this, list, android.R.layout.simple_list_item_2,
                        new String[]{"material", "unit"}, new int[]{android.R.id.text1, android.R.id.text2}));
            } catch (JSONException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
