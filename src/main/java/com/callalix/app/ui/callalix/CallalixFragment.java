/*
 * Shows a paged feed of posts under three tabs (follow, recommend, local), loaded from the
 * "dynamic" endpoint, whose JSON has an encrypted "data" field that is decrypted and parsed into
 * FeedItem rows. Tab taps, horizontal flings, pull-to-refresh and a successful new post all reload
 * page 1 through loadFeedData, while scrolling near the end appends the next page, and a
 * generation counter drops responses from loads that a newer refresh has replaced. Row callbacks
 * for like, favorite, delete, image, comment, nickname and avatar either patch one row in place or
 * navigate elsewhere. On pause, the list, tab, page and hasMoreData flag are copied into static
 * fields, and onCreate restores them. The scroll position is saved in onPause and put back on
 * resume or after the next successful load.
 */
package com.callalix.app.ui.callalix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dtflys.forest.Forest;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mixpush.core.GetRegisterIdCallback;
import com.mixpush.core.MixPushClient;
import com.mixpush.core.MixPushPlatform;
import com.callalix.app.R;
import com.callalix.app.receiver.AppMixPushReceiver;
import com.callalix.app.service.FavoriteService;
import com.callalix.app.service.LikeService;
import com.callalix.app.ui.mediabrowser.MediaBrowserDialogFragment;
import com.callalix.app.ui.mediabrowser.MediaItem;
import com.callalix.app.ui.member.SpaceFragment;
import com.callalix.app.ui.post.PostCallback;
import com.callalix.app.ui.post.PostFragment;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.ApiUtils;
import com.callalix.app.utils.InteractionHelper;
import com.callalix.app.utils.NetworkClient;
import com.callalix.app.utils.NetworkUtils;
import com.callalix.app.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's ItemClickListener for row taps and as the PostCallback that PostFragment
 * calls after a post succeeds, so both kinds of event end up in this one fragment's state.
 */
public class CallalixFragment extends Fragment implements ItemClickListener, PostCallback {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private CallalixAdapter adapter;
    /**
     * Last page that returned at least one row. The scroll listener requests currentPage + 1, and
     * only a non-empty response advances this value.
     */
    private int currentPage = 1;
    /**
     * Blocks a second next-page request while one is running. Refreshes ignore it, and it is
     * cleared in the success finally block or in onError.
     */
    private boolean isLoading = false;
    /**
     * Incremented by every loadFeedData call. Each callback keeps the value from its own call and
     * drops its result when a newer load has started since. It is volatile because the network
     * callbacks read it.
     */
    private volatile int loadGeneration = 0;
    /**
     * Set to false when a page comes back empty or unsuccessful, which stops the scroll listener
     * from asking for more. Every reset to page 1 sets it back to true.
     */
    private boolean hasMoreData = true;
    /**
     * Decides the request parameters everywhere: "follow" sends act "list_gz", "local" sends local
     * "1", and every other value sends act "list" with local "0".
     */
    private String currentTabType = "recommend"; // follow=关注, recommend=推荐, local=同城
    
    // 数据缓存，避免重复加载
    private static List<FeedItem> cachedFeedItems = new ArrayList<>();
    /**
     * These cache fields are static, so the snapshot outlives this fragment instance and its view
     * and is read by the next instance that onCreate builds in the same process.
     */
    private static String cachedTabType = "recommend";
    private static int cachedPage = 1;
    private static boolean cachedHasMoreData = true;
    /**
     * True only after onPause has stored a non-empty list. Every tab switch, pull-to-refresh and
     * post success sets it to false and empties cachedFeedItems.
     */
    private static boolean isDataCached = false;
    private ImageButton btnMessage;
    // 保存 RecyclerView 的状态（滚动位置）
    private Parcelable recyclerViewState;
    private BadgeDrawable currentBadge; // 保存当前显示的标记实例
    
    private TextView tabFollow;
    private TextView tabRecommend;
    private TextView tabLocal;
    /**
     * Fed from the RecyclerView's intercept hook, so horizontal flings over the list switch tabs.
     */
    private GestureDetector gestureDetector;
    private LikeService likeService;
    private FavoriteService favoriteService;
    
    // 空状态相关UI组件
    private LinearLayout emptyStateLayout;
    private TextView emptyStateText;


    private static final String TAG = "CallalixFragment";
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1001;

