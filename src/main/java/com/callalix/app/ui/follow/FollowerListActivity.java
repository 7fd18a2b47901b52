/*
 * Lists the accounts that follow the signed-in user, with pull-to-refresh, a follow-back button
 * and profile dialogs. onCreate wires the views, shares followerUserList with FollowerListAdapter,
 * reads the access token once from "user_info" and calls loadFollowerListData, which the swipe
 * gesture repeats. Service callbacks are posted to the main thread, replace the list contents and
 * finish with updateEmptyViewVisibility. Following someone back only shows a toast and leaves the
 * rows as they are.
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
import com.callalix.app.ui.follow.adapter.FollowerListAdapter;
import com.callalix.app.ui.follow.model.FollowerUser;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;

import java.util.ArrayList;
import java.util.List;

public class FollowerListActivity extends AppCompatActivity
        implements FollowerListAdapter.OnFollowClickListener,
        FollowerListAdapter.OnAvatarClickListener {

    private RecyclerView rvFollowerList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView ivNoData;
    private TextView tvNoDataText;
    private FollowerListAdapter followerListAdapter;
    /**
     * Shared by reference with the adapter and only refilled in place with clear and addAll.
     */
    private List<FollowerUser> followerUserList;
    private FollowService followService;
    /**
     * A missing key gives "", which the emptiness checks treat as signed out.
     */
    private String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follower_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("");
        }
        TextView toolbarTitle = toolbar.findViewById(R.id.tv_toolbar_title);
        toolbarTitle.setText("关注我的");

        rvFollowerList = findViewById(R.id.rv_follower_list);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_follower_list);
        rvFollowerList.setLayoutManager(new LinearLayoutManager(this));
        ivNoData = findViewById(R.id.iv_no_data_follower);
        tvNoDataText = findViewById(R.id.tv_no_data_text);

        followerUserList = new ArrayList<>();
        // The activity is the follow listener through the constructor and the avatar listener
        // through the setter.
        followerListAdapter = new FollowerListAdapter(this, followerUserList, this);
        followerListAdapter.setOnAvatarClickListener(this);
        rvFollowerList.setAdapter(followerListAdapter);

        followService = new FollowService(FollowerListActivity.this);
        SharedPreferences prefs = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        accessToken = prefs.getString("access_token", "");

        swipeRefreshLayout.setOnRefreshListener(this::loadFollowerListData);

        loadFollowerListData();
    }

    private void loadFollowerListData() {
        // Without a token, no request is made. Refreshing is turned off so a spinner started by a
        // swipe stops, and the empty placeholder is shown.
        if (accessToken == null || accessToken.isEmpty()) {
            Toast.makeText(this, "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
            updateEmptyViewVisibility();
            return;
        }
        // While the request runs, the spinner is on, the placeholder image is hidden and the list
        // is shown; the callback that arrives sets the final visibility.
        swipeRefreshLayout.setRefreshing(true);
        ivNoData.setVisibility(View.GONE);
        rvFollowerList.setVisibility(View.VISIBLE);

        // Success replaces the whole contents and calls notifyDataSetChanged. Failure keeps the
        // previous rows, so after a failed refresh the old data stays visible next to the error
        // toast.
        followService.getFollowerList(accessToken, followerList -> runOnUiThread(() -> {
            followerUserList.clear();
            followerUserList.addAll(followerList);
            followerListAdapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
            updateEmptyViewVisibility();
        }), error -> runOnUiThread(() -> {
            Toast.makeText(FollowerListActivity.this, "\u52a0\u8f7d\u5931\u8d25: " + error, Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
            updateEmptyViewVisibility();
        }));
    }

    @Override
    public void onFollowClick(FollowerUser user, int position) {
        if (accessToken == null || accessToken.isEmpty()) {
            Toast.makeText(this, "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
            return;
        }
        followService.followUser(accessToken, user.getNid(), () -> runOnUiThread(() -> {
            Toast.makeText(FollowerListActivity.this, "\u5df2\u5173\u6ce8 " + user.getNickname(), Toast.LENGTH_SHORT).show();
        }), error -> runOnUiThread(() -> {
            Toast.makeText(FollowerListActivity.this, "\u5173\u6ce8\u5931\u8d25: " + error, Toast.LENGTH_SHORT).show();
        }));
    }

    /**
     * The placeholder image and text show only when the list is empty; otherwise only the list is
     * shown.
     */
    private void updateEmptyViewVisibility() {
        if (followerUserList.isEmpty()) {
            ivNoData.setVisibility(View.VISIBLE);
            tvNoDataText.setVisibility(View.VISIBLE);
            rvFollowerList.setVisibility(View.GONE);
        } else {
            ivNoData.setVisibility(View.GONE);
            tvNoDataText.setVisibility(View.GONE);
            rvFollowerList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAvatarClick(FollowerUser user) {
        // Opens the profile dialog for this follower's nid; taps on the avatar and on the nickname
        // both arrive here.
        UserProfileFragment fragment = UserProfileFragment.newInstance(user.getNid());
        fragment.show(getSupportFragmentManager(), "UserProfile");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
