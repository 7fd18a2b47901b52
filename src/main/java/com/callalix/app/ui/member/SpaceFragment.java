/*
 * Shows one user's space as a full-screen dialog, with their profile header and their list of
 * posts. onCreate reads the target nid from the arguments. onViewCreated binds the views, builds
 * the post adapter and then starts an async Forest POST; that request's "data" string is decrypted
 * and parsed, and on success the result is stored in userData and drawn on the UI thread. Whether
 * the viewer owns the space decides which controls show: the owner gets the post button and
 * long-press delete, and visitors get follow, message and the more-actions sheet. Callbacks from
 * the adapter, the bottom sheet and PostFragment all come back to this class.
 */
package com.callalix.app.ui.member;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dtflys.forest.Forest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.callalix.app.R;
import com.callalix.app.ui.chat.ChatFragment;
import com.callalix.app.ui.common.UserActionBottomSheetFragment;
import com.callalix.app.ui.mediabrowser.MediaBrowserDialogFragment;
import com.callalix.app.ui.mediabrowser.MediaItem;
import com.callalix.app.ui.post.PostCallback;
import com.callalix.app.ui.post.PostFragment;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.ShareUtils;
import com.callalix.app.utils.UIUtils;
import com.callalix.app.utils.UserInteractionHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four listener interfaces so that row taps, bottom-sheet actions and post completion
 * are all handled here. userData is the shared state most of these handlers read, and it stays
 * null until the first successful response.
 */
public class SpaceFragment extends DialogFragment implements DynamicAdapter.OnItemClickListener, UserActionBottomSheetFragment.OnActionClickListener, PostCallback, DynamicAdapter.OnEditClickListener {

    /**
     * Set in onCreate from the "user_nid" argument; it is the nid sent in the request and the one
     * compared against the stored login nid.
     */
    private String userNid;
    private CircleImageView ivAvatar;
    private TextView tvNickname;
    private TextView tvGenderAge;
    private TextView tvLocation;
    private TextView tvZhiye;
    private TextView tvXueli;
    private TextView tvFollowCount;
    private TextView tvFansCount;
    private TextView tvViewCount;
    private TextView tvNote;
    private TextView tvIp;
    private RecyclerView rvDynamics;
    private Button btnFollow;
    private Button btnMessage;
    private FloatingActionButton btnPost;
    private LinearLayout emptyStateLayout;
    private ImageButton btnMore;
    private ImageView ivBanner;
    /**
     * The decrypted inner "data" object, assigned on the request's callback thread; it is replaced
     * on each reload and null before the first success.
     */
    private JSONObject userData;
    private DynamicAdapter dynamicAdapter;
    /**
     * The adapter is built over this same list object, so it is changed in place (clear/add) and
     * never reassigned.
     */
    private List<DynamicItem> dynamicItems;