    /**
     * Opens the post detail screen with the id under the "postId" argument, using the navigation
     * action that leads from this destination to PostFragment. It does nothing while the fragment
     * has no view.
     */
    public void navigateToPostDetail(String postId) {
        try {
            Log.d(TAG, "导航到帖子详情页面: " + postId);
            if (getView() == null) {
                Log.e(TAG, "getView() 为 null，无法导航");
                return;
            }
            
            // 创建Bundle传递帖子ID参数
            Bundle args = new Bundle();
            args.putString("postId", postId);
            
            // 使用NavController导航到PostFragment
            Navigation.findNavController(getView()).navigate(R.id.action_navigation_callalix_to_postFragment, args);
            
        } catch (Exception e) {
            // Navigation errors, such as an action that is not valid from the current destination,
            // are logged and shown as a short toast instead of crashing.
            Log.e(TAG, "导航到帖子详情页面失败", e);
            // 如果导航失败，显示错误消息
            Toast.makeText(getContext(), "无法打开帖子详情", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The adapter is created here rather than in onCreateView, so it lives as long as this
     * fragment instance does, even while the view is destroyed and rebuilt.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new CallalixAdapter();
        adapter.setItemClickListener(this);
        
        // 如果已有缓存数据，直接使用，避免重复加载
        if (isDataCached && !cachedFeedItems.isEmpty()) {
            // Restoring the tab here matters: onViewStateRestored later reads currentTabType to
            // highlight the right tab, and onViewCreated skips the first load because the adapter
            // already holds rows.
            currentTabType = cachedTabType;
            currentPage = cachedPage;
            hasMoreData = cachedHasMoreData;
            // The adapter gets its own copy, so later changes to the adapter list do not reach the
            // static cache until the next onPause copies it again.
            adapter.setFeedItems(new ArrayList<>(cachedFeedItems));
        } else {
            adapter.setFeedItems(new ArrayList<>());
        }
        // Applied once here and again in onResume after layout.
        setDark();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_callalix, container, false);
    }


    /**
     * 显示未读消息标记
     * @param count 未读消息数量
     */
    public void showMessageBadge(int count) {

        // A count of zero or less, or a missing button, does nothing at all, so an existing badge
        // stays on screen. Callers must call hideMessageBadge to clear it.
        if (btnMessage != null && count > 0) {
            // 先移除现有的标记，确保每次都是最新的状态
            hideMessageBadge();
            // 创建新的标记
            currentBadge = BadgeDrawable.create(requireContext());
            currentBadge.setBackgroundColor(Color.RED);
            currentBadge.setBadgeTextColor(Color.WHITE);
            // Each call builds a fresh BadgeDrawable after the old one is removed, so repeated
            // calls with new counts never stack two badges.
            currentBadge.setNumber(count);
            currentBadge.setVisible(true);
            currentBadge.setBadgeGravity(BadgeDrawable.TOP_END);
            
            // 调整标记位置，避免被裁剪
            if (count < 10) {
                // 单数字时调整偏移量
                currentBadge.setHorizontalOffset(60);
                currentBadge.setVerticalOffset(60);
            } else {
                // 多位数时调整偏移量
                currentBadge.setHorizontalOffset(60);
                currentBadge.setVerticalOffset(60);
            }
            
            try {
                // 使用更安全的方式附加badge
                Rect bounds = new Rect();
                // The badge bounds are set to the button's own drawing rectangle before its
                // coordinates are updated against the button.
                btnMessage.getDrawingRect(bounds);
                currentBadge.setBounds(bounds);
                
                // 直接在ImageButton上显示标记
                currentBadge.updateBadgeCoordinates(btnMessage, null);
                
                // 直接在ImageButton的overlay上绘制
                btnMessage.getOverlay().add(currentBadge);
            } catch (Exception e) {
                Log.e(TAG, "附加标记失败: " + e.getMessage());
                // 如果overlay方式失败，尝试直接附加
                try {
                    // The fallback uses the Material badge helper when adding the drawable to the
                    // overlay throws. A failure there is only logged.
                    BadgeUtils.attachBadgeDrawable(currentBadge, btnMessage);
                } catch (Exception e2) {
                    Log.e(TAG, "附加标记失败(备用方法): " + e2.getMessage());
                }
            }
        }
    }
    
    /**
     * 隐藏未读消息标记
     */
    public void hideMessageBadge() {
        // Removes the overlay drawable first and falls back to detachBadgeDrawable only if that
        // throws, which matches the two ways showMessageBadge can attach it.
        if (btnMessage != null && currentBadge != null) {
            try {
                // 从overlay中移除Badge
                btnMessage.getOverlay().remove(currentBadge);
            } catch (Exception e) {
                // 如果overlay移除失败，尝试使用detachBadgeDrawable
                try {
                    BadgeUtils.detachBadgeDrawable(currentBadge, btnMessage);
                } catch (Exception ex) {
                    Log.e(TAG, "移除标记失败: " + ex.getMessage());
                }
            }
            // The reference is dropped even if both removal attempts failed, so the next
            // showMessageBadge starts over with a new badge.
            currentBadge = null;
        }
    }

    /**
     * 处理点赞按钮点击
     * @param feedItem 动态项目
     * @param position 位置
     */
    @Override
    public void onLikeClick(FeedItem feedItem, int position) {
        String isLiked = feedItem.getIsLike();
        // InteractionHelper sends the toggle and reports back a delta. A positive delta means the
        // post is now liked, any other value means it is unliked.
        InteractionHelper.handleLikeClick(getContext(), feedItem.getAid(), position, isLiked, new InteractionHelper.LikeStatusListener() {
            @Override
            public void onLikeStatusChanged(int delta) {
                if (getActivity() != null) {
                    // The listener may be called off the main thread, so the list and adapter are
                    // only touched inside runOnUiThread.
                    getActivity().runOnUiThread(() -> {
                        List<FeedItem> currentItems = adapter.getFeedItems();
                        // The position is checked again because the list may have been refreshed
                        // or shortened since the tap.
                        if (position >= 0 && position < currentItems.size()) {
                            FeedItem item = currentItems.get(position);
                            
                            // 更新点赞数量
                            int currentLikes = item.getLikes();
                            // The count never goes below zero. For example, 5 likes with delta -1
                            // gives 4, and 0 likes with delta -1 stays 0.
                            item.setLikes(Math.max(currentLikes + delta, 0));
                            
                            // 更新点赞状态
                            if (delta > 0) {
                                item.setIsLike("1"); // 已点赞
                            } else {
                                item.setIsLike("0"); // 取消点赞
                            }
                            
                            // 使用有效载荷更新单个项目
                            adapter.notifyItemChanged(position, "like_update");
                        }
                    });
                }
            }

            @Override
            public void onLikeFailure(String message) {
                // The failure message from the helper is shown as is, and the row is left
                // unchanged.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    // 处理向右滑动
    private void handleSwipeRight() {
        // 如果当前在推荐页面，向右滑动切换到关注页面
        if (currentTabType.equals("recommend") && tabFollow != null) {
            // The tabs run follow, recommend, local from left to right. A right swipe moves one
            // tab to the left, and a swipe while already on follow does nothing. performClick goes
            // through the tab click listener, so the login check and the reload both apply.
            tabFollow.performClick();
        }
        // 如果当前在本地页面，向右滑动切换到推荐页面
        else if (currentTabType.equals("local") && tabRecommend != null) {
            tabRecommend.performClick();
        }
    }
    
    /**
     * 从SharedPreferences获取access_token
     * @return access_token，如果为空则返回空字符串
     */
    private String getAccessToken() {
        // Returns an empty string both when there is no attached context and when no token is
        // stored. Every login check in this class treats an empty string as logged out.
        if (getContext() != null) {
            SharedPreferences sharedPref = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            return sharedPref.getString("access_token", "");
        }
        return "";
    }

    /**
     * 更新标签指示器位置
     * @param selectedTab 指示器的标签
     */
    private void updateTabIndicator(TextView selectedTab) {
        // 重置所有标签的颜色
        TextView tabFollow = getView().findViewById(R.id.tab_follow);
        // Looks the tabs up from getView(), so it must only be called while the view exists. All
        // the call sites here run during or after onViewCreated.
        TextView tabRecommend = getView().findViewById(R.id.tab_recommend);
        TextView tabLocal = getView().findViewById(R.id.tab_local);
        
        // 设置所有标签为默认颜色
        tabFollow.setTextColor(Color.parseColor("#666666"));
        tabRecommend.setTextColor(Color.parseColor("#666666"));
        tabLocal.setTextColor(Color.parseColor("#666666"));
        
        // 设置选中标签的颜色（黑色）
        selectedTab.setTextColor(Color.BLACK);
        
        // 获取指示器
        View indicator = getView().findViewById(R.id.tab_indicator);
        
        // 延迟执行，确保布局已完成
        selectedTab.post(() -> {
            // 获取选中标签的位置和宽度
            int[] location = new int[2];
            // This runs in a post so that it happens after layout, when the tab's width and window
            // position are measured. For example, a tab at window x 300 inside a parent whose left
            // edge is at 20 puts the indicator at translationX 280.
            selectedTab.getLocationInWindow(location);
            
            // 计算指示器需要移动到的位置（减去父视图的左边距）
            int tabStartX = location[0] - ((View) selectedTab.getParent()).getLeft();
            
            // 获取指示器的宽度
            ViewGroup.LayoutParams params = indicator.getLayoutParams();
            // The indicator is resized to the selected tab's width each time, so tabs of different
            // widths each get an underline that fits.
            params.width = selectedTab.getWidth();
            indicator.setLayoutParams(params);
            
            // 设置指示器的位置
            indicator.setTranslationX(tabStartX);
            
            // 确保指示器可见
            indicator.setVisibility(View.VISIBLE);
        });
    }

    /**
     * 判断是否为小米设备
     * @return 制造商为 Xiaomi 或 Redmi 时返回 true
     */
    private boolean isXiaomiDevice() {

        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null &&
                (manufacturer.equalsIgnoreCase("Xiaomi") ||
                        manufacturer.equalsIgnoreCase("Redmi"));
    }

    /**
     * 监听用户注册id通知服务器
     * @param context 上下文
     */
    private void initAndRegisterMixPush(Context context) {

        // Called from every onResume. When logged out it returns early, so push registration and
        // the id report happen only once a token is stored.
        String token = getAccessToken();
        // 未登录时不注册推送
        if(token == null || token.equals("")){
            return;
        }

        // The receiver is set before register so that messages arriving during registration go to
        // AppMixPushReceiver.
        MixPushClient.getInstance().setPushReceiver(new AppMixPushReceiver());
        MixPushClient.getInstance().register(context);

        // 上报RegisterId到服务端
        MixPushClient.getInstance().getRegisterId(context, new GetRegisterIdCallback() {
            @Override
            public void callback(MixPushPlatform  platform) {
                // The register id arrives asynchronously, and only then is it reported to the
                // server together with the stored login context.
                Log.d("MixPush", "上报RegisterId" + platform);
                if(platform != null) {
                    // The server receives platform.toString(). A null platform is not reported.
                    ApiUtils.reportRegId(context, platform.toString());
                }
            }
        });
    }

    /**
     * Binds the views and wires tabs, buttons, gestures, pull-to-refresh and paging. It starts the
     * recommend load only when the adapter has no rows from the static cache. onViewStateRestored
     * runs after this method and can move the tab highlight away from the recommend default.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 初始化tab元素
        tabFollow = view.findViewById(R.id.tab_follow);
        tabRecommend = view.findViewById(R.id.tab_recommend);
        tabLocal = view.findViewById(R.id.tab_local);
        
        // 初始化手势检测器
        gestureDetector = new GestureDetector(requireContext(), new GestureDetector.SimpleOnGestureListener() {
            // Both thresholds are in pixels, the second in pixels per second, as reported by the
            // MotionEvent positions and the fling velocity.
            private static final int SWIPE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;


            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // GestureDetector can pass a null start event, and a fling without one is not
                // treated as a swipe.
                if (e1 == null || e2 == null) return false;

                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();

                // A fling counts only if it is mostly horizontal, longer than 100 px and faster
                // than 100 px/s. For example, diffX 150 with diffY 60 passes because 150 > 120,
                // but diffX 150 with diffY 80 fails because 150 < 160.
                if (Math.abs(diffX) > Math.abs(diffY) * 2 && Math.abs(diffX) > SWIPE_THRESHOLD
                        && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        // 向右滑动，切换到左侧标签
                        handleSwipeRight();
                    } else {
                        // 向左滑动，切换到右侧标签
                        handleSwipeLeft();
                    }
                    // Returning true makes the RecyclerView intercept the rest of the gesture, so
                    // the row under the finger does not also get a click.
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false from onDown leaves normal scrolling and row taps to the
                // RecyclerView until a fling is recognised.
                return false;
            }
        });

        // 初始化点赞服务
        likeService = new LikeService(getContext());

        // 初始化收藏服务
        favoriteService = new FavoriteService(getContext());

        // 初始化空状态相关UI组件
        emptyStateLayout = view.findViewById(R.id.emptyStateLayout);
        // These may be null if the layout lacks them. showEmptyState and hideEmptyState check for
        // null and do nothing in that case.
        emptyStateText = view.findViewById(R.id.emptyStateText);

        // 获取所有tab元素
        TextView tabFollow = view.findViewById(R.id.tab_follow);
        // The listener below compares the clicked view against these local lookups. They resolve
        // to the same views as the fields, so clicks sent by the swipe handlers through the fields
        // still match.
        TextView tabRecommend = view.findViewById(R.id.tab_recommend);
        TextView tabLocal = view.findViewById(R.id.tab_local);
        view.findViewById(R.id.tab_indicator);
        
        // 设置默认选中的tab为"推荐"
        updateTabIndicator(tabRecommend);
        
        // Each branch sets the tab type, moves the indicator, resets to page 1 with hasMoreData
        // true, empties the static cache and starts a refresh. A refresh replaces any load still
        // running, through the generation counter.
        View.OnClickListener tabClickListener = v -> {
            // 处理登录验证
            if (v == tabFollow) {
                // Only the follow tab needs a token. Without one the tab, indicator and list stay
                // as they were.
                String pageToken = getAccessToken();
                if (pageToken == null || pageToken.isEmpty()) {
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                currentTabType = "follow"; // 关注
                // 更新指示器位置动画
                updateTabIndicator(tabFollow);
                // 简化索引逻辑，直接重置状态并加载数据
                currentPage = 1;
                hasMoreData = true;
                // 清除缓存
                isDataCached = false;
                cachedFeedItems.clear();
                loadFeedData(1, true, "list_gz", "0");

            } else if (v == tabRecommend) {
                currentTabType = "recommend"; // 推荐
                // 更新指示器位置动画
                updateTabIndicator(tabRecommend);
                // 简化索引逻辑，直接重置状态并加载数据
                currentPage = 1;
                hasMoreData = true;
                // 清除缓存
                isDataCached = false;
                cachedFeedItems.clear();
                // Recommend and local share act "list" and differ only in the local flag, "0" here
                // and "1" for local.
                loadFeedData(1, true, "list", "0");
            } else if (v == tabLocal) {
                currentTabType = "local"; // 同城
                // 更新指示器位置动画
                updateTabIndicator(tabLocal);
                // 简化索引逻辑，直接重置状态并加载数据
                currentPage = 1;
                hasMoreData = true;
                // 清除缓存
                isDataCached = false;
                cachedFeedItems.clear();
                loadFeedData(1, true, "list", "1");
            }
        };
        
        // The swipe handlers call performClick on these same views, so swipes and taps share this
        // listener.
        tabFollow.setOnClickListener(tabClickListener);
        tabRecommend.setOnClickListener(tabClickListener);
        tabLocal.setOnClickListener(tabClickListener);
        
        // 设置搜索按钮点击监听器
        ImageButton btnSearch = view.findViewById(R.id.btnSearch);
        // The search and message buttons only navigate when a token is stored; otherwise they show
        // the same login toast as the follow tab.
        btnSearch.setOnClickListener(v -> {
            // 检查登录状态
            String pageToken = getAccessToken();
            if (pageToken != null && !pageToken.isEmpty()) {
                // 已登录，跳转到搜索页面
                NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
                navController.navigate(R.id.navigation_search);
            } else {
                // 未登录，提示用户登录
                Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            }
        });
        
        // 设置消息按钮点击监听器
        btnMessage = view.findViewById(R.id.btnMessage);
        btnMessage.setOnClickListener(v -> {
            // 检查登录状态
            String pageToken = getAccessToken();
            if (pageToken != null && !pageToken.isEmpty()) {
                // 已登录，跳转到消息页面
                NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
                navController.navigate(R.id.navigation_notification);
            } else {
                // 未登录，提示用户登录
                Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            }
        });
        
        // 设置发布按钮点击监听器
        FloatingActionButton btnPost = view.findViewById(R.id.btnPost);
        btnPost.setOnClickListener(v -> {
            // 检查登录状态
            String pageToken = getAccessToken();
            if (pageToken != null && !pageToken.isEmpty()) {
                // 已登录，显示发布弹窗
                PostFragment postFragment = PostFragment.newInstance(true);
                // Registering this fragment as the callback lets onPostSuccess reload page 1 of
                // the current tab once the post is published.
                postFragment.setPostCallback(this);
                postFragment.show(getChildFragmentManager(), "PostFragment");
            } else {
                // 未登录，提示用户登录
                Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            }
        });

        // 初始化SwipeRefreshLayout
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        // 初始化RecyclerView
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Setting the adapter created in onCreate keeps the rows it already holds, so a view
        // rebuilt from the back stack shows them without a new request.
        recyclerView.setAdapter(adapter);

        // 为RecyclerView添加触摸监听器
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // Only the intercept hook feeds the gesture detector. onTouchEvent below is left empty
            // because a fling that is intercepted has already been handled.
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // 检查是否是滑动手势
                return gestureDetector.onTouchEvent(e);
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            }


            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

        });

        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Pull-to-refresh resets paging and empties the static cache, then reloads page 1 of
            // whichever tab is current.
            currentPage = 1;
            hasMoreData = true;
            // 清除缓存，强制重新加载
            isDataCached = false;
            cachedFeedItems.clear();
            loadFeedData(1, true, currentTabType.equals("follow") ? "list_gz" : "list",currentTabType.equals("local") ? "1" : "0");
        });

        // 设置滚动监听器，实现上拉加载更多
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The scroll check runs on every scroll callback, upward ones included. isLoading
                // keeps it from starting overlapping next-page requests.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                if (!isLoading && hasMoreData) {
                    // Loads more when the last visible row is within two rows of the end. For
                    // example, with 5 visible rows starting at index 13 out of 20 rows, 13 + 5 =
                    // 18 ≥ 18 triggers the load. firstVisibleItemPosition is -1 when there are no
                    // rows, and that case is excluded.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 2
                            && firstVisibleItemPosition >= 0) {
                        String act = currentTabType.equals("follow") ? "list_gz" : "list";
                        String local = currentTabType.equals("local") ? "1" : "0";
                        loadFeedData(currentPage + 1, false, act, local);
                    }
                }
            }
        });

        // The adapter is empty only when onCreate found no cached rows, so a restored list is
        // shown without refetching.
        if (adapter.getFeedItems().isEmpty()) {
            loadFeedData(1, true, "list","0");
        }
    }

    private void testHttpClient() {
        NetworkClient.request("/todayOnhistory/queryEvent",
                "GET",
                NetworkClient.createMapBuilder()
                        .put("key", "YOUR_JUHE_API_KEY")
                        .put("date", "1/1")
                        .build(),
                "https://v.juhe.cn/",
                new NetworkClient.HttpCallback<String>(
                        // 成功回调
                        (response) -> {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                                });
                            }
                        },
                        // 错误回调
                        (error, e) -> {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "网络连接出问题", Toast.LENGTH_LONG).show();
                                });
                            }
                        }
                )
        );

    }



    /**
     * 处理返回按钮的恢复
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Runs after onViewCreated, which has already highlighted recommend, so this moves the
        // highlight to the tab in currentTabType, including one restored from the static cache.
        super.onViewStateRestored(savedInstanceState);
        
        // 当从其他Fragment返回时，确保保持用户之前选择的分类
        if (getView() != null) {
            TextView targetTab;
            switch (currentTabType) {
                case "follow":
                    targetTab = getView().findViewById(R.id.tab_follow);
                    break;
                case "local":
                    targetTab = getView().findViewById(R.id.tab_local);
                    break;
                case "recommend":
                default:
                    targetTab = getView().findViewById(R.id.tab_recommend);
                    break;
            }
            
            // 更新指示器以显示当前选中的分类
            updateTabIndicator(targetTab);
            
        }
    }

    /**
     * 重写 onPause() 方法：在 Fragment 暂停时保存当前 RecyclerView 的状态。
     *
     * 当 Fragment 即将进入后台，或者被另一个 Fragment 覆盖时，会调用 onPause()。
     * 在这里，我们使用 layoutManager.onSaveInstanceState() 方法获取 RecyclerView 当前的滚动状态和位置，
     * 并将其保存在 recyclerViewState 变量中。
     *
     * 这是为了确保在 Fragment 恢复时，列表能够回到暂停前的滚动位置，提升用户体验。
     */
    @Override
    public void onPause() {
        super.onPause();
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // 获取 RecyclerView 当前的滚动状态和位置
            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        
        // 缓存当前数据状态
        if (adapter != null && !adapter.getFeedItems().isEmpty()) {
            // Only a non-empty list is cached. When the list is empty, the cache stays as the last
            // tab switch, refresh or post left it.
            cachedFeedItems = new ArrayList<>(adapter.getFeedItems());
            cachedTabType = currentTabType;
            cachedPage = currentPage;
            cachedHasMoreData = hasMoreData;
            isDataCached = true;
        }
    }

    private void setDark() {
        UIUtils.setDark(this,false);
    }

    @Override
    public void onResume() {
        // Push registration runs on each resume before the saved scroll state is put back.
        super.onResume();

        // 在Fragment获得焦点时注册推送并上报推送ID
        initAndRegisterMixPush(requireContext());
        checkAndReportJPushId();

        if (recyclerView != null && recyclerView.getLayoutManager() != null && recyclerViewState != null) {
            // The saved scroll state stays set after this restore, so the next successful load in
            // loadFeedData restores it once more and then clears it.
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
        
        // 布局完成后再设置状态栏样式
        if (getView() != null) {
            getView().post(() -> setDark());
        }
    }

    /**
     * 处理图片点击事件
     */
    @Override
    public void onImageClick(FeedItem feedItem, int position) {
        // Video posts open the full-screen video destination with the post's fields as arguments.
        // Other posts open the media browser dialog over this fragment.
        if (getActivity() != null) {
            // 如果feedItem有视频，则跳转到DouyinFragment
            if (feedItem.hasVideo()) {
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                Bundle args = new Bundle();
                args.putString("aid", feedItem.getAid());
                args.putString("videoUrl", feedItem.getVideoUrl());
                args.putString("videoPic", feedItem.getVideoPic());
                args.putInt("videoTime", feedItem.getVideoTime());
                args.putString("username", feedItem.getUsername());
                args.putString("avatarUrl", feedItem.getAvatarUrl());
                args.putString("content", feedItem.getContent());
                args.putInt("likeCount", feedItem.getLikeCount());
                args.putInt("commentCount", feedItem.getCommentCount());
                args.putInt("favoriteCount", feedItem.getFavoriteCount());
                args.putInt("shareCount", feedItem.getShareCount());
                args.putString("nid", feedItem.getNid());
                navController.navigate(R.id.navigation_douyin, args);
            } else {
                // 如果feedItem没有视频，则显示图片浏览
                List<MediaItem> mediaItems = new ArrayList<>();
                // One MediaItem is built for each large image URL, each carrying the post's
                // author, counts and like and favorite state. A post without large images gives an
                // empty list.
                for (String url : feedItem.getBigImageUrls()) {
                    MediaItem mediaItem = new MediaItem(
                        url, 
                        "image", 
                        feedItem.getUsername(), 
                        feedItem.getAvatarUrl(), 
                        feedItem.getContent(), 
                        feedItem.getLikeCount(), 
                        feedItem.getCommentCount(), 
                        feedItem.getNid()
                    );
                    mediaItem.setFavoriteCount(feedItem.getFavoriteCount());
                    mediaItem.setFavorited(feedItem.isFavorited());
                    mediaItem.setLiked(feedItem.isLiked());
                    mediaItem.setIsGz(feedItem.getIsGz());
                    // 设置aid字段
                    mediaItem.setAid(feedItem.getAid());
                    mediaItems.add(mediaItem);
                }
                MediaBrowserDialogFragment dialogFragment = new MediaBrowserDialogFragment();
                Bundle args = new Bundle();
                args.putParcelableArrayList("mediaItems", new ArrayList<>(mediaItems));
                // The position received from the adapter callback is passed through unchanged as
                // the browser's start index.
                args.putInt("initialPosition", position);
                dialogFragment.setArguments(args);
                
                dialogFragment.show(getChildFragmentManager(), "MediaBrowserDialog");
            }
        }
    }



    /**
     * 处理用户昵称点击事件
     * @param feedItem 被点击的FeedItem对象
     */
    @Override
    public void onNicknameClick(FeedItem feedItem) {
        // 显示空间Fragment
        SpaceFragment spaceFragment = SpaceFragment.newInstance(feedItem.getNid());
        // Both the nickname and the avatar open the same profile dialog, keyed by the post's nid.
        spaceFragment.show(getChildFragmentManager(), "SpaceFragment");
    }

    /**
     * 处理用户头像点击事件
     * @param feedItem 被点击的FeedItem对象
     */
    @Override
    public void onAvatarClick(FeedItem feedItem) {
        // 显示空间Fragment
        SpaceFragment spaceFragment = SpaceFragment.newInstance(feedItem.getNid());
        spaceFragment.show(getChildFragmentManager(), "SpaceFragment");
    }
    
    @Override
    public void onCommentClick(FeedItem feedItem) {
        if (getActivity() != null) {
            // Only the post's aid is passed, so the comments screen loads everything else itself.
            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            Bundle args = new Bundle();
            args.putString("aid", feedItem.getAid());
            navController.navigate(R.id.navigation_comments, args);
        }
    }

    /**
     * 处理收藏按钮点击
     * @param feedItem 动态项目
     * @param position 位置
     */
    @Override
    public void onFavoriteClick(FeedItem feedItem, int position) {
        // The current favorite flag is sent so the helper can decide whether to add or remove the
        // favorite. On failure the row is left as it was.
        InteractionHelper.handleFavoriteClick(getContext(), feedItem.getAid(), feedItem.getIsFav(), new InteractionHelper.FavoriteStatusListener() {
            @Override
            public void onFavoriteStatusChanged(boolean success, String message, boolean isFavorited) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // The row is only changed when the helper reports success, and the
                        // isFavorited value it returns decides the new state.
                        if (success) {
                            List<FeedItem> currentItems = adapter.getFeedItems();
                            if (position >= 0 && position < currentItems.size()) {
                                FeedItem item = currentItems.get(position);
                                
                                // 更新收藏状态
                                item.setIsFav(isFavorited ? "1" : "0");
                                
                                // 更新收藏数量
                                int favoriteCount = item.getFavoriteCount();
                                if (isFavorited) {
                                    favoriteCount++;
                                } else {
                                    // The count is stored back as a string. For example, "3"
                                    // becomes "4" after favoriting and "2" after unfavoriting, and
                                    // "0" stays "0" when unfavorited.
                                    favoriteCount = Math.max(0, favoriteCount - 1);
                                }

                                item.setFavs(String.valueOf(favoriteCount));
                                
                                // 使用有效载荷更新单个项目
                                adapter.notifyItemChanged(position, "favorite_update");
                                
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 设置删除按钮点击监听器
     */
    @Override
    public void onDeleteClick(FeedItem feedItem, int position) {
        // 显示确认对话框
        new AlertDialog.Builder(getContext())
                .setTitle("确认删除")
                .setMessage("您确定要删除这条动态吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // The token is read when the user confirms, not when the dialog opens.
                    String token = getAccessToken();
                    if (token == null || token.isEmpty()) {
                        Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Uses the same "dynamic" endpoint as the feed, with act "del" and the post's
                    // aid. The callbacks may run off the main thread, so all UI work is posted to
                    // it.
                    Forest.post(ApiConfig.getApiUrl("dynamic"))
                            .addHeader("Accept", "application/json")
                            .addHeader("Connection", "keep-alive")
                            .addBody("act", "del")
                            .addBody("aid", feedItem.getAid())
                            .addBody("access_token", token)
                            .async()
                            .onSuccess((data, request, response) -> {
                                try {
                                    // 解析最外层JSON
                                    JSONObject outerJson = new JSONObject(data.toString());
                                    // The reply has the same layout as the feed reply: the outer
                                    // JSON holds an encrypted "data" string, which decrypts to
                                    // JSON with a numeric "success" field.
                                    String encryptedData = outerJson.getString("data");

                                    // 解密内层数据
                                    String jsonData = AESDecryption.safeDecrypt(encryptedData);
                                    
                                    // 解析解密后的JSON
                                    JSONObject responseJson = new JSONObject(jsonData);
                                    int success = responseJson.getInt("success");
                                    
                                    if (success == 1) {
                                        // 删除成功，显示提示消息
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                                                
                                                // 从列表中移除该项目
                                                List<FeedItem> currentItems = adapter.getFeedItems();
                                                // The row is found again by aid, since the list may
                                                // have changed since the tap.
                                                int index = -1;
                                                for (int i = 0; i < currentItems.size() && index < 0; i++) {
                                                    if (feedItem.getAid().equals(currentItems.get(i).getAid())) {
                                                        index = i;
                                                    }
                                                }
                                                if (index >= 0) {
                                                    currentItems.remove(index);
                                                    adapter.notifyItemRemoved(index);
                                                    // After the removal, rows from index onward are
                                                    // rebound so that their click callbacks report the
                                                    // new positions.
                                                    adapter.notifyItemRangeChanged(index, currentItems.size());
                                                }
                                            });
                                        }
                                    } else {
                                        // 删除失败
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                // The server's "msg" is shown when present,
                                                // otherwise a generic unknown-error text.
                                                Toast.makeText(getContext(), "删除失败: " + 
                                                    responseJson.optString("msg", "未知错误"), Toast.LENGTH_SHORT).show();
                                            });
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A reply that cannot be parsed, or has no "data" or
                                    // "success", is reported as a failed delete, and the row stays
                                    // in the list.
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            Toast.makeText(getContext(), "删除失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                        });
                                    }
                                }
                            })
                            .onError((forestException, request, response) -> {
                                // Transport errors leave the list unchanged and only show a toast.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        Toast.makeText(getContext(), "删除失败，网络错误", Toast.LENGTH_SHORT).show();
                                    });
                                }
                            })
                            .execute();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Called by PostFragment after a post is published. It resets paging and the static cache,
     * then reloads page 1 of the current tab so the new post can appear.
     */
    @Override
    public void onPostSuccess() {
        // 发送成功后刷新动态列表
        currentPage = 1;
        hasMoreData = true;
        // 清除缓存，强制重新加载
        isDataCached = false;
        cachedFeedItems.clear();
        loadFeedData(1, true, currentTabType.equals("follow") ? "list_gz" : "list",currentTabType.equals("local") ? "1" : "0");
    }

    /**
     * 加载动态数据
     * @param page 页码
     * @param isRefresh 是否为刷新操作
     * @param act 操作类型
     * @param local 是否同城（"1"=同城）
     */
    private void loadFeedData(int page, boolean isRefresh, String act, String local) {
        // Only one next-page load runs at a time. A refresh from a tab click, pull-to-refresh or
        // onPostSuccess replaces any load in flight, whose response is then ignored.
        if (isLoading && !isRefresh) return;
        // Refreshes also set this flag, so the scroll listener does not request page 2 while page
        // 1 is still loading.
        isLoading = true;
        // Captured as final so each callback can tell whether a newer call has started since this
        // one.
        final int generation = ++loadGeneration;


        // Read once per request. Both the request and the logged-in check that masks isLike, isFav
        // and isGz use this value.
        String token = getAccessToken();
        
        // 准备请求参数
        Map<String, Object> params = new HashMap<>();
        params.put("act", act);
        params.put("local", local); // 1=同城
        params.put("cc", "0");
        params.put("access_token", token);
        // The page number is sent as a string, like the other parameters.
        params.put("page", String.valueOf(page));

        // 请求动态列表数据
        NetworkUtils.loadDataWithCache(requireContext(), ApiConfig.getApiUrl("dynamic"), 
                params, String.class, new NetworkUtils.CacheCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // A stale response returns before the try block, so its finally never
                        // runs, and isLoading and the spinner are left to the newer load that owns
                        // them.
                        if (generation != loadGeneration) return;
                        try {
                            // 解析最外层JSON
                            String jsonString = data.toString();
                            // The outer JSON holds an encrypted "data" string, which is decrypted
                            // and parsed again to get the "success" flag and the item array.
                            JSONObject outerJson = new JSONObject(jsonString);
                            String encryptedData = outerJson.getString("data");

                            // 解密数据
                            String jsonData = AESDecryption.safeDecrypt(encryptedData);
                            
                            // 解析解密后的JSON
                            JSONObject responseJson = new JSONObject(jsonData);
                            int success = responseJson.getInt("success");
                            // An unsuccessful reply, or one without "data", ends paging. The
                            // finally block still runs after the return, so isLoading and the
                            // refresh spinner are reset.
                            if (success != 1 || !responseJson.has("data")) {
                                hasMoreData = false;
                                // The empty state is shown only for page 1. An empty later page
                                // just stops further paging and leaves the rows already shown.
                                if (page == 1) {
                                    // 第一页就没有数据，显示空状态
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            // A non-refresh page-1 load keeps the current rows
                                            // under the empty state, while a refresh clears them.
                                            if (isRefresh) {
                                                adapter.setFeedItems(new ArrayList<>());
                                            }
                                            showEmptyState();
                                        });
                                    }
                                }
                                return;
                            }

                            JSONArray items = responseJson.getJSONArray("data");
                            // A successful reply with an empty array is handled the same way as a
                            // failed one: paging ends, and page 1 shows the empty state.
                            if (items.length() == 0) {
                                hasMoreData = false;
                                if (page == 1) {
                                    // 第一页就没有数据，显示空状态
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            if (isRefresh) {
                                                adapter.setFeedItems(new ArrayList<>());
                                            }
                                            showEmptyState();
                                        });
                                    }
                                }
                                return;
                            }

                            // The page is advanced before parsing, so a non-empty page counts as
                            // loaded even if every row is later skipped for lacking a nickname.
                            currentPage = page;

                            List<FeedItem> newFeedItems = new ArrayList<>();

                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);

                                // 解析图片数组
                                List<String> imageUrls = new ArrayList<>();
                                List<String> bigImageUrls = new ArrayList<>();
                                // Thumbnail and large image lists are filled separately, and a
                                // missing or null array leaves the list empty.
                                if (item.has("pics") && !item.isNull("pics")) {
                                    JSONArray pics = item.getJSONArray("pics");
                                    for (int j = 0; j < pics.length(); j++) {
                                        imageUrls.add(pics.getString(j));
                                    }
                                }
                                if (item.has("pics_big") && !item.isNull("pics_big")) {
                                    JSONArray picsBig = item.getJSONArray("pics_big");
                                    for (int j = 0; j < picsBig.length(); j++) {
                                        bigImageUrls.add(picsBig.getString(j));
                                    }
                                }

                                // 没有token 不处理点赞，收藏
                                boolean isLogged = token != null && !token.isEmpty();

                                // 排除用户信息不全的数据
                                if(!item.optString("nickname", "").equals("")){
                                    // Rows without a nickname are skipped. video_time is parsed
                                    // only when present, non-null and non-empty, and is 0
                                    // otherwise. When logged out, isLike, isFav and isGz are
                                    // forced to "0" whatever the server sent.
                                    FeedItem feedItem = new FeedItem(
                                            item.optString("nickname", ""),
                                            item.optString("avatar"),
                                            item.optString("inputtime"),
                                            item.optString("content"),
                                            imageUrls,
                                            bigImageUrls,
                                            item.optInt("likes"),
                                            item.optInt("pl_total"),
                                            item.optString("videos"),
                                            item.optString("video_pic"),
                                            item.has("video_time")&&
                                            !item.isNull("video_time")&&
                                            !item.getString("video_time").isEmpty()
                                            ?parseVideoTime(item.getString("video_time"))
                                            :0,
                                            item.optString("aid"),
                                            item.optString("nid"),
                                            isLogged ? item.optString("isLike", "0") : "0",
                                            isLogged ? item.optString("isFav", "0") : "0",
                                            item.optString("favs", "0"),
                                            isLogged ? item.optString("isGz", "0") : "0",
                                            item.optInt("shares")
                                    );
                                    newFeedItems.add(feedItem);
                                }

                            }

                            // The rows are built on the callback thread and handed to the main
                            // thread only for the adapter update.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // Checked again on the main thread because a refresh may have
                                    // started between parsing and this runnable running.
                                    if (generation != loadGeneration) return;
                                    // 数据加载成功，隐藏空状态
                                    hideEmptyState();
                                    
                                    if (isRefresh) {
                                        // A refresh replaces the list. It restores a scroll state
                                        // saved in onPause if there is one, otherwise it jumps to
                                        // the top.
                                        adapter.setFeedItems(newFeedItems);
                                        if (recyclerViewState != null) {
                                            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                                            recyclerViewState = null;
                                        } else {
                                            recyclerView.scrollToPosition(0);
                                        }
                                    } else {
                                        // Appending builds a new list from the current rows plus
                                        // the new page and hands that to the adapter.
                                        List<FeedItem> allItems = new ArrayList<>(adapter.getFeedItems());
                                        allItems.addAll(newFeedItems);
                                        adapter.setFeedItems(allItems);
                                        if (recyclerViewState != null) {
                                            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                                            recyclerViewState = null;
                                        }
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            // A malformed reply is only printed. The finally block still clears
                            // isLoading and the spinner, and currentPage and hasMoreData keep
                            // whatever values were set before the error.
                            e.printStackTrace();

                        } finally {
                            // Runs for every non-stale success path, early returns included, so a
                            // parsed reply always releases the loading flag.
                            isLoading = false;
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Stale errors are ignored just like stale successes, so an old failure
                        // cannot stop the spinner or clear isLoading for a newer load.
                        if (generation != loadGeneration) return;
                        isLoading = false;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                // 隐藏下拉刷新动画
                                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                // The message from NetworkUtils is shown as is. currentPage and
                                // hasMoreData are unchanged, so scrolling can request the same
                                // page again.
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
    }

    /**
     * 解析视频时间
     */
    private int parseVideoTime(String videoTime) {
        try {

            // Accepts "m:ss" or a plain number of seconds. For example, "2:05" gives 2 × 60 + 5 =
            // 125 and "90" gives 90. "1:02:03" has three parts, falls through to parsing the whole
            // string, and ends up as 0.
            if (videoTime.contains(":")) {
                String[] parts = videoTime.split(":");
                if (parts.length == 2) {

                    return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
                }
            }

            // 如果不包含冒号，尝试直接解析为数字
            return Integer.parseInt(videoTime);

        } catch (NumberFormatException e) {

            // Any text that is not a number gives 0, which is the same value used for a missing
            // video_time.
            return 0;
        }
    }

    /**
     * 显示空状态
     */
    private void showEmptyState() {
        // The text depends on the tab that is current when this runs, and any unknown tab type
        // gets the recommend text.
        if (emptyStateLayout != null && emptyStateText != null) {
            // 根据当前标签设置不同的空状态文本
            String emptyText;
            switch (currentTabType) {
                case "follow":
                    emptyText = "关注暂无动态";
                    break;
                case "local":
                    emptyText = "同城暂无动态";
                    break;
                case "recommend":
                default:
                    emptyText = "暂无动态";
                    break;
            }
            
            emptyStateText.setText(emptyText);
            emptyStateLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏空状态
     */
    private void hideEmptyState() {
        // Called on every successful non-empty load, so the empty state never stays over newly
        // loaded rows.
        if (emptyStateLayout != null) {
            emptyStateLayout.setVisibility(View.GONE);
        }
    }

    // 处理向左滑动
    private void handleSwipeLeft() {
        // 如果当前在关注页面，向左滑动切换到推荐页面
        if (currentTabType.equals("follow") && tabRecommend != null) {
            // The mirror of handleSwipeRight: a left swipe moves one tab to the right, and a swipe
            // while already on local does nothing.
            tabRecommend.performClick();
        }
        // 如果当前在推荐页面，向左滑动切换到同城页面
        else if (currentTabType.equals("recommend") && tabLocal != null) {
            tabLocal.performClick();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void checkAndReportJPushId() {
        try {
            getAccessToken().isEmpty();
        } catch (Exception e) {
            Log.e(TAG, "检查或上报极光推送ID失败", e);
        }
    }
}
