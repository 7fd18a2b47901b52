/*
 * Shows the signed-in user's favorited feed items in a pull-to-refresh list and lets them
 * unfavorite, like, open media, view profiles or jump to comments. onCreate wires the views,
 * builds the adapter over favoriteItemList, reads the access token once from the user_info
 * preferences and triggers the first load. The swipe gesture reruns that same load. Every service
 * callback hops back to the main thread before touching favoriteItemList or the views. Unfavorite
 * and like results find their item by aid rather than by adapter position, and
 * updateEmptyViewVisibility runs after each load or removal to swap between the list and the empty
 * placeholder.
 */
package com.callalix.app.ui.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.service.FavoriteService;
import com.callalix.app.service.LikeService;
import com.callalix.app.ui.mediabrowser.MediaBrowserDialogFragment;
import com.callalix.app.ui.mediabrowser.MediaItem;
import com.callalix.app.ui.profile.adapter.FavoriteListAdapter;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.ui.callalix.FeedItem;
import com.callalix.app.ui.callalix.ItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Acts as both the adapter's unfavorite listener and its feed item click listener, which is why
 * the adapter constructor receives this activity twice.
 */
public class FavoriteListActivity extends AppCompatActivity implements FavoriteListAdapter.OnUnfavoriteClickListener, ItemClickListener {

