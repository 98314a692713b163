/*
 * Shows one location on a Baidu map. onCreate reads latitude, longitude and radius from the
 * launching Intent, centers the map on that point at zoom 14, and draws a marker and a filled
 * circle of that radius around it. The MapView is looked up once in onCreate and shared with the
 * lifecycle overrides, which pass onResume, onPause and onDestroy on to it.
 */
package cn.elnevo.rtoaapp.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;

public class MapShow extends AppCompatActivity
{

    /**
     * Assigned in onCreate. The lifecycle overrides use it without a null check, so they rely on
     * onCreate having run first.
     */
    private MapView mMapView = null;
    private BaiduMap mBaiduMap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_show);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle("地图位置");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //获取地图控件引用
        mMapView = findViewById(R.id.map_view);

        mBaiduMap = mMapView.getMap();

        // Missing extras default to 0, so a launch without "lat" and "lng" centers the map on
        // latitude 0, longitude 0.
        double latitude = getIntent().getDoubleExtra("lat", 0);
        double longitude = getIntent().getDoubleExtra("lng", 0);
        int radius = getIntent().getIntExtra("radius", 3000); //3000 米作用范围

        LatLng point = new LatLng(latitude, longitude);
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
        mBaiduMap.setMapStatus(u);

        // The builder sets only a zoom level. It is applied as a second status update, after the
        // update that centers on the point.
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.zoom(14.0f);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

        //构建Marker图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_mark);
        //构建MarkerOption，用于在地图上添加Marker
        OverlayOptions optionMarker = new MarkerOptions()
                .position(point)
                .icon(bitmap);
        //在地图上添加Marker，并显示
        mBaiduMap.addOverlay(optionMarker);

        // The circle shares the marker's center and takes its radius from the extra, so a launch
        // with no "radius" extra draws a ring of 3000.
        OverlayOptions circleOptions = new CircleOptions()
                .center(point)
                .radius(radius)
                .fillColor(0xAA99CCFF)
                .stroke(new Stroke(5, 0xAA6666FF));
        mBaiduMap.addOverlay(circleOptions);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            // super is still called after finish(), and its result is returned.
            finish(); // close this activity and return to preview activity (if there is any)
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //在activity执行onResume时必须调用mMapView. onResume ()
        mMapView.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        //在activity执行onPause时必须调用mMapView. onPause ()
        mMapView.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        //在activity执行onDestroy时必须调用mMapView.onDestroy()
        mMapView.onDestroy();
    }
}
