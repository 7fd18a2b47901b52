/*
 * Shows one post full-screen with its comment thread and a comment input bar, and lets the user
 * like, favorite, follow, share and reply. onViewCreated wires every listener and then starts two
 * async Forest POSTs, one for the post and one for the comment list. Both use the same envelope:
 * an outer JSON whose "data" string is decrypted by AESDecryption.safeDecrypt into JSON with an
 * integer "success". UI work is posted back with runOnUiThread. loadPostContent fills fields
 * shared by later click handlers: the author nid, avatar and nickname, the "1"/"0" flags isLike,
 * isFav and isGz, shares and sharepic, so those handlers see defaults until it succeeds. The input
 * switches between a collapsed bar and an expanded panel through InputLayoutManager, and etComment
 * always points at the editor that is currently shown.
 */
package com.callalix.app.ui.callalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.dtflys.forest.Forest;
import com.dtflys.forest.http.ForestRequest;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.ui.common.HeatBottomSheetFragment;
import com.callalix.app.ui.common.ShareActionBottomSheetFragment;
import com.callalix.app.ui.common.UserActionBottomSheetFragment;
import com.callalix.app.ui.mediabrowser.MediaBrowserDialogFragment;
import com.callalix.app.ui.mediabrowser.MediaItem;
import com.callalix.app.ui.member.SpaceFragment;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.ui.callalix.model.CommentItem;
import com.callalix.app.ui.callalix.widget.EmojiEditText;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.InteractionHelper;
import com.callalix.app.utils.ShareUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog showing a post together with its comments.
 */
public class CommentsDialogFragment extends DialogFragment {
    /**
     * Tag for the Log calls about image, video cover, share-count and post-load errors; the
     * comment send, comment list and like paths log under the literal tag "mm" instead.
     */
    private static final String TAG = "CommentsDialogFragment";

    private Toolbar toolbar;
    private CircleImageView ivPostAvatar;
    private TextView tvPostUsername;
    private TextView tvPostTime;
    private ImageButton btnMore;
    private LinearLayout layoutHot;
    private RecyclerView recyclerView;
    private CommentsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FrameLayout layoutNoData;
    private ImageView ivNoData;
    private TextView tvNoData;
    
    // Follow button
    private Button btnFollow;
    /**
     * Set true just before a follow request starts and reset in each of the three listener
     * callbacks; while it is true a click only shows a toast, so two follow requests never overlap
     * from this button.
     */
    private boolean isFollowRequestInProgress = false;

    // Post content views
    private TextView tvPostContent;
    private ViewPager2 viewPagerImages;
    private StyledPlayerView playerView;
    private SimpleExoPlayer player;
    private ImageView ivPlayButton;
    private ImageView ivVideoCover;
    /**
     * Set only when the loaded post has a non-empty "videos" value; the player view's click
     * handler navigates only when this is non-empty.
     */
    private String videoUrl;
    
    // Post id passed in the arguments
    private String aid;

    /**
     * Filled from the post's "nid" with optString, so it is "" when the key is missing and null
     * before the first successful load; follow and profile clicks check for both cases.
     */
    private String postAuthorNid;
    private String postAuthorAvatar;
    private String postAuthorNickname;

    // Comment input views
    private ConstraintLayout layoutInputCollapsed;
    private ConstraintLayout layoutInputExpanded;
    private EmojiEditText etCommentCollapsed;
    private EmojiEditText etCommentExpanded;
    /**
     * Alias for whichever editor is on screen: the collapsed one at start and after
     * collapseInputLayout, the expanded one after expandInputLayout. sendComment, replyToComment,
     * clearReplyState and emoji insertion all read or write through it.
     */
    private EmojiEditText etComment;
    private ImageButton btnEmojiExpanded;
    private ImageButton btnSend;
    private Button btnSendExpanded;

    // Counters shown in the collapsed input bar
    private ImageButton likeButtonCollapsed;
    private TextView likeCountTextCollapsed;
    private ImageButton commentButtonCollapsed;
    private TextView commentCountTextCollapsed;
    private ImageButton favoriteButtonCollapsed;
    private TextView favoriteCountTextCollapsed;

    private com.callalix.app.ui.callalix.adapter.EmojiGridAdapter emojiAdapter;
    private RecyclerView recyclerViewEmojis;
    /**
     * The icon on this button is swapped between emoji and keyboard drawables by toggleEmojiPanel;
     * both input states point it at the expanded-panel button.
     */
    private ImageButton btnEmoji;

    /**
     * Made visible when the input expands and hidden when it collapses; a tap on it asks the
     * manager to collapse the input.
     */
    private View viewOverlay;

    /**
     * Rebuilt from the current author fields on every follow click and handed to
     * InteractionHelper.handleFollowClick.
     */
    private JSONObject userData;
    /**
     * Last "info" object from a successful post load; showShareActionBottomSheet opens the sheet
     * only when this is non-null and passes it to the sheet whole.
     */
    private JSONObject postInfo;

    private String replyToCid;  // id of the comment being replied to
    private String replyToNickname;  // nickname of the user being replied to
    /**
     * Sent as "to_nid" only together with replyToCid; clearReplyState nulls all three reply fields
     * at once.
     */
    private String replyToNid;

    /**
     * These flags hold the server's "1"/"0" strings; the like and favorite handlers pass the
     * current value to InteractionHelper and overwrite it after each successful toggle.
     */
    private String isFav = "0";
    private String isLike = "0";
    /**
     * Kept as the server string; it is parsed to an int only when navigating to the video screen,
     * and falls back to 0 if it is not a number.
     */
    private String shares = "0";
    /**
     * Image handed to the share sheet: the first large picture, replaced by "video_pic" when that
     * key is present, then the author avatar if it is still empty. For example, a post with two
     * pictures and a video cover shares the video cover.
     */
    private String sharepic;
    /**
     * Null until the first successful load; the follow click sends "0" in its place, and the
     * follow callbacks flip it so the next click carries the new state.
     */
    private String isGz;

    private InputLayoutManager inputLayoutManager;