    /**
     * Stores the nid under "user_nid", the key onCreate reads back; passing it as a Fragment
     * argument lets it survive recreation of the fragment.
     */
    public static SpaceFragment newInstance(String nid) {
        SpaceFragment fragment = new SpaceFragment();
        Bundle args = new Bundle();
        args.putString("user_nid", nid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 检查当前用户是否是查看自己的空间
     */
    private boolean isCurrentUser() {
        // Returns false when detached or without a nid, so callers fall back to the visitor
        // layout.
        if (getContext() == null || userNid == null) {
            return false;
        }
        SharedPreferences userPrefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Uses exact string equality with the nid saved in "user_info"; for example, viewing "A"
        // while prefs hold "A" gives true and the owner layout.
        String currentUserNid = userPrefs.getString("nid", "");
        return userNid.equals(currentUserNid);
    }

    /**
     * 更新关注按钮状态
     */
    private void updateFollowButtonState() {
        if (userData == null || btnFollow == null) {
            return;
        }
        
        // The label comes from the helper reading userData, so it only reflects the server state
        // once a response has arrived; updateUI is the only caller.
        if (UserInteractionHelper.isFollowing(userData)) {
            btnFollow.setText("已关注");
        } else {
            btnFollow.setText("关注");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here, before the dialog is created, for the full-screen theme to
        // take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
        
        if (getArguments() != null) {
            userNid = getArguments().getString("user_nid");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_space, container, false);
    }

    private void setDark() {
        // Runs from onStart, when the dialog window exists, and applies the window colours and
        // dark flag again on every start.
        UIUtils.setDialogUI(getDialog(), Color.parseColor("#EB78C5"), Color.parseColor("#FFFFFF"));
        UIUtils.setDialogDark(getDialog(), true);
    }

    @Override
    public void onStart() {
        super.onStart();
        setDark();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Order matters: initViews binds rvDynamics and the buttons that setupRecyclerView and the
        // later request callbacks use.
        initViews(view);
        setupRecyclerView();
        loadUserData();
    }

    private void initViews(View view) {
        // FloatingActionButton 作为发动态按钮
        btnPost = view.findViewById(R.id.btnPost);
        btnPost.setOnClickListener(v -> {
            // The true flag opens PostFragment for a new post, unlike onEditClick which passes
            // false plus an aid; registering this as callback makes a finished post trigger
            // onPostSuccess and a full reload.
            PostFragment postFragment = PostFragment.newInstance(true);
            postFragment.setPostCallback(this);
            postFragment.show(getChildFragmentManager(), "PostFragment");
        });


        // 无动态状态布局
        emptyStateLayout = view.findViewById(R.id.emptyStateLayout);



        // 返回按钮
        ImageButton btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> dismiss());
        btnBack.setColorFilter(Color.WHITE);
        
        // 更多按钮
        btnMore = view.findViewById(R.id.btn_more);
        // showUserActionBottomSheet returns early while userData is null, so a tap before loading
        // does nothing.
        btnMore.setOnClickListener(v -> {
            showUserActionBottomSheet();
        });
        btnMore.setColorFilter(Color.WHITE);
        
        ivAvatar = view.findViewById(R.id.iv_avatar);
        tvNickname = view.findViewById(R.id.tv_nickname);
        tvGenderAge = view.findViewById(R.id.tv_gender_age);
        tvLocation = view.findViewById(R.id.tv_location);
        tvZhiye = view.findViewById(R.id.tv_zhiye);
        tvXueli = view.findViewById(R.id.tv_xueli);
        tvFollowCount = view.findViewById(R.id.tv_follow_count);
        tvFansCount = view.findViewById(R.id.tv_fans_count);
        tvViewCount = view.findViewById(R.id.tv_view_count);
        tvNote = view.findViewById(R.id.tv_note);
        tvIp = view.findViewById(R.id.tv_ip);
        
        // 添加头像点击事件
        ivAvatar.setOnClickListener(v -> {
            // Guarded on userData so the profile only opens once the space has loaded; it opens
            // for userNid.
            if (userData != null) {
                UserProfileFragment userProfileFragment = UserProfileFragment.newInstance(userNid);
                userProfileFragment.show(getChildFragmentManager(), "UserProfileFragment");
            }
        });
        
        rvDynamics = view.findViewById(R.id.rv_dynamics);
        btnFollow = view.findViewById(R.id.btn_follow);
        btnMessage = view.findViewById(R.id.btn_message);
        View llBottomButtons = view.findViewById(R.id.ll_bottom_buttons);
        
        // 如果是自己的空间，隐藏底部按钮栏，更多按钮，显示发布按钮
        if (isCurrentUser()) {
            llBottomButtons.setVisibility(View.GONE);
            btnMore.setVisibility(View.GONE);
            btnPost.setVisibility(View.VISIBLE);
        } else {
            llBottomButtons.setVisibility(View.VISIBLE);
            btnMore.setVisibility(View.VISIBLE);
            btnPost.setVisibility(View.GONE);
        }

        btnFollow.setOnClickListener(v -> {
            // userData may still be null if tapped before loading; the listener only changes the
            // button text and shows failures as a toast.
            UserInteractionHelper.handleFollowClick(getContext(), userData, 
                new UserInteractionHelper.FollowStatusListener() {
                    @Override
                    public void onFollowSuccess() {
                        btnFollow.setText("已关注");
                    }
                    
                    @Override
                    public void onUnfollowSuccess() {
                        btnFollow.setText("关注");
                    }
                    
                    @Override
                    public void onFollowFailure(String message) {
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
        });
        
        btnMessage.setOnClickListener(v -> {
            // The chat target comes from the response's "nid" field rather than userNid; "from" =
            // "space" tells ChatFragment where it was opened from.
            if (userData != null) {
                String chatNid = userData.optString("nid", "");
                String nickname = userData.optString("nickname", "");
                String avatar = userData.optString("avatar", "");
                
                // 创建私聊
                ChatFragment chatFragment = new ChatFragment();
                Bundle args = new Bundle();
                args.putString("to_nid", chatNid);
                args.putString("nickname", nickname);
                args.putString("avatar_url", avatar);
                args.putString("from", "space"); // 标识来源于space
                
                chatFragment.setArguments(args);
                chatFragment.show(getChildFragmentManager(), "ChatFragment");
            }
        });
    }

    private void setupRecyclerView() {
        dynamicItems = new ArrayList<>();
        dynamicAdapter = new DynamicAdapter(dynamicItems);
        dynamicAdapter.setOnItemClickListener(this);
        dynamicAdapter.setOnEditClickListener(this);
        // The owner flag is passed once at setup and is not refreshed on later reloads.
        dynamicAdapter.setCurrentUser(isCurrentUser());

        rvDynamics.setLayoutManager(new LinearLayoutManager(getContext()));
        rvDynamics.setAdapter(dynamicAdapter);

        rvDynamics.setNestedScrollingEnabled(true);
    }

    private void loadUserData() {
        // Without a context or a nid no request can be built, so the dialog closes at once.
        if (getContext() == null || userNid == null || userNid.isEmpty()) {
            dismiss();
            return;
        }

        SharedPreferences userPrefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String access_token = userPrefs.getString("access_token", "");
        
        // An empty token is treated as logged out: a toast and the dialog closes without a
        // request.
        if (access_token.isEmpty()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }

        // Posts act=show with the nid and token; because it is async, the callbacks run off the
        // main thread and all view work inside them is posted with runOnUiThread.
        Forest.post(ApiConfig.getApiUrl("xq"))
                .addBody("act", "show")
                .addBody("nid", userNid)
                .addBody("access_token", access_token)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        // The reply is an envelope: the outer JSON's "data" string goes through
                        // AESDecryption.safeDecrypt, and that text must parse as JSON with an
                        // integer "success" and, on success, a nested "data" object.
                        JSONObject responseJson = new JSONObject(data.toString());
                        String encryptedData = responseJson.getString("data");
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject json = new JSONObject(decryptedData);
                        int success = json.getInt("success");

                        if (success == 1) {
                            // Assigned on the callback thread before updateUI is posted, so
                            // updateUI sees the new object.
                            userData = json.getJSONObject("data");
                            Log.d("SpaceFragment", "获取用户空间信息成功: " + json.toString());
                            
                            // When the fragment is detached nothing is drawn, although userData
                            // has already been replaced.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    updateUI();
                                });
                            }
                        } else {
                            // Any success value other than 1 shows the server "msg", or the
                            // fallback text, then closes the dialog.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), 
                                        json.optString("msg", "获取用户信息失败"), 
                                        Toast.LENGTH_SHORT).show();
                                    dismiss();
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // Missing keys or decrypted text that isn't valid JSON end here; the error
                        // is logged and the dialog closes without a toast.
                        Log.e("SpaceFragment", "解析数据失败", e);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> dismiss());
                        }
                    }
                })
                .onError((e, request, response) -> {
                    // Transport failures show a generic toast and close the dialog.
                    Log.e("SpaceFragment", "网络请求失败", e);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "网络请求失败", Toast.LENGTH_SHORT).show();
                            dismiss();
                        });
                    }
                })
                .execute();
    }

    /**
     * Fills the header from userData and then rebuilds the list; the whole body is inside
     * try/catch, so an exception part-way is only logged and leaves the earlier fields filled.
     */
    private void updateUI() {
        if (userData == null) {
            return;
        }
        
        // 更新底部按钮栏和更多按钮的显示状态
        View llBottomButtons = getView().findViewById(R.id.ll_bottom_buttons);
        // Same owner/visitor split as initViews, applied again after each load.
        if (isCurrentUser()) {
            llBottomButtons.setVisibility(View.GONE);
            btnMore.setVisibility(View.GONE);
            btnPost.setVisibility(View.VISIBLE);
        } else {
            llBottomButtons.setVisibility(View.VISIBLE);
            btnMore.setVisibility(View.VISIBLE);
            btnPost.setVisibility(View.GONE);
        }

        try {
            // 更新关注按钮状态
            updateFollowButtonState();
            
            String avatar = userData.optString("avatar", "");
            String sex = userData.optString("sex", "");
            
            // 根据性别选择默认头像
            int defaultAvatarRes = R.drawable.default_avatar;
            // The default image is picked from sex ("男" gives the boy drawable, "女" the girl one,
            // anything else the generic one) and is used as both placeholder and error image, so a
            // failed URL still shows an avatar.
            if ("男".equals(sex)) {
                defaultAvatarRes = R.drawable.boy;
            } else if ("女".equals(sex)) {
                defaultAvatarRes = R.drawable.girl;
            }
            
            if (!avatar.isEmpty()) {
                Glide.with(this)
                        .load(avatar)
                        .placeholder(defaultAvatarRes)
                        .error(defaultAvatarRes)
                        .into(ivAvatar);
            } else {
                // An empty URL skips the network and loads the drawable directly.
                Glide.with(this).load(defaultAvatarRes).into(ivAvatar);
            }

            tvNickname.setText(userData.optString("nickname", ""));
            // Mirrors the avatar tap; the listener is set again on every updateUI call.
            tvNickname.setOnClickListener(v -> {
                if (userData != null) {
                    UserProfileFragment userProfileFragment = UserProfileFragment.newInstance(userNid);
                    userProfileFragment.show(getChildFragmentManager(), "UserProfileFragment");
                }
            });
            // 设置IP信息
            String ip = userData.optString("ip", "");
            // The IP row is shown with an "IP:" prefix only when the field is non-empty.
            if (!ip.isEmpty()) {
                tvIp.setText("IP:"+ip);
                tvIp.setVisibility(View.VISIBLE);
            } else {
                tvIp.setVisibility(View.GONE);
            }
            
            String age = userData.optString("age", "");
            
            // 设置性别和年龄，性别符号不同颜色
            StringBuilder genderAgeBuilder = new StringBuilder();
            String genderSymbol = "";
            int genderColor = Color.parseColor("#333333"); // 默认颜色
            
            // The text is built as symbol, space, then age plus "岁"; for example sex "女" and age
            // "25" give "♀ 25岁", with only the first character coloured #E91E63. A sex other than
            // the two known values appends an empty symbol and leaves the default colour unused.
            if (!sex.isEmpty()) {
                if ("男".equals(sex)) {
                    genderSymbol = "♂";
                    genderColor = Color.parseColor("#2196F3");
                } else if ("女".equals(sex)) {
                    genderSymbol = "♀";
                    genderColor = Color.parseColor("#E91E63");
                }
                genderAgeBuilder.append(genderSymbol);
            }
            
            // Age "0" is treated like a missing age and left out; if both parts are missing the
            // view is hidden.
            if (!age.isEmpty() && !"0".equals(age)) {
                if (genderAgeBuilder.length() > 0) {
                    genderAgeBuilder.append(" ");
                }
                genderAgeBuilder.append(age).append("岁");
            }
            
            if (genderAgeBuilder.length() > 0) {
                String fullText = genderAgeBuilder.toString();
                SpannableString spannableString = new SpannableString(fullText);
                
                // 为性别符号设置颜色
                if (!genderSymbol.isEmpty()) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(genderColor);
                    // The span covers exactly the symbol's length starting at index 0, and
                    // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from taking the
                    // colour.
                    spannableString.setSpan(colorSpan, 0, genderSymbol.length(), 
                                          android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                tvGenderAge.setText(spannableString);
                tvGenderAge.setVisibility(View.VISIBLE);
            } else {
                tvGenderAge.setVisibility(View.GONE);
            }

            String area = userData.optString("area", "");
            // area, zhiye and xueli follow the same rule: show the text when it is non-empty,
            // otherwise hide the view.
            if (!area.isEmpty()) {
                tvLocation.setText(area);
                tvLocation.setVisibility(View.VISIBLE);
            } else {
                tvLocation.setVisibility(View.GONE);
            }

            String zhiye = userData.optString("zhiye", "");
            if (!zhiye.isEmpty()) {
                tvZhiye.setVisibility(View.VISIBLE);
                tvZhiye.setText(zhiye);
            } else {
                tvZhiye.setVisibility(View.GONE);
            }

            String xueli = userData.optString("xueli", "");
            if (!xueli.isEmpty()) {
                tvXueli.setVisibility(View.VISIBLE);
                tvXueli.setText(xueli);
            } else {
                tvXueli.setVisibility(View.GONE);
            }

            // The counters are shown as the raw strings from gz_count, bgz_count and lookme_count,
            // with "0" when a key is missing.
            tvFollowCount.setText(userData.optString("gz_count", "0"));
            tvFansCount.setText(userData.optString("bgz_count", "0"));
            tvViewCount.setText(userData.optString("lookme_count", "0"));


            String note = userData.optString("note", "");
            // An empty note shows the placeholder line in its place.
            if (note.isEmpty()) {
                tvNote.setText("这个人很懒，什么都没有留下~");
            } else {
                tvNote.setText(note);
            }

            // The list is filled last, after the header, and only when no earlier step has thrown.
            loadDynamicList();

        } catch (Exception e) {
            Log.e("SpaceFragment", "更新UI失败", e);
        }
    }


    private void loadDynamicList() {
        if (userData == null) {
            return;
        }
        
        try {
            // Only a non-empty "dynamic_list" clears and rebuilds the list; when the array is
            // missing or empty, the old items stay in dynamicItems and only the visibility
            // changes.
            org.json.JSONArray dynamicArray = userData.optJSONArray("dynamic_list");
            if (dynamicArray != null && dynamicArray.length() > 0) {
                dynamicItems.clear();
                
                for (int i = 0; i < dynamicArray.length(); i++) {
                    // getJSONObject(i) and getString(j) are the only calls here that throw; a bad
                    // element sends control to the catch, which shows the empty state even though
                    // items added before it remain in the list.
                    JSONObject dynamicJson = dynamicArray.getJSONObject(i);
                    
                    List<String> pics = new ArrayList<>();
                    // A missing "pics" array gives an empty image list rather than an error.
                    org.json.JSONArray picsArray = dynamicJson.optJSONArray("pics");
                    if (picsArray != null) {
                        for (int j = 0; j < picsArray.length(); j++) {
                            pics.add(picsArray.getString(j));
                        }
                    }
                    
                    // Every field is read with optString and a default ("" or "0"), so missing
                    // keys never throw; counts and flags are kept as strings.
                    DynamicItem item = new DynamicItem(
                            dynamicJson.optString("aid", ""),
                            dynamicJson.optString("content", ""),
                            pics,
                            dynamicJson.optString("videos", ""),
                            dynamicJson.optString("video_pic", ""),
                            dynamicJson.optString("views", "0"),
                            dynamicJson.optString("likes", "0"),
                            dynamicJson.optString("favs", "0"),
                            dynamicJson.optString("inputtime", ""),
                            dynamicJson.optString("isLike", "0"),
                            dynamicJson.optString("isFav", "0"),
                            dynamicJson.optString("pl_total", "0")
                                                );
                    
                    // mcheck and reason are set after construction, with the defaults "0" and "".
                    item.setMcheck(dynamicJson.optString("mcheck", "0"));
                    item.setReason(dynamicJson.optString("reason", ""));
                    
                    dynamicItems.add(item);
                }
                
                // A full notify is used because the whole list was rebuilt.
                dynamicAdapter.notifyDataSetChanged();
                
                // 显示动态列表，隐藏空状态
                rvDynamics.setVisibility(View.VISIBLE);
                emptyStateLayout.setVisibility(View.GONE);
            } else {
                // 没有动态数据，显示空状态
                rvDynamics.setVisibility(View.GONE);
                emptyStateLayout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            // 解析异常，显示空状态
            rvDynamics.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBlockClick(String authorNid) {
        // 在空间页面不需要处理屏蔽逻辑
    }

    @Override
    public void onCommentClick(DynamicItem item) {
        if (getActivity() != null) {
            // Comments open through the activity's NavController on R.id.nav_host_fragment with
            // the post's "aid", not as a child dialog of this one.
            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            Bundle args = new Bundle();
            args.putString("aid", item.getAid());
            navController.navigate(R.id.navigation_comments, args);
        }
    }

    @Override
    public void onImageClick(DynamicItem item, int position) {
        // Builds one MediaItem per picture, all sharing the post's text, like count, comment total
        // and the author fields from userData; position becomes the browser's starting index.
        if (getActivity() != null && item.getPics() != null && !item.getPics().isEmpty()) {
            ArrayList<MediaItem> mediaItems = new ArrayList<>();
            for (String picUrl : item.getPics()) {
                MediaItem mediaItem = new MediaItem(
                        picUrl,
                        "image",
                        userData != null ? userData.optString("nickname", "") : "",
                        userData != null ? userData.optString("avatar", "") : "",
                        item.getContent(),
                        Integer.parseInt(item.getLikes()),
                        Integer.parseInt(item.getCommentTotal()),
                        userNid
                );
                mediaItem.setAid(item.getAid());
                mediaItems.add(mediaItem);
            }
            
            MediaBrowserDialogFragment mediaBrowserDialog = new MediaBrowserDialogFragment();
            Bundle args = new Bundle();
            args.putParcelableArrayList("mediaItems", mediaItems);
            args.putInt("initialPosition", position);
            mediaBrowserDialog.setArguments(args);
            mediaBrowserDialog.show(getChildFragmentManager(), "MediaBrowserDialog");
        }
    }

    @Override
    public void onItemLongClick(DynamicItem item, int position) {
        // 只有在自己的空间才能删除动态
        if (isCurrentUser()) {
            showDeleteDialog(item, position);
        }
    }

    @Override
    public void onEditClick(String aid) {
        // false plus the aid opens PostFragment in edit mode for that post; success comes back
        // through onPostSuccess and reloads the space.
        PostFragment postFragment = PostFragment.newInstance(false, aid);
        postFragment.setPostCallback(this);
        postFragment.show(getChildFragmentManager(), "PostFragment");
    }

    private void showDeleteDialog(DynamicItem item, int position) {
        if (getContext() == null) {
            return;
        }
        
        new AlertDialog.Builder(getContext())
                .setTitle("删除动态")
                .setMessage("确定要删除这条动态吗？")
                .setPositiveButton("删除", (dialog, which) -> {
                    // The row is removed by its aid once the server replies.
                    deleteDynamic(item.getAid(), position);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void deleteDynamic(String aid, int position) {
        // Without a context or an aid no delete is sent.
        if (getContext() == null || aid == null || aid.isEmpty()) {
            return;
        }
        
        SharedPreferences userPrefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String access_token = userPrefs.getString("access_token", "");
        
        if (access_token.isEmpty()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addBody("act", "del")
                .addBody("aid", aid)
                .addBody("access_token", access_token)
                .async()
                .onSuccess((data, request, response) -> {
                    // deleted starts false and failMsg starts with the generic text, so a parse
                    // failure falls through to the failure toast with that generic message.
                    boolean deleted = false;
                    String failMsg = "删除失败，请稍后重试";
                    try {
                        JSONObject responseJson = new JSONObject(data.toString());
                        JSONObject json = new JSONObject(AESDecryption.safeDecrypt(responseJson.getString("data")));
                        // Only an integer "success" equal to 1 counts as deleted; the server
                        // "msg", when present, replaces the toast text.
                        deleted = json.getInt("success") == 1;
                        failMsg = json.optString("msg", failMsg);
                    } catch (JSONException e) {
                        Log.e("SpaceFragment", "解析数据失败", e);
                    }
                    // A final copy is needed because the lambda cannot capture failMsg, which is
                    // reassigned.
                    final String shownMsg = failMsg;
                    if (!deleted) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() ->
                                    Toast.makeText(getContext(), shownMsg, Toast.LENGTH_SHORT).show());
                        }
                        return;
                    }
                    // On a success reply the row is removed locally, without reloading the whole space.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                            // The row is found again by aid, since the list may have changed
                            // since the tap.
                            for (int i = 0; i < dynamicItems.size(); i++) {
                                if (aid.equals(dynamicItems.get(i).getAid())) {
                                    dynamicAdapter.removeItem(i);
                                    break;
                                }
                            }
                            
                            // 如果删除后没有动态了，显示空状态
                            if (dynamicItems.isEmpty()) {
                                rvDynamics.setVisibility(View.GONE);
                                emptyStateLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                })
                .onError((e, request, response) -> {
                    // On a network error the row stays in the list and only a toast is shown.
                    Log.e("SpaceFragment", "删除动态失败", e);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "删除失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        });
                    }
                })
                .execute();
    }
    
    private void showUserActionBottomSheet() {
        // Nothing opens before the data has loaded, because the nickname and avatar come from
        // userData.
        if (userData == null) {
            return;
        }
        
        String nickname = userData.optString("nickname", "");
        String avatar = userData.optString("avatar", "");
        
        // The sheet gets userNid, which the share, message and report callbacks then receive as
        // their argument.
        UserActionBottomSheetFragment bottomSheet = UserActionBottomSheetFragment.newInstance(
                userNid, nickname, avatar);
        bottomSheet.setOnActionClickListener(this);
        bottomSheet.show(getChildFragmentManager(), "UserActionBottomSheet");
    }
    
    @Override
    public void onShareClick(String userNid) {
        // 分享空间
        ShareUtils.shareUserSpace(getContext(), userNid);
    }
    
    @Override
    public void onMessageClick(String userNid) {
        if (userData != null) {
            String nickname = userData.optString("nickname", "");
            String avatar = userData.optString("avatar", "");
            
            // Goes through ShareUtils, a separate path from btnMessage, which builds a
            // ChatFragment directly.
            ShareUtils.startPrivateMessage(getChildFragmentManager(), userNid, nickname, avatar);
        }
    }
    
    @Override
    public void onReportClick(String targetUserNid) {
        // 举报用户
        if (userData != null) {
            String nickname = userData.optString("nickname", "");
            ShareUtils.reportUser(getContext(), targetUserNid, nickname);
        }
    }
    
    @Override
    public void onNotShowContentChanged(String targetUserNid, boolean isNotShow) {
        // 在空间页面不处理这个回调
    }

    @Override
    public void onNotShowContentSuccess(String nid) {
        // Once the not-show action succeeds, the whole space dialog closes.
        dismiss();
    }

    @Override
    public void onPostSuccess() {
        // 发布动态成功，刷新页面
        if (getActivity() != null) {
            // Reloads both the header and the posts; loadUserData closes the dialog if the context
            // or token is gone by then.
            getActivity().runOnUiThread(() -> {
                loadUserData(); // 重新加载用户数据和动态列表
            });
        }
    }
}
