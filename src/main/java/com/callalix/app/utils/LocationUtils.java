/*
 * Singleton that finds the device location and can report it to the "member" API with
 * act=save_loc. getCurrentLocation checks both location permissions, then answers from the last
 * known network or GPS fix, or asks for one network update on the main looper. Either path can
 * pass the coordinates on to uploadLocation. The throttle state is static and guarded by the class
 * lock. A report is sent only when none is in flight, at least 30 minutes have passed since the
 * last successful report and the device has moved at least 500 m. Only a success updates the time
 * and position, so a failed report may be retried at once.
 */
package com.callalix.app.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dtflys.forest.Forest;

public class LocationUtils {
    private final Context context;
    private final LocationManager locationManager;
    /**
     * Each getCurrentLocation call overwrites this field. A pending single update reads the field,
     * so its result goes to the newest callback, not to the one passed with the request.
     */
    private LocationCallback locationCallback;
    private static final double MIN_DISTANCE_CHANGE = 0.5; // 位置变化阈值，0.5km（约500米）
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long MIN_UPLOAD_INTERVAL = 30 * 60 * 1000; // 最小上报时间间隔，30分钟（单位：毫秒）
    /**
     * Starts at 0, so the time check passes on the first report.
     */
    private static long lastUploadTime = 0; // 上次上报时间（毫秒）
    /**
     * A value of 0.0 in either coordinate means no successful report yet, and the distance check
     * is skipped.
     */
    private static double lastLatitude = 0.0; // 上次上报的纬度
    private static double lastLongitude = 0.0; // 上次上报的经度
    /**
     * Set under the class lock before a request and cleared in both Forest callbacks, so at most
     * one report is in flight.
     */
    private static boolean uploading = false; // 是否有上报请求正在进行
    private static LocationUtils instance;

    // 定位权限请求码
    public static final int PERMISSION_REQUEST_CODE = 1001;

    // 定位权限列表
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // 位置回调接口
    public interface LocationCallback {
        void onLocationResult(double latitude, double longitude);
        void onLocationError(String error);
    }

    // 构造函数改为私有，防止外部直接实例化
    private LocationUtils(Context context) {
        // Only the application context is kept, so the singleton holds no Activity.
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // 使用双重检查锁定单例模式
    public static LocationUtils getInstance(Context context) {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        if (instance == null) {
            synchronized (LocationUtils.class) {
                if (instance == null) {
                    instance = new LocationUtils(context);
                }
            }
        }
        return instance;
    }

    // 检查定位权限
    public boolean hasLocationPermission() {
        // Both fine and coarse permission must be granted.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // 获取当前位置
    public void getCurrentLocation(LocationCallback callback, boolean shouldUpload) {
        this.locationCallback = callback;

        // 检查是否有定位权限（精确和粗略定位都需要）
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // 请求权限
            if (context instanceof AppCompatActivity) {
                ActivityCompat.requestPermissions((AppCompatActivity) context,
                        LOCATION_PERMISSIONS, PERMISSION_REQUEST_CODE);
            }
            // A missing permission is reported to the callback immediately, and the method returns
            // without locating.
            if (callback != null) {
                callback.onLocationError("没有位置权限");
            }
            return;
        }

        // 优先使用网络定位，更快
        Location lastLocation = null;
        try {
            // The network fix is tried first, with GPS as a fallback. An exception is only logged,
            // which leaves the fix null and leads to a live request.
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastLocation == null) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (lastLocation != null) {
            // 立即回调位置结果
            if (callback != null) {
                // A cached fix is delivered synchronously on the caller's thread, however old it
                // is.
                callback.onLocationResult(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
            // 上传位置（降低上传频率）
            if (shouldUpload) {
                uploadLocation(context, lastLocation.getLatitude(), lastLocation.getLongitude());
            }
        } else {
            // 请求单次位置更新，更快且省电
            locationManager.requestSingleUpdate(
                    LocationManager.NETWORK_PROVIDER,
                    new LocationListener() {
                        @Override
                        public void onLocationChanged(@NonNull Location location) {
                            if (locationCallback != null) {
                                locationCallback.onLocationResult(location.getLatitude(), location.getLongitude());
                            }
                            if (shouldUpload) {
                                uploadLocation(context, location.getLatitude(), location.getLongitude());
                            }
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        @Override
                        public void onProviderEnabled(@NonNull String provider) {
                        }

                        @Override
                        public void onProviderDisabled(@NonNull String provider) {
                            if (locationCallback != null) {
                                locationCallback.onLocationError("位置提供者被禁用");
                            }
                        }
                    },
                    Looper.getMainLooper()
            );
        }
    }

    /**
     * Must be called under the class lock. Example: last success at time T; a call at T+10 min
     * returns false, and a call at T+40 min returns false for a 300 m move and true for an 800 m
     * move.
     */
    private boolean shouldUploadLocation(double latitude, double longitude) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastUploadTime < MIN_UPLOAD_INTERVAL) {
            return false;
        }
        if (lastLatitude != 0.0 && lastLongitude != 0.0) {
            float[] results = new float[1];
            Location.distanceBetween(lastLatitude, lastLongitude,
                    latitude, longitude, results);
            // distanceBetween writes the distance in meters to results[0].
            if (results[0] < 500) { // 距离小于500米
                return false;
            }
        }
        return true;
    }

    // 上传位置信息到服务器
    public void uploadLocation(Context context, double latitude, double longitude) {
        Log.d("LocationUtils", "Uploading location1: " + latitude + ", " + longitude);
        synchronized (LocationUtils.class) {
            // Checking and setting the flag under one lock stops two concurrent callers from both
            // sending.
            if (uploading || !shouldUploadLocation(latitude, longitude)) {
                return;
            }
            uploading = true;
        }
        Log.d("LocationUtils", "Uploading location2: " + latitude + ", " + longitude);

        // 从SharedPreferences获取token
        String token = context.getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .getString("access_token", "");

        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", "save_loc")
                .addBody("access_token", token)
                .addBody("lng", String.valueOf(longitude))
                .addBody("lat", String.valueOf(latitude))
                .async()
                .onSuccess((data, req, res) -> {
                    // 成功回调
                    synchronized (LocationUtils.class) {
                        // Any successful HTTP reply counts; the reply content is not inspected.
                        lastUploadTime = System.currentTimeMillis();
                        lastLatitude = latitude;
                        lastLongitude = longitude;
                        uploading = false;
                    }
                })
                .onError((ex, req, res) -> {
                    // 错误回调
                    synchronized (LocationUtils.class) {
                        // A failed report only clears the flag, so the next call can try again
                        // immediately.
                        uploading = false;
                    }
                })
                .execute();
    }
}
