/*
 * Shows a bottom sheet with three NumberPickers for province, city and district, filled from
 * RegionData and chained so that each change above rebuilds the lists below it and resets them to
 * their first entry. The selected* fields mirror the pickers and are what the confirm button
 * passes to OnRegionSelectedListener. A selection given before the views exist is held in the
 * pending* fields and applied at the end of initData. In two-level mode the district picker is
 * hidden, and a province listed in DIRECT_CITIES gets all of its districts in the second picker
 * instead of its cities.
 */
package com.callalix.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.callalix.app.R;
import com.callalix.app.model.RegionData;

import java.util.ArrayList;
import java.util.List;

/**
 * 地区选择器弹窗
 */
public class RegionPickerDialog extends Dialog implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    private static final String TAG = "RegionPickerDialog";

    // 直辖市列表（特殊处理）
    private static final String[] DIRECT_CITIES = {"北京市", "上海市", "天津市", "重庆市"};

    // 视图组件
    private NumberPicker provincePickerView;
    /**
     * These three pickers are null until onCreate runs initViews; setSelectedRegion uses that to
     * decide whether to apply a selection now or hold it.
     */
    private NumberPicker cityPickerView;
    private NumberPicker districtPickerView;
    private Button btnConfirm;
    private ImageView ivClose;
    private TextView tvTitle;
    
    // 数据列表
    private List<String> provinces;
    /**
     * Each list keeps its entry 0 as defaultOptionText, so a picker index maps straight to a list
     * index in onValueChange.
     */
    private List<String> cities;
    private List<String> districts;
    
    // 当前选中的值
    private String selectedProvince = "请选择";
    /**
     * These start as the literal placeholder, and onClick also tests that literal, so an untouched
     * district counts as empty even after setDefaultOptionText changes the shown option.
     */
    private String selectedCity = "请选择";
    private String selectedDistrict = "请选择";

    // 上下文
    private Context context;
    
    // 回调接口
    private OnRegionSelectedListener onRegionSelectedListener;
    
    // 默认选项文本
    private String defaultOptionText = "请选择";
    
    // 待处理的区域选择
    private String pendingProvince = null;
    /**
     * Filled only while the views are missing and cleared once initData has applied them; a later
     * call before onCreate overwrites an earlier one.
     */
    private String pendingCity = null;
    private String pendingDistrict = null;

    // 自定义标题
    private String defaultTitle = "选择地区";

    // 两级模式（只显示省和市，隐藏区县）
    private boolean twoLevelMode = false;

    /**
     * 地区选择回调接口
     */
    public interface OnRegionSelectedListener {
        /**
         * district is an empty string when the chosen city has no district data or the district
         * was left on its placeholder.
         */
        void onRegionSelected(String province, String city, String district);
    }

    /**
     * 构造函数
     * 
     * @param context 上下文
     */
    public RegionPickerDialog(Context context) {
        // Every constructor uses the same bottom dialog style; the other two differ only in
        // presetting the title or two-level mode.
        super(context, R.style.BottomDialogStyle);
        this.context = context;
    }

    public RegionPickerDialog(Context context, String defaultTitle) {
        super(context, R.style.BottomDialogStyle);
        this.context = context;
        this.defaultTitle = defaultTitle;
    }

    public RegionPickerDialog(Context context, boolean twoLevelMode) {
        super(context, R.style.BottomDialogStyle);
        this.context = context;
        this.twoLevelMode = twoLevelMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window setup follows setContentView so that the dialog sits at the bottom edge at full
        // screen width.
        setContentView(R.layout.dialog_region_picker);
        
        // 设置对话框窗口在底部显示
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            
            // 设置窗口宽度为屏幕宽度
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            
            // 设置弹出动画
            window.setWindowAnimations(R.style.BottomDialogAnimation);
        }
        
        // initData must run after initViews because it writes into the pickers, and listeners are
        // attached last so the initial fill happens with no listener set.
        initViews();
        initData();
        setListeners();
    }
    
    /**
     * 初始化视图
     */
    private void initViews() {
        provincePickerView = findViewById(R.id.picker_province);
        cityPickerView = findViewById(R.id.picker_city);
        districtPickerView = findViewById(R.id.picker_district);
        btnConfirm = findViewById(R.id.btn_confirm);
        ivClose = findViewById(R.id.iv_close);
        tvTitle = findViewById(R.id.tv_title);
        // A null or empty title falls back to the same text as the field's initial value.
        if (defaultTitle != null && !defaultTitle.isEmpty()) {
            tvTitle.setText(defaultTitle);
        } else {
            tvTitle.setText("选择地区");
        }
    }
    
    /**
     * 初始化数据
     */
    private void initData() {
        Log.d(TAG, "initData: 开始初始化数据");
        try {
            // 初始化省份数据
            provinces = RegionData.getProvinces();
            
            // 将第一个默认选项替换为自定义文本
            if (provinces.size() > 0) {
                // The placeholder text is written here, so setDefaultOptionText only affects lists
                // built after it is called.
                provinces.set(0, defaultOptionText);
            }
            
            // 设置省份选择器显示值
            String[] provinceArray = provinces.toArray(new String[0]);
            // NumberPicker indexes display strings from minValue, so the range 0..length-1 matches
            // the list positions used in onValueChange.
            provincePickerView.setDisplayedValues(provinceArray);
            provincePickerView.setMinValue(0);
            provincePickerView.setMaxValue(provinceArray.length - 1);
            provincePickerView.setValue(0);
            Log.d(TAG, "省份数据初始化成功，省份数量: " + provinceArray.length);
            
            // 更新城市和区县选择器
            updateCityPicker();
            updateDistrictPicker();
            
            // 如果有待处理的区域选择，在初始化完成后设置
            if (pendingProvince != null && pendingCity != null) {
                // A pending selection is applied only when both province and city were given; a
                // pending district alone is ignored.
                Log.d(TAG, "发现待处理的区域选择: 省=" + pendingProvince + 
                      ", 市=" + pendingCity + ", 区=" + pendingDistrict);
                setSelectedRegionInternal(pendingProvince, pendingCity, pendingDistrict);
                pendingProvince = null;
                pendingCity = null;
                pendingDistrict = null;
            }
            
            Log.d(TAG, "数据初始化完成");
        } catch (Exception e) {
            // Any exception during setup is only logged, which can leave the pickers partly
            // filled.
            Log.e(TAG, "初始化数据时出错: " + e.getMessage());
        }
    }
    
    /**
     * 设置监听器
     */
    private void setListeners() {
        // One listener object serves all five views and tells them apart by view id.
        btnConfirm.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        provincePickerView.setOnValueChangedListener(this);
        cityPickerView.setOnValueChangedListener(this);
        districtPickerView.setOnValueChangedListener(this);
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_confirm) {
            // The district is sent only if data exists for the chosen city and the picker is not
            // on either placeholder; in two-level mode selectedDistrict keeps its initial
            // placeholder, so the callback always receives an empty district.
            if (onRegionSelectedListener != null) {
                // 检查是否有区县级数据
                boolean hasDistricts = RegionData.hasDistricts(selectedProvince, selectedCity);
                
                // 如果没有区县级数据，或者选择了"请选择"，则区县为空
                String finalDistrict = hasDistricts && !selectedDistrict.equals("请选择")
                        && !selectedDistrict.equals(defaultOptionText) ?
                        selectedDistrict : "";
                
                // 回调选择的省市区（区县可能为空）
                onRegionSelectedListener.onRegionSelected(selectedProvince, selectedCity, finalDistrict);
                
                Log.d(TAG, "确认选择: 省=" + selectedProvince + 
                      ", 市=" + selectedCity + ", 区=" + finalDistrict +
                      ", 是否有区县数据=" + hasDistricts);
            }
            // The dialog closes on confirm whether or not a listener is set.
            dismiss();
        } else if (id == R.id.iv_close) {
            dismiss();
        }
    }
    
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        int id = picker.getId();
        // Picker indexes line up with the lists because each list was shown in full from index 0.
        if (id == R.id.picker_province) {
            // 省份发生变化
            selectedProvince = provinces.get(newVal);
            // updateCityPicker sets selectedCity to its entry 0 first, so updateDistrictPicker
            // then loads districts for the new province's placeholder city.
            updateCityPicker();
            updateDistrictPicker();
        } else if (id == R.id.picker_city) {
            // 城市发生变化
            selectedCity = cities.get(newVal);
            // A city change rebuilds only the districts and resets them to index 0.
            updateDistrictPicker();
        } else if (id == R.id.picker_district) {
            // 区县发生变化
            selectedDistrict = districts.get(newVal);
        }
    }
    
    /**
     * 更新城市选择器
     */
    private void updateCityPicker() {
        // Called from initData before setListeners, so it cannot rely on listeners having fired.
        Log.d(TAG, "updateCityPicker: 当前省份=" + selectedProvince);
        
        // 检查视图是否已初始化
        if (cityPickerView == null) {
            Log.e(TAG, "updateCityPicker: cityPickerView为null，无法更新城市选择器");
            return;
        }
        
        // 获取新的城市列表
        boolean isDirectCity = false;
        // Direct match of selectedProvince against the four names; the placeholder never matches.
        for (String directCity : DIRECT_CITIES) {
            if (directCity.equals(selectedProvince)) {
                isDirectCity = true;
                break;
            }
        }
        // In two-level mode a province in DIRECT_CITIES skips its city level and offers its
        // districts one level up.
        if (twoLevelMode && isDirectCity) {
            // 两级模式下的直辖市：以各区县作为第二级选项
            List<String> districtList = new ArrayList<>();
            // Entry 0 of each district list is skipped as its placeholder; for example, lists of 3
            // and 2 entries give 2 + 1 = 3 districts, plus a new placeholder at the front for 4
            // options.
            List<String> cities = RegionData.getCities(selectedProvince);
            for (String city : cities) {
                List<String> districts = RegionData.getDistricts(selectedProvince, city);
                if (districts != null && !districts.isEmpty() && districts.size() > 1) {
                    districtList.addAll(districts.subList(1, districts.size()));
                }
            }
            // If no city yielded any district, the ordinary city list is used instead.
            if (!districtList.isEmpty()) {
                districtList.add(0, defaultOptionText);
                this.cities = districtList;
            } else {
                this.cities = RegionData.getCities(selectedProvince);
                if (this.cities.size() > 0) {
                    this.cities.set(0, defaultOptionText);
                }
            }
        } else {
            // All other cases show the cities as returned, with entry 0 replaced by the
            // placeholder.
            this.cities = RegionData.getCities(selectedProvince);
            if (this.cities.size() > 0) {
                this.cities.set(0, defaultOptionText);
            }
        }
        
        String[] cityArray = cities.toArray(new String[0]);
        
        // Displayed values are cleared before the range changes and set again only after maxValue
        // matches the new array, so the old array never has to fit the new range.
        try {
            // 重置城市选择器
            cityPickerView.setDisplayedValues(null); // 先清空显示值
            // On an empty list setMaxValue(-1) throws, and the catch only logs it, leaving this
            // picker unchanged.
            cityPickerView.setMinValue(0);
            cityPickerView.setMaxValue(cityArray.length - 1);
            cityPickerView.setDisplayedValues(cityArray);
            cityPickerView.setValue(0);
            // setValue does not call the value-change listener, so the selection field is set here
            // by hand.
            selectedCity = cities.get(0);
            
            Log.d(TAG, "城市选择器更新成功，城市数量: " + cityArray.length);
        } catch (Exception e) {
            Log.e(TAG, "更新城市选择器时出错: " + e.getMessage());
        }
    }
    
    /**
     * 更新区县选择器
     */
    private void updateDistrictPicker() {
        Log.d(TAG, "updateDistrictPicker: 当前省份=" + selectedProvince + ", 当前城市=" + selectedCity);
        
        // 检查视图是否已初始化
        if (districtPickerView == null) {
            Log.e(TAG, "updateDistrictPicker: districtPickerView为null，无法更新区县选择器");
            return;
        }

        // Hiding the picker and returning leaves districts and selectedDistrict as they were,
        // which onClick copes with by its placeholder check.
        if (twoLevelMode) {
            // 两级模式，隐藏区县选择器
            districtPickerView.setVisibility(View.GONE);
            return;
        }

        // 检查是否有区县级数据
        boolean hasDistricts = RegionData.hasDistricts(selectedProvince, selectedCity);
        // The picker stays visible even with no data, showing only the placeholder.
        Log.d(TAG, "是否有区县数据: " + hasDistricts);
        
        // 始终显示区县级选择器，无论是否有数据
        districtPickerView.setVisibility(View.VISIBLE);
        
        // 获取区县列表，如果没有区县数据，则只包含"请选择"选项
        districts = RegionData.getDistricts(selectedProvince, selectedCity);
        // The placeholder overwrites entry 0 of the returned list, the same way as for provinces
        // and cities.
        if (districts.size() > 0) {
            districts.set(0, defaultOptionText);
        }
        
        // 更新区县选择器
        String[] districtArray = districts.toArray(new String[0]);
        
        try {
            // 重置区县选择器
            districtPickerView.setDisplayedValues(null); // 先清空显示值
            // Same clear, resize, then set order as in updateCityPicker.
            districtPickerView.setMinValue(0);
            districtPickerView.setMaxValue(districtArray.length - 1);
            districtPickerView.setDisplayedValues(districtArray);
            districtPickerView.setValue(0);
            // The placeholder is taken as the selection, but it becomes an empty string below when
            // the city has no district data.
            selectedDistrict = districts.get(0);
            
            if (hasDistricts) {
                Log.d(TAG, "区县选择器更新成功，区县数量: " + districtArray.length);
            } else {
                Log.d(TAG, "没有区县数据，但仍然显示区县选择器，只有'" + defaultOptionText + "'选项");
                // An empty string here means "no district"; onClick then sends an empty district
                // as well.
                selectedDistrict = ""; // 没有区县数据时，设置为空字符串
            }
        } catch (Exception e) {
            Log.e(TAG, "更新区县选择器时出错: " + e.getMessage());
        }
    }
    
    /**
     * 设置标题
     */
    public void setTitle(String title) {
        // Kept in defaultTitle so that a title set before onCreate is still applied by initViews.
        this.defaultTitle = title;
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }
    
    /**
     * 设置确认按钮文本
     */
    public void setConfirmButtonText(String text) {
        // Before onCreate the button does not exist yet, so a call at that point has no effect.
        if (btnConfirm != null) {
            btnConfirm.setText(text);
        }
    }
    
    /**
     * 设置已选择的省市区
     * @param province 省份
     * @param city 城市
     * @param district 区县
     */
    public void setSelectedRegion(String province, String city, String district) {
        Log.d(TAG, "setSelectedRegion: 省=" + province + ", 市=" + city + ", 区=" + district);
        
        // 检查视图是否已初始化
        if (provincePickerView == null || cityPickerView == null || districtPickerView == null) {
            Log.d(TAG, "视图尚未初始化，保存待处理的区域选择");
            // The three values are held until initData runs after the dialog is first shown.
            this.pendingProvince = province;
            this.pendingCity = city;
            this.pendingDistrict = district;
            return;
        }
        
        // 视图已初始化，直接设置区域
        Log.d(TAG, "视图已初始化，直接设置区域");
        // Once the views exist the selection is applied at once, with the same steps as a held
        // selection.
        setSelectedRegionInternal(province, city, district);
    }
    
    /**
     * 内部方法：设置已选择的省市区
     * @param province 省份
     * @param city 城市
     * @param district 区县
     */
    private void setSelectedRegionInternal(String province, String city, String district) {
        // Steps run province, rebuild cities, match city, rebuild districts, match district, since
        // each match needs the list rebuilt from the level above.
        Log.d(TAG, "setSelectedRegionInternal: 省=" + province + ", 市=" + city + ", 区=" + district);
        
        // 设置省份
        if (province != null && !province.isEmpty() && provinces != null) {
            // Matching is exact string equality; if no province matches, the picker and
            // selectedProvince stay as they were, but the lower lists are still rebuilt.
            for (int i = 0; i < provinces.size(); i++) {
                if (provinces.get(i).equals(province)) {
                    provincePickerView.setValue(i);
                    selectedProvince = province;
                    break;
                }
            }
        }
        
        // 更新城市选择器
        updateCityPicker();
        
        // 设置城市
        if (city != null && !city.isEmpty() && cities != null) {
            // This searches the list just rebuilt by updateCityPicker, which in two-level mode for
            // a direct city holds districts rather than cities.
            for (int i = 0; i < cities.size(); i++) {
                if (cities.get(i).equals(city)) {
                    cityPickerView.setValue(i);
                    selectedCity = city;
                    break;
                }
            }
        }
        
        // 更新区县选择器
        updateDistrictPicker();
        
        // 检查是否有区县级数据
        boolean hasDistricts = RegionData.hasDistricts(selectedProvince, selectedCity);
        
        // 设置区县
        if (district != null && !district.isEmpty() && districts != null) {
            // A matching district sets picker and field and returns at once, skipping the fallback
            // below.
            for (int i = 0; i < districts.size(); i++) {
                if (districts.get(i).equals(district)) {
                    districtPickerView.setValue(i);
                    selectedDistrict = district;
                    return;
                }
            }
            // 如果没有找到匹配的区县，设置为默认值
            districtPickerView.setValue(0);
            // An unknown district name falls back to the placeholder at index 0.
            selectedDistrict = districts.get(0);
            Log.d(TAG, "未找到匹配的区县，设置为默认值");
        } else {
            // With no district given, the picker resets, and the field is empty when the city
            // lacks district data or holds the placeholder otherwise.
            districtPickerView.setValue(0);
            // 如果没有区县数据，设置selectedDistrict为空字符串
            if (!hasDistricts) {
                selectedDistrict = "";
                Log.d(TAG, "没有区县数据，设置selectedDistrict为空字符串");
            } else {
                // districts is still null if two-level mode skipped loading it, so the default
                // text is used instead.
                selectedDistrict = districts != null ? districts.get(0) : defaultOptionText;
            }
        }
    }
    
    /**
     * 设置默认选项文本
     * @param defaultOptionText 默认选项文本，如"请选择"、"不限"等
     */
    public void setDefaultOptionText(String defaultOptionText) {
        // Only stored; lists already shown keep their old placeholder until they are rebuilt.
        this.defaultOptionText = defaultOptionText;
    }
    
    /**
     * 设置地区选择回调
     */
    public void setOnRegionSelectedListener(OnRegionSelectedListener listener) {
        // A null listener is allowed; confirm then only closes the dialog.
        this.onRegionSelectedListener = listener;
    }
}
