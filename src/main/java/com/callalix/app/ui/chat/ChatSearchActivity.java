/*
 * Searches one conversation's history on the device. It downloads the full log for the peer from
 * the chat API and keeps only text messages that contain the keyword, ignoring case. `onCreate`
 * reads the peer from intent extras and the current user from the `user_info` preferences, then
 * builds the views before attaching listeners. `performSearch` validates the input and hides the
 * result views, and `searchChatHistory` sends the request. The network callbacks post all view
 * changes through `runOnUiThread`. Tapping a match finishes the activity with `RESULT_OK` and the
 * match's `n` value.
 */
package com.callalix.app.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.ui.chat.adapter.ChatSearchAdapter;
import com.callalix.app.ui.chat.model.ChatSearchResult;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天记录搜索页面
 */
public class ChatSearchActivity extends AppCompatActivity {
    private static final String TAG = "ChatSearchActivity";
    
    // UI组件
    private EditText etSearch;
    private ImageButton btnSearch;
    private ImageButton btnBack;
    private RecyclerView rvSearchResults;
    private TextView tvNoResults;
    private TextView tvSearchHint;
    
    private ChatSearchAdapter adapter;
    private List<ChatSearchResult> searchResults = new ArrayList<>();
    
    // 当前聊天信息
    private String toNid;
    private String username;
    private String avatarUrl;
    /**
     * `currentUserNid` is compared with each log entry's `user_id` to decide `isSelf`. The
     * empty-string defaults mean nothing is matched as self when the preference is missing.
     */
    private String currentUserNid;
    private String currentUserName;
    private String currentUserAvatar;
    
    /**
     * Puts the snake_case extras; `onCreate` also accepts camelCase keys from other callers.
     */
    public static void start(Context context, String toNid, String username, String avatarUrl) {
        Intent intent = new Intent(context, ChatSearchActivity.class);
        intent.putExtra("to_nid", toNid);
        intent.putExtra("username", username);
        intent.putExtra("avatar_url", avatarUrl);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_search);
        
        // 获取传入的参数
        toNid = getIntent().getStringExtra("to_nid");
        username = getIntent().getStringExtra("username");
        avatarUrl = getIntent().getStringExtra("avatar_url");
        
        // 兼容驼峰命名
        if (toNid == null) {
            toNid = getIntent().getStringExtra("toNid");
        }
        if (username == null) {
            username = getIntent().getStringExtra("username");
        }
        if (avatarUrl == null) {
            avatarUrl = getIntent().getStringExtra("avatarUrl");
        }
        
        // 获取当前用户信息
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        currentUserNid = prefs.getString("nid", "");
        currentUserName = prefs.getString("nickname", "");
        currentUserAvatar = prefs.getString("avatar_url", "");
        
