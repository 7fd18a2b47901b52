/*
 * Shows a bottom sheet where the user picks a heat type and a play count for the content
 * identified by aid, sees the stone cost, and then either pays or goes to recharge. onCreate reads
 * aid and postAuthorNid from the arguments that newInstance sets. onViewCreated binds the views,
 * wires the clicks, starts an asynchronous balance fetch and draws the initial selection.
 * selectedHeatType, selectedPlayCount and currentStones are shared state: each click changes one
 * selection field, redraws its group and calls updateTotalAmount, which recomputes the cost and
 * rebinds the pay button. Network callbacks post back to the UI thread before touching views, and
 * a successful payment notifies the listener, opens the delivery record screen and dismisses the
 * sheet.
 */
package com.callalix.app.ui.common;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dtflys.forest.Forest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.callalix.app.R;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共加热Bottom Sheet Fragment
 */
public class HeatBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Shown in tvTitle by initViews, so a value set through setTitle before the view exists is
     * applied when the view is built.
     */
    private String title = "内容加热";
    /**
     * Must equal one of the four case labels in updateHeatTypeUI for a card to be highlighted; the
     * same string is sent unchanged as hot_type in the payment request.
     */
    private String selectedHeatType = "全网"; // 加热类型：全网、同城、同城男生、同城女生
    /**
     * Expected to be 300, 1000, 1500 or 3000; any other value highlights no tier and is priced at
     * 0 by calculateTotalStones.
     */
    private int selectedPlayCount = 300; // 默认选中300
    
    private String aid; // 操作的内容ID
    private String postAuthorNid; // 帖子作者的nid
    /**
     * Stays 0 until loadUserInfo succeeds, so the first updateTotalAmount sees a shortfall: the
     * default 300 tier costs 6, and 0 >= 6 is false, so the button starts in recharge mode until
     * the balance arrives.
     */
    private int currentStones = 0; // 当前石头数量

    // 加热选项区域
    private LinearLayout llHeatAll, llHeatCity, llHeatCityMale, llHeatCityFemale;
    
    // 推荐加热区域
    private LinearLayout llHeat300, llHeat1000, llHeat1500, llHeat3000;
    /**
     * Check marks for the four tiers; updatePlayCountUI shows only the one for the selected tier.
     */
    private ImageView ivCheck300, ivCheck1000, ivCheck1500, ivCheck3000;
    
    // 支付区域
    private TextView tvTitle, tvTotalAmount, tvCurrentStones, tvDeliveryRecord;
    private MaterialButton btnPay;
    
    // 加热操作回调接口
    private OnHeatActionListener heatActionListener;
    
    /**
     * Called on the UI thread after the server reports success, with costStones being the stone
     * count sent as to_num, not the play count.
     */
    public interface OnHeatActionListener {
        void onHeatPay(String aid, String heatType, int playCount, int costStones);
    }

    /**
     * The ids go into the fragment arguments rather than fields so they are still available when
     * the framework recreates the fragment.
     */
    public static HeatBottomSheetFragment newInstance(String aid, String postAuthorNid) {
        HeatBottomSheetFragment fragment = new HeatBottomSheetFragment();
        Bundle args = new Bundle();
        args.putString("aid", aid);
        args.putString("postAuthorNid", postAuthorNid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also updates the live TextView when the view already exists; before that, only the field is
     * set.
     */
    public void setTitle(String title) {
        this.title = title;
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when the fragment is created without newInstance, aid and
        // postAuthorNid stay null and go into the payment request as null.
        if (getArguments() != null) {
            aid = getArguments().getString("aid");
            postAuthorNid = getArguments().getString("postAuthorNid");
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet is forced to expanded each time it is shown, so the whole form is visible
        // instead of only the collapsed peek height.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            // design_bottom_sheet is the Material library's id for the sheet container that
            // BottomSheetBehavior is attached to.
            View bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_heat_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // initViews must run first because setupClickListeners and updateUI dereference the fields
        // it assigns. loadUserInfo only starts a request, so updateUI draws with the old balance,
        // and the callback calls updateTotalAmount again once the real balance is known.
        initViews(view);
        setupClickListeners();
        loadUserInfo();
        updateUI();
    }

    private void initViews(View view) {
        // 标题
        tvTitle = view.findViewById(R.id.tv_title);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
        
        // 加热选项区域
        llHeatAll = view.findViewById(R.id.ll_heat_all);
        llHeatCity = view.findViewById(R.id.ll_heat_city);
        llHeatCityMale = view.findViewById(R.id.ll_heat_city_male);
        llHeatCityFemale = view.findViewById(R.id.ll_heat_city_female);
        
        // 推荐加热
        llHeat300 = view.findViewById(R.id.ll_heat_300);
        llHeat1000 = view.findViewById(R.id.ll_heat_1000);
        llHeat1500 = view.findViewById(R.id.ll_heat_1500);
        llHeat3000 = view.findViewById(R.id.ll_heat_3000);
        
        ivCheck300 = view.findViewById(R.id.iv_check_300);
        ivCheck1000 = view.findViewById(R.id.iv_check_1000);
        ivCheck1500 = view.findViewById(R.id.iv_check_1500);
        ivCheck3000 = view.findViewById(R.id.iv_check_3000);
        
        // 支付区域
        tvTotalAmount = view.findViewById(R.id.tv_total_amount);
        tvCurrentStones = view.findViewById(R.id.tv_current_stones);
        btnPay = view.findViewById(R.id.btn_pay);
        tvDeliveryRecord = view.findViewById(R.id.tv_delivery_record);
        
        // 关闭按钮
        ImageView ivClose = view.findViewById(R.id.iv_close);
        // Dismissing closes the dialog and removes the fragment.
        ivClose.setOnClickListener(v -> dismiss());
        
        // 投放记录按钮
        tvDeliveryRecord.setOnClickListener(v -> {
            // 跳转到加热投放记录页面
            android.content.Intent intent = new android.content.Intent(getActivity(), com.callalix.app.ui.recharge.HeatDeliveryRecordActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Runs when the view is created and again after a successful payment, so the displayed balance
     * reflects the deduction. With no stored token it returns silently, and currentStones keeps
     * its last value.
     */
    private void loadUserInfo() {
        // 获取SharedPreferences中的用户信息
        android.content.SharedPreferences prefs = getActivity().getSharedPreferences("user_info", android.content.Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", "");
        
        if (accessToken.isEmpty()) {
            return;
        }

        // 调用xq接口获取用户信息
        Forest.post(ApiConfig.getApiUrl("xq"))
                .addBody("act", "myinfo")
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        // The response is a JSON envelope whose "data" field holds encrypted text;
                        // after decryption it is JSON with "success" and a nested "data" object
                        // carrying "point".
                        JSONObject encryptedResponse = new JSONObject(data.toString());
                        String encryptedData = encryptedResponse.getString("data");
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        
                        JSONObject response_obj = new JSONObject(decryptedData);
                        if (response_obj.getInt("success") == 1) {
                            JSONObject userData = response_obj.getJSONObject("data");
                            // point arrives as a string; it is stored as a string in preferences
                            // and parsed to an int for the comparison in updateTotalAmount.
                            String point = userData.getString("point");
                            
                            // 更新SharedPreferences中的石头数量
                            android.content.SharedPreferences.Editor editor = prefs.edit();
                            // Writes the fresh balance under "point" in the same "user_info"
                            // preferences file that holds the access token.
                            editor.putString("point", point);
                            editor.apply();
                            
                            // 更新UI显示
                            currentStones = Integer.parseInt(point);
                            // The fragment may have been detached while the request was in flight,
                            // or before the posted update runs.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // isAdded is checked again inside the runnable because the
                                    // fragment can be removed between posting and running.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (tvCurrentStones != null) {
                                        tvCurrentStones.setText(String.valueOf(currentStones));
                                    }
                                    // Re-decides pay versus recharge with the new balance, since
                                    // the earlier call used the old currentStones.
                                    updateTotalAmount();
                                });
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("HeatBottomSheet", "解析用户信息失败", e);
                    }
                })
                .onError((ex, request, response) -> Log.e("HeatBottomSheet", "获取用户信息失败", ex))
                .execute();
    }

    /**
     * Each handler sets one selection field, redraws only its own group and recomputes the amount.
     * The price depends only on the play count, so a heat type click leaves the amount unchanged,
     * while the pay handler still reads selectedHeatType at click time.
     */
    private void setupClickListeners() {
        // 加热类型点击
        llHeatAll.setOnClickListener(v -> {
            selectedHeatType = "全网";
            updateHeatTypeUI();
            updateTotalAmount();
            Log.d("HeatBottomSheet", "选择全网加热");
        });
        
        llHeatCity.setOnClickListener(v -> {
            selectedHeatType = "同城";
            updateHeatTypeUI();
            updateTotalAmount();
            Log.d("HeatBottomSheet", "选择同城加热");
        });
        
        llHeatCityMale.setOnClickListener(v -> {
            selectedHeatType = "同城男生";
            updateHeatTypeUI();
            updateTotalAmount();
            Log.d("HeatBottomSheet", "选择同城男生加热");
        });
        
        llHeatCityFemale.setOnClickListener(v -> {
            selectedHeatType = "同城女生";
            updateHeatTypeUI();
            updateTotalAmount();
            Log.d("HeatBottomSheet", "选择同城女生加热");
        });
        
        // 推荐加热点击
        llHeat300.setOnClickListener(v -> {
            selectedPlayCount = 300;
            updatePlayCountUI();
            updateTotalAmount();
            Log.d("HeatBottomSheet", "选择300浏览量");
        });
        
        llHeat1000.setOnClickListener(v -> {
            selectedPlayCount = 1000;
            updatePlayCountUI();
            updateTotalAmount();
            Log.d("HeatBottomSheet", "选择1000浏览量");
        });
        
        llHeat1500.setOnClickListener(v -> {
            selectedPlayCount = 1500;
            updatePlayCountUI();
            updateTotalAmount();
            Log.d("HeatBottomSheet", "选择1500浏览量");
        });
        
        llHeat3000.setOnClickListener(v -> {
            selectedPlayCount = 3000;
            updatePlayCountUI();
            updateTotalAmount();
            Log.d("HeatBottomSheet", "选择3000浏览量");
        });
    }

    /**
     * Draws both selection groups and the amount from the current fields; it is used for the first
     * render after the views are bound.
     */
    private void updateUI() {
        updateHeatTypeUI();
        updatePlayCountUI();
        updateTotalAmount();
    }

    /**
     * All four cards are reset before one is highlighted, so exactly one shows as selected when
     * selectedHeatType matches a label, and none when it does not.
     */
    private void updateHeatTypeUI() {
        // 重置所有加热类型背景
        llHeatAll.setBackgroundResource(R.drawable.bg_white_card_rounded);
        llHeatCity.setBackgroundResource(R.drawable.bg_white_card_rounded);
        llHeatCityMale.setBackgroundResource(R.drawable.bg_white_card_rounded);
        llHeatCityFemale.setBackgroundResource(R.drawable.bg_white_card_rounded);
        
        // 设置选中的加热类型背景
        switch (selectedHeatType) {
            case "全网":
                llHeatAll.setBackgroundResource(R.drawable.bg_heat_amount_selected);
                break;
            case "同城":
                llHeatCity.setBackgroundResource(R.drawable.bg_heat_amount_selected);
                break;
            case "同城男生":
                llHeatCityMale.setBackgroundResource(R.drawable.bg_heat_amount_selected);
                break;
            case "同城女生":
                llHeatCityFemale.setBackgroundResource(R.drawable.bg_heat_amount_selected);
                break;
        }
    }

    /**
     * Same reset-then-select approach for the tiers, covering background, check mark visibility
     * and label colour, so switching tiers never leaves an old tier partly highlighted.
     */
    private void updatePlayCountUI() {
        // 重置所有推荐加热背景和选中状态
        llHeat300.setBackgroundResource(R.drawable.bg_heat_amount_normal);
        llHeat1000.setBackgroundResource(R.drawable.bg_heat_amount_normal);
        llHeat1500.setBackgroundResource(R.drawable.bg_heat_amount_normal);
        llHeat3000.setBackgroundResource(R.drawable.bg_heat_amount_normal);
        
        // 隐藏所有选中标记
        ivCheck300.setVisibility(View.GONE);
        ivCheck1000.setVisibility(View.GONE);
        ivCheck1500.setVisibility(View.GONE);
        ivCheck3000.setVisibility(View.GONE);
        
        // 重置文字颜色
        updateTextColor(llHeat300, android.R.color.black);
        updateTextColor(llHeat1000, android.R.color.black);
        updateTextColor(llHeat1500, android.R.color.black);
        updateTextColor(llHeat3000, android.R.color.black);
        
        // 设置选中状态
        switch (selectedPlayCount) {
            case 300:
                llHeat300.setBackgroundResource(R.drawable.bg_heat_amount_selected);
                ivCheck300.setVisibility(View.VISIBLE);
                updateTextColor(llHeat300, R.color.heat_selected_color);
                break;
            case 1000:
                llHeat1000.setBackgroundResource(R.drawable.bg_heat_amount_selected);
                ivCheck1000.setVisibility(View.VISIBLE);
                updateTextColor(llHeat1000, R.color.heat_selected_color);
                break;
            case 1500:
                llHeat1500.setBackgroundResource(R.drawable.bg_heat_amount_selected);
                ivCheck1500.setVisibility(View.VISIBLE);
                updateTextColor(llHeat1500, R.color.heat_selected_color);
                break;
            case 3000:
                llHeat3000.setBackgroundResource(R.drawable.bg_heat_amount_selected);
                ivCheck3000.setVisibility(View.VISIBLE);
                updateTextColor(llHeat3000, R.color.heat_selected_color);
                break;
        }
    }
    
    /**
     * Only the first direct TextView child is recoloured, and a layout with no TextView child is
     * left unchanged. getColor(int, Theme) needs API level 23 or later.
     */
    private void updateTextColor(LinearLayout layout, int colorRes) {
        // 更新LinearLayout内第一个TextView的颜色
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(getResources().getColor(colorRes, null));
                break; // 只更新第一个TextView（文字部分）
            }
        }
    }

    /**
     * Example: with 1000 selected, calculateTotalStones gives 20 and the label reads "20个"; a
     * balance of 25 gives pay mode and a balance of 10 gives recharge mode. Each call replaces the
     * button's click listener, so the button always acts on the latest comparison.
     */
    private void updateTotalAmount() {
        // 根据选中的浏览量计算需要的石头数量
        int totalAmount = calculateTotalStones(selectedPlayCount);
        tvTotalAmount.setText(totalAmount + "个");
        
        // 检查石头数量是否足够
        if (currentStones >= totalAmount) {
            // 石头足够，点击进行加热支付
            btnPay.setOnClickListener(v -> {
                // 重新计算石头数量
                int costStones = calculateTotalStones(selectedPlayCount);
                
                // 调用jifen_ls接口进行加热支付
                android.content.SharedPreferences prefs = getContext().getSharedPreferences("user_info", android.content.Context.MODE_PRIVATE);
                // The token is read again at click time rather than captured, so a token stored
                // after the sheet opened is used.
                String accessToken = prefs.getString("access_token", "");
                
                // to_num carries the stone cost, not the play count; to_nid and to_aid identify
                // the author and the content taken from the arguments.
                Forest.post(ApiConfig.getApiUrl("jifen_ls"))
                        .addBody("act", "give")
                        .addBody("to_nid", postAuthorNid)
                        .addBody("to_aid", aid)
                        .addBody("to_num", costStones)
                        .addBody("hot_type", selectedHeatType)
                        .addBody("access_token", accessToken)
                        .async()
                        .onSuccess((data, request, response) -> {
                            try {
                                JSONObject encryptedResponse = new JSONObject(data.toString());
                                String encryptedData = encryptedResponse.getString("data");
                                String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                                
                                JSONObject response_obj = new JSONObject(decryptedData);
                                // Decryption and envelope parsing run on the callback thread;
                                // reading "success" and all view and toast work are done in the UI
                                // runnable.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        try {
                                            // On success: toast, balance reload, listener
                                            // notification with the current selection fields,
                                            // opening the delivery record, and then dismiss, so
                                            // the listener and navigation run while the fragment
                                            // is still attached.
                                            if (response_obj.getInt("success") == 1) {
                                                // 加热成功
                                                Toast.makeText(getContext(), "加热成功", Toast.LENGTH_SHORT).show();
                                                
                                                // 刷新用户信息
                                                loadUserInfo();
                                                
                                                // 通知外部加热成功
                                                if (heatActionListener != null) {
                                                    heatActionListener.onHeatPay(aid, selectedHeatType, selectedPlayCount, costStones);
                                                }
                                                
                                                // 自动跳转到加热投放记录页面
                                                android.content.Intent intent = new android.content.Intent(getActivity(), com.callalix.app.ui.recharge.HeatDeliveryRecordActivity.class);
                                                startActivity(intent);
                                                
                                                // 关闭Bottom Sheet Fragment
                                                dismiss();
                                            } else {
                                                // On a non-success result, the server-provided "msg"
                                                // text is shown as is.
                                                String msg = response_obj.getString("msg");
                                                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            Log.e("HeatBottomSheet", "解析JSON数据失败", e);
                                            Toast.makeText(getContext(), "数据处理错误", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                // Reached when the envelope or the decrypted text is not the
                                // expected JSON; the user sees a generic failure toast.
                                Log.e("HeatBottomSheet", "解析加热响应失败", e);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        Toast.makeText(getContext(), "加热失败", Toast.LENGTH_SHORT).show();
                                    });
                                }
                            }
                        })
                        .onError((ex, request, response) -> {
                            // Transport-level failures get a separate network error toast, with
                            // the exception logged.
                            Log.e("HeatBottomSheet", "加热请求失败", ex);
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show();
                                });
                            }
                        })
                        .execute();
            });
        } else {
            // 石头不足，按钮改为充值
            btnPay.setBackgroundTintList(getResources().getColorStateList(R.color.purple_500, null));
            // Recharge mode opens the stone recharge screen and closes the sheet; the sheet is not
            // reopened afterwards by this code.
            btnPay.setOnClickListener(v -> {
                // 跳转到石头充值页面
                android.content.Intent intent = new android.content.Intent(getActivity(), com.callalix.app.ui.recharge.StoneRechargeActivity.class);
                startActivity(intent);
                // 关闭Bottom Sheet Fragment
                dismiss();
            });
        }
    }
    
    /**
     * Fixed price table at 2 stones per 100 plays: 300→6, 1000→20, 1500→30, 3000→60. Any other
     * count returns 0, which makes every balance, even 0, count as enough.
     */
    private int calculateTotalStones(int playCount) {
        switch (playCount) {
            case 300:
                return 6; // 300浏览量需要6个石头
            case 1000:
                return 20; // 1000浏览量需要20个石头
            case 1500:
                return 30; // 1500浏览量需要30个石头
            case 3000:
                return 60; // 3000浏览量需要60个石头
            default:
                return 0;
        }
    }
    
    /**
     * 设置加热操作回调
     */
    public void setOnHeatActionListener(OnHeatActionListener listener) {
        // When no listener is set, a successful payment still toasts, navigates and dismisses,
        // just without the callback.
        this.heatActionListener = listener;
    }
}