    /**
     * Stores the post id under "aid" in the fragment arguments, which onCreate reads back and
     * which survive recreation. Without it aid stays null, and every request then carries a null
     * aid.
     */
    public static CommentsDialogFragment newInstance(String aid) {
        CommentsDialogFragment fragment = new CommentsDialogFragment();
        Bundle args = new Bundle();
        args.putString("aid", aid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, so it belongs in onCreate rather than
        // onViewCreated. The style gives the dialog its full-screen look.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
        
        if (getArguments() != null) {
            aid = getArguments().getString("aid");
        }

        // Navigation bar styling
        Window window = requireActivity().getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setNavigationBarColor to take effect.
        // Both calls change the host activity's window, not the dialog's window.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(Color.parseColor("#EFEFEF"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment machinery attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hide the bottom navigation bar
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBottomNavVisibility(false);
        }

        // Follow flow: the button is disabled and the in-progress flag set, then one of the three
        // InteractionHelper callbacks re-enables it and clears the flag, whatever the outcome.
        btnFollow = view.findViewById(R.id.btn_follow);
        btnFollow.setOnClickListener(v -> {
            if (isFollowRequestInProgress) {
                Toast.makeText(getContext(), "\u8bf7\u6c42\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u5019", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // The author nid is null before the post loads and "" when the server omitted it; in
            // both cases the else branch only shows a toast and sends nothing.
            String nid = postAuthorNid;
            if (nid != null && !nid.isEmpty()) {
                // Build the user data for the follow request
                userData = new JSONObject();
                try {
                    userData.put("nid", postAuthorNid);
                    userData.put("avatar", postAuthorAvatar != null ? postAuthorAvatar : "");
                    userData.put("nickname", postAuthorNickname != null ? postAuthorNickname : "");
                    // The current follow flag travels with the author identity, defaulting to "0"
                    // when the post has not loaded it yet.
                    userData.put("isGz", isGz != null ? isGz : "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "\u6570\u636e\u5904\u7406\u5f02\u5e38", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Mark the request as in progress
                isFollowRequestInProgress = true;
                // Disabling the button and checking the flag both block double clicks; the flag
                // also covers clicks that reach the listener before the disabled state is drawn.
                btnFollow.setEnabled(false);

                InteractionHelper.handleFollowClick(getContext(), userData, new InteractionHelper.FollowStatusListener() {
                    @Override
                    public void onFollowSuccess() {
                        // Shows the same label loadPostContent uses when isGz is "1", and records
                        // that state so the UI and the next request agree.
                        btnFollow.setText("\u5df2\u5173\u6ce8");
                        isGz = "1";
                        isFollowRequestInProgress = false;
                        btnFollow.setEnabled(true);
                    }

                    @Override
                    public void onUnfollowSuccess() {
                        // Shows the label used when isGz is not "1" and resets the flag to "0".
                        btnFollow.setText("\u5173\u6ce8");
                        isGz = "0";
                        isFollowRequestInProgress = false;
                        btnFollow.setEnabled(true);
                    }

                    @Override
                    public void onFollowFailure(String errorMessage) {
                        // On failure the label and isGz stay as they were; only the button is
                        // unlocked so the user can retry.
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        isFollowRequestInProgress = false;
                        btnFollow.setEnabled(true);
                    }
                });
            } else {
                Toast.makeText(getContext(), "\u6b64\u5185\u5bb9\u4e0d\u652f\u6301\u5173\u6ce8\u529f\u80fd", Toast.LENGTH_SHORT).show();
            }
        });

        // Toolbar views
        toolbar = view.findViewById(R.id.toolbar);
        layoutNoData = view.findViewById(R.id.layout_no_data);
        ivNoData = view.findViewById(R.id.iv_no_data);
        tvNoData = view.findViewById(R.id.tv_no_data);

        ImageView ivBack = view.findViewById(R.id.iv_back);
        // Closes through the Dialog when one exists and otherwise falls back to
        // DialogFragment.dismiss; onDestroy later restores the bottom navigation.
        ivBack.setOnClickListener(v -> {
            // Close the dialog
            if (getDialog() != null) {
                getDialog().dismiss();
            } else {
                dismiss();
            }
        });
        ivPostAvatar = view.findViewById(R.id.iv_toolbar_avatar);
        tvPostUsername = view.findViewById(R.id.tv_toolbar_username);
        tvPostTime = view.findViewById(R.id.tv_post_time);
        btnMore = view.findViewById(R.id.btn_more);
        layoutHot = view.findViewById(R.id.layout_hot);

        // The avatar and the username both open the author's SpaceFragment, and only once a
        // non-empty author nid has been loaded; before that, taps do nothing.
        ivPostAvatar.setOnClickListener(v -> {
            String nid = postAuthorNid;
            if (nid != null && !nid.isEmpty()) {
                SpaceFragment.newInstance(postAuthorNid).show(getChildFragmentManager(), "SpaceFragment");
            }
        });

        tvPostUsername.setOnClickListener(v -> {
            String nid = postAuthorNid;
            if (nid != null && !nid.isEmpty()) {
                SpaceFragment.newInstance(postAuthorNid).show(getChildFragmentManager(), "SpaceFragment");
            }
        });

        btnMore.setOnClickListener(v -> {
            showShareActionBottomSheet();
        });

        layoutHot.setOnClickListener(v -> {
            showHeatBottomSheet();
        });

        // Comment list
        recyclerView = view.findViewById(R.id.recyclerView);
        // The RecyclerView itself does not scroll
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // One adapter instance lives for the whole view; loadComments swaps its list, and
        // likeComment edits items in place by position.
        adapter = new CommentsAdapter();
        recyclerView.setAdapter(adapter);

        // A comment author opens UserProfileFragment, while the post author opens SpaceFragment.
        adapter.setOnAvatarClickListener(nid -> {
            UserProfileFragment.newInstance(nid).show(getChildFragmentManager(), "UserProfile");
        });
        // The adapter position is carried into likeComment and used there to find and refresh the
        // same row once the server answers.
        adapter.setOnLikeClickListener((cid, position) -> likeComment(cid, position));
        // Only the comment's cid, nickname and nid are taken; replyToComment stores them until a
        // send succeeds or clearReplyState runs.
        adapter.setOnReplyClickListener(comment -> {
            replyToComment(comment.getCid(), comment.getNickname(), comment.getNid());
        });

        // Comment input views
        layoutInputCollapsed = view.findViewById(R.id.layout_input_collapsed);
        layoutInputExpanded = view.findViewById(R.id.layout_input_expanded);
        etCommentCollapsed = view.findViewById(R.id.et_comment_collapsed);
        etCommentExpanded = view.findViewById(R.id.et_comment_expanded);
        btnEmojiExpanded = view.findViewById(R.id.btn_emoji_expanded);
        btnSendExpanded = view.findViewById(R.id.btn_send);

        // Counters in the collapsed bar
        likeButtonCollapsed = view.findViewById(R.id.likeButton_collapsed);
        likeCountTextCollapsed = view.findViewById(R.id.likeCountText_collapsed);
        commentButtonCollapsed = view.findViewById(R.id.commentButton_collapsed);
        commentCountTextCollapsed = view.findViewById(R.id.commentCountText_collapsed);
        favoriteButtonCollapsed = view.findViewById(R.id.favoriteButton_collapsed);
        favoriteCountTextCollapsed = view.findViewById(R.id.favoriteCountText_collapsed);

        // Start in collapsed mode. btnEmoji points at the expanded-panel button here for the
        // reason noted in collapseInputLayout.
        etComment = etCommentCollapsed;
        btnEmoji = btnEmojiExpanded;

        viewOverlay = view.findViewById(R.id.view_overlay);

        // The manager is given the expanded panel and the overlay, and init gets the root view.
        // Its expand and collapse callbacks route into expandInputLayout and collapseInputLayout,
        // so requests from the manager and direct calls share the same switching code.
        inputLayoutManager = new InputLayoutManager(layoutInputExpanded, viewOverlay);
        inputLayoutManager.init((ViewGroup) view);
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

        // Both a click and gaining focus expand the input, so it opens whether the collapsed
        // editor is reached by touch or by focus moving to it.
        etCommentCollapsed.setOnClickListener(v -> {
            inputLayoutManager.expandInput();
        });

        // The overlay sits behind the expanded input; tapping it asks the manager to collapse.
        viewOverlay.setOnClickListener(v -> {
            inputLayoutManager.collapseInput();
        });

        etCommentCollapsed.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                inputLayoutManager.expandInput();
            }
        });

        // Like / unlike the post
        likeButtonCollapsed.setOnClickListener(v -> {
            // Post-level like: InteractionHelper gets the post id and the current isLike flag and
            // reports back the change to apply to the count.
            InteractionHelper.handleLikeClick(getContext(), aid, -1, isLike, new InteractionHelper.LikeStatusListener() {
                @Override
                public void onLikeStatusChanged(int likeCountChange) {
                    // The displayed text is the running count: the change is added and the result
                    // clamped at zero. For example, "3" with -1 becomes "2", and "0" with -1 stays
                    // "0". A change of 0 alters neither the icon nor the flag.
                    int currentCount = Integer.parseInt(likeCountTextCollapsed.getText().toString());
                    currentCount += likeCountChange;
                    likeCountTextCollapsed.setText(String.valueOf(Math.max(0, currentCount)));

                    if (likeCountChange > 0) {
                        likeButtonCollapsed.setImageResource(R.drawable.ic_like_on);
                        isLike = "1";
                    } else if (likeCountChange < 0) {
                        likeButtonCollapsed.setImageResource(R.drawable.ic_like);
                        isLike = "0";
                    }
                }

                @Override
                public void onLikeFailure(String errorMessage) {
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        });

        // The comment icon in the collapsed bar only opens the input; it sends nothing.
        commentButtonCollapsed.setOnClickListener(v -> {
            inputLayoutManager.expandInput();
        });

        // Favorite / unfavorite the post
        favoriteButtonCollapsed.setOnClickListener(v -> {
            // The current isFav string is passed in, and the callback says whether the request
            // worked and which state resulted.
            InteractionHelper.handleFavoriteClick(getContext(), aid,isFav, new InteractionHelper.FavoriteStatusListener() {
                @Override
                public void onFavoriteStatusChanged(boolean success, String message, boolean newFavoriteState) {
                    // success tells whether the request succeeded, and newFavoriteState is the
                    // resulting state. For example, a count of 5 becomes 6 when favoriting and 4
                    // when unfavoriting; it never drops below 0.
                    if (success){
                        int currentCount = Integer.parseInt(favoriteCountTextCollapsed.getText().toString());
                        if (newFavoriteState) {
                            favoriteCountTextCollapsed.setText(String.valueOf(currentCount + 1));
                            favoriteButtonCollapsed.setImageResource(R.drawable.ic_fav_on);
                            isFav = "1";
                        } else {
                            favoriteCountTextCollapsed.setText(String.valueOf(Math.max(0, currentCount - 1)));
                            favoriteButtonCollapsed.setImageResource(R.drawable.ic_fav);
                            isFav = "0";
                        }
                    }
                    else{
                        // On failure the count, icon and isFav are left untouched and the helper's
                        // message is appended to a fixed prefix.
                        Toast.makeText(getContext(), "\u64cd\u4f5c\u5931\u8d25: " + message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });

        btnEmojiExpanded.setOnClickListener(v -> {
            toggleEmojiPanel();
        });

        btnSendExpanded.setOnClickListener(v -> {
            sendComment();
        });

        // Post content views
        tvPostContent = view.findViewById(R.id.tv_post_content);
        viewPagerImages = view.findViewById(R.id.viewPager_images);
        playerView = view.findViewById(R.id.playerView);

        // Opens the full video screen through the activity's nav host, and only when a video URL
        // was loaded. The bundle is filled from the current UI state, so like, comment and
        // favorite counts include toggles made in this dialog.
        playerView.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(videoUrl)) {
                NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
                Bundle bundle = new Bundle();
                bundle.putString("aid", aid);
                bundle.putString("videoUrl", videoUrl);
                // The cover URL is read back from the cover's tag, which loadPostContent sets
                // alongside the Glide load; without both a drawable and a tag it sends "".
                bundle.putString("videoPic", ivVideoCover != null && ivVideoCover.getDrawable() != null && ivVideoCover.getTag() != null ? ivVideoCover.getTag().toString() : "");
                bundle.putInt("videoTime", 0);
                bundle.putString("username", postAuthorNickname);
                bundle.putString("avatarUrl", postAuthorAvatar);
                bundle.putString("content", tvPostContent.getText().toString());
                // These parse the collapsed-bar counter text, which loadPostContent set from the
                // server strings and the like and favorite handlers keep as plain integers.
                int likes = Integer.parseInt(likeCountTextCollapsed.getText().toString());
                int comments = Integer.parseInt(commentCountTextCollapsed.getText().toString());
                int favorites = Integer.parseInt(favoriteCountTextCollapsed.getText().toString());
                bundle.putInt("likeCount", likes);
                bundle.putInt("commentCount", comments);
                bundle.putInt("favoriteCount", favorites);
                // Shares are not shown anywhere, so the raw server string is parsed here, and a
                // bad value is logged and sent as 0.
                int sharesCount = 0;
                try {
                    sharesCount = Integer.parseInt(shares);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "\u89e3\u6790\u5206\u4eab\u6570\u91cf\u51fa\u9519", e);
                }
                bundle.putInt("shareCount", sharesCount);

                navController.navigate(R.id.navigation_douyin, bundle);
            }
        });

        // Cover image and play button overlaid on the player
        FrameLayout coverLayout = new FrameLayout(getContext());
        coverLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ivPlayButton = new ImageView(getContext());
        ivPlayButton.setImageResource(R.drawable.ic_play_circle);
        ivPlayButton.setScaleType(ImageView.ScaleType.CENTER);

        ivVideoCover = new ImageView(getContext());
        ivVideoCover.setScaleType(ImageView.ScaleType.CENTER_CROP);

        coverLayout.addView(ivVideoCover);
        coverLayout.addView(ivPlayButton);

        playerView.addView(coverLayout);

        // Pull to refresh
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            loadPostContent();
            loadComments();
        });

        // The first load of the post and its comments; both return asynchronously and touch the
        // views only through runOnUiThread.
        loadPostContent();
        loadComments();

        // Emoji panel
        recyclerViewEmojis = view.findViewById(R.id.recyclerView_emojis);

        emojiAdapter = new com.callalix.app.ui.callalix.adapter.EmojiGridAdapter(getContext());

        recyclerViewEmojis.setLayoutManager(new GridLayoutManager(getContext(), 7));// 7 emojis per row
        recyclerViewEmojis.setAdapter(emojiAdapter);

        // While the input is expanded, emojis go into the expanded editor; otherwise they go into
        // whatever etComment currently points at.
        emojiAdapter.setOnEmojiClickListener(emoji -> {
            if (inputLayoutManager.isInputExpanded()) {
                etCommentExpanded.insertEmoji(emoji);
            } else {
                etComment.insertEmoji(emoji);
            }
        });
        // The emoji grid and the expanded panel are both registered with the manager through
        // addExemptView.
        inputLayoutManager.addExemptView(recyclerViewEmojis);
        inputLayoutManager.addExemptView(layoutInputExpanded);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing only stops playback; the player is kept and is released in onDestroy.
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * The sheet needs the loaded post, so before the first successful load this does nothing. The
     * share link carries the post id passed through ShareUtils.base64_encode, and the sheet gets
     * the author nickname, the content, sharepic, the type string "tiezi" and the raw post object.
     */
    private void showShareActionBottomSheet() {
        if (postInfo != null) {
            String shareUrl = "https://share.example/u/?op=share&aid=" + ShareUtils.base64_encode(aid);

            ShareActionBottomSheetFragment fragment = ShareActionBottomSheetFragment.newInstance(postInfo.optString("nickname",""),postInfo.optString("content",""),shareUrl,sharepic,"tiezi",postInfo);

            fragment.setOnActionClickListener(new ShareActionBottomSheetFragment.OnActionClickListener() {
                @Override
                public void onReportClick(String nid) {

                }

                @Override
                public void onPrivateMessageClick(String nid, String nickname, String avatar) {

                }


                @Override
                public void onBlockClick(String nid) {

                }

                @Override
                public void onHotClick(String aid) {
                   // The sheet's heat action reuses the same heat sheet as the hot layout in the
                   // toolbar.
                   showHeatBottomSheet();
                }
            });
            fragment.show(getChildFragmentManager(), "ShareBottomSheet");
        }
    }
    
    /**
     * Loads the post content.
     */
    private void loadPostContent() {
        // getAccessToken returns "" when there is no token or no context, and unlike sendComment
        // and likeComment this load still sends the request with that empty value.
        String accessToken = getAccessToken();
        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addBody("act", "show")
                .addBody("aid", aid)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        String resp = data.toString();
                        JSONObject json = new JSONObject(resp);
                        // The envelope shared by all three endpoints: the outer "data" string is
                        // decrypted into JSON whose "success" integer decides the branch and whose
                        // own "data" holds the payload, an object here.
                        String encryptedData = json.getString("data");
                        String decryptedResponse = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject jsonResp = new JSONObject(decryptedResponse);
                        int success = jsonResp.getInt("success");

                        if (success == 1) {
                            JSONObject responseData = jsonResp.getJSONObject("data");
                            JSONObject dynamicInfo = responseData.getJSONObject("info");
                            // Assigned on the callback thread before the UI block runs, so the
                            // share sheet can open even if the activity is gone and the views are
                            // never filled.
                            this.postInfo = dynamicInfo;

                            // content, videos, pics_big, nickname, avatar and inputtime use
                            // getString or getJSONArray, so a missing key throws and abandons the
                            // whole update. ip, nid, the counts and the flags use optString with
                            // defaults instead.
                            String content = dynamicInfo.getString("content");
                            String video = dynamicInfo.getString("videos");
                            JSONArray images = dynamicInfo.getJSONArray("pics_big");
                            String nickname = dynamicInfo.getString("nickname");
                            String avatar = dynamicInfo.getString("avatar");
                            String inputtime = dynamicInfo.getString("inputtime");
                            String ip = dynamicInfo.optString("ip", "");
                            // The author fields are written off the UI thread, ahead of the view
                            // updates, so click handlers see the new author as soon as this runs.
                            postAuthorNid = dynamicInfo.optString("nid", "");
                            postAuthorAvatar = avatar;
                            postAuthorNickname = nickname;
                            isGz = dynamicInfo.optString("isGz", "0");

                            // Counters and states for the interaction bar
                            String likes = dynamicInfo.optString("likes", "0");
                            String favorites = dynamicInfo.optString("favs", "0");
                            shares = dynamicInfo.optString("shares", "0");
                            String comments = dynamicInfo.optString("pl_total", "0");
                            isFav = dynamicInfo.optString("isFav", "0");
                            isLike = dynamicInfo.optString("isLike", "0");

                            // Views are touched only while an activity is attached; a response
                            // that arrives later still leaves the fields above updated.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    tvPostContent.setText(content);

                                    tvPostUsername.setText(nickname);
                                    // The time line is inputtime, then " IP:", then the ip when
                                    // one is present. For an inputtime T and ip R it reads "T
                                    // IP:R"; with no ip it is just T.
                                    if (!TextUtils.isEmpty(ip)) {
                                        tvPostTime.setText(inputtime + " IP:" + ip);
                                    } else {
                                        tvPostTime.setText(inputtime);
                                    }
                                    likeCountTextCollapsed.setText(likes);
                                    favoriteCountTextCollapsed.setText(favorites);
                                    commentCountTextCollapsed.setText(comments);
                                    // Icons and the follow label follow the server flags on every
                                    // load, so a refresh overwrites any local state.
                                    if ("1".equals(isLike)) {
                                        likeButtonCollapsed.setImageResource(R.drawable.ic_like_on);
                                    } else {
                                        likeButtonCollapsed.setImageResource(R.drawable.ic_like);
                                    }

                                    if ("1".equals(isFav)) {
                                        favoriteButtonCollapsed.setImageResource(R.drawable.ic_fav_on);
                                    } else {
                                        favoriteButtonCollapsed.setImageResource(R.drawable.ic_fav);
                                    }

                                    if ("1".equals(isGz)) {
                                        btnFollow.setText("\u5df2\u5173\u6ce8");
                                    } else {
                                        btnFollow.setText("\u5173\u6ce8");
                                    }

                                    Glide.with(getActivity()).load(avatar).into(ivPostAvatar);

                                    // The pager is made visible only when there are images; with
                                    // an empty array its visibility is not touched. sharepic
                                    // starts as the first image so it can be overridden by a video
                                    // cover below.
                                    if (images.length() > 0) {
                                        try {
                                            viewPagerImages.setVisibility(View.VISIBLE);
                                            setupImagePager(images);
                                            sharepic = images.getString(0);
                                        } catch (JSONException e) {
                                            Log.e(TAG, "\u56fe\u7247\u6570\u636e\u5904\u7406\u9519\u8bef", e);
                                        }
                                    }

                                    // Only a non-empty "videos" value shows the player and records
                                    // videoUrl, which the player-view click needs before it will
                                    // navigate.
                                    if (!TextUtils.isEmpty(video)) {
                                        videoUrl = video;
                                        playerView.setVisibility(View.VISIBLE);
                                        if (ivPlayButton == null) {
                                            ivPlayButton = new ImageView(getContext());
                                            ivPlayButton.setImageResource(R.drawable.ic_play_circle);
                                            ivPlayButton.setScaleType(ImageView.ScaleType.CENTER);
                                            playerView.addView(ivPlayButton);
                                        }
                                        if (ivVideoCover == null) {
                                            ivVideoCover = new ImageView(getContext());
                                            playerView.addView(ivVideoCover);
                                        }
                                        // The cover and play icon are shown only when "video_pic"
                                        // exists. The URL is also stored as the cover's tag
                                        // because the navigation bundle reads it back from there.
                                        if (dynamicInfo.has("video_pic")) {
                                            try {
                                                String videoPic = dynamicInfo.getString("video_pic");
                                                sharepic = videoPic;
                                                Glide.with(getActivity()).load(videoPic).into(ivVideoCover);
                                                ivVideoCover.setTag(videoPic);
                                                ivVideoCover.setVisibility(View.VISIBLE);
                                                ivPlayButton.setVisibility(View.VISIBLE);
                                            } catch (JSONException e) {
                                                Log.e(TAG, "\u83b7\u53d6\u89c6\u9891\u5c01\u9762\u5931\u8d25", e);
                                                ivVideoCover.setVisibility(View.GONE);
                                                ivPlayButton.setVisibility(View.GONE);
                                            }
                                        } else {
                                            ivVideoCover.setVisibility(View.GONE);
                                            ivPlayButton.setVisibility(View.GONE);
                                        }
                                    }

                                    // Last fallback, so the share sheet always gets an image URL,
                                    // the avatar, when the post has neither pictures nor a video
                                    // cover.
                                    if (TextUtils.isEmpty(sharepic)) {
                                        sharepic = avatar;
                                    }

                                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                })
                .onError((err, req, res) -> {
                    Log.e(TAG, "\u52a0\u8f7d\u5e16\u5b50\u5185\u5bb9\u5931\u8d25", err);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                })
                .execute();
    }

    /**
     * Sets up the image pager.
     */
    private void setupImagePager(JSONArray images) throws JSONException {
        // The URLs are copied into a list that the click listener captures, so the media browser
        // receives the same order the pager shows.
        List<String> imageUrls = new ArrayList<>();
        for (int i = 0; i < images.length(); i++) {
            imageUrls.add(images.getString(i));
        }

        // This local adapter shadows the comments-adapter field; it drives only the image pager.
        ImagePagerAdapter adapter = new ImagePagerAdapter(imageUrls);
        viewPagerImages.setAdapter(adapter);
        viewPagerImages.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);

        // Every click rebuilds the items from the current counters and flags, so the browser
        // reflects toggles made in this dialog. Each image item carries the same post-level
        // counts, flags, author and aid.
        adapter.setOnImageClickListener(position -> {
            // Each image becomes its own MediaItem
            ArrayList<MediaItem> mediaItems = new ArrayList<>();

            for (String imageUrl : imageUrls) {
                int likeCount = Integer.parseInt(likeCountTextCollapsed.getText().toString());
                int commentCount = Integer.parseInt(commentCountTextCollapsed.getText().toString());
                int favoriteCount = Integer.parseInt(favoriteCountTextCollapsed.getText().toString());
                MediaItem item = new MediaItem(imageUrl, "image",
                        postAuthorNickname,
                        postAuthorAvatar,
                        tvPostContent.getText().toString(),
                        likeCount,
                        commentCount,
                        postAuthorNid);
                item.setFavoriteCount(favoriteCount);
                item.setFavorited("1".equals(isFav));
                item.setLiked("1".equals(isLike));
                item.setIsGz(isGz);
                item.setAid(aid);
                mediaItems.add(item);
            }

            // Open the media browser at the clicked image
            MediaBrowserDialogFragment mediaBrowser = new MediaBrowserDialogFragment();
            Bundle args = new Bundle();
            args.putParcelableArrayList("mediaItems", mediaItems);
            // The browser opens at the page that was tapped; the index matches because items were
            // built in the same order as imageUrls.
            args.putInt("initialPosition", position);
            mediaBrowser.setArguments(args);

            mediaBrowser.show(getChildFragmentManager(), "MediaBrowserDialog");
        });

        // The width is forced to MATCH_PARENT after the adapter is set; this is skipped when the
        // pager has no layout params yet.
        ViewGroup.LayoutParams params = viewPagerImages.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            viewPagerImages.setLayoutParams(params);
        }
    }

    /**
     * Sets up the video player.
     */
    private void setupVideoPlayer(String videoUrl) {
        // A new player is built on each call, with its controller hidden, and playback starts once
        // it is prepared. onPause pauses it and onDestroy releases it.
        player = new SimpleExoPlayer.Builder(requireContext()).build();
        playerView.setPlayer(player);
        playerView.setUseController(false);

        com.google.android.exoplayer2.MediaItem mediaItem = com.google.android.exoplayer2.MediaItem.fromUri(videoUrl);
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    public void onDestroy() {
        // Release frees the player's resources, and nulling the field keeps a later onPause from
        // calling into a released player.
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
        // Show the bottom navigation bar again
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBottomNavVisibility(true);
        }
    }

    private void showEmojiPicker() {
        // Does nothing when detached, because getChildFragmentManager and the picker both need an
        // attached fragment.
        if (getActivity() == null || !isAdded()) return;

        com.callalix.app.ui.chat.EmojiPickerDialogFragment emojiPicker = new com.callalix.app.ui.chat.EmojiPickerDialogFragment();
        emojiPicker.setOnEmojiSelectedListener(emoji -> {
            // Insert the emoji at the cursor position
            int cursorPosition = Math.max(etComment.getSelectionStart(), 0);
            etComment.getText().insert(cursorPosition, emoji);
        });

        emojiPicker.show(getChildFragmentManager(), "EmojiPicker");
    }

    /**
     * Starts a reply to a comment.
     */
    private void replyToComment(String cid, String nickname, String nid) {
        // The reply target is stored first so sendComment adds cid and to_nid. expandInputLayout
        // then runs and switches etComment to the expanded editor, so the hint, text and focus
        // below apply there.
        this.replyToCid = cid;
        this.replyToNid = nid;
        this.replyToNickname = nickname;

        expandInputLayout();

        // This overrides the hint that expandInputLayout just copied from the collapsed editor;
        // the prefix, the nickname and a trailing space make up the hint.
        String hint = "\u56de\u590d@" + nickname + " ";
        etComment.setHint(hint);

        // Text already typed is discarded when a reply starts.
        etComment.setText("");
        etComment.requestFocus();

        Log.d("mm", "\u56de\u590d\u8bc4\u8bba: cid=" + cid + ", nickname=" + nickname + ", nid=" + nid);
    }

    /**
     * Clears the reply state and restores the default hint.
     */
    private void clearReplyState() {
        // With both ids null, sendComment sends a plain top-level comment with no cid or to_nid.
        replyToCid = null;
        replyToNid = null;
        replyToNickname = null;

        // Sets the default hint on the alias and then on the editor that matches the manager's
        // expanded flag.
        etComment.setHint("\u6587\u660e\u8bc4\u8bba\uff0c\u6587\u660e\u53d1\u8a00...");

        if (inputLayoutManager.isInputExpanded()) {
            etCommentExpanded.setHint("\u6587\u660e\u8bc4\u8bba\uff0c\u6587\u660e\u53d1\u8a00...");
        } else {
            etCommentCollapsed.setHint("\u6587\u660e\u8bc4\u8bba\uff0c\u6587\u660e\u53d1\u8a00...");
        }
    }

    /**
     * Sends a comment or a reply.
     */
    private void sendComment() {
        // The text is trimmed first, so an input of only spaces returns without a request or a
        // toast.
        String content = etComment.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            return;
        }

        Log.d("mm", "\u53d1\u9001\u8bc4\u8bba\u5185\u5bb9: " + content);

        String accessToken = getAccessToken();
        // Both a null and an empty token stop here with a login toast, and nothing is sent.
        if (accessToken == null || accessToken.isEmpty()) {
            Toast.makeText(getContext(), "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
            return;
        }

        ForestRequest requestBuilder = Forest.post(ApiConfig.getApiUrl("dynamic_pl"))
                .addBody("act", "save")
                .addBody("aid", aid)
                .addBody("content", content)
                .addBody("access_token", accessToken);

        // Only when both the comment id and the user id are set does the request become a reply;
        // if either is null it is posted as a top-level comment.
        if (replyToCid != null && replyToNid != null) {
            requestBuilder
                    .addBody("cid", replyToCid)
                    .addBody("to_nid", replyToNid);
        }

        requestBuilder.async()
                .onSuccess((data, req, res) -> {
                    try {
                        String resp = data.toString();
                        JSONObject json = new JSONObject(resp);
                        String encryptedData = json.getString("data");
                        String decryptedResponse = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject jsonResp = new JSONObject(decryptedResponse);
                        int success = jsonResp.getInt("success");

                        if (success == 1) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // Whether this counts as a reply is read from the field when
                                    // the response is handled, not when the request was sent.
                                    boolean isReply = replyToCid != null;
                                    String successMsg = isReply ? "\u56de\u590d\u53d1\u9001\u6210\u529f" : "\u8bc4\u8bba\u53d1\u9001\u6210\u529f";

                                    // Clear the inputs and the reply state
                                    etComment.setText("");
                                    if (inputLayoutManager.isInputExpanded()) {
                                        etCommentExpanded.setText("");
                                    }
                                    etCommentCollapsed.setText("");

                                    // clearReplyState runs before the collapse, so the default
                                    // hint it puts on the expanded editor is the one collapse
                                    // copies into the collapsed editor.
                                    clearReplyState();
                                    collapseInputLayout();

                                    // The whole list is fetched again so the new comment or reply
                                    // appears in its server-given place.
                                    loadComments();

                                    Toast.makeText(getContext(), successMsg, Toast.LENGTH_SHORT).show();
                                });
                            }
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "\u8bc4\u8bba\u53d1\u9001\u5931\u8d25", Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("mm", "\u89e3\u6790\u8bc4\u8bba\u54cd\u5e94\u5931\u8d25", e);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "\u8bc4\u8bba\u53d1\u9001\u5931\u8d25", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                })
                .onError((err, req, res) -> {
                    Log.e("mm", "\u53d1\u9001\u8bc4\u8bba\u7f51\u7edc\u9519\u8bef", err);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "\u8bc4\u8bba\u53d1\u9001\u5931\u8d25", Toast.LENGTH_SHORT).show();
                        });
                    }
                })
                .execute();
    }

    /**
     * Loads the comments, with replies placed right after their parent comment.
     */
    private void loadComments() {
        // Asks for the full list with type "all"; the token is sent even when empty, as in
        // loadPostContent.
        String accessToken = getAccessToken();
        Forest.post(ApiConfig.getApiUrl("dynamic_pl"))
                .addBody("act", "list")
                .addBody("aid", aid)
                .addBody("type", "all")
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        String resp = data.toString();
                        JSONObject json = new JSONObject(resp);
                        String encryptedData = json.getString("data");
                        String decryptedResponse = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject jsonResp = new JSONObject(decryptedResponse);
                        int success = jsonResp.getInt("success");

                        // The list is built off the UI thread and handed to the adapter in one
                        // step inside runOnUiThread.
                        List<CommentItem> commentList = new ArrayList<>();

                        if (success == 1) {
                            // Here the decrypted "data" is an array of top-level comments, each of
                            // which may hold a "replys" array.
                            JSONArray list = jsonResp.getJSONArray("data");
                            // The thread is flattened, with each top-level comment followed by its
                            // replies. For example, A with replies a1 and a2 plus B with none
                            // gives [A, a1, a2, B]. Adapter positions index this flat list, and
                            // likeComment uses those positions.
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject jsonObject = list.getJSONObject(i);
                                // Top-level comment
                                CommentItem comment = new CommentItem(
                                        jsonObject.getString("cid"),
                                        jsonObject.getString("content"),
                                        jsonObject.getString("pic"),
                                        Integer.parseInt(jsonObject.getString("likes")),
                                        jsonObject.getString("nid"),
                                        jsonObject.getString("avatar"),
                                        jsonObject.getString("nickname"),
                                        jsonObject.getString("area"),
                                        jsonObject.getString("inputtime")
                                );
                                comment.setLiked("1".equals(jsonObject.optString("is_like", "0")));
                                comment.setIsAuthor(jsonObject.optString("is_author", "0"));
                                // Replies
                                if (jsonObject.has("replys")) {
                                    JSONArray replys = jsonObject.getJSONArray("replys");
                                    List<CommentItem> replyList = new ArrayList<>();
                                    for (int j = 0; j < replys.length(); j++) {
                                        JSONObject replyObject = replys.getJSONObject(j);
                                        CommentItem reply = new CommentItem(
                                                replyObject.getString("cid"),
                                                replyObject.getString("content"),
                                                replyObject.getString("pic"),
                                                Integer.parseInt(replyObject.getString("likes")),
                                                replyObject.getString("nid"),
                                                replyObject.getString("avatar"),
                                                replyObject.getString("nickname"),
                                                replyObject.getString("area"),
                                                replyObject.getString("inputtime")
                                        );
                                        reply.setLiked("1".equals(replyObject.optString("is_like", "0")));
                                        // Replies are marked as such and linked to the enclosing
                                        // comment's cid.
                                        reply.setReply(true);
                                        reply.setParentCid(jsonObject.getString("cid"));
                                        reply.setIsAuthor(replyObject.optString("is_author", "0"));
                                        // User being replied to
                                        if (replyObject.has("to")) {
                                            JSONObject toUser = replyObject.getJSONObject("to");
                                            reply.setTo(new CommentItem.ToUser(
                                                    toUser.getString("nid"),
                                                    toUser.getString("nickname"),
                                                    toUser.optString("is_author","0")
                                            ));
                                        }
                                        replyList.add(reply);
                                    }
                                    comment.setReplys(replyList);
                                }
                                commentList.add(comment);
                                // The replies are added right after their parent, which gives the
                                // flat order described above.
                                if (comment.getReplys() != null && !comment.getReplys().isEmpty()) {
                                    commentList.addAll(comment.getReplys());
                                }
                            }


                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // The whole list is replaced and the adapter fully refreshed,
                                    // so any row-level like changes are replaced by server values.
                                    adapter.setComments(commentList);
                                    adapter.notifyDataSetChanged();
                                    // A successful response with an empty array still shows the
                                    // list, not the no-data view; that view appears only when
                                    // success is not 1.
                                    layoutNoData.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);

                                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    layoutNoData.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);

                                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "\u52a0\u8f7d\u8bc4\u8bba\u5931\u8d25", Toast.LENGTH_SHORT).show();

                                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                })
                .onError((err, req, res) -> {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "\u52a0\u8f7d\u8bc4\u8bba\u5931\u8d25", Toast.LENGTH_SHORT).show();

                            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                })
                .execute();
    }

    /**
     * Reads "access_token" from the private "user_info" preferences. It returns "" when the key is
     * missing or the fragment has no context, so callers get an empty string rather than null in
     * the shown paths.
     */
    private String getAccessToken() {
        if (getContext() != null) {
            SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            return prefs.getString("access_token", "");
        }
        return "";
    }

    /**
     * Likes or unlikes a comment.
     */
    private void likeComment(String cid, int position) {
        String accessToken = getAccessToken();
        if (accessToken == null || accessToken.isEmpty()) {
            Toast.makeText(getContext(), "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
            return;
        }

        // One "like" action serves both liking and unliking; the server decides the direction and
        // reports it in "msg".
        Forest.post(ApiConfig.getApiUrl("dynamic_pl"))
                .addBody("act", "like")
                .addBody("aid", aid)
                .addBody("cid", cid)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        String resp = data.toString();
                        JSONObject json = new JSONObject(resp);
                        String encryptedData = json.getString("data");
                        String decryptedResponse = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject jsonResp = new JSONObject(decryptedResponse);
                        int success = jsonResp.getInt("success");

                        if (success == 1) {
                            // The server's message text decides the change: one fixed string means
                            // the like was added, another that it was removed, and any other
                            // message leaves the item as it was while the row is still redrawn.
                            String msg = jsonResp.getString("msg");
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    List<CommentItem> comments = adapter.getComments();
                                    // The position is checked only against the list size, since a
                                    // reload may have replaced the list between the click and the
                                    // response; if the list is now shorter, the update is skipped.
                                    if (position < comments.size()) {
                                        CommentItem comment = comments.get(position);
                                        // The server message tells whether the like was added or removed
                                        if ("\u70b9\u8d5e\u6210\u529f".equals(msg)) {
                                            comment.setLiked(true);
                                            // The count moves by one locally, so 4 becomes 5 on a
                                            // like and 4 becomes 3 on an unlike, without another
                                            // list request.
                                            comment.setLikes(comment.getLikes() + 1);
                                        } else if ("\u5df2\u53d6\u6d88\u70b9\u8d5e".equals(msg)) {
                                            comment.setLiked(false);
                                            comment.setLikes(comment.getLikes() - 1);
                                        }
                                        adapter.notifyItemChanged(position);
                                    }
                                });
                            }
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "\u64cd\u4f5c\u5931\u8d25", Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure here is only logged; the row and its count stay as they
                        // were.
                        Log.e("mm", "\u89e3\u6790\u70b9\u8d5e\u54cd\u5e94\u5931\u8d25", e);
                    }
                })
                .onError((err, req, res) -> {
                    Log.e("mm", "\u70b9\u8d5e\u7f51\u7edc\u9519\u8bef", err);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "\u7f51\u7edc\u9519\u8bef", Toast.LENGTH_SHORT).show();
                        });
                    }
                })
                .execute();
    }

    /**
     * Expands the input area.
     */
    private void expandInputLayout() {
        // Carry over text and hint from the collapsed input
        String content = etCommentCollapsed.getText().toString();
        // The collapsed editor's text and hint are copied so nothing typed is lost. A null hint
        // becomes "".
        String hint = etCommentCollapsed.getHint() != null ?
                etCommentCollapsed.getHint().toString() : "";

        etCommentExpanded.setText(content);
        etCommentExpanded.setHint(hint);
        // The cursor goes to the end of the copied text. For example, "hello" puts it at 5.
        etCommentExpanded.setSelection(content.length());

        layoutInputCollapsed.setVisibility(View.GONE);
        layoutInputExpanded.setVisibility(View.VISIBLE);

        // From here on, sends, replies and emoji inserts go to the expanded editor.
        etComment = etCommentExpanded;
        btnEmoji = btnEmojiExpanded;

        // The manager's flag is set directly because this method is also called without going
        // through the manager, as replyToComment does.
        inputLayoutManager.setInputExpanded(true);

        // The manager may have no overlay; when it has one, it is shown so taps outside the panel
        // can collapse the input.
        if (inputLayoutManager.getOverlay() != null) {
            inputLayoutManager.getOverlay().setVisibility(View.VISIBLE);
        }

        etCommentExpanded.requestFocus();
    }

    /**
     * Collapses the input area.
     */
    private void collapseInputLayout() {
        // Carry over text and hint from the expanded input
        String content = etCommentExpanded.getText().toString();
        // The reverse copy moves the text and hint back to the collapsed bar. The cursor is not
        // moved here.
        String hint = etCommentExpanded.getHint() != null ?
                etCommentExpanded.getHint().toString() : "";

        etCommentCollapsed.setText(content);
        etCommentCollapsed.setHint(hint);

        layoutInputExpanded.setVisibility(View.GONE);
        layoutInputCollapsed.setVisibility(View.VISIBLE);

        // From here on, sends and emoji inserts go to the collapsed editor.
        etComment = etCommentCollapsed;
        btnEmoji = btnEmojiExpanded;  // the collapsed bar has no emoji button, keep the reference non-null

        // Keeps the manager's flag in line when this runs directly, as after a successful send.
        inputLayoutManager.setInputExpanded(false);

        if (inputLayoutManager.getOverlay() != null) {
            inputLayoutManager.getOverlay().setVisibility(View.GONE);
        }

        // Hide the emoji panel if it is still shown
        if (recyclerViewEmojis.getVisibility() == View.VISIBLE) {
            recyclerViewEmojis.setVisibility(View.GONE);
            btnEmoji.setImageResource(R.drawable.ic_emoji);
        }
    }

    /**
     * Toggles the emoji panel.
     */
    private void toggleEmojiPanel() {
        // The panel's current visibility decides the branch: a visible panel is hidden and the
        // icon goes back to the emoji drawable; otherwise the panel is shown with the keyboard
        // drawable.
        if (recyclerViewEmojis.getVisibility() == View.VISIBLE) {
            recyclerViewEmojis.setVisibility(View.GONE);
            btnEmoji.setImageResource(R.drawable.ic_emoji);
        } else {
            recyclerViewEmojis.setVisibility(View.VISIBLE);
            btnEmoji.setImageResource(R.drawable.ic_keyboard);
        }
    }

    /**
     * Shows the user action bottom sheet.
     */
    private void showUserActionBottomSheet() {
        // Only opens for a post whose author nid was loaded; the nickname is taken from the
        // toolbar label rather than from the stored field.
        if (!postAuthorNid.isEmpty()) {
            String nickname = tvPostUsername.getText().toString();
            String avatar = postAuthorAvatar != null ? postAuthorAvatar : "";

            UserActionBottomSheetFragment fragment = UserActionBottomSheetFragment.newInstance(postAuthorNid, nickname, avatar);

            fragment.setOnActionClickListener(new UserActionBottomSheetFragment.OnActionClickListener() {
                @Override
                public void onShareClick(String nid) {
                    // Sharing from this sheet goes through ShareUtils with the post id, not the
                    // user id the sheet reports.
                    ShareUtils.shareDynamic(getContext(),aid);
                }

                @Override
                public void onMessageClick(String nid) {
                    String currentNickname = tvPostUsername.getText().toString();
                    String currentAvatar = postAuthorAvatar != null ? postAuthorAvatar : "";

                    // The private-message and report actions read the nickname from the toolbar at
                    // click time.
                    ShareUtils.startPrivateMessage(getChildFragmentManager(), nid, currentNickname, currentAvatar);
                }

                @Override
                public void onReportClick(String nid) {
                    String currentNickname = tvPostUsername.getText().toString();

                    ShareUtils.reportUser(getContext(), nid, currentNickname);
                }

                @Override
                public void onNotShowContentChanged(String nid, boolean isNotShow) {
                }

                @Override
                public void onNotShowContentSuccess(String nid) {
                    // After the sheet reports success for hiding this author's content, the whole
                    // dialog closes.
                    dismiss();
                }

                @Override
                public void onBlockClick(String nid) {
                }
            });
            fragment.show(getChildFragmentManager(), "UserActionBottomSheet");
        }
    }
    
    /**
     * Shows the post heat bottom sheet.
     */
    private void showHeatBottomSheet() {
        // This local copy shadows the field. The sheet opens only for a non-empty post id, and the
        // author nid passed along is null if the post has not loaded yet.
        String aid = this.aid;
        if (aid != null && !aid.isEmpty()) {
            HeatBottomSheetFragment fragment = HeatBottomSheetFragment.newInstance(aid,postAuthorNid);
            
            fragment.setOnHeatActionListener(new HeatBottomSheetFragment.OnHeatActionListener() {
                @Override
                public void onHeatPay(String aid, String dynamicImage, int heatUnit, int basePay) {
                }
            });
            
            fragment.show(getChildFragmentManager(), "HeatBottomSheet");
        }
    }
}