        // `initViews` must run first, because `setupListeners` attaches to the views it looks up.
        initViews();
        setupListeners();
    }
    
    private void initViews() {
        etSearch = findViewById(R.id.et_search);
        btnSearch = findViewById(R.id.btn_search);
        btnBack = findViewById(R.id.btn_back);
        rvSearchResults = findViewById(R.id.rv_search_results);
        tvNoResults = findViewById(R.id.tv_no_results);
        tvSearchHint = findViewById(R.id.tv_search_hint);
        
        // 设置RecyclerView
        rvSearchResults.setLayoutManager(new LinearLayoutManager(this));
        // A tap on a result returns that result's `n` to the caller through
        // `navigateToChatWithPosition` instead of opening a new chat screen.
        adapter = new ChatSearchAdapter(this);
        rvSearchResults.setAdapter(adapter);
        
        // 设置搜索结果点击监听
        adapter.setOnItemClickListener((result, position) -> {
            // 点击搜索结果，跳转到对应的聊天位置
            navigateToChatWithPosition(result.getN());
        });
    }
    
    private void setupListeners() {
        // 返回按钮
        btnBack.setOnClickListener(v -> finish());
        
        // 搜索按钮
        btnSearch.setOnClickListener(v -> performSearch());
        
        // 搜索输入框回车监听
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Handles the keyboard's search action and a hardware Enter key. The event is null for
            // IME actions, hence the null check. Returning true consumes the key so nothing else
            // handles it.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                performSearch();
                return true;
            }
            return false;
        });
    }
    
    private void performSearch() {
        // Trimmed before the check, so a keyword of only spaces is rejected like an empty one.
        String keyword = etSearch.getText().toString().trim();
        
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(this, "请输入搜索关键词", Toast.LENGTH_SHORT).show();
            return;
        }
        // All three views stay hidden while the request is in flight; each callback branch shows
        // one again. The hint is never shown again after the first search.
        tvSearchHint.setVisibility(View.GONE);
        tvNoResults.setVisibility(View.GONE);
        rvSearchResults.setVisibility(View.GONE);
        
        // 搜索聊天记录
        searchChatHistory(keyword);
    }
    
    private void searchChatHistory(String keyword) {
        // 获取用户信息
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", "");
        
        // A missing peer id also produces the expired-login toast and sends no request.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(toNid)) {
            Toast.makeText(this, "登录信息已过期", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 调用API获取所有聊天记录
        Forest.post(ApiConfig.getApiUrl("chat"))
                .addBody("act", "loglist")
                .addBody("to_nid", toNid)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        String responseBody = data.toString();
                        JSONObject result = new JSONObject(responseBody);
                        
                        // 使用安全解密
                        String encryptedData = result.getString("data");
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        
                        JSONObject decryptedResult = new JSONObject(decryptedData);
                        int success = decryptedResult.getInt("success");
                        
                        // A reply without success 1, or without a `data` array, shows the empty
                        // state but no toast.
                        if (success == 1 && decryptedResult.has("data")) {
                            JSONArray chatLogs = decryptedResult.getJSONArray("data");
                            
                            // 过滤匹配的记录
                            List<ChatSearchResult> filteredResults = new ArrayList<>();
                            for (int i = 0; i < chatLogs.length(); i++) {
                                // Each entry must carry all six fields. One missing field throws
                                // `JSONException` and turns the whole search into the failure
                                // branch, not just that entry.
                                JSONObject log = chatLogs.getJSONObject(i);
                                
                                String userId = log.getString("user_id");
                                String message = log.getString("message");
                                String timestamp = log.getString("time");
                                String messageType = log.getString("message_type");
                                String avatar = log.getString("avatar");
                                int n = log.getInt("n");
                                
                                // 只搜索文本消息
                                if (!messageType.equals("text")) {
                                    // Non-text messages are skipped before the keyword test, so
                                    // image or voice entries never match.
                                    continue;
                                }
                                
                                // 检查消息是否包含关键词
                                if (message.toLowerCase().contains(keyword.toLowerCase())) {
                                    // 创建搜索结果对象
                                    boolean isSelf = userId.equals(currentUserNid);
                                    // The sender name comes from the local user or from the name
                                    // passed in by the caller. The avatar, however, comes from the
                                    // log entry, not from `avatarUrl`.
                                    String senderName = isSelf ? currentUserName : username;
                                    
                                    ChatSearchResult searchResult = new ChatSearchResult(
                                        userId,
                                        message,
                                        senderName,
                                        avatar,
                                        timestamp,
                                        messageType,
                                        isSelf,
                                        n
                                    );
                                    
                                    filteredResults.add(searchResult);
                                }
                            }
                            
                            // 显示搜索结果
                            runOnUiThread(() -> {
                                if (filteredResults.isEmpty()) {
                                    tvNoResults.setVisibility(View.VISIBLE);
                                    rvSearchResults.setVisibility(View.GONE);
                                } else {
                                    tvNoResults.setVisibility(View.GONE);
                                    rvSearchResults.setVisibility(View.VISIBLE);
                                    // The keyword is handed to the adapter along with the new
                                    // list, which replaces whatever an earlier search showed.
                                    adapter.setSearchResults(filteredResults, keyword);
                                }
                            });
                        } else {
                            // API返回错误
                            runOnUiThread(() -> {
                                tvNoResults.setVisibility(View.VISIBLE);
                                rvSearchResults.setVisibility(View.GONE);
                            });
                        }
                        
                    } catch (JSONException e) {
                        // A malformed outer reply, a failed decryption result or a bad entry all
                        // end here, with a toast plus the empty state.
                        Log.e(TAG, "解析聊天记录失败: " + e.getMessage());
                        runOnUiThread(() -> {
                            Toast.makeText(this, "搜索失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            tvNoResults.setVisibility(View.VISIBLE);
                            rvSearchResults.setVisibility(View.GONE);
                        });
                    }
                })
                .onError((ex, request, response) -> {
                    // Network-level failures show the same toast and empty state as parse
                    // failures.
                    Log.e(TAG, "获取聊天记录失败: " + ex.getMessage());
                    runOnUiThread(() -> {
                        Toast.makeText(this, "搜索失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        tvNoResults.setVisibility(View.VISIBLE);
                        rvSearchResults.setVisibility(View.GONE);
                    });
                })
                .execute();
    }
    
    /**
     * 导航到聊天页面并定位到特定消息
     * @param messagePosition 消息在聊天记录中的位置索引
     */
    private void navigateToChatWithPosition(int messagePosition) {
        // `n` is sent as a String extra, so 42 arrives as "42", and the receiver must read it with
        // `getStringExtra`.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("n", String.valueOf(messagePosition));
        Log.d(TAG, "搜索结果：准备返回消息位置 n=" + messagePosition);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
