/*
 * Loads a project's saved attendance location and radius, marks them on the map, and lets the user
 * move the point and save a new location. getNetData fills the name and radius fields. It then
 * either places the saved point or, when none exists, centres the map on a device fix without
 * setting a point. setPoint redraws the marker, plus a circle when the radius field holds a
 * number. submit validates the fields and posts "name,lat,lng" together with the radius.
 */
package cn.elnevo.rtoaapp.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.LocationUtil;
import cn.elnevo.rtoaapp.utils.PublicUtil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a project's attendance address ("name,lat,lng") and range on the map, and saves a new one
 * picked by tapping the map. Extra "projectID".
 */
public class ProjectLocation extends AppCompatActivity {
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private EditText edit_name, edit_radius;
    private TextView text_location;
    /**
     * This stays null until setPoint runs, and submit refuses to save without it.
     */
    private LatLng point;
    private String projectID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_location);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("考勤地址");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        projectID = getIntent().getStringExtra("projectID");
        edit_name = findViewById(R.id.edit_name);
        edit_radius = findViewById(R.id.edit_radius);
        text_location = findViewById(R.id.text_location);
        mMapView = findViewById(R.id.map_view);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                setPoint(latLng);
            }

            @Override
            public void onMapPoiClick(MapPoi mapPoi) {
                setPoint(mapPoi.getPosition());
                edit_name.setText(mapPoi.getName());
            }
        });
        findViewById(R.id.button_submit).setOnClickListener(v -> submit());
        getNetData();
    }

    private void getNetData() {
        String url = Const.host + "/App/Project/WorkerAttendance.ashx?mode=location&projectID=" + projectID;
        new HttpUtil().getNetData(this, url, bytes -> {
            try {
                JSONObject jsonObject = new JSONObject(new String(bytes));
                String location = jsonObject.getString("location");
                // The radius is filled before setPoint below, so the first circle can use it.
                edit_radius.setText(jsonObject.getString("radius"));
                // "Site gate,30.5,114.3" gives three parts. Any value with fewer than three
                // comma-separated parts counts as having no location.
                String[] parts = location.split(",");
                if (parts.length > 2) {
                    text_location.setText("考勤地址：" + parts[0]);
                    edit_name.setText(parts[0]);
                    // A non-numeric coordinate throws NumberFormatException, which the catch below
                    // turns into a toast.
                    setPoint(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[2])));
                } else {
                    text_location.setText("本项目还没有考勤地址，请点击地图设置。");
                    new LocationUtil(this, mapPoint -> {
                        // The fix only re-centres the map and does not set point, so the user
                        // still has to tap before saving.
                        if (point != null) return;
                        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(
                                new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude())));
                    });
                }
            } catch (JSONException | NumberFormatException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setPoint(LatLng latLng) {
        point = latLng;
        mBaiduMap.clear();
        mBaiduMap.addOverlay(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mark)));
        String radius = edit_radius.getText().toString();
        // The radius is read from the field on each call, so editing the field alone does not
        // redraw; the circle updates on the next tap. The cast truncates, so "150.7" draws a
        // radius of 150.
        if (PublicUtil.isNumeric(radius))
            mBaiduMap.addOverlay(new CircleOptions().center(latLng).radius((int) Double.parseDouble(radius))
                    .fillColor(0xAA99CCFF).stroke(new Stroke(5, 0xAA6666FF)));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(latLng));
    }

    private void submit() {
        // Commas in the name become full-width commas, because the saved value is split on ",".
        String name = edit_name.getText().toString().trim().replace(",", "，");
        String radius = edit_radius.getText().toString();
        if (point == null || name.equals("") || radius.equals("")) {
            Toast.makeText(this, "请将内容填写完整！", Toast.LENGTH_LONG).show();
            return;
        }
        if (!PublicUtil.isNumeric(radius)) {
            Toast.makeText(this, "只能输入数字！", Toast.LENGTH_LONG).show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("location", name + "," + point.latitude + "," + point.longitude);
        params.put("radius", radius);
        String url = Const.host + "/App/Project/WorkerAttendance.ashx?mode=setLocation&projectID=" + projectID;
        new HttpUtil().postNetData(this, url, params, str -> {
            // Only "ok" closes the screen, and no result is set for the caller.
            if (str.equals("ok")) {
                Toast.makeText(this, "保存成功。", Toast.LENGTH_SHORT).show();
                finish();
            } else Toast.makeText(this, str, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }
}
