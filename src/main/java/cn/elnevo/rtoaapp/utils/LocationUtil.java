/*
 * Requests one location fix as soon as it is constructed, using the network provider when enabled
 * and GPS otherwise. A background thread then builds a MapPoint with the coordinates and a
 * geocoded address and hands it to GetPoint on the UI thread. isInRange separately tests whether a
 * point lies within a radius of a configured spot.
 */
package cn.elnevo.rtoaapp.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import cn.elnevo.rtoaapp.bean.MapPoint;

import java.util.List;
import java.util.Locale;

/**
 * 单次定位：得到位置和地址后在UI线程回调
 */
public class LocationUtil {
    private static final String TAG = "LocationUtil";

    public interface GetPoint {
        void onReceive(MapPoint point);
    }

    @SuppressLint("MissingPermission")
    public LocationUtil(final Activity activity, final GetPoint getPoint) {
        // A location permission is needed. Any exception from the request, such as
        // SecurityException, is only logged, and the callback then never runs.
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Falls back to GPS whenever the network provider is off, without checking GPS itself.
        String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?
                LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        try {
            // Registered on the main looper, so onLocationChanged runs on the UI thread whatever
            // thread built this object.
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(final Location location) {
                    // 地址解析需联网，放到后台线程
                    new Thread(() -> {
                        final MapPoint point = new MapPoint();
                        point.setLatitude(location.getLatitude());
                        point.setLongitude(location.getLongitude());
                        point.setAddress(getAddress(activity, location));
                        activity.runOnUiThread(() -> getPoint.onReceive(point));
                    }).start();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (Exception e) {
            Log.e(TAG, "requestSingleUpdate: " + e);
        }
    }

    // 没有地址时用“纬度,经度”
    private static String getAddress(Context context, Location location) {
        try {
            // Takes the first address line of a single result in Locale.CHINA. Any exception is
            // logged and falls back to the coordinates as well.
            if (Geocoder.isPresent()) {
                List<Address> list = new Geocoder(context, Locale.CHINA)
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (list != null && !list.isEmpty() && list.get(0).getAddressLine(0) != null)
                    return list.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "getAddress: " + e);
        }
        return location.getLatitude() + "," + location.getLongitude();
    }

    /**
     * 是否在考勤点范围内
     * @param location 考勤点“名称,纬度,经度”
     * @param radius   范围（米）
     */
    public static boolean isInRange(String location, String radius, MapPoint point) {
        if (location == null || point == null)
            return false;
        // The last two comma-separated parts are the coordinates, so a name containing commas
        // still works: "Office,A,31.2,121.5" reads 31.2 and 121.5.
        String[] parts = location.split(",");
        if (parts.length < 3)
            return false;
        try {
            float[] distance = new float[1];
            Location.distanceBetween(Double.parseDouble(parts[parts.length - 2]), Double.parseDouble(parts[parts.length - 1]),
                    point.getLatitude(), point.getLongitude(), distance);
            // distanceBetween puts metres into distance[0]. A distance equal to the radius counts
            // as inside, and non-numeric text gives false.
            return distance[0] <= Double.parseDouble(radius);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
