/*
 * Shows the signed-in user's delivery records as a list with three filter tabs. onCreate builds
 * the views, attaches the tab listeners and starts the first load. Each tab click stores its
 * status code in currentCheckStatus, restyles the tabs and reloads. loadDeliveryRecords posts the
 * filter and access token, decrypts and parses the reply in the request callback, and then swaps
 * the rows into the shared records list on the UI thread, but only if the tab has not changed
 * meanwhile. Tapping a row opens a user card dialog or a comments dialog, depending on its aid.
 */
package com.callalix.app.ui.recharge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.ui.callalix.CommentsDialogFragment;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeatDeliveryRecordActivity extends AppCompatActivity {
    
    private RecyclerView recyclerView;
    private TextView tvEmpty;
    private TextView tabAll, tabReviewing, tabRejected;
    private HeatDeliveryRecordAdapter adapter;
    /**
     * This list instance is handed to the adapter and passed back through updateData, so the
     * activity and the adapter share one list; it is cleared and refilled in place rather than
     * replaced.
     */
    private List<HeatDeliveryRecord> records = new ArrayList<>();
    /**
     * An empty string means no filter (the All tab). "0" and "-1" are the other values the tabs
     * set, and the value is sent as check_status on every request.
     */
    private String currentCheckStatus = ""; // 默认显示所有状态
    /**
     * Keeps the layout's original empty-state text, because the failure branch overwrites tvEmpty
     * with the server's msg and a later empty successful load must restore it.
     */
    private CharSequence defaultEmptyText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heat_delivery_record);
        
        // initViews must run first, because the tab listeners and loadDeliveryRecords use the
        // views and the adapter it creates.
        initViews();
        setupTabListeners();
        loadDeliveryRecords();
    }
    
    private void initViews() {
        recyclerView = findViewById(R.id.recycler_view);
        tvEmpty = findViewById(R.id.tv_empty);
        defaultEmptyText = tvEmpty.getText();
        tabAll = findViewById(R.id.tab_all);
        tabReviewing = findViewById(R.id.tab_reviewing);
        tabRejected = findViewById(R.id.tab_rejected);
        
        // 返回按钮
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        
        // 设置适配器
        adapter = new HeatDeliveryRecordAdapter(records);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        
        // 设置点击事件
        adapter.setOnItemClickListener(record -> {
            // aid is compared with the string "0": such records open the user card for nid, and
            // all others open the comments for aid.
            if("0".equals(record.getAid())){
                // 跳转到用户名片页面
                UserProfileFragment fragment = UserProfileFragment.newInstance(record.getNid());
                fragment.show(getSupportFragmentManager(), "UserProfile");
            }else {
                // 跳转到帖子评论页面
                CommentsDialogFragment commentsDialog = CommentsDialogFragment.newInstance(record.getAid());
                commentsDialog.show(getSupportFragmentManager(), "Comments");
            }
        });
    }
    
    private void setupTabListeners() {
        // Each tab sets the filter before calling updateTabUI, because updateTabUI picks the
        // highlighted tab from currentCheckStatus.
        tabAll.setOnClickListener(v -> {
            currentCheckStatus = "";
            updateTabUI();
            loadDeliveryRecords();
        });
        
        tabReviewing.setOnClickListener(v -> {
            currentCheckStatus = "0";
            updateTabUI();
            loadDeliveryRecords();
        });
        
        tabRejected.setOnClickListener(v -> {
            currentCheckStatus = "-1";
            updateTabUI();
            loadDeliveryRecords();
        });
    }
    
    private void updateTabUI() {
        // 重置所有tab的样式
        tabAll.setBackgroundResource(R.drawable.bg_tab_normal);
        tabAll.setTextColor(0xFF666666);
        tabReviewing.setBackgroundResource(R.drawable.bg_tab_normal);
        tabReviewing.setTextColor(0xFF666666);
        tabRejected.setBackgroundResource(R.drawable.bg_tab_normal);
        tabRejected.setTextColor(0xFF666666);
        
        // 设置当前选中的tab样式
        TextView selectedTab = currentCheckStatus.equals("") ? tabAll : 
                              currentCheckStatus.equals("0") ? tabReviewing : tabRejected;
        // selectedTab maps "" to All, "0" to Reviewing and any other value, which from the
        // listeners can only be "-1", to Rejected.
        selectedTab.setBackgroundResource(R.drawable.bg_tab_selected);
        selectedTab.setTextColor(0xFFE65A86);
    }
    
    private void loadDeliveryRecords() {
        // The token comes from the "user_info" preferences; a missing key yields "" and falls into
        // the not-logged-in branch.
        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        String accessToken = sharedPreferences.getString("access_token", "");
        
        // Without a token no request is sent, and the current rows and empty view are left as they
        // are.
        if (accessToken.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Records the filter at send time. Both UI callbacks compare it with currentCheckStatus,
        // so a reply sent for "" that arrives after the user has switched to "-1" is dropped
        // instead of overwriting the list.
        final String requestedStatus = currentCheckStatus;
        Forest.post(ApiConfig.getApiUrl("jifen_ls"))
                .addBody("act", "log_use")
                .addBody("check_status", currentCheckStatus)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        JSONObject jsonObject = new JSONObject(data.toString());
                        String str = jsonObject.getString("data");
                        Log.d("HeatDeliveryRecordActivity", "loadDeliveryRecords: "+str);
                        // The outer "data" string is passed through AESDecryption.safeDecrypt, and
                        // the result is parsed as a second JSON object that carries success, data
                        // and msg.
                        str= AESDecryption.safeDecrypt(str);
                        JSONObject result = new JSONObject(str);
                        Log.d("HeatDeliveryRecordActivity", "loadDeliveryRecords: "+str);
                        // success is read with getInt, so a missing key throws and lands in the
                        // catch block; any value other than 1 goes to the empty-state branch.
                        if (result.getInt("success") == 1) {
                            JSONArray jsonArray = result.getJSONArray("data");
                            // Rows are built in a separate list so that the shared records list is
                            // only changed on the UI thread.
                            List<HeatDeliveryRecord> newRecords = new ArrayList<>();
                            
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                // tz and the fields read with getString or getInt are required: a
                                // missing key aborts the whole parse, shows the parse-failure
                                // toast and leaves the previous rows on screen.
                                JSONObject tzObject = item.getJSONObject("tz");
                                // to_user is optional; without it nickname is "", and the adapter
                                // then shows a plain label.
                                JSONObject toUser = item.optJSONObject("to_user");
                                String nickname = toUser != null ? toUser.optString("nickname", "") : "";
                                HeatDeliveryRecord record = new HeatDeliveryRecord(
                                    item.getString("heat_value"),
                                    item.getString("hot_type"),
                                    item.getString("check_status"),
                                    tzObject.getString("aid"),
                                    tzObject.getString("nid"),
                                    tzObject.getString("title"),
                                    tzObject.getString("thumb"),
                                    tzObject.getString("views"),
                                    tzObject.getString("shares"),
                                    tzObject.getString("favs"),
                                    tzObject.getString("likes"),
                                    tzObject.getString("heat"),
                                    item.getInt("is_done"),
                                    item.getString("start_heat")
                                );
                                record.setNickname(nickname);
                                // reason and heat_remain are optional and default to "" rather
                                // than null.
                                record.setReason(item.optString("reason", ""));
                                record.setHeatRemain(item.optString("heat_remain", ""));
                                newRecords.add(record);
                            }
                            
                            runOnUiThread(() -> {
                                if (!requestedStatus.equals(currentCheckStatus)) {
                                    return;
                                }
                                records.clear();
                                records.addAll(newRecords);
                                // Passing records back keeps the adapter on the same list and
                                // triggers a full rebind.
                                adapter.updateData(records);
                                
                                if (newRecords.isEmpty()) {
                                    // Restores the saved text in case an earlier failure replaced
                                    // it with a server message.
                                    tvEmpty.setText(defaultEmptyText);
                                    tvEmpty.setVisibility(android.view.View.VISIBLE);
                                    recyclerView.setVisibility(android.view.View.GONE);
                                } else {
                                    tvEmpty.setVisibility(android.view.View.GONE);
                                    recyclerView.setVisibility(android.view.View.VISIBLE);
                                }
                            });
                        } else {
                            runOnUiThread(() -> {
                                if (!requestedStatus.equals(currentCheckStatus)) {
                                    return;
                                }
                                records.clear();
                                adapter.updateData(records);
                                tvEmpty.setVisibility(android.view.View.VISIBLE);
                                recyclerView.setVisibility(android.view.View.GONE);
                                // The server's msg, or a default, stays in the empty view until an
                                // empty successful load restores defaultEmptyText.
                                tvEmpty.setText(result.optString("msg", "暂无相关数据"));
                            });
                        }
                    } catch (Exception e) {
                        // On a parse failure the list is not cleared, so rows from the last
                        // successful load stay visible.
                        Log.e("HeatDeliveryRecordActivity", "解析投放记录失败", e);
                        runOnUiThread(() -> {
                            Toast.makeText(this, "解析数据失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                })
                .onError((error, req, res) -> {
                    // On a network error the existing rows also stay; only a toast is shown.
                    Log.e("HeatDeliveryRecordActivity", "获取投放记录失败", error);
                    runOnUiThread(() -> {
                        Toast.makeText(this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    });
                })
                .execute();
    }
}
