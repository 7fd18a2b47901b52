/*
 * Shows a full-screen vertical pager of short videos and a slide-up comment panel for the video on
 * screen. The list either starts from a single video passed in the arguments or loads from the
 * "dynamic" endpoint page by page, with more pages preloaded as the user nears the end. Follow,
 * like and favorite state belongs to whichever page is current: it lives in shared fields that are
 * refreshed from a "show" request on every page change and then applied to that page's views.
 * Every network call goes through asynchronous Forest posts, and each callback returns to the UI
 * thread before it touches views. The comment input switches between a collapsed and an expanded
 * layout through InputLayoutManager callbacks, and replies and emojis feed into the expanded
 * field.
 */
package com.callalix.app.ui.douyin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.dtflys.forest.Forest;
import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.ui.base.FullScreenFragment;
import com.callalix.app.ui.member.SpaceFragment;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.ui.callalix.CommentsAdapter;
import com.callalix.app.ui.callalix.InputLayoutManager;
import com.callalix.app.ui.callalix.adapter.EmojiGridAdapter;
import com.callalix.app.ui.callalix.model.CommentItem;
import com.callalix.app.ui.callalix.widget.EmojiEditText;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.ShareUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page state (douyinItems, currentPage, isLoading, hasMoreData) and the status of the video on
 * screen (toNid, isGz, isLike, isFav) are shared by the pager callbacks, the click handlers and
 * the network callbacks. Each of these reads or writes them for the pager's current item.
 */
public class DouyinFragment extends FullScreenFragment {
    private ViewPager2 viewPagerVertical;
    private DouyinPageAdapter pageAdapter;
    private List<DouyinItem> douyinItems = new ArrayList<>();
    /**
     * Holds the last list page that returned items. It starts at 1 for a normal launch, is set to
     * 0 when a video comes in through the arguments, and the next load always asks for currentPage
     * + 1.
     */
    private int currentPage = 1;
    /**
     * Set before each list request and cleared when it finishes, so onPageSelected can fire many
     * times without stacking up requests for the same page.
     */
    private boolean isLoading = false;
    /**
     * Becomes false the first time a list page comes back with an empty array. After that, the
     * preload check in onPageSelected stops asking for more pages.
     */
    private boolean hasMoreData = true;
    /**
     * The aid from the arguments. The status, like, favorite and share calls use it only when the
     * current page's item has no aid of its own, or when the position is out of range.
     */
    private String aid;
    /**
     * Cleared on every page change. followUser treats an empty value as "not known yet" and waits
     * for tz_Info to fill it in.
     */
    private String toNid="";  // 用户的nid，由服务端返回
    private String targetUsername = null; // 用户名
    /**
     * One value for the page on screen, not for each item. It is compared with "1" and refreshed
     * by tz_Info after each page change.
     */
    private String isGz = "0"; // 0-未关注，1-已关注
    // 视频状态相关
    private String isLike = "0";   // 是否已点赞，0-未点赞，1-已点赞
    /**
     * Toggled locally by favoriteVideo in the same way as isLike, and also drives the 0.8 or 1.0
     * scale of the favorite icon.
     */
    private String isFav = "0";    // 是否已收藏，0-未收藏，1-已收藏
    
    // 评论面板相关
    private View commentListPanel;
    private View commentPanelOverlay;
    private RecyclerView commentsRecyclerView;
    private ImageButton closeCommentPanelButton;
    private TextView emptyCommentsText;
    private OnFollowClickListener followClickListener;
    private View inputContainer;
    private View layoutInputCollapsed;
    private View layoutInputExpanded;
    /**
     * Becomes visible over the comment panel only while the input is expanded and the panel is
     * showing, so a tap outside the input collapses it.
     */
    private View commentInputOverlay; // 透明浮层容器，用于拦截面板事件
    /**
     * Created in onViewCreated with the expanded layout. Its onExpand and onCollapse callbacks
     * drive expandInputLayout and collapseInputLayout.
     */
    private InputLayoutManager inputLayoutManager; // 输入框布局管理器
    
    private EmojiEditText etCommentCollapsed;
    private EmojiEditText etCommentExpanded;
    private ImageButton btnEmojiExpanded;
    private RecyclerView recyclerViewEmojis;
    
    private CommentsAdapter commentsAdapter;
    /**
     * A flat list in which each top-level comment is followed by its replies. It is replaced as a
     * whole by loadComments, and likeComment indexes it with the positions the adapter reports.
     */
    private List<CommentItem> comments = new ArrayList<>();
    
    // 评论回复状态
    private String replyToCid = null;
    /**
     * Set together with replyToCid by replyToComment and cleared together with it by
     * clearReplyState whenever the input collapses.
     */
    private String replyToNid = null;
    
    // 原始视频高度百分比
    private float originalHeightPercent = 0;
    
    // 滑动相关变量
    private float touchStartY = 0;
    /**
     * The starting point of a touch on the comment list, recorded only while the list is scrolled
     * to its top, and used to measure the drag that closes the panel.
     */
    private float touchStartX = 0;
    /**
     * The minimum downward travel, in pixels, at lift-off. It must also be larger than the
     * sideways travel before the panel closes.
     */
    private static final float SWIPE_THRESHOLD = 100; // 滑动阈值，单位像素

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them, and all
     * input arrives through getArguments().
     */
    public DouyinFragment() {
        // Required empty public constructor
    }
    
    /**
     * Reads the token saved under "user_info". It returns an empty string when the fragment is
     * detached or no token is stored, and every request still sends it.
     */
    private String getAccessToken() {
        if (getContext() != null) {
            SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            return prefs.getString("access_token", "");
        }
        return "";
    }
    
