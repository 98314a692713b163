/*
 * Lets the user mark one point on the map and name it. A map tap or a POI tap moves the single
 * marker through setPoint, which also stores the chosen LatLng in point. The starting point comes
 * from the "lat"/"lng" extras when "lat" is present. Otherwise it comes from a device location
 * fix, which is ignored if the user has already tapped. Submit requires both a point and a
 * non-blank name, and the MapView receives the activity's resume, pause and destroy calls.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.utils.LocationUtil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

/**
 * Picks a place on the map for a form's attendance address. Extras "index" (echoed back) and
 * optionally "lat"/"lng"; returns RESULT_OK with "index" and "location" = "name,lat,lng".
 */
public class MapChoosePlace extends AppCompatActivity {
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private EditText edit_name;
    /**
     * This stays null until the first setPoint, and submit refuses to return while it is null.
     */
    private LatLng point;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_choose_place);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("选择位置");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        edit_name = findViewById(R.id.edit_name);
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
        if (getIntent().hasExtra("lat")) {
            // Only "lat" is tested, so a missing "lng" defaults to 0.
            setPoint(new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0)));
        } else {
            // FormNewActivity has checked the location permissions before starting this screen.
            new LocationUtil(this, mapPoint -> {
                // The location callback can arrive after the user has tapped. This guard keeps the
                // user's choice, and the fixed address fills the name only when no point existed
                // yet.
                if (point != null) return;
                setPoint(new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude()));
                edit_name.setText(mapPoint.getAddress());
            });
        }
        findViewById(R.id.button_submit).setOnClickListener(v -> {
            // The result is split on commas, so the name must not contain one.
            String name = edit_name.getText().toString().trim().replace(",", "，");
            if (point == null) {
                Toast.makeText(this, "请在地图上选择位置！", Toast.LENGTH_LONG).show();
                return;
            }
            if (name.equals("")) {
                Toast.makeText(this, "请输入地点名称！", Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("index", getIntent().getIntExtra("index", -1));
            // With the name "Gate 1" and the point (30.5, 114.3), this yields "Gate 1,30.5,114.3".
            // The "index" extra goes back as received, or as -1 if it was absent.
            intent.putExtra("location", name + "," + point.latitude + "," + point.longitude);
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    private void setPoint(LatLng latLng) {
        point = latLng;
        // Clearing the overlays before adding one leaves exactly one marker on the map.
        mBaiduMap.clear();
        mBaiduMap.addOverlay(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mark)));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(latLng));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView is given each lifecycle step so it follows the activity's state.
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