    private RecyclerView rvFavoriteList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView ivNoData;
    private TextView tvNoDataText;
    private FavoriteListAdapter favoriteListAdapter;
    /**
     * Created once in onCreate and handed to the adapter constructor; loads clear and refill this
     * same instance instead of assigning a new list.
     */
    private List<FeedItem> favoriteItemList;
    private FavoriteService favoriteService;
    private LikeService likeService;
    /**
     * Read only in onCreate, so a login made while this screen is open is not seen until it is
     * recreated; the preference default is an empty string, which every action treats as not
     * logged in.
     */
    private String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("");
        }

        TextView tvToolbarTitle = toolbar.findViewById(R.id.tv_toolbar_title);
        tvToolbarTitle.setText("我的收藏");

        rvFavoriteList = findViewById(R.id.rv_favorite_list);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_favorite_list);
        ivNoData = findViewById(R.id.iv_no_data_favorite);
        tvNoDataText = findViewById(R.id.tv_no_data_text);

        rvFavoriteList.setLayoutManager(new LinearLayoutManager(this));
        favoriteItemList = new ArrayList<>();
        favoriteListAdapter = new FavoriteListAdapter(this, favoriteItemList, this, this);
        rvFavoriteList.setAdapter(favoriteListAdapter);

        favoriteService = new FavoriteService(this);
        likeService = new LikeService(this);
        // 获取用户access_token
        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        accessToken = sharedPreferences.getString("access_token", "");

        // Pull-to-refresh reuses the initial loader, so a refresh and the first load follow
        // exactly the same path.
        swipeRefreshLayout.setOnRefreshListener(this::loadFavoriteListData);

        loadFavoriteListData(); // 首次加载数据
    }

    /**
     * Fetches favorites as FeedItems for the stored token and replaces the list contents. Without
     * a token it shows a login toast, stops the spinner and shows whatever empty state the current
     * list implies, and makes no service call.
     */
    private void loadFavoriteListData() {
        if (accessToken == null || accessToken.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
            updateEmptyViewVisibility();
            return;
        }

        // Turns the spinner on explicitly because the first call from onCreate is not started by a
        // swipe gesture.
        swipeRefreshLayout.setRefreshing(true);
        // 加载时隐藏无数据视图
        ivNoData.setVisibility(View.GONE);
        tvNoDataText.setVisibility(View.GONE);
        rvFavoriteList.setVisibility(View.VISIBLE);

        // On success the list is cleared and refilled, so items no longer returned disappear. On
        // error the previous contents are kept and only the spinner and empty view are updated.
        favoriteService.getFavoriteListAsFeedItems(accessToken,
            feedItems -> {
                runOnUiThread(() -> {
                    favoriteItemList.clear();
                    favoriteItemList.addAll(feedItems);
                    favoriteListAdapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                    updateEmptyViewVisibility();
                });
            },
            error -> {
                runOnUiThread(() -> {
                    swipeRefreshLayout.setRefreshing(false);
                    updateEmptyViewVisibility();
                });
            }
        );
    }

    /**
     * Shows the placeholder image and text and hides the list exactly when favoriteItemList is
     * empty, and does the reverse otherwise.
     */
    private void updateEmptyViewVisibility() {
        if (favoriteItemList.isEmpty()) {
            ivNoData.setVisibility(View.VISIBLE);
            tvNoDataText.setVisibility(View.VISIBLE);
            rvFavoriteList.setVisibility(View.GONE);
        } else {
            ivNoData.setVisibility(View.GONE);
            tvNoDataText.setVisibility(View.GONE);
            rvFavoriteList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unfavorites by aid and, on success, removes the row whose aid matches rather than the
     * clicked position. If that item is no longer in the list, nothing is removed but the empty
     * view is still refreshed. A failure only shows a toast with the error.
     */
    @Override
    public void onUnfavoriteClick(FeedItem item, int position) {
        if (accessToken == null || accessToken.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        favoriteService.unfavoriteItem(accessToken, item.getAid(),
            () -> {
                runOnUiThread(() -> {
                    int index = findItemIndex(item);
                    if (index >= 0) {
                        favoriteListAdapter.removeItem(index);
                    }
                    updateEmptyViewVisibility();
                });
            },
            error -> {
                runOnUiThread(() -> Toast.makeText(this, "取消收藏失败: " + error, Toast.LENGTH_SHORT).show());
            }
        );
    }

    /**
     * Linear search returning the index of the first item with a matching aid, or -1;
     * Objects.equals lets a null aid compare without throwing.
     */
    private int findItemIndex(FeedItem item) {
        for (int i = 0; i < favoriteItemList.size(); i++) {
            if (Objects.equals(favoriteItemList.get(i).getAid(), item.getAid())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The toolbar up arrow arrives as android.R.id.home and simply closes this screen; other items
     * fall through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ItemClickListener 接口实现
    @Override
    public void onImageClick(FeedItem item, int position) {
        // 创建MediaItem列表用于图片浏览
        java.util.ArrayList<MediaItem> mediaItems = new java.util.ArrayList<>();
        
        // A post without video yields one image entry per big image URL; a post with video yields
        // a single video entry. Each entry carries the post's author, text, counts and nid.
        if (!item.hasVideo()) {
            // 添加所有图片
            for (String imageUrl : item.getBigImageUrls()) {
                mediaItems.add(new MediaItem(
                    imageUrl,
                    "image",
                    item.getUsername(),
                    item.getAvatarUrl(),
                    item.getContent(),
                    item.getLikeCount(),
                    item.getCommentCount(),
                    item.getNid()
                ));
            }
        } else {
            // 添加视频
            mediaItems.add(new MediaItem(
                item.getVideoUrl(),
                "video",
                item.getUsername(),
                item.getAvatarUrl(),
                item.getContent(),
                item.getLikeCount(),
                item.getCommentCount(),
                item.getNid()
            ));
        }
        // Every entry also gets the post's aid through setAid, since the constructor call above
        // does not pass it.
        for (MediaItem mediaItem : mediaItems) {
            mediaItem.setAid(item.getAid());
        }

        // 启动媒体浏览对话框
        MediaBrowserDialogFragment dialogFragment = new MediaBrowserDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("mediaItems", mediaItems);
        // A video post produces a one-entry list and always opens at 0; for images the click
        // position is passed as the starting index into mediaItems.
        args.putInt("initialPosition", item.hasVideo() ? 0 : position);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "MediaBrowserDialog");
    }

    /**
     * Avatar and nickname clicks open the same profile dialog, keyed by the item's nid.
     */
    @Override
    public void onAvatarClick(FeedItem item) {
        // 显示用户资料
        UserProfileFragment userProfileFragment = UserProfileFragment.newInstance(item.getNid());
        userProfileFragment.show(getSupportFragmentManager(), "UserProfile");
    }

    @Override
    public void onNicknameClick(FeedItem item) {
        // 显示用户资料
        UserProfileFragment userProfileFragment = UserProfileFragment.newInstance(item.getNid());
        userProfileFragment.show(getSupportFragmentManager(), "UserProfile");
    }

    /**
     * Sends the like request for the item's aid and applies the returned delta to the local item
     * once the service answers.
     */
    @Override
    public void onLikeClick(FeedItem item, int position) {
        // 处理点赞操作
        if (accessToken == null || accessToken.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // The item's current position is looked up inside the callback because a refresh or
        // removal may have changed the list before the callback runs.
        likeService.likeItem(item.getAid(), accessToken, position, delta -> {
            runOnUiThread(() -> {
                // 更新点赞状态
                int index = findItemIndex(item);
                if (index >= 0) {
                    FeedItem favoriteItem = favoriteItemList.get(index);
                    int currentLikes = favoriteItem.getLikes();
                    // Clamped so the count never goes below zero: 0 with delta -1 stays 0, while 5
                    // with delta -1 becomes 4.
                    favoriteItem.setLikes(Math.max(currentLikes + delta, 0)); // 更新点赞数
                    
                    // 更新点赞状态
                    if (delta > 0) {
                        favoriteItem.setIsLike("1");
                    } else {
                        favoriteItem.setIsLike("0");
                    }
                    
                    // Rebinds only the changed row instead of refreshing the whole list.
                    favoriteListAdapter.notifyItemChanged(index);
                }
            });
        });
    }

    /**
     * Hands comments to MainActivity by passing a navigate_to value and the aid as extras; this
     * screen does not show comments itself.
     */
    @Override
    public void onCommentClick(FeedItem item) {
        // 跳转到评论页面
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("navigate_to", "comments");
        intent.putExtra("aid", item.getAid());
        startActivity(intent);
    }

    @Override
    public void onFavoriteClick(FeedItem item, int position) {
    }

    @Override
    public void onDeleteClick(FeedItem item, int position) {
    }
}