    /**
     * Reads the "username" and "aid" arguments before inflating. targetUsername later lets a
     * refresh load jump to the first matching author's video.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 获取传递的用户名参数
        if (getArguments() != null && getArguments().containsKey("username")) {
            this.targetUsername = getArguments().getString("username");
        }
        // Null when there are no arguments or no "aid" key, in which case the per-video calls
        // depend entirely on the items' own aids.
        aid = getArguments() != null ? getArguments().getString("aid") : null;
        return inflater.inflate(R.layout.fragment_douyin, container, false);
    }
    /**
     * Fetches follow, like and favorite status and the author's nid for the video on the current
     * page, falling back to the argument aid. The response's "data" is an encrypted string whose
     * decrypted JSON holds data.info. The fields are written and applied to the views on the UI
     * thread, and only while the requested page is still current. A missing key is logged and
     * leaves the previous values.
     */
    private void tz_Info(){
        String currentAid = aid;
        // The position is captured now so the UI-thread callback can compare it with the page on
        // screen when the response arrives.
        int currentPosition = viewPagerVertical != null ? viewPagerVertical.getCurrentItem() : 0;
        
        // The item's aid wins over the argument aid, but only if it is non-empty and the position
        // is inside the list.
        if (currentPosition >= 0 && currentPosition < douyinItems.size()) {
            String videoAid = douyinItems.get(currentPosition).getAid();
            if (videoAid != null && !videoAid.isEmpty()) {
                currentAid = videoAid;
            }
        }
        
        if (currentAid == null || currentAid.isEmpty()) {
            Log.e("DouyinFragment", "无法获取当前视频的aid");
            return;
        }
        
        String accessToken = getAccessToken();
        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addBody("act", "show")
                .addBody("aid", currentAid)
                .addBody("access_token", accessToken)
                .async().<String>onSuccess((data, request, response) -> {
                    try {
                        // Each of these getString and getJSONObject calls throws JSONException on
                        // a missing key, which drops the whole update into the catch below.
                        JSONObject responseJson = new JSONObject(data.toString());
                        String encryptedData = responseJson.getString("data");
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject json = new JSONObject(decryptedData);
                        JSONObject info = json.getJSONObject("data").getJSONObject("info");
                        
                        String newIsGz = info.getString("isGz");
                        String newToNid = info.getString("nid");
                        String newIsLike = info.getString("isLike");
                        String newIsFav = info.getString("isFav");
                        
                        // 更新UI显示
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                // For example, the request goes out for page 2 but the user has
                                // swiped to page 3 before the reply arrives. Page 3's view then
                                // keeps its state until its own tz_Info answers.
                                if (viewPagerVertical != null && viewPagerVertical.getCurrentItem() != currentPosition) {
                                    return;
                                }
                                // All four fields are written only here on the UI thread, so the
                                // click handlers that read them on the UI thread see one
                                // consistent set.
                                isGz = newIsGz;
                                toNid = newToNid;
                                isLike = newIsLike;
                                isFav = newIsFav;
                                updateUi();
                            });
                        }
                    } catch (JSONException e) {
                        Log.e("DouyinFragment", "解析视频状态数据失败: " + e.getMessage());
                    }
                })
                .onError((e, request, response) -> {
                    Log.e("DouyinFragment", "获取视频状态失败: " + e.getMessage());
                })
                .execute();
    }
    
    /**
     * Redraws the follow, like and favorite icons of the current page from the shared status
     * fields. If that page's holder is not laid out, nothing changes, and any exception is logged
     * and dropped.
     */
    private void updateUi() {
        if (viewPagerVertical != null && pageAdapter != null) {
            try {
                int currentPosition = viewPagerVertical.getCurrentItem();
                
                // A ViewPager2 keeps its pages in an internal RecyclerView, which is its first
                // child. That is how the current page's ViewHolder is found by adapter position.
                RecyclerView recyclerView = (RecyclerView)viewPagerVertical.getChildAt(0);
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
                
                if (viewHolder != null && viewHolder.itemView != null) {
                    ImageView followButton = viewHolder.itemView.findViewById(R.id.followButton);
                    // The follow button is hidden once isGz is "1" and shown for any other value.
                    if (followButton != null && isGz.equals("1")) {
                        followButton.setVisibility(View.GONE);
                    } else {
                        followButton.setVisibility(View.VISIBLE);
                    }
                    
                    ImageView likeButton = viewHolder.itemView.findViewById(R.id.likeButton);
                    if (likeButton != null && isLike.equals("1")) {
                        likeButton.setImageResource(R.drawable.ic_like_on);
                    } else {
                        likeButton.setImageResource(R.drawable.ic_love);
                    }
                    
                    ImageView favoriteButton = viewHolder.itemView.findViewById(R.id.favoriteButton);
                    if (favoriteButton != null && isFav.equals("1")) {
                        favoriteButton.setImageResource(R.drawable.ic_fav_on);
                        // The filled favorite icon is drawn at 80% scale and the outline at full
                        // scale, the same pair favoriteVideo applies when it toggles.
                        favoriteButton.setScaleX(0.8f);
                        favoriteButton.setScaleY(0.8f);
                    } else {
                        favoriteButton.setImageResource(R.drawable.ic_star_favorite_white);
                        favoriteButton.setScaleX(1.0f);
                        favoriteButton.setScaleY(1.0f);
                    }
                }
            } catch (Exception e) {
                Log.e("DouyinFragment", "更新UI时出错: " + e.getMessage());
            }
        }
    }
    
    /**
     * Bumps the current item's share count locally, then hands the aid to ShareUtils.shareDynamic.
     * No share request of its own is sent here.
     */
    private void shareVideo() {
        String currentAid = aid;
        int currentPosition = viewPagerVertical != null ? viewPagerVertical.getCurrentItem() : 0;
        
        if (currentPosition >= 0 && currentPosition < douyinItems.size()) {
            DouyinItem currentItem = douyinItems.get(currentPosition);
            String videoAid = currentItem.getAid();
            if (videoAid != null && !videoAid.isEmpty()) {
                currentAid = videoAid;
            }
            
            // The count rises by one before sharing starts. For example, 7 becomes 8 whatever the
            // share sheet then does.
            currentItem.setShareCount(currentItem.getShareCount() + 1);
            
            RecyclerView recyclerView = (RecyclerView)viewPagerVertical.getChildAt(0);
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
            if (viewHolder != null && viewHolder.itemView != null) {
                TextView shareCountText = viewHolder.itemView.findViewById(R.id.shareCountText);
                if (shareCountText != null) {
                    shareCountText.setText(String.valueOf(currentItem.getShareCount()));
                }
            } else {
                pageAdapter.notifyItemChanged(currentPosition);
            }
        }
        
        if (currentAid != null && !currentAid.isEmpty()) {
            ShareUtils.shareDynamic(getContext(), currentAid);
        } else {
            Log.e("DouyinFragment", "无法分享视频，aid为空");
        }
    }
    
    /**
     * Follows the current video's author with the "guanzhu" act, using the toNid that tz_Info
     * filled in. The username argument is passed along to later retries.
     */
    private void followUser(String username) {
        String accessToken = getAccessToken();
        
        // When toNid is still empty, tz_Info is started and this method runs again 500 ms later.
        // That repeats every 500 ms until a nid arrives or the activity is gone.
        if (toNid == null || toNid.isEmpty()) {
            Log.e("DouyinFragment", "无法关注用户，to_nid为空");
            tz_Info();
            if (getActivity() != null) {
                getActivity().getWindow().getDecorView().postDelayed(() -> {
                    followUser(username);
                }, 500);
            }
            return;
        }
        
        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addBody("act", "guanzhu")
                .addBody("to_nid", toNid)
                .addBody("access_token", accessToken)
                .async().<String>onSuccess((data, request, response) -> {
                    // Any success callback marks the author as followed without reading the body.
                    // The flag is set off the UI thread, and the redraw happens on it.
                    isGz = "1";
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            updateUi();
                        });
                    }
                })
                .onError((e, request, response) -> {
                    Log.e("DouyinFragment", "关注用户请求失败: " + e.getMessage());
                })
                .execute();
    }
    
    /**
     * Toggles the like of the current video right away in the item and the view, then posts the
     * "like" act for its aid.
     */
    private void likeVideo() {
        String accessToken = getAccessToken();
        String currentAid = aid;
        int currentPosition = viewPagerVertical != null ? viewPagerVertical.getCurrentItem() : 0;
        
        if (currentPosition >= 0 && currentPosition < douyinItems.size()) {
            String videoAid = douyinItems.get(currentPosition).getAid();
            if (videoAid != null && !videoAid.isEmpty()) {
                currentAid = videoAid;
            }
        }
        
        if (currentAid == null || currentAid.isEmpty()) {
            return;
        }
        
        // The state flips by one. For example, with 10 likes and isLike "0", the count becomes 11
        // and isLike "1", and a second tap returns it to 10 and "0".
        if (currentPosition >= 0 && currentPosition < douyinItems.size()) {
            DouyinItem currentItem = douyinItems.get(currentPosition);
            
            RecyclerView recyclerView = (RecyclerView)viewPagerVertical.getChildAt(0);
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
            
            if (viewHolder != null && viewHolder.itemView != null) {
                ImageView likeButton = viewHolder.itemView.findViewById(R.id.likeButton);
                
                if (isLike.equals("1")) {
                    currentItem.setLikeCount(currentItem.getLikeCount() - 1);
                    isLike = "0";
                    if (likeButton != null) {
                        likeButton.setImageResource(R.drawable.ic_love);
                    }
                } else {
                    currentItem.setLikeCount(currentItem.getLikeCount() + 1);
                    isLike = "1";
                    if (likeButton != null) {
                        likeButton.setImageResource(R.drawable.ic_like_on);
                    }
                }
                
                TextView likeCountText = viewHolder.itemView.findViewById(R.id.likeCountText);
                if (likeCountText != null) {
                    likeCountText.setText(String.valueOf(currentItem.getLikeCount()));
                }
            } else {
                if (isLike.equals("1")) {
                    currentItem.setLikeCount(currentItem.getLikeCount() - 1);
                    isLike = "0";
                } else {
                    currentItem.setLikeCount(currentItem.getLikeCount() + 1);
                    isLike = "1";
                }
                pageAdapter.notifyItemChanged(currentPosition);
            }
        }
        
        // The same "like" act is sent for both directions. The success callback is empty and the
        // error callback only logs, so the local toggle stays in place either way.
        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addBody("act", "like")
                .addBody("aid", currentAid)
                .addBody("access_token", accessToken)
                .async().<String>onSuccess((data, request, response) -> {
                })
                .onError((e, request, response) -> {
                    Log.e("DouyinFragment", "点赞视频请求失败: " + e.getMessage());
                })
                .execute();
    }
    
    /**
     * Works like likeVideo, but toggles favoriteCount, isFav and the favorite icon, and posts the
     * "fav" act.
     */
    private void favoriteVideo() {
        String accessToken = getAccessToken();
        String currentAid = aid;
        int currentPosition = viewPagerVertical != null ? viewPagerVertical.getCurrentItem() : 0;
        
        if (currentPosition >= 0 && currentPosition < douyinItems.size()) {
            String videoAid = douyinItems.get(currentPosition).getAid();
            if (videoAid != null && !videoAid.isEmpty()) {
                currentAid = videoAid;
            }
        }
        
        if (currentAid == null || currentAid.isEmpty()) {
            return;
        }
        
        if (currentPosition >= 0 && currentPosition < douyinItems.size()) {
            DouyinItem currentItem = douyinItems.get(currentPosition);
            
            RecyclerView recyclerView = (RecyclerView)viewPagerVertical.getChildAt(0);
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
            
            if (viewHolder != null && viewHolder.itemView != null) {
                ImageView favoriteButton = viewHolder.itemView.findViewById(R.id.favoriteButton);
                
                // Turning a favorite off also restores the icon to full scale. For example, 5
                // favorites with isFav "1" become 4 and "0".
                if (isFav.equals("1")) {
                    currentItem.setFavoriteCount(currentItem.getFavoriteCount() - 1);
                    isFav = "0";
                    if (favoriteButton != null) {
                        favoriteButton.setImageResource(R.drawable.ic_star_favorite_white);
                        favoriteButton.setScaleX(1.0f);
                        favoriteButton.setScaleY(1.0f);
                    }
                } else {
                    currentItem.setFavoriteCount(currentItem.getFavoriteCount() + 1);
                    isFav = "1";
                    if (favoriteButton != null) {
                        favoriteButton.setImageResource(R.drawable.ic_fav_on);
                        favoriteButton.setScaleX(0.8f);
                        favoriteButton.setScaleY(0.8f);
                    }
                }
                
                TextView favoriteCountText = viewHolder.itemView.findViewById(R.id.favoriteCountText);
                if (favoriteCountText != null) {
                    favoriteCountText.setText(String.valueOf(currentItem.getFavoriteCount()));
                }
            } else {
                if (isFav.equals("1")) {
                    currentItem.setFavoriteCount(currentItem.getFavoriteCount() - 1);
                    isFav = "0";
                } else {
                    currentItem.setFavoriteCount(currentItem.getFavoriteCount() + 1);
                    isFav = "1";
                }
                // Data-only toggle for an unbound page, redrawn when the pager binds it again.
                pageAdapter.notifyItemChanged(currentPosition);
            }
        }
        
        // Like the like request, this request's outcome never changes the local state; errors are
        // only logged.
        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addBody("act", "fav")
                .addBody("aid", currentAid)
                .addBody("access_token", accessToken)
                .async().<String>onSuccess((data, request, response) -> {
                })
                .onError((e, request, response) -> {
                    Log.e("DouyinFragment", "收藏视频请求失败: " + e.getMessage());
                })
                .execute();
    }

    /**
     * 打开评论面板
     */
    private void openCommentPanel() {
        // getCurrentAid returns an empty string for an item without an aid, which also stops the
        // panel from opening.
        String currentAid = getCurrentAid();
        
        if (currentAid == null || currentAid.isEmpty()) {
            Toast.makeText(getContext(), "无法获取视频信息", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The comment request is started before the panel is shown, so the panel can appear empty
        // and fill in when the response arrives.
        loadComments(currentAid);
        
        commentPanelOverlay.setVisibility(View.VISIBLE);
        commentListPanel.setVisibility(View.VISIBLE);
        
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewPagerVertical.getLayoutParams();
        if (originalHeightPercent == 0) {
            originalHeightPercent = 1.0f;
        }
        
        // Height 0 with a dimension ratio lets ConstraintLayout size the pager from the ratio and
        // its constraints, now from the parent top down to the panel's top instead of down to the
        // input container.
        layoutParams.height = 0;
        layoutParams.dimensionRatio = "H,1:3";
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToTop = commentListPanel.getId();
        
        viewPagerVertical.setLayoutParams(layoutParams);
        
        // The panel slides from the offset set in onViewCreated or by the last close back to 0
        // over 300 ms.
        commentListPanel.animate()
            .translationY(0)
            .setDuration(300)
            .start();
    }
    
    /**
     * 关闭评论面板
     */
    private void closeCommentPanel() {
        // Slides the panel down by its own height first. Hiding the views and putting the pager
        // back under the input container happen only at the end of the animation, so the pager
        // stays above the panel while it moves.
        commentListPanel.animate()
            .translationY(commentListPanel.getHeight())
            .setDuration(300)
            .withEndAction(() -> {
                commentListPanel.setVisibility(View.GONE);
                commentPanelOverlay.setVisibility(View.GONE);
                commentInputOverlay.setVisibility(View.GONE);
                
                if (inputLayoutManager != null && inputLayoutManager.isInputExpanded()) {
                    // An expanded input is collapsed here as well, which also clears any pending
                    // reply target through collapseInputLayout.
                    inputLayoutManager.collapseInput();
                }
                
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewPagerVertical.getLayoutParams();
                // The ratio is removed, so the pager fills the space from the parent top down to
                // the input container again.
                layoutParams.height = 0;
                layoutParams.dimensionRatio = null;
                layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.bottomToTop = R.id.input_container;
                
                viewPagerVertical.setLayoutParams(layoutParams);
            })
            .start();
    }
    
    /**
     * 处理评论点赞
     */
    private void likeComment(String cid, int position) {
        // Toggles a comment's like right away and sends "like" or "unlike" from the state before
        // the tap. If the request fails, the captured values are put back.
        if (cid == null || cid.isEmpty()) return;
        // A position at or past the end of the flat list, for example one left over from a list
        // that was just replaced, is ignored.
        if (comments == null || position >= comments.size()) return;
        
        CommentItem comment = comments.get(position);
        boolean currentlyLiked = comment.isLiked();
        
        comment.setLiked(!currentlyLiked);
        int currentLikes = comment.getLikes();
        if (currentlyLiked) {
            // The count never drops below zero. For example, a liked comment that shows 0 likes
            // stays at 0 when unliked.
            comment.setLikes(Math.max(0, currentLikes - 1));
        } else {
            comment.setLikes(currentLikes + 1);
        }
        commentsAdapter.notifyItemChanged(position);
        
        String accessToken = getAccessToken();
        String currentAid = getCurrentAid(); // 获取当前视频的aid
        
        // Without an aid, the local toggle stays and no request is sent.
        if (currentAid == null || currentAid.isEmpty()) {
            return;
        }
        
        Forest.post(ApiConfig.getApiUrl("comment"))
                .addBody("act", currentlyLiked ? "unlike" : "like") // 根据当前状态决定是点赞还是取消点赞
                .addBody("access_token", accessToken)
                .addBody("aid", currentAid)  // 添加aid参数
                .addBody("cid", cid)
                .async()
                .onSuccess((data, request, response) -> {
                })
                .onError((e, request, response) -> {
                    // 回滚UI状态
                    getActivity().runOnUiThread(() -> {
                        // Restores the values captured before the toggle, not the comment's
                        // current ones, then redraws that row.
                        comment.setLiked(currentlyLiked);
                        comment.setLikes(currentLikes);
                        commentsAdapter.notifyItemChanged(position);
                        Toast.makeText(getContext(), "操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    });
                })
                .execute();
    }
    
    /**
     * 回复评论
     */
    private void replyToComment(CommentItem comment) {
        // Remembers which comment and user a reply targets, opens the expanded input directly by
        // visibility, and names the user in the hint.
        if (comment == null) return;
        
        // 设置回复状态
        replyToCid = comment.getCid(); // 回复的评论ID
        replyToNid = comment.getNid(); // 被回复用户的nid
        
        // 获取输入布局
        View collapsedLayout = getView().findViewById(R.id.layout_input_collapsed);
        View expandedLayout = getView().findViewById(R.id.layout_input_expanded);
        
        // 隐藏折叠布局，显示展开布局
        collapsedLayout.setVisibility(View.GONE);
        expandedLayout.setVisibility(View.VISIBLE);
        
        // 设置提示文本为回复用户
        etCommentExpanded.setHint("回复 @" + comment.getNickname() + "：");
        
        // 获取焦点并显示键盘
        etCommentExpanded.requestFocus();
        // SHOW_IMPLICIT asks for the keyboard as if the user had focused the field, right after
        // requestFocus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(etCommentExpanded, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    
    /**
     * 导航到用户主页（共享页面）
     */
    private void navigateToUserProfile(String nid) {
        // Returns quietly for a missing nid or a detached fragment. The profile is shown through
        // the activity's support FragmentManager, while page avatars use the child FragmentManager
        // for SpaceFragment.
        if (nid == null || nid.isEmpty() || getActivity() == null) return;
        
        // 使用现有的UserProfileFragment
        UserProfileFragment profileFragment = UserProfileFragment.newInstance(nid);
        
        // 使用show方式显示，这样可以直接在当前页面上显示
        profileFragment.show(getActivity().getSupportFragmentManager(), "UserProfile");
    }
    
    /**
     * 加载评论列表
     */
    private void loadComments(String aid) {
        // Fetches all comments for one aid. The response's "data" is encrypted, and its decrypted
        // JSON holds a "data" array of top-level comments, each of which may carry a "replys"
        // array.
        String accessToken = getAccessToken();
        
        Forest.post(ApiConfig.getApiUrl("dynamic_pl"))
            .addBody("act", "list")
            .addBody("aid", aid)
            .addBody("type", "all")
            .addBody("access_token", accessToken)
            .async().<String>onSuccess((data, request, response) -> {
                try {
                    JSONObject responseJson = new JSONObject(data.toString());
                    String encryptedData = responseJson.getString("data");
                    String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                    JSONObject jsonObject = new JSONObject(decryptedData);
                    
                    List<CommentItem> tempCommentList = new ArrayList<>();
                    
                    // A missing or null "data" key falls through to the empty branch below: the
                    // empty text is shown and the adapter is cleared.
                    if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject commentJson = dataArray.getJSONObject(i);
                            Log.d("DouyinFragment", "评论数据: " + commentJson.toString());
                            
                            CommentItem comment = new CommentItem(
                                commentJson.getString("cid"),
                                commentJson.getString("content"),
                                commentJson.getString("pic"),
                                Integer.parseInt(commentJson.getString("likes")),
                                commentJson.getString("nid"),
                                commentJson.getString("avatar"),
                                commentJson.getString("nickname"),
                                commentJson.getString("area"),
                                commentJson.getString("inputtime")
                            );
                            
                            // Only the exact string "1" counts as liked, and a missing is_like
                            // reads as "0".
                            comment.setLiked("1".equals(commentJson.optString("is_like", "0")));
                            comment.setIsAuthor(commentJson.optString("is_author", "0"));
                            
                            if (commentJson.has("replys")) {
                                JSONArray repliesArray = commentJson.getJSONArray("replys");
                                List<CommentItem> replyList = new ArrayList<>();
                                
                                for (int j = 0; j < repliesArray.length(); j++) {
                                    JSONObject replyJson = repliesArray.getJSONObject(j);
                                    CommentItem reply = new CommentItem(
                                        replyJson.getString("cid"),
                                        replyJson.getString("content"),
                                        replyJson.getString("pic"),
                                        Integer.parseInt(replyJson.getString("likes")),
                                        replyJson.getString("nid"),
                                        replyJson.getString("avatar"),
                                        replyJson.getString("nickname"),
                                        replyJson.getString("area"),
                                        replyJson.getString("inputtime")
                                    );
                                    
                                    reply.setLiked("1".equals(replyJson.optString("is_like", "0")));
                                    // Replies are flagged and linked to their parent's cid, so the
                                    // adapter can tell them apart in the flat list.
                                    reply.setReply(true);
                                    reply.setParentCid(commentJson.getString("cid"));
                                    reply.setIsAuthor(replyJson.optString("is_author", "0"));
                                    
                                    // The optional "to" object names the user a reply answers,
                                    // with its own is_author flag.
                                    if (replyJson.has("to")) {
                                        JSONObject toJson = replyJson.getJSONObject("to");
                                        CommentItem.ToUser toUser = new CommentItem.ToUser(
                                            toJson.getString("nid"),
                                            toJson.getString("nickname"),
                                            toJson.optString("is_author", "0")
                                        );
                                        reply.setTo(toUser);
                                    }
                                    
                                    replyList.add(reply);
                                }
                                comment.setReplys(replyList);
                            }
                            
                            tempCommentList.add(comment);
                            
                            // Flattening puts each parent before its replies. For example, A with
                            // replies a1 and a2 followed by B gives [A, a1, a2, B].
                            if (comment.getReplys() != null && !comment.getReplys().isEmpty()) {
                                tempCommentList.addAll(comment.getReplys());
                            }
                        }
                        
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                // The field and the adapter get the same new list, so the
                                // positions in likeComment match the rows on screen.
                                comments = tempCommentList;
                                commentsAdapter.setComments(tempCommentList);
                                commentsAdapter.notifyDataSetChanged();
                                
                                // The count is written to whichever page is current when the reply
                                // arrives, and it is the flattened size. The example above gives
                                // 4, replies included.
                                int currentPosition = viewPagerVertical.getCurrentItem();
                                if (currentPosition >= 0 && currentPosition < douyinItems.size()) {
                                    DouyinItem currentItem = douyinItems.get(currentPosition);
                                    currentItem.setCommentCount(tempCommentList.size());
                                    
                                    RecyclerView recyclerView = (RecyclerView)viewPagerVertical.getChildAt(0);
                                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
                                    if (viewHolder != null && viewHolder.itemView != null) {
                                        TextView commentCountText = viewHolder.itemView.findViewById(R.id.commentCountText);
                                        if (commentCountText != null) {
                                            commentCountText.setText(String.valueOf(currentItem.getCommentCount()));
                                        }
                                    }
                                }
                                
                                if (emptyCommentsText != null) {
                                    emptyCommentsText.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (emptyCommentsText != null) {
                                    emptyCommentsText.setVisibility(View.VISIBLE);
                                }
                                commentsAdapter.setComments(new ArrayList<>());
                                commentsAdapter.notifyDataSetChanged();
                            });
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response clears both the list and the adapter before the toast
                    // is shown.
                    e.printStackTrace();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            comments = new ArrayList<>();
                            commentsAdapter.setComments(comments);
                            commentsAdapter.notifyDataSetChanged();
                            Toast.makeText(getContext(), "加载评论失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            })
            .onError((e, request, response) -> {
                // A network error leaves the previous comment list in place and only shows a
                // toast.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), "加载评论失败", Toast.LENGTH_SHORT).show();
                    });
                }
            })
            .execute();
    }
    
    /**
     * 获取当前视频的aid
     */
    private String getCurrentAid() {
        // Falls back to the argument aid only when the position is out of range. An in-range item
        // with an empty aid returns that empty value.
        int currentPosition = viewPagerVertical.getCurrentItem();
        if (currentPosition >= 0 && currentPosition < douyinItems.size()) {
            return douyinItems.get(currentPosition).getAid();
        }
        return aid;
    }
    
    /**
     * 切换表情面板显示状态
     */
    private void toggleEmojiPanel() {
        // 如果表情面板当前可见，则隐藏它，否则显示它
        if (recyclerViewEmojis.getVisibility() == View.VISIBLE) {
            recyclerViewEmojis.setVisibility(View.GONE);
            
            // 切换图标为表情图标
            btnEmojiExpanded.setImageResource(R.drawable.ic_emoji);
        } else {
            recyclerViewEmojis.setVisibility(View.VISIBLE);
            
            // 切换图标为键盘图标
            btnEmojiExpanded.setImageResource(R.drawable.ic_keyboard);
        }
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The pager adapter gets follow actions and the followed state through this listener,
        // which reads the shared isGz field of the current page.
        followClickListener = new OnFollowClickListener() {
            @Override
            public void onFollowClick(String username) {
                followUser(username);
            }
            
            @Override
            public boolean isFollowed() {
                return isGz.equals("1");
            }
        };
        
        // The bottom navigation is hidden for this full-screen view and shown again in
        // onDestroyView.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBottomNavVisibility(false);
        }
        
        inputContainer = view.findViewById(R.id.input_container);
        layoutInputCollapsed = view.findViewById(R.id.layout_input_collapsed);
        layoutInputExpanded = view.findViewById(R.id.layout_input_expanded);
        
        // The manager is built with the expanded layout and initialized with the root view, before
        // its state callbacks are attached.
        inputLayoutManager = new InputLayoutManager(layoutInputExpanded);
        inputLayoutManager.init(((ViewGroup) view));
        
        inputLayoutManager.setOnInputStateChangeListener(new InputLayoutManager.OnInputStateChangeListener() {
            @Override
            public void onExpand() {
                expandInputLayout();
            }
            
            @Override
            public void onCollapse() {
                collapseInputLayout();
            }
        });
        
        inputLayoutManager.addExemptView(inputContainer);
        inputLayoutManager.addExemptView(layoutInputCollapsed);
        inputLayoutManager.addExemptView(etCommentCollapsed);
        
        commentListPanel = view.findViewById(R.id.commentListPanel);
        inputLayoutManager.addExemptView(commentListPanel);
        commentPanelOverlay = view.findViewById(R.id.commentPanelOverlay);
        commentsRecyclerView = view.findViewById(R.id.commentsRecyclerView);
        closeCommentPanelButton = view.findViewById(R.id.closeCommentPanelButton);
        emptyCommentsText = view.findViewById(R.id.emptyCommentsText);
        
        commentInputOverlay = view.findViewById(R.id.commentInputOverlay);
        // The overlay starts hidden. It appears only when the input expands while the comment
        // panel is open.
        commentInputOverlay.setVisibility(View.GONE);
        commentInputOverlay.setOnClickListener(v -> {
            if (inputLayoutManager != null && inputLayoutManager.isInputExpanded()) {
                inputLayoutManager.collapseInput();
            }
        });
        
        commentListPanel.setVisibility(View.GONE);
        commentPanelOverlay.setVisibility(View.GONE);
        
        // Posted so it runs after layout, when getHeight is no longer 0. The panel then starts one
        // full height below its place, and the first open animates it up.
        commentListPanel.post(() -> {
            commentListPanel.setTranslationY(commentListPanel.getHeight());
        });
        
        // A tap on the dimmed area closes the panel and collapses an expanded input.
        commentPanelOverlay.setOnClickListener(v -> {
            closeCommentPanel();
            if (inputLayoutManager != null && inputLayoutManager.isInputExpanded()) {
                inputLayoutManager.collapseInput();
            }
        });
        closeCommentPanelButton.setOnClickListener(v -> closeCommentPanel());
        
        commentsAdapter = new CommentsAdapter();
        // Row callbacks map like clicks to likeComment, reply clicks to replyToComment and avatar
        // clicks to the profile dialog.
        commentsAdapter.setDarkTheme(true);
        commentsAdapter.setOnLikeClickListener((cid, position) -> likeComment(cid, position));
        commentsAdapter.setOnReplyClickListener(comment -> replyToComment(comment));
        commentsAdapter.setOnAvatarClickListener(nid -> navigateToUserProfile(nid));
        commentsRecyclerView.setAdapter(commentsAdapter);
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        commentsRecyclerView.setLayoutManager(layoutManager);
        
        commentsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drag-to-close gesture is tracked only while the list cannot scroll further
                // up. Otherwise the list just scrolls.
                if (!commentsRecyclerView.canScrollVertically(-1)) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchStartY = event.getY();
                            touchStartX = event.getX();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float moveY = event.getY();
                            float deltaY = moveY - touchStartY;
                            
                            // A downward drag moves the panel at half speed and consumes the
                            // event. For example, 80 px of finger travel moves the panel 40 px.
                            if (deltaY > 0) {
                                commentListPanel.setTranslationY(deltaY * 0.5f);
                                return true;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            float upDeltaY = event.getY() - touchStartY;
                            float deltaX = event.getX() - touchStartX;
                            
                            // For example, lifting after dy 150 and dx 20 closes the panel.
                            // Lifting after dy 60 animates it back to 0 over 200 ms, and upward
                            // travel leaves it untouched.
                            if (Math.abs(upDeltaY) > Math.abs(deltaX) && upDeltaY > SWIPE_THRESHOLD) {
                                closeCommentPanel();
                                return true;
                            } else {
                                if (upDeltaY > 0) {
                                    commentListPanel.animate()
                                        .translationY(0)
                                        .setDuration(200)
                                        .start();
                                }
                            }
                            break;
                    }
                }
                // Returning false for every other event lets the RecyclerView handle its own touch
                // and scrolling.
                return false;
            }
        });

        viewPagerVertical = view.findViewById(R.id.viewPagerVertical);

        // 恢复初始 videoUrl 作为首页数据
        if (getArguments() != null && getArguments().containsKey("videoUrl")) {
            String videoUrl = getArguments().getString("videoUrl");
            String videoPic = getArguments().getString("videoPic", "");
            int videoTime = getArguments().getInt("videoTime", 0);
            String username = getArguments().getString("username", "");
            String avatarUrl = getArguments().getString("avatarUrl", "");
            String content = getArguments().getString("content", "");
            int likeCount = getArguments().getInt("likeCount", 0);
            int commentCount = getArguments().getInt("commentCount", 0);
            int favoriteCount = getArguments().getInt("favoriteCount", 0);
            String videoAid = getArguments().getString("aid", "");
            int shareCount = getArguments().getInt("shareCount", 0);
            String nidFromArgs = getArguments().getString("nid", "");

            DouyinItem douyinItem = new DouyinItem(
                    username,
                    avatarUrl,
                    "",
                    content,
                    new ArrayList<>(),
                    likeCount,
                    commentCount,
                    favoriteCount,
                    shareCount,
                    videoUrl,
                    videoPic,
                    videoTime,
                    videoAid
            );
            // The author's nid from the arguments is kept on the item so the page can use it
            // before any status request answers.
            douyinItem.setNid(nidFromArgs);
            douyinItems.add(douyinItem);
            // No page of the list is loaded yet; the first load appends page 1.
            currentPage = 0;
        }

        // The adapter gets the follow listener here, and the click listeners below route page
        // actions to this fragment's methods.
        pageAdapter = new DouyinPageAdapter(douyinItems, followClickListener);
        
        pageAdapter.setOnCommentClickListener(() -> openCommentPanel());
        pageAdapter.setLikeClickListener(new DouyinPageAdapter.OnLikeClickListener() {
            @Override
            public void onLikeClick() {
                likeVideo();
            }
        });
        pageAdapter.setFavoriteClickListener(new DouyinPageAdapter.OnFavoriteClickListener() {
            @Override
            public void onFavoriteClick() {
                favoriteVideo();
            }
        });
        pageAdapter.setOnCommentClickListener(() -> openCommentPanel());
        // A tap on the collapsed bar goes through the manager, whose onExpand callback then runs
        // expandInputLayout.
        view.findViewById(R.id.layout_input_collapsed).setOnClickListener(v -> inputLayoutManager.expandInput());
        
        recyclerViewEmojis = view.findViewById(R.id.recyclerView_emojis);
        
        btnEmojiExpanded = view.findViewById(R.id.btn_emoji_expanded);
        etCommentExpanded = view.findViewById(R.id.et_comment_expanded);
        
        if (btnEmojiExpanded != null) {
            btnEmojiExpanded.setOnClickListener(v -> {
                toggleEmojiPanel();
            });
        }
        
        if (recyclerViewEmojis != null) {
            // The emoji grid uses seven columns.
            GridLayoutManager emojiLayoutManager = new GridLayoutManager(getContext(), 7);
            recyclerViewEmojis.setLayoutManager(emojiLayoutManager);
            
            EmojiGridAdapter adapter = new EmojiGridAdapter(getContext());
            recyclerViewEmojis.setAdapter(adapter);
            
            // A chosen emoji goes into the expanded field at the cursor, and the field takes focus
            // back from the grid.
            adapter.setOnEmojiClickListener(emoji -> {
                if (etCommentExpanded != null) {
                    etCommentExpanded.insertEmoji(emoji);
                    etCommentExpanded.requestFocus();
                }
            });
        }
        
        pageAdapter.setShareClickListener(new DouyinPageAdapter.OnShareClickListener() {
            @Override
            public void onShareClick() {
                shareVideo();
            }
        });
        
        // A page avatar opens SpaceFragment for that nid through the child FragmentManager.
        pageAdapter.setAvatarClickListener(nid -> {
            // 显示空间Fragment，传递nid
            SpaceFragment spaceFragment = SpaceFragment.newInstance(nid);
            spaceFragment.show(getChildFragmentManager(), "SpaceFragment");
        });
        
        pageAdapter.setOnCommentClickListener(() -> openCommentPanel());

        viewPagerVertical.setAdapter(pageAdapter);

        // 返回按钮点击事件
        ImageButton btnBack = view.findViewById(R.id.btnBack);
        if (btnBack != null) {
            // Back navigates up the activity's navigation graph from nav_host_fragment.
            btnBack.setOnClickListener(v -> {
                if (getActivity() != null) {
                    Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigateUp();
                }
            });
        }
        // Fetches the status of the first page right away. onPageSelected asks again whenever a
        // page is selected.
        tz_Info();
        // 注册页面滑动回调
        viewPagerVertical.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Selecting a page may load more items, starts the selected video, clears toNid
                // and requests that video's follow, like and favorite status.
                super.onPageSelected(position);        
                // 通过参数直接传入单个视频时，滑到后续页面后加载视频列表
                if (getArguments() != null && getArguments().containsKey("videoUrl")) {
                    if (position >= 1 && douyinItems.size() == 1) { // 只有一个初始项，刚滑动到第二页
                        loadDouyinData(currentPage + 1, false);
                    }
                }
                
                // Preloads once the user is within the last two items. With 10 items, position 8
                // or 9 triggers it. With only a seed item, position 0 already qualifies (0 >= -1),
                // which asks for page currentPage + 1 = 1, and isLoading blocks a second call in
                // the same callback.
                if (!isLoading && hasMoreData && position >= douyinItems.size() - 2) {
                    // 预加载数据 - 当滑动到倒数第二个项目时
                    loadDouyinData(currentPage + 1, false);
                }
                // 准备即将显示的视频（提前加载）
                if (position >= 0 && position < douyinItems.size()) {
                    DouyinItem itemToPrepare = douyinItems.get(position);
                    if (itemToPrepare != null && itemToPrepare.hasVideo()) {
                        // The selected item's video is prepared first, then started by
                        // playVideoAtPosition below.
                        pageAdapter.prepareVideoAtPosition(position);
                    }
                }
                
                // 播放当前页面的视频
                if (pageAdapter != null && position >= 0 && position < douyinItems.size()) {
                    DouyinItem item = douyinItems.get(position);
                    if (item != null && item.hasVideo()) {
                        pageAdapter.playVideoAtPosition(position);
                    }
                }
                // isGz, isLike and isFav keep the previous page's values until this page's tz_Info
                // reply replaces them. Only toNid is cleared, so a follow waits for the right
                // author.
                toNid = "";
                tz_Info();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                
                // 当页面滑动状态变为IDLE时（页面完全停止滑动）
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    // 确保当前页面的视频播放
                    if (pageAdapter != null) {
                        int currentPos = viewPagerVertical.getCurrentItem();
                        if (currentPos >= 0 && currentPos < douyinItems.size()) {
                            DouyinItem item = douyinItems.get(currentPos);
                            if (item != null && !item.getVideoUrl().isEmpty()) {
                                pageAdapter.playVideoAtPosition(currentPos);
                            }
                        }
                    }
                }
            }
        });

        // 如果没有通过URL直接传入视频，则加载第一页数据
        if (getArguments() == null || !getArguments().containsKey("videoUrl")) {
            loadDouyinData(currentPage, true);
        }
    }

    /**
     * 展开输入布局
     */
    private void expandInputLayout() {
        // Swaps to the expanded input and shows the keyboard. When the comment panel is open, the
        // tap-catching overlay goes on top of it.
        layoutInputCollapsed.setVisibility(View.GONE);
        layoutInputExpanded.setVisibility(View.VISIBLE);
        
        if (commentListPanel.getVisibility() == View.VISIBLE) {
            commentInputOverlay.setVisibility(View.VISIBLE);
            // bringToFront raises the overlay above its siblings so it sits over the comment
            // panel.
            commentInputOverlay.bringToFront();
        }
        
        // The emoji grid is closed and its icon reset, so the grid and the keyboard are not shown
        // at the same time.
        if (recyclerViewEmojis != null && recyclerViewEmojis.getVisibility() == View.VISIBLE) {
            recyclerViewEmojis.setVisibility(View.GONE);
            btnEmojiExpanded.setImageResource(R.drawable.ic_emoji);
        }
        
        etCommentExpanded.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(etCommentExpanded, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    /**
     * 折叠输入布局
     */
    private void collapseInputLayout() {
        // Restores the collapsed bar, removes the overlay, closes the emoji grid and drops any
        // reply target.
        layoutInputExpanded.setVisibility(View.GONE);
        layoutInputCollapsed.setVisibility(View.VISIBLE);
        
        commentInputOverlay.setVisibility(View.GONE);
        
        if (recyclerViewEmojis != null && recyclerViewEmojis.getVisibility() == View.VISIBLE) {
            recyclerViewEmojis.setVisibility(View.GONE);
            btnEmojiExpanded.setImageResource(R.drawable.ic_emoji);
        }
        
        clearReplyState();
    }
    
    /**
     * 清除回复状态
     */
    private void clearReplyState() {
        // Clears the reply target and puts back the default hint on both input fields that are
        // set.
        replyToCid = null;
        replyToNid = null;
        
        if (etCommentExpanded != null) {
            etCommentExpanded.setHint("文明评论，文明发言");
        }
        if (etCommentCollapsed != null) {
            etCommentCollapsed.setHint("文明评论，文明发言");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen collapses an expanded input, which also clears the reply state.
        if (inputLayoutManager != null && inputLayoutManager.isInputExpanded()) {
            inputLayoutManager.collapseInput();
        }
    }

    @Override
    public void onDestroyView() {
        // The bottom navigation is restored before the view is torn down.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBottomNavVisibility(true);
        }
        
        super.onDestroyView();
    }

    /**
     * isLoading blocks overlapping requests. It is cleared in the success callback's finally
     * block, so any exception while parsing also releases it, and in the error callback. A page
     * with items becomes currentPage.
     */
    private void loadDouyinData(int page, boolean isRefresh) {
        // 如果正在加载，直接返回
        if (isLoading) {
            return;
        }

        isLoading = true;
        String accessToken = getAccessToken();

        // The list is requested with the "list_video" act and the page number as a string.
        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addBody("act", "list_video")
                .addBody("page", String.valueOf(page))
                .addBody("access_token", accessToken)
                .async().<String>onSuccess((data, request, response) -> {
                    try {
                        JSONObject jsonObject = new JSONObject(data.toString());
                        
                        // "data" may arrive already as JSON or as an encrypted string. In the
                        // second case the decrypted text replaces the whole object, and "success"
                        // and "data" are then read from it.
                        if (jsonObject.has("data") && jsonObject.get("data") instanceof String) {
                            String encryptedData = jsonObject.getString("data");
                            String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                            jsonObject = new JSONObject(decryptedData);
                        }
                        
                        // Any reply whose success is not 1 adds nothing. The finally block still
                        // clears isLoading.
                        if (jsonObject.getInt("success") == 1 && jsonObject.has("data")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            List<DouyinItem> newItems = new ArrayList<>();
                            
                            // An empty page stops preloading and leaves currentPage unchanged. Any
                            // non-empty page advances it, even if none of its entries has a video.
                            if (dataArray.length() == 0) {
                                // 没有更多数据
                                hasMoreData = false;
                            } else {
                                currentPage = page;
                            }

                            // 标记是否找到了目标用户的视频位置
                            int targetPosition = -1;
                            
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject item = dataArray.getJSONObject(i);
                                
                                // 检查是否有视频URL
                                if (item.has("videos") && !item.isNull("videos") && !item.getString("videos").isEmpty()) {
                                    // 只处理有视频的项目
                                    String videoUrl = item.getString("videos");
                                    String videoPic = item.has("video_pic") && !item.isNull("video_pic") ? 
                                            item.getString("video_pic") : "";
                                    
                                    // 初始化视频时长（单位：秒）
                                    int videoTime = 0;
                                    
                                    // 从video_time字段获取视频时长
                                    if (item.has("video_time") && !item.isNull("video_time") && !item.getString("video_time").isEmpty()) {
                                        try {
                                            String videoTimeStr = item.getString("video_time");
                                            // 如果是时间格式（例如 "01:23"，表示1分23秒）
                                            if (videoTimeStr.contains(":")) {
                                                String[] parts = videoTimeStr.split(":");
                                                if (parts.length == 2) {
                                                    int minutes = Integer.parseInt(parts[0]);
                                                    int seconds = Integer.parseInt(parts[1]);
                                                    videoTime = minutes * 60 + seconds;
                                                }
                                            } else {
                                                // 如果已经是秒数，直接使用
                                                videoTime = Integer.parseInt(videoTimeStr);
                                            }
                                        } catch (NumberFormatException e) {
                                            Log.e("DOUYIN", "Error parsing video time: " + e.getMessage());
                                        }
                                    }
                                    
                                    String avatar = item.getString("avatar");
                                    String itemContent = item.getString("content");
                                    String date = item.getString("inputtime");
                                    
                                    // These counts are numeric strings in the response and are
                                    // parsed one by one.
                                    int likes = Integer.parseInt(item.getString("likes"));
                                    int commentCount = Integer.parseInt(item.getString("pl_total"));
                                    int favoriteCount = Integer.parseInt(item.getString("favs"));
                                    
                                    String nickname = item.getString("nickname");
                                    String nid = item.getString("nid");
                                    // A missing or null aid becomes an empty string, and the
                                    // per-video calls then fall back to the argument aid.
                                    String videoAid = item.has("aid") && !item.isNull("aid") ? 
                                            item.getString("aid") : "";
                                    
                                    // 获取分享数量
                                    int shareCount = 0;
                                    // A missing, null or non-numeric "shares" value counts as 0.
                                    if (item.has("shares") && !item.isNull("shares")) {
                                        try {
                                            shareCount = Integer.parseInt(item.getString("shares"));
                                        } catch (NumberFormatException e) {
                                            shareCount = 0;
                                        }
                                    }
                                    
                                    Log.d("DouyinFragment", "分享数量: " + shareCount);
                                    
                                    DouyinItem douyinItem = new DouyinItem(
                                            nickname, // 作者名
                                            avatar, // 头像ID/URL
                                            date,  // 发布日期
                                            itemContent, // 视频描述
                                            new ArrayList<>(), // 评论列表
                                            likes,    // 点赞数
                                            commentCount, // 评论数
                                            favoriteCount, // 收藏数
                                            shareCount,   // 分享数
                                            videoUrl,    // 视频URL
                                            videoPic,    // 视频封面图
                                            videoTime,    // 视频时长(秒)
                                            videoAid      // 视频ID
                                    );
                                    douyinItem.setNid(nid);
                                    newItems.add(douyinItem);
                                    
                                    // 检查是否是目标用户的视频
                                    if (targetUsername != null && targetUsername.equals(nickname) && isRefresh) {
                                        targetPosition = newItems.size() - 1;
                                    }
                                }
                            }

                            // The lambda below needs a value that cannot change, and
                            // targetPosition was assigned inside the loop.
                            final int scrollToPosition = targetPosition;
                            
                            // 使用final变量以确保在runnable中使用的是一致的值
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // A refresh replaces the whole list and redraws every page.
                                    if (isRefresh) {
                                        // 刷新模式：清空现有数据
                                        douyinItems.clear();
                                        douyinItems.addAll(newItems);
                                        pageAdapter.notifyDataSetChanged();
                                        
                                        // 如果找到目标用户的视频位置，自动定位到该位置
                                        if (scrollToPosition >= 0) {
                                            // Swipes are blocked while the pager jumps to the
                                            // target without animation. They are enabled again 100
                                            // ms later, when the target video is started directly.
                                            viewPagerVertical.setUserInputEnabled(false);
                                            viewPagerVertical.setCurrentItem(scrollToPosition, false);
                                            
                                            viewPagerVertical.postDelayed(() -> {
                                                viewPagerVertical.setUserInputEnabled(true);

                                                if (scrollToPosition >= 0 && scrollToPosition < douyinItems.size()) {
                                                    DouyinItem targetItem = douyinItems.get(scrollToPosition);
                                                    if (targetItem != null && targetItem.hasVideo()) {
                                                        pageAdapter.playVideoAtPosition(scrollToPosition);
                                                    }
                                                }
                                            }, 100);
                                        }
                                    } else {
                                        // 加载更多模式：只添加新数据到现有列表
                                        if (newItems.size() > 0) {
                                            // Appending notifies only the new range. For example,
                                            // 10 existing items and 8 new ones give
                                            // notifyItemRangeInserted(10, 8).
                                            int startPosition = douyinItems.size();
                                            douyinItems.addAll(newItems);
                                            pageAdapter.notifyItemRangeInserted(startPosition, newItems.size());
                                        }
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // 解析失败时记录日志
                        Log.e("DouyinFragment", "解析视频列表失败: " + e.getMessage());
                    } finally {
                        // Cleared on the callback thread, so a new load can be allowed before the
                        // posted list update has run on the UI thread.
                        isLoading = false;
                    }
                })
                .onError((e, request, response) -> {
                    // A failed request only releases the lock. currentPage and hasMoreData stay as
                    // they were, so the next page selection near the end tries the same page
                    // again.
                    isLoading = false;
                })
                .execute();
    }

    /**
     * Implemented in onViewCreated: onFollowClick runs followUser, and isFollowed reports whether
     * isGz is "1" for the current page.
     */
    public interface OnFollowClickListener {
        void onFollowClick(String username);
        boolean isFollowed();
    }
}
