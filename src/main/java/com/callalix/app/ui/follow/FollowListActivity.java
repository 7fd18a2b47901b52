/*
 * Shows the accounts the signed-in user follows in a pull-to-refresh list, and lets the user
 * unfollow an account or open its profile. onCreate wires the views and builds the adapter over
 * followedUserList. It then reads the access token once from the "user_info" preferences and calls
 * loadFollowListData, which the swipe gesture also triggers. FollowService answers through
 * callbacks that move to the main thread, change the list the adapter shares, and end with
 * updateEmptyViewVisibility so the placeholder follows the list. A row is removed only after the
 * server confirms the unfollow, and taps on an avatar or nickname open UserProfileFragment as a
 * dialog.
 */
package com.callalix.app.ui.follow;

import android.content.Context;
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
import com.callalix.app.service.FollowService;
import com.callalix.app.ui.follow.adapter.FollowListAdapter;
import com.callalix.app.ui.follow.model.FollowedUser;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FollowListActivity extends AppCompatActivity implements FollowListAdapter.OnUnfollowClickListener, FollowListAdapter.OnAvatarClickListener {

    private RecyclerView rvFollowList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView ivNoData;
    private TextView tvNoDataText;
    private FollowListAdapter followListAdapter;
    /**
     * This is the same list instance the adapter holds, so clear, addAll and adapter.removeItem
     * all change one shared list.
     */
    private List<FollowedUser> followedUserList;
    private FollowService followService;
    /**
     * Read once in onCreate with "" as the default, so a token saved later is not seen until the
     * activity is created again.
     */
    private String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("");
        }
        TextView toolbarTitle = toolbar.findViewById(R.id.tv_toolbar_title);
        toolbarTitle.setText("我的关注");

        rvFollowList = findViewById(R.id.rv_follow_list);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_follow_list);
        rvFollowList.setLayoutManager(new LinearLayoutManager(this));
        ivNoData = findViewById(R.id.iv_no_data_follow);
        tvNoDataText = findViewById(R.id.tv_no_data_text);

        followedUserList = new ArrayList<>();
        // The activity is the unfollow listener through the constructor and the avatar listener
        // through the setter, because the constructor takes only one listener.
        followListAdapter = new FollowListAdapter(this, followedUserList, this);
        followListAdapter.setOnAvatarClickListener(this);
        rvFollowList.setAdapter(followListAdapter);

        followService = new FollowService(FollowListActivity.this);
        SharedPreferences prefs = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        accessToken = prefs.getString("access_token", "");

        swipeRefreshLayout.setOnRefreshListener(this::loadFollowListData);

        loadFollowListData();
    }

    private void loadFollowListData() {
        // With no token, no request is sent. Refreshing is switched off because a swipe may
        // already have started the spinner, and the placeholder is shown over the empty list.
        if (accessToken == null || accessToken.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
            updateEmptyViewVisibility();
            return;
        }
        swipeRefreshLayout.setRefreshing(true);
        // The placeholder image is hidden while loading, and whichever callback arrives sets the
        // final state through updateEmptyViewVisibility.
        ivNoData.setVisibility(View.GONE);
        rvFollowList.setVisibility(View.VISIBLE);

        // Both callbacks go through runOnUiThread, so list and view changes run on the main thread
        // whatever thread FollowService answers on. On success the contents are replaced whole and
        // redrawn with notifyDataSetChanged. On failure the previous rows stay.
        followService.getFollowList(accessToken, followList -> runOnUiThread(() -> {
            followedUserList.clear();
            followedUserList.addAll(followList);
            followListAdapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
            updateEmptyViewVisibility();
        }), error -> runOnUiThread(() -> {
            Toast.makeText(FollowListActivity.this, "加载关注列表失败: " + error, Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
            updateEmptyViewVisibility();
        }));
    }

    @Override
    public void onUnfollowClick(FollowedUser user, int position) {
        if (accessToken == null || accessToken.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // The row is found again by the user's nid once the server confirms, since positions may
        // have shifted. removeItem ignores positions out of range.
        followService.unfollowUser(accessToken, user.getNid(), () -> runOnUiThread(() -> {
            Toast.makeText(FollowListActivity.this, "已取消关注 " + user.getNickname(), Toast.LENGTH_SHORT).show();
            // The index stays -1 when the user is no longer in the list. Example: the list is [A,
            // B, C] and C is tapped at position 2, then a refresh returns [B, C] before the reply
            // arrives; the loop finds C at index 1 and that row is removed. Objects.equals also
            // treats two null nids as a match.
            int index = -1;
            for (int i = 0; i < followedUserList.size(); i++) {
                if (Objects.equals(followedUserList.get(i).getNid(), user.getNid())) {
                    index = i;
                    break;
                }
            }
            followListAdapter.removeItem(index);
            updateEmptyViewVisibility();
        }), error -> runOnUiThread(() -> {
            Toast.makeText(FollowListActivity.this, "取消关注失败: " + error, Toast.LENGTH_SHORT).show();
        }));
    }

    /**
     * Shows either the placeholder image and text or the list, never both, based only on whether
     * followedUserList is empty.
     */
    private void updateEmptyViewVisibility() {
        if (followedUserList.isEmpty()) {
            ivNoData.setVisibility(View.VISIBLE);
            tvNoDataText.setVisibility(View.VISIBLE);
            rvFollowList.setVisibility(View.GONE);
        } else {
            ivNoData.setVisibility(View.GONE);
            tvNoDataText.setVisibility(View.GONE);
            rvFollowList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAvatarClick(FollowedUser user) {
        // Opens the profile as a dialog for the user's nid; taps on the avatar and on the nickname
        // both arrive here.
        UserProfileFragment fragment = UserProfileFragment.newInstance(user.getNid());
        fragment.show(getSupportFragmentManager(), "UserProfile");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
