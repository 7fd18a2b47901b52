/*
 * Collects a current place of residence and a hometown, each as province, city and district. The
 * next button is enabled only when both have a province and city other than the placeholder 请选择.
 * On creation it requests location permission, or starts a location lookup when permission is
 * already held, then prefills both places from the user_info preferences. Each text view opens a
 * region picker that writes into the matching fields, and every change rechecks the button through
 * checkNextButtonState. On tap, the six fields are stored locally, sent to the server
 * asynchronously, and ProfileStep4Activity starts.
 */
package com.callalix.app.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.LocationUtils;
import com.callalix.app.widget.RegionPickerDialog;

/**
 * 第三步：现居地和家乡选择
 */
public class ProfileStep3Activity extends AppCompatActivity {

    private static final String TAG = "ProfileStep3Activity";

    // UI组件
    private TextView tvCurrentLocation;
    private TextView tvHometown;
    private Button btnNext;

    // 定位相关
    private LocationManager locationManager;

    // 数据
    private String currentProvince = "";
    private String currentCity = "";
    private String currentDistrict = "";
    private String hometownProvince = "";
    private String hometownCity = "";
    private String hometownDistrict = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_step3);

        // 初始化定位管理器
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Views are looked up first because setupListeners and the prefill both use them.
        initViews();
        checkAndRequestLocationPermission();
        setupListeners();

        // 从SharedPreferences获取地址信息
        getLocationFromSharedPreferences();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        tvCurrentLocation = findViewById(R.id.tv_current_location);
        tvHometown = findViewById(R.id.tv_hometown);
        btnNext = findViewById(R.id.btn_next);

        // 初始禁用下一步按钮
        btnNext.setEnabled(false);
    }

    /**
     * 检查并请求定位权限
     */
    private void checkAndRequestLocationPermission() {
        // With permission already held, the lookup starts at once; otherwise it starts from
        // onRequestPermissionsResult after a grant.
        if (!LocationUtils.getInstance(this).hasLocationPermission()) {
            // Request code LocationUtils.PERMISSION_REQUEST_CODE must match the check in
            // onRequestPermissionsResult, or a grant here never triggers the lookup.
            ActivityCompat.requestPermissions(this, LocationUtils.LOCATION_PERMISSIONS,
                    LocationUtils.PERMISSION_REQUEST_CODE);
        } else {
            getCurrentLocation();
        }
    }

    /**
     * 获取当前位置
     */
    private void getCurrentLocation() {
        // Coordinates and errors are only logged, and none of this screen's fields are filled from
        // this lookup.
        LocationUtils.getInstance(this).getCurrentLocation(new LocationUtils.LocationCallback() {
            @Override
            public void onLocationResult(double latitude, double longitude) {
                Log.d(TAG, "位置获取成功: " + latitude + ", " + longitude);
            }

            @Override
            public void onLocationError(String error) {
                Log.e(TAG, "位置获取失败: " + error);
            }
        }, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes are ignored.
        if (requestCode == LocationUtils.PERMISSION_REQUEST_CODE) {
            // An empty grant array counts as a denial. Only the first entry is checked, so
            // granting that one permission is enough to start the lookup.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getCurrentLocation();
            } else {
                Log.d(TAG, "位置权限被拒绝");
            }
        }
    }

    /**
     * 设置监听器
     */
    private void setupListeners() {
        // 现居地选择
        tvCurrentLocation.setOnClickListener(v -> showRegionPicker(true));

        // 家乡选择
        tvHometown.setOnClickListener(v -> showRegionPicker(false));

        // 下一步按钮
        btnNext.setOnClickListener(v -> {
            // 保存地址信息到SharedPreferences
            SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
            // The fields are written under current_ and hometown_ prefixed keys before the server
            // call. The local copy is therefore updated whatever the server result.
            sharedPreferences.edit()
                    .putString("current_province", currentProvince)
                    .putString("current_city", currentCity)
                    .putString("current_district", currentDistrict)
                    .putString("hometown_province", hometownProvince)
                    .putString("hometown_city", hometownCity)
                    .putString("hometown_district", hometownDistrict)
                    .apply();

            // 调用接口保存位置信息到服务器
            saveLocationToServer();

            // 跳转到第四步
            Intent intent = new Intent(ProfileStep3Activity.this, ProfileStep4Activity.class);
            // Starts the next step without waiting for the save, and this screen stays on the back
            // stack.
            startActivity(intent);
        });
    }

    /**
     * 从SharedPreferences获取地址信息并填充表单
     */
    private void getLocationFromSharedPreferences() {
        // 获取现居地信息
        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        // The current place is read from the plain province, city and district keys, while the
        // hometown below uses hometown_ prefixed keys.
        String province = sharedPreferences.getString("province", "");
        String city = sharedPreferences.getString("city", "");
        String district = sharedPreferences.getString("district", "");

        // A place is prefilled only when both province and city are non-empty; an empty district
        // is left off the text. Example: 广东 and 深圳 with an empty district shows "广东 深圳".
        if (!province.isEmpty() && !city.isEmpty()) {
            // 填充现居地
            currentProvince = province;
            currentCity = city;
            currentDistrict = district;
            String locationText = currentProvince + " " + currentCity;
            // A district equal to the placeholder 请选择 is stored but not shown.
            if (district != null && !district.isEmpty() && !district.equals("请选择")) {
                locationText += " " + district;
            }
            tvCurrentLocation.setText(locationText);
            Log.d(TAG, "从SharedPreferences设置现居地UI: " + locationText);

            // 检查下一步按钮状态
            checkNextButtonState();

            Log.d(TAG, "从SharedPreferences获取到地址: " + locationText);
        }

        // 获取家乡信息
        String hometownProvince = sharedPreferences.getString("hometown_province", "");
        String hometownCity = sharedPreferences.getString("hometown_city", "");
        String hometownDistrict = sharedPreferences.getString("hometown_district", "");

        if (!hometownProvince.isEmpty() && !hometownCity.isEmpty()) {
            // 填充家乡
            this.hometownProvince = hometownProvince;
            this.hometownCity = hometownCity;
            // The hometown district is stored as read, even when empty or the placeholder.
            this.hometownDistrict = hometownDistrict;
            String hometownText = this.hometownProvince + " " + this.hometownCity;
            if (hometownDistrict != null && !hometownDistrict.isEmpty() && !hometownDistrict.equals("请选择")) {
                hometownText += " " + hometownDistrict;
            }
            tvHometown.setText(hometownText);
            Log.d(TAG, "从SharedPreferences设置家乡UI: " + hometownText);

            // 检查下一步按钮状态
            checkNextButtonState();

            Log.d(TAG, "从SharedPreferences获取到家乡: " + hometownText);
        }
    }

    /**
     * 检查下一步按钮状态
     */
    private void checkNextButtonState() {
        // 检查现居地是否有有效的数据
        boolean isCurrentValid = !currentProvince.isEmpty() && !currentCity.isEmpty() &&
                                  !currentProvince.equals("请选择") && !currentCity.equals("请选择");

        // 检查家乡是否有有效的数据
        boolean isHometownValid = !hometownProvince.isEmpty() && !hometownCity.isEmpty() &&
                                   !hometownProvince.equals("请选择") && !hometownCity.equals("请选择");

        Log.d(TAG, "检查下一步按钮状态: 现居地有效=" + isCurrentValid + ", 家乡有效=" + isHometownValid);

        // Both places must pass the same test: province and city non-empty and not the
        // placeholder. The district is never checked.
        if (isCurrentValid && isHometownValid) {
            btnNext.setBackground(ContextCompat.getDrawable(this, R.drawable.button_primary_active));
            btnNext.setEnabled(true);
            Log.d(TAG, "启用下一步按钮");
        } else {
            btnNext.setBackground(ContextCompat.getDrawable(this, R.drawable.button_primarys));
            btnNext.setEnabled(false);
            Log.d(TAG, "禁用下一步按钮");
        }
    }

    /**
     * 显示地区选择器
     */
    private void showRegionPicker(boolean isCurrentLocation) {
        String title = isCurrentLocation ? "选择现居地" : "选择家乡";

        // A new dialog is built on every tap, so the choice lives only in this activity's fields
        // and is handed back through setSelectedRegion.
        RegionPickerDialog dialog = new RegionPickerDialog(this, title);
        dialog.setConfirmButtonText("确定");

        // 如果有已选择的地区，预先选中它们
        if (isCurrentLocation) {
            // 确保值不为null
            String province = currentProvince != null ? currentProvince : "";
            String city = currentCity != null ? currentCity : "";
            String district = currentDistrict != null ? currentDistrict : "";

            Log.d(TAG, "现居地数据: 省=" + province + ", 市=" + city + ", 区=" + district);

            // 只有当省市都不为空时才设置初始选中
            if (!province.isEmpty() && !city.isEmpty()) {
                // The saved place is preselected only when province and city are set; otherwise no
                // preselection is made.
                dialog.setSelectedRegion(province, city, district);
                Log.d(TAG, "设置现居地初始选中: 省=" + province + ", 市=" + city + ", 区=" + district);
            }
        } else {
            // 确保值不为null
            String province = hometownProvince != null ? hometownProvince : "";
            String city = hometownCity != null ? hometownCity : "";
            String district = hometownDistrict != null ? hometownDistrict : "";

            Log.d(TAG, "家乡数据: 省=" + province + ", 市=" + city + ", 区=" + district);

            // 只有当省市都不为空时才设置初始选中
            if (!province.isEmpty() && !city.isEmpty()) {
                dialog.setSelectedRegion(province, city, district);
                Log.d(TAG, "设置家乡初始选中: 省=" + province + ", 市=" + city + ", 区=" + district);
            }
        }

        // The fields take the picked values even when they are the placeholder, but the text view
        // is updated only for a real province and city. In that case the text can keep showing an
        // older choice while the button turns disabled.
        dialog.setOnRegionSelectedListener((selectedProvince, selectedCity, selectedDistrict) -> {
            if (isCurrentLocation) {
                currentProvince = selectedProvince;
                currentCity = selectedCity;
                currentDistrict = selectedDistrict;
                String locationText = currentProvince + " " + currentCity;
                if (selectedDistrict != null && !selectedDistrict.isEmpty() && !selectedDistrict.equals("请选择")) {
                    locationText += " " + selectedDistrict;
                }

                // 只有当不是默认值时才设置UI
                if (!currentProvince.equals("请选择") && !currentCity.equals("请选择")) {
                    tvCurrentLocation.setText(locationText);
                    Log.d(TAG, "设置现居地UI: " + locationText);
                }
            } else {
                // Hometown picks follow the same rules as the current place above.
                hometownProvince = selectedProvince;
                hometownCity = selectedCity;
                hometownDistrict = selectedDistrict;
                String hometownText = hometownProvince + " " + hometownCity;
                if (selectedDistrict != null && !selectedDistrict.isEmpty() && !selectedDistrict.equals("请选择")) {
                    hometownText += " " + selectedDistrict;
                }

                // 只有当不是默认值时才设置UI
                if (!hometownProvince.equals("请选择") && !hometownCity.equals("请选择")) {
                    tvHometown.setText(hometownText);
                    Log.d(TAG, "设置家乡UI: " + hometownText);
                }
            }

            // 检查下一步按钮状态
            checkNextButtonState();
        });

        // show does not block; the fields change only when the dialog calls the listener.
        dialog.show();
    }

    /**
     * 保存位置信息到服务器
     */
    private void saveLocationToServer() {
        // Sends the current place as province, city and area, and the hometown with a _jg suffix,
        // along with the stored token or an empty string.
        SharedPreferences pref = getSharedPreferences("user_info", MODE_PRIVATE);
        String access_token = pref.getString("access_token", "");

        Forest.post(ApiConfig.getApiUrl("xq"))
                .addBody("act", "save")
                .addBody("province", currentProvince)
                .addBody("city", currentCity)
                .addBody("area", currentDistrict)
                .addBody("province_jg", hometownProvince)
                .addBody("city_jg", hometownCity)
                .addBody("area_jg", hometownDistrict)
                .addBody("access_token", access_token)
                .async()
                .onSuccess((data, request, response) -> {
                    // Outcomes are only logged; a failure does not undo the local save or the move
                    // to the next step.
                    Log.d(TAG, "位置信息保存成功");
                })
                .onError((error, request, response) -> {
                    Log.e(TAG, "位置信息保存失败: " + error.getMessage());
                })
                .execute();
    }

}
