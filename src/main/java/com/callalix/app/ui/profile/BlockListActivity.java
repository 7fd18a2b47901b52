/*
 * Shows the user's blocked accounts in a pull-to-refresh list backed by BlockService. The activity
 * owns blockedUserList and hands it to BlockListAdapter. A load replaces the list's contents and
 * notifies the adapter; an unblock removes the matching row through the adapter, but only after
 * the service confirms. updateEmptyViewVisibility switches between the list and an empty
 * placeholder based on blockedUserList. The access token is read once in onCreate, and both the
 * load and the unblock stop with a login prompt when it is empty.
 */
package com.callalix.app.ui.profile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.callalix.app.R;
import com.callalix.app.service.BlockService;
import com.callalix.app.ui.profile.adapter.BlockListAdapter;
import com.callalix.app.ui.profile.model.BlockedUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 黑名单页面Activity
 */
public class BlockListActivity extends AppCompatActivity implements BlockListAdapter.OnUnblockClickListener {
    
    private RecyclerView rvBlockList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView ivNoData;
    private TextView tvNoDataText;
    private BlockListAdapter blockListAdapter;
    /**
     * Created once and handed to the adapter; loads clear and refill it in place, never
     * reassigning it, so the adapter keeps the same reference.
     */
    private List<BlockedUser> blockedUserList;
    private BlockService blockService;
    /**
     * Read once in onCreate, so a login change while this screen is open isn't picked up.
     */
    private String accessToken;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_list);
        
        // 设置ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // Left blank because the title is shown in the toolbar's own TextView below.
            getSupportActionBar().setTitle("");
        }
        // 设置标题
        TextView tvToolbarTitle = toolbar.findViewById(R.id.tv_toolbar_title);
        tvToolbarTitle.setText("黑名单");
        
        // 初始化控件
        rvBlockList = findViewById(R.id.rv_block_list);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_block_list);
        ivNoData = findViewById(R.id.iv_no_data_block);
        tvNoDataText = findViewById(R.id.tv_no_data_text);
        
        // 初始化RecyclerView
        rvBlockList.setLayoutManager(new LinearLayoutManager(this));
        blockedUserList = new ArrayList<>();
        // The activity itself is the listener, so unblock taps arrive in onUnblockClick.
        blockListAdapter = new BlockListAdapter(this, blockedUserList, this);
        rvBlockList.setAdapter(blockListAdapter);
        
        // 初始化服务
        blockService = new BlockService(this);
        
        // 获取access_token
        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        // Empty when no token is cached; the load and unblock paths treat that as logged out.
        accessToken = sharedPreferences.getString("access_token", "");
        
        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(this::loadBlockListData);
        
        // 初始加载数据
        loadBlockListData();
    }
    
    /**
     * 加载黑名单数据
     */
    private void loadBlockListData() {
        // Without a token nothing is requested; the spinner stops and the placeholder shows,
        // because the list is still empty on the first load.
        if (accessToken == null || accessToken.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
            updateEmptyViewVisibility();
            return;
        }
        
        // Set explicitly because the first load isn't started by a pull gesture.
        swipeRefreshLayout.setRefreshing(true);

        // The placeholder is hidden while loading, and the callbacks decide again once the result
        // is in.
        ivNoData.setVisibility(View.GONE);
        tvNoDataText.setVisibility(View.GONE);
        rvBlockList.setVisibility(View.VISIBLE);

        blockService.getBlockList(accessToken,
                list -> {
                    // 成功回调
                    runOnUiThread(() -> {
                        // The whole contents are replaced, hence clear, addAll and a full
                        // notifyDataSetChanged rather than item-level updates.
                        blockedUserList.clear();
                        blockedUserList.addAll(list);
                        blockListAdapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                        updateEmptyViewVisibility();
                    });
                },
                errorMsg -> {
                    // 错误回调
                    runOnUiThread(() -> {
                        // On error the previous rows stay and errorMsg isn't shown; the empty view
                        // just reflects whatever list is still held.
                        swipeRefreshLayout.setRefreshing(false);
                        updateEmptyViewVisibility();
                    });
                });
    }
    
    /**
     * 根据列表是否为空更新空视图的可见性
     */
    private void updateEmptyViewVisibility() {
        // blockedUserList is the only source for the choice; each branch shows exactly one of the
        // list and the placeholder.
        if (blockedUserList.isEmpty()) {
            ivNoData.setVisibility(View.VISIBLE);
            tvNoDataText.setVisibility(View.VISIBLE);
            rvBlockList.setVisibility(View.GONE);
        } else {
            ivNoData.setVisibility(View.GONE);
            tvNoDataText.setVisibility(View.GONE);
            rvBlockList.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 处理解除黑名单按钮点击事件
     */
    @Override
    public void onUnblockClick(BlockedUser blockedUser, int position) {
        // Same token check as the load; the row stays in place.
        if (accessToken == null || accessToken.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // The server is identified by getBlockedId; the row stays on screen until this call
        // succeeds.
        blockService.unblockUser(accessToken, blockedUser.getBlockedId(),
                () -> {
                    // 成功回调
                    runOnUiThread(() -> {
                        Toast.makeText(this, "已解除黑名单 " + blockedUser.getNickname(), Toast.LENGTH_SHORT).show();
                        // Removed only after the server confirms. The position is looked up again
                        // in the current list, since it may have changed since the tap.
                        int currentPosition = -1;
                        for (int i = 0; i < blockedUserList.size(); i++) {
                            // Matched by id with Objects.equals, which also copes with null ids.
                            // Example: tapped at position 3, but a refresh since then moved the
                            // user to 1; the search finds 1. If a refresh dropped the user, -1
                            // removes nothing.
                            if (Objects.equals(blockedUserList.get(i).getBlockedId(), blockedUser.getBlockedId())) {
                                currentPosition = i;
                                break;
                            }
                        }
                        if (currentPosition >= 0) {
                            blockListAdapter.removeItem(currentPosition);
                        }
                        // Recomputed after the removal so that unblocking the last user shows the
                        // placeholder.
                        updateEmptyViewVisibility();
                    });
                },
                errorMsg -> {
                    // 错误回调
                    runOnUiThread(() -> {
                        // On failure the row stays and the service's message is shown.
                        Toast.makeText(this, "解除黑名单失败: " + errorMsg, Toast.LENGTH_SHORT).show();
                    });
                });
    }
    
    /**
     * 处理ActionBar的返回键点击事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up button enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
