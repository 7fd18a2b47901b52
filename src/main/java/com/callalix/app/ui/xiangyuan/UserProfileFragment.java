/*
 * Shows one member's profile, or the signed-in member's own, as a full-screen dialog keyed by the
 * user_nid argument. onViewCreated binds the views and wires the buttons. The wiring depends on
 * whether that nid equals the one stored in the "user_info" preferences. loadUserData then posts
 * to the "xq" endpoint, runs the reply's "data" string through AESDecryption.safeDecrypt, keeps
 * the inner "data" object in userData and renders it with updateUI. userData is the state
 * everything shares: most click handlers wait for it, the follow request writes its isGz field
 * back, and the report and block callbacks send their own posts through sendUserAction.
 */
package com.callalix.app.ui.xiangyuan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.ui.chat.ChatFragment;
import com.callalix.app.ui.common.HeatBottomSheetFragment;
import com.callalix.app.ui.common.ShareActionBottomSheetFragment;
import com.callalix.app.ui.common.UserActionBottomSheetFragment;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.ShareUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the action-sheet and ReportBlockDialog listener interfaces, so both can call back
 * into this fragment.
 */
public class UserProfileFragment extends DialogFragment implements UserActionBottomSheetFragment.OnActionClickListener, ReportBlockDialog.OnReportBlockListener {
    
    /**
     * Nid of the profile on screen, read in onCreate. It feeds the detail request, the share link,
     * the own-profile check and the report and block posts.
     */
    private String userNid;
    /**
     * Inner "data" object of the last successful profile reply. It is null until loadUserData
     * succeeds, is replaced on each reload such as after editing, and has its isGz field flipped
     * in place by a successful follow toggle.
     */
    private JSONObject userData;
    
    // UI组件
    private ImageView ivBackground;
    private TextView tvNickname;
    private ImageView ivVerify;
    private ImageView ivGender;
    private TextView tvBasicInfo;
    private TextView tvAge;
    private TextView tvHeight;
    private TextView tvWeight;
    private TextView tvShuxiang;
    private TextView tvLocation;
    /**
     * Shows province_jg and city_jg followed by 人; the current residence goes to tvLocation
     * instead.
     */
    private TextView tvLocationLabel;
    private TextView tvJob;
    private TextView tvIncome;
    private TextView tvEducation;
    private TextView tvHyzk;  // 婚姻状况
    private TextView tvZhufang;  // 住房
    private TextView tvGouche;  // 购车
    private TextView tvCallalixId;  // 仙侣号
    private TextView tvToAge;
    private TextView tvToHeight;
    private TextView tvToHyzk;  // 对方婚姻状况
    private TextView tvToEducation;
    private TextView tvToIncome;
    private TextView tvToWorkcity;  // 对方工作城市
    private TextView tvIp;
    private TextView tvReportBlock;  // 举报拉黑
    private LinearLayout layoutHeat;  // 加热布局
    private ImageView ivHeat;  // 加热图标

    /**
     * Its click opens a chat on another member's page but opens EditProfileActivity on one's own
     * page.
     */
    private CardView btnChat;
    
    // 悬浮按钮
    private ImageView fabFollow;
    /**
     * Created in code by addFloatingButtons rather than taken from the layout.
     */
    private ImageView fabChat;

    // 聊天按钮组件
    private Button btnMessage;
    /**
     * Card whose first child is expected to hold an android.R.id.text1 label.
     * updateFollowButtonState restyles it, and handleFollowClick disables it while a follow
     * request is in flight.
     */
    private CardView btnFollow;
    
    
    /**
     * Stores only the nid, under "user_nid", which onCreate reads back; all profile content is
     * fetched later by loadUserData.
     */
    public static UserProfileFragment newInstance(String userNid) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putString("user_nid", userNid);
        fragment.setArguments(args);
        return fragment;
    }

    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, which is why it sits in onCreate rather
        // than in a later callback.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
        
        // Without arguments userNid stays null, and loadUserData then closes the dialog before
        // sending anything.
        if (getArguments() != null) {
            userNid = getArguments().getString("user_nid");
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        // The root of fragment_user_profile has to be a RelativeLayout, because addFloatingButtons
        // casts the view to one and adds children to it.
        return inflater.inflate(R.layout.fragment_user_profile, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // initViews runs first, so btnChat, btnMessage and btnFollow are set before the listeners
        // below are attached to them.
        initViews(view);
        
        // 设置返回按钮
        ImageButton btnBack = view.findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> {
                // 检查是否是从外部链接打开的
                if (getActivity() != null && getActivity().getIntent() != null) {
                    Intent intent = getActivity().getIntent();
                    String action = intent.getAction();
                    String scheme = intent.getScheme();
                    
                    // 如果是外部链接启动，使用导航返回
                    if (Intent.ACTION_VIEW.equals(action) && "callalix".equals(scheme)) {
                        try {
                            androidx.navigation.NavController navController = 
                                androidx.navigation.Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
                            navController.navigateUp();
                        } catch (Exception e) {
                            dismiss();
                        }
                    } else {
                        dismiss();
                    }
                } else {
                    dismiss();
                }
            });
        }
        
        // 设置更多按钮
        ImageButton btnMore = view.findViewById(R.id.btn_more);
        // Opens the share sheet, which does nothing until userData has loaded.
        if (btnMore != null) {
            btnMore.setOnClickListener(v -> {
                showShareActionBottomSheet();
            });
        }
        
        // 获取当前登录用户的nid
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String currentUserNid = sharedPreferences.getString("nid", "");
        boolean isCurrentUser = currentUserNid.equals(userNid);
        
        // 设置按钮点击事件
        if (btnMessage != null) {
            // nid, avatar and nickname are read with getString, so a reply missing any of them
            // throws JSONException and no chat opens. The chat is shown as a child dialog tagged
            // ChatDialog, with from set to "user".
            btnMessage.setOnClickListener(v -> {
                if (userData != null) {
                    try {
                        String toNid = userData.getString("nid");
                        String toAvatar = userData.getString("avatar");
                        String toNickname = userData.getString("nickname");
                        ChatFragment chatFragment = new ChatFragment();
                        Bundle args = new Bundle();
                        args.putString("to_nid", toNid);
                        args.putString("avatar_url", toAvatar);
                        args.putString("nickname", toNickname);
                        args.putString("from", "user");
                        chatFragment.setArguments(args);
                        chatFragment.show(getChildFragmentManager(), "ChatDialog");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        
        // On one's own page, btnChat starts the edit screen with request code 1001 and the follow
        // card is hidden. onActivityResult matches that code to reload the profile.
        if (isCurrentUser) {
            // 当前用户自己，显示编辑资料按钮
            if (btnChat != null) {
                btnChat.setOnClickListener(v -> {
                    // 跳转到资料编辑页面
                    Intent intent = new Intent(getActivity(), com.callalix.app.ui.profile.EditProfileActivity.class);
                    // Calling startActivityForResult on the fragment routes the result to this
                    // fragment's onActivityResult rather than only to the activity's.
                    startActivityForResult(intent, 1001);
                });
            }
            // 隐藏关注按钮
            if (btnFollow != null) {
                btnFollow.setVisibility(View.GONE);
            }
        } else {
            // 其他用户，显示聊天和关注按钮
            if (btnChat != null) {
                // Same chat launch as btnMessage: every field comes from userData, so nothing
                // opens before the profile has loaded.
                btnChat.setOnClickListener(v -> {
                    if (userData != null) {
                        try {
                            String toNid = userData.getString("nid");
                            String toAvatar = userData.getString("avatar");
                            String toNickname = userData.getString("nickname");
                            ChatFragment chatFragment = new ChatFragment();
                            Bundle args = new Bundle();
                            args.putString("to_nid", toNid);
                            args.putString("avatar_url", toAvatar);
                            args.putString("nickname", toNickname);
                            args.putString("from", "user");
                            chatFragment.setArguments(args);
                            chatFragment.show(getChildFragmentManager(), "ChatDialog");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Goes straight to handleFollowClick, which checks the token itself; the floating
            // heart goes through onFollowClick first.
            if (btnFollow != null) {
                // 关注按钮（红色卡片或已关注灰色）
                btnFollow.setOnClickListener(v -> {
                    handleFollowClick();
                });
            }
        }
        
        // 加载用户数据
        loadUserData();
    }
    
    /**
     * 显示分享ActionBottomSheet
     */
    private void showShareActionBottomSheet() {
        // Waits for userData, because the title, the text, the icon and the data object handed to
        // the sheet all come from it.
        if (userData != null) {
            // 生成分享链接
            // The link is built from the userNid argument rather than userData's nid. It is
            // encoded by ShareUtils.base64_encode before being appended.
            String encodedNid = com.callalix.app.utils.ShareUtils.base64_encode(userNid);
            String shareUrl = "https://www.app.example/u/?op=share&nid=" + encodedNid;
            
            // The nickname serves as both title and body text, and the avatar as the icon. The
            // type is "user", and the whole userData object is passed along.
            ShareActionBottomSheetFragment bottomSheet = ShareActionBottomSheetFragment.newInstance(
                    userData.optString("nickname", ""), // 标题
                    userData.optString("nickname", ""), // 内容
                    shareUrl, // 网页地址
                    userData.optString("avatar", ""), // 图标地址
                    "user", // 分享类型
                    userData // 用户数据
            );
            
            // Maps each sheet action to a local step. A private message opens a ChatFragment like
            // the chat buttons, and report opens ReportBlockDialog with this fragment as its
            // listener. The hot action goes through onHeatClick, the same path as the heat row.
            bottomSheet.setOnActionClickListener(new ShareActionBottomSheetFragment.OnActionClickListener() {
                @Override
                public void onPrivateMessageClick(String nid, String toNickname, String toAvatar) {
                    ChatFragment chatFragment = new ChatFragment();
                    Bundle args = new Bundle();
                    args.putString("to_nid", nid);
                    args.putString("avatar_url", toAvatar);
                    args.putString("nickname", toNickname);
                    args.putString("from", "user");
                    chatFragment.setArguments(args);
                    chatFragment.show(getChildFragmentManager(), "ChatDialog");
                }
                
                @Override
                public void onReportClick(String nid) {
                    // The dialog calls back into onReport, onBlock and onBlacklist of this
                    // fragment.
                    ReportBlockDialog dialog = new ReportBlockDialog(getContext(), userData, 
                            UserProfileFragment.this);
                    dialog.show();
                }
                
                @Override
                public void onBlockClick(String nid) {
                    // 拉黑操作
                    Toast.makeText(getContext(), "已拉黑该用户", Toast.LENGTH_SHORT).show();
                }
                
                @Override
                public void onHotClick(String nid) {
                    onHeatClick();
                }
            });
            
            bottomSheet.show(getChildFragmentManager(), "ShareBottomSheet");
        }
    }
    
    /**
     * 显示用户操作底部弹窗
     */
    private void showUserActionBottomSheet() {
        if (userData != null) {
            String nickName = userData.optString("nickname", "");
            String avatar = userData.optString("avatar", "");
            
            UserActionBottomSheetFragment bottomSheet = UserActionBottomSheetFragment.newInstance(userNid, nickName, avatar);
            bottomSheet.setOnActionClickListener(this);
            bottomSheet.show(getChildFragmentManager(), "UserActionBottomSheet");
        }
    }
    
    /**
     * 用户操作底部弹窗回调 - 分享
     */
    @Override
    public void onShareClick(String targetNid) {
        // Uses only the nid it receives, so it does not wait for userData.
        ShareUtils.shareUserSpace(getContext(), targetNid);
    }
    
    /**
     * 用户操作底部弹窗回调 - 私信
     */
    @Override
    public void onMessageClick(String targetNid) {
        // Nickname and avatar come from userData, so this callback does nothing until the profile
        // has loaded.
        if (userData != null) {
            String nickName = userData.optString("nickname", "");
            String avatar = userData.optString("avatar", "");
            ShareUtils.startPrivateMessage(getChildFragmentManager(), targetNid, nickName, avatar);
        }
    }
    
    /**
     * 用户操作底部弹窗回调 - 举报
     */
    @Override
    public void onReportClick(String reportedNid) {
        // Needs userData for the nickname; until the profile loads the report is not started.
        if (userData != null) {
            String nickName = userData.optString("nickname", "");
            ShareUtils.reportUser(getContext(), reportedNid, nickName);
        }
    }
    
    
    /**
     * 用户操作底部弹窗回调 - 不让他看类型修改成功
     */
    @Override
    public void onNotShowContentSuccess(String targetNid) {
        // 操作成功后关闭当前页面
        dismiss();
    }
    
    /**
     * Looks up every profile view by id. updateUI calls the text views and ivVerify directly, so
     * the layout must define each of these ids.
     */
    private void initViews(@NonNull View view) {
        // 背景大图
        ivBackground = view.findViewById(R.id.iv_background);
        
        // 用户信息
        tvNickname = view.findViewById(R.id.tv_nickname);
        ivGender = view.findViewById(R.id.iv_gender);
        tvBasicInfo = view.findViewById(R.id.tv_basic_info);
        tvAge = view.findViewById(R.id.tv_age);
        tvHeight = view.findViewById(R.id.tv_height);
        tvWeight = view.findViewById(R.id.tv_weight);
        tvShuxiang = view.findViewById(R.id.tv_shuxiang);
        tvLocation = view.findViewById(R.id.tv_location);
        tvLocationLabel = view.findViewById(R.id.tv_location_label);
        tvJob = view.findViewById(R.id.tv_job);
        tvIncome = view.findViewById(R.id.tv_income);
        tvEducation = view.findViewById(R.id.tv_education);
        tvHyzk = view.findViewById(R.id.tv_hyzk);
        tvZhufang = view.findViewById(R.id.tv_zhufang);
        tvGouche = view.findViewById(R.id.tv_gouche);
        tvCallalixId = view.findViewById(R.id.tv_callalix_id);
        
        
        // 理想型信息
        tvToAge = view.findViewById(R.id.tv_to_age);
        tvToHeight = view.findViewById(R.id.tv_to_height);
        tvToHyzk = view.findViewById(R.id.tv_to_hyzk);
        tvToEducation = view.findViewById(R.id.tv_to_education);
        tvToIncome = view.findViewById(R.id.tv_to_income);
        tvToWorkcity = view.findViewById(R.id.tv_to_workcity);
        
        
        // 其他
        tvIp = view.findViewById(R.id.tv_ip);
        
        // 认证标识
        ivVerify = view.findViewById(R.id.iv_verify);
        
        // 举报拉黑
        tvReportBlock = view.findViewById(R.id.tv_report_block);
        
        // 加热
        layoutHeat = view.findViewById(R.id.layout_heat);
        ivHeat = view.findViewById(R.id.iv_heat);
        
        // 浮动按钮
        addFloatingButtons(view);
        
        // 设置加热点击事件
        if (layoutHeat != null) {
            // The heat row and the share sheet's hot action both lead to onHeatClick, so they
            // apply the same login and data checks.
            layoutHeat.setOnClickListener(v -> {
                onHeatClick();
            });
        }
        
        // 聊天按钮
        try {
            // onViewCreated null-checks each of these three fields before attaching a listener.
            btnChat = view.findViewById(R.id.btn_chat);
            btnMessage = view.findViewById(R.id.btn_message);
            btnFollow = view.findViewById(R.id.btn_follow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each of three guards closes the dialog without a request: no context, no nid, or no
     * access_token in "user_info". The last one also shows a sign-in toast.
     */
    private void loadUserData() {
        if (getContext() == null) {
            dismiss();
            return;
        }
        if (userNid == null || userNid.isEmpty()) {
            dismiss();
            return;
        }
        
        // 获取用户token
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String accessToken = sharedPreferences.getString("access_token", "");
        
        if (accessToken.isEmpty()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }
        
        // 调用用户详情接口
        Forest.post(ApiConfig.getApiUrl("xq"))
                .addBody("act", "show")
                .addBody("from", "android")
                .addBody("nid", userNid)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        // 解密数据
                        JSONObject responseJson = new JSONObject(data.toString());
                        String encryptedData = responseJson.getString("data");
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        
                        JSONObject json = new JSONObject(decryptedData);
                        
                        if (json.getInt("success") == 1) {
                            // userData is assigned on the callback thread. The views are touched
                            // only inside runOnUiThread, and only while the page is still shown.
                            userData = json.getJSONObject("data");
                            Log.d("mm", "获取用户信息成功: " + json.toString());
                            
                            if (getActivity() != null) {
                                // Before updating, it checks isAdded, so a reply that arrives
                                // after the dialog has closed changes no views.
                                getActivity().runOnUiThread(() -> {
                                    if (isAdded()) {
                                        updateUI();
                                    }
                                });
                            }
                        } else {
                            // Any other success value toasts the server's msg, or a default text
                            // when msg is absent, and closes the dialog.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), json.optString("msg", "获取用户信息失败"), Toast.LENGTH_SHORT).show();
                                    dismiss();
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed outer or inner JSON, or a missing "data" or "success" field,
                        // closes the dialog without a toast.
                        e.printStackTrace();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                dismiss();
                            });
                        }
                    }
                })
                .onError((ex, request, response) -> {
                    // A transport failure shows a network-error toast and closes the dialog.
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
     * Fills the profile views from userData and must run on the main thread after initViews. Only
     * avatar and nickname are read with getString, so if either is missing the JSONException skips
     * every later step, including the follow state.
     */
    private void updateUI() {
        if (userData == null) return;
        
        try {
            // 加载背景图片
            String avatar = userData.getString("avatar");
            if (!avatar.isEmpty()) {
                // The avatar doubles as the background image. Glide.with(this) ties the load to
                // this fragment's lifecycle, and an empty avatar leaves the background as the
                // layout set it.
                Glide.with(this).load(avatar).into(ivBackground);
            }
            
            // 昵称
            tvNickname.setText(userData.getString("nickname"));
            
            // 设置认证标识显示/隐藏
            String verify = userData.optString("verify", "");
            // Only the exact string "1" shows the badge; a missing verify or any other value hides
            // it.
            if ("1".equals(verify)) {
                ivVerify.setVisibility(View.VISIBLE);
            } else {
                ivVerify.setVisibility(View.GONE);
            }
            
            // 基本信息 - 年龄、身高、体重
            String age = userData.optString("age", "");
            // An age of "28" shows as 28岁, while "" or "0" hides the view; tall and weight below
            // follow the same rule with cm and kg.
            if (!age.isEmpty() && !age.equals("0")) {
                tvAge.setText(age + "岁");
                tvAge.setVisibility(View.VISIBLE);
            } else {
                tvAge.setVisibility(View.GONE);
            }
            
            String tall = userData.optString("tall", "");
            if (!tall.isEmpty() && !tall.equals("0")) {
                tvHeight.setText(tall + "cm");
                tvHeight.setVisibility(View.VISIBLE);
            } else {
                tvHeight.setVisibility(View.GONE);
            }
            
            String weight = userData.optString("weight", "");
            if (!weight.isEmpty() && !weight.equals("0")) {
                tvWeight.setText(weight + "kg");
                tvWeight.setVisibility(View.VISIBLE);
            } else {
                tvWeight.setVisibility(View.GONE);
            }
            
            // 增加属相显示
            String birth = userData.optString("birth", "");
            // With no birth value, tvShuxiang is hidden like the other fields.
            if (!birth.isEmpty()) {
                // getZodiacFromBirthday returns "" when the year part does not parse, and that
                // hides the view just like a missing birth value does.
                String shuxiang = getZodiacFromBirthday(birth);
                if (!shuxiang.isEmpty()) {
                    tvShuxiang.setText("属" + shuxiang);
                    tvShuxiang.setVisibility(View.VISIBLE);
                } else {
                    tvShuxiang.setVisibility(View.GONE);
                }
            } else {
                tvShuxiang.setVisibility(View.GONE);
            }
            
            // 获取省份和城市
            String province = userData.optString("province", "").trim();
            String city = userData.optString("city", "").trim();
            
            // 获取现居地信息
            String live = userData.optString("live", "").trim();
            // live is trimmed before the check, so a value of only spaces counts as empty and
            // hides the view.
            if (!live.isEmpty()) {
                tvLocation.setText("现居" + live);
                tvLocation.setVisibility(View.VISIBLE);
            } else {
                tvLocation.setVisibility(View.GONE);
            }
            
            // 从API获取省份和城市信息，显示：籍贯+人
            String provinceJg = userData.optString("province_jg", "");
            String cityJg = userData.optString("city_jg", "");
            // Only province_jg decides visibility, and city_jg is appended even when empty. For
            // example, province_jg "A" and city_jg "" give A人.
            if (!provinceJg.equals("")) {
                tvLocationLabel.setText(provinceJg + cityJg + "人");
                tvLocationLabel.setVisibility(View.VISIBLE);
            } else {
                tvLocationLabel.setVisibility(View.GONE);
            }
            
            String job = userData.optString("zhiye", "");
            if (!job.isEmpty()) {
                tvJob.setText(job);
                tvJob.setVisibility(View.VISIBLE);
            } else {
                tvJob.setVisibility(View.GONE);
            }
            
            // 从API获取收入信息，显示格式：月收入+收入值
            String ysr = userData.optString("ysr", "");
            if (!ysr.isEmpty()) {
                tvIncome.setText("月收入" + ysr);
                tvIncome.setVisibility(android.view.View.VISIBLE);
            } else {
                tvIncome.setVisibility(android.view.View.GONE);
            }
            
            String xueli = userData.optString("xueli", "");
            if (!xueli.isEmpty()) {
                tvEducation.setText(xueli);
                tvEducation.setVisibility(View.VISIBLE);
            } else {
                tvEducation.setVisibility(View.GONE);
            }
            
            // 基本信息摘要：现居 · 年龄 · 职业 · 身高
            String basicInfo = !age.isEmpty() && !age.equals("0") ? live + " · " + age + "岁" : live;
            if (!job.equals("")) {
                basicInfo = basicInfo + " · " + job;
            }
            String basicInfoText = !tall.equals("") && !tall.equals("0") ? basicInfo + " · " + tall + "cm" : basicInfo;
            tvBasicInfo.setText(basicInfoText);
            
            // 婚姻状况-住房-购车-仙侣号
            String hyzk = userData.optString("hyzk", "");
            if (!hyzk.isEmpty()) {
                tvHyzk.setText(hyzk);
                tvHyzk.setVisibility(android.view.View.VISIBLE);
            } else {
                tvHyzk.setVisibility(android.view.View.GONE);
            }
            
            // 住房信息
            String zhufang = userData.optString("zhufang", "");
            if (!zhufang.isEmpty()) {
                tvZhufang.setText(zhufang);
                tvZhufang.setVisibility(android.view.View.VISIBLE);
            } else {
                tvZhufang.setVisibility(android.view.View.GONE);
            }
            
            // 购车信息
            String gouche = userData.optString("gouche", "");
            if (!gouche.isEmpty()) {
                tvGouche.setText(gouche);
                tvGouche.setVisibility(android.view.View.VISIBLE);
            } else {
                tvGouche.setVisibility(android.view.View.GONE);
            }
            
            // IP信息
            String ip = userData.optString("ip", "");
            // Unlike the optional fields, the IP line stays visible; an empty ip shows just the
            // "IP:" prefix.
            tvIp.setText("IP:" + ip);
            
            // 仙侣号
            String nid = userData.optString("nid", "");
            // The id line also stays visible, built from userData's nid rather than the userNid
            // argument.
            tvCallalixId.setText("仙侣号:" + nid);

            
            // 设置举报拉黑点击事件
            if (tvReportBlock != null) {
                // The listener is set again on every updateUI run and reads userData only when
                // tapped, so the dialog always gets the latest profile object.
                tvReportBlock.setOnClickListener(v -> {
                    if (userData != null) {
                        ReportBlockDialog dialog = new ReportBlockDialog(getContext(), userData, this);
                        dialog.show();
                    }
                });
            }

            // 理想型信息
            updatePartnerPreference();
            
            // 更新关注按钮状态
            updateFollowButtonState();
            // isGz "1" means followed. It picks both the card style and the floating heart,
            // love_on when followed and love otherwise.
            if (fabFollow != null) {
                fabFollow.setImageResource("1".equals(userData.optString("isGz", "0")) ? R.drawable.love_on : R.drawable.love);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each range needs both ends: toage "25" with toages "30" shows 25-30岁, while either one
     * missing hides the view. Any exception here is printed and swallowed.
     */
    private void updatePartnerPreference() {
        if (userData == null) return;
        
        try {
            // 理想型年龄
            String toage = userData.optString("toage", "");
            String toages = userData.optString("toages", "");
            if (!toage.isEmpty() && !toages.isEmpty()) {
                tvToAge.setText(toage + "-" + toages + "岁");
                tvToAge.setVisibility(android.view.View.VISIBLE);
            } else {
                tvToAge.setVisibility(android.view.View.GONE);
            }
            
            // 理想型身高
            String tocm = userData.optString("tocm", "");
            String tocms = userData.optString("tocms", "");
            if (!tocm.isEmpty() && !tocms.isEmpty()) {
                tvToHeight.setText(tocm + "-" + tocms + "cm");
                tvToHeight.setVisibility(android.view.View.VISIBLE);
            } else {
                tvToHeight.setVisibility(android.view.View.GONE);
            }
            
            // 理想型婚姻状况
            String tohyzk = userData.optString("tohyzk", "");
            if (!tohyzk.isEmpty()) {
                tvToHyzk.setText(tohyzk);
                tvToHyzk.setVisibility(android.view.View.VISIBLE);
            } else {
                tvToHyzk.setVisibility(android.view.View.GONE);
            }
            
            // 理想型学历
            String toxueli = userData.optString("toxueli", "");
            if (!toxueli.isEmpty()) {
                tvToEducation.setText(toxueli);
                tvToEducation.setVisibility(android.view.View.VISIBLE);
            } else {
                tvToEducation.setVisibility(android.view.View.GONE);
            }
            
            // 理想型收入
            String toysr = userData.optString("toysr", "");
            if (!toysr.isEmpty()) {
                // For example, toysr "5000" shows as 月收入5000元及以上.
                tvToIncome.setText("月收入" + toysr + "元及以上");
                tvToIncome.setVisibility(android.view.View.VISIBLE);
            } else {
                tvToIncome.setVisibility(android.view.View.GONE);
            }
            
            // 理想型工作城市
            String toworkcity = userData.optString("toworkcity", "");
            if (!toworkcity.isEmpty()) {
                tvToWorkcity.setText(toworkcity);
                tvToWorkcity.setVisibility(android.view.View.VISIBLE);
            } else {
                tvToWorkcity.setVisibility(android.view.View.GONE);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Takes the text before the first "-" as the year, so "1990-05-01" yields 1990. A non-numeric
     * prefix is logged and gives "", and updateUI then hides the view.
     */
    private String getZodiacFromBirthday(String birthday) {
        if (birthday == null || birthday.isEmpty()) {
            return "";
        }
        
        try {
            // 取生日中"-"前的年份部分
            String[] parts = birthday.split("-");
            if (parts.length >= 1) {
                int year = Integer.parseInt(parts[0]);
                return getChineseZodiac(year);
            }
        } catch (NumberFormatException e) {
            Log.d("mm", "解析生日年份失败: " + birthday);
        }
        
        return "";
    }
    
    /**
     * The table starts at 猴 because year % 12 is 0 in monkey years. For example, 2020 % 12 = 4
     * gives 鼠, and 1990 % 12 = 10 gives 马.
     */
    private String getChineseZodiac(int year) {
        String[] zodiacs = {"猴", "鸡", "狗", "猪", "鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊"};
        int index = year % 12;
        return zodiacs[index];
    }

    /**
     * Reached from the floating heart. It stops with a sign-in toast when there is no token,
     * before handleFollowClick repeats the same token check.
     */
    private void onFollowClick() {
        // 检查登录状态
        if (!isLoggedIn()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 处理关注操作
        handleFollowClick();
    }

    /**
     * Toggles follow with one guanzhu post to the "dynamic" endpoint. The new state is not read
     * from the reply: on success isGz is flipped locally from the value captured before the
     * request.
     */
    private void handleFollowClick() {
        if (userData == null) return;
        
        try {
            // A missing nid throws here, before the card is disabled, and jumps to the outer
            // catch.
            String toNid = userData.getString("nid");
            
            // 获取用户token
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            String accessToken = sharedPreferences.getString("access_token", "");
            
            if (accessToken.isEmpty()) {
                Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 禁用按钮，防止重复点击
            btnFollow.setEnabled(false);
            
            // 判断当前关注状态
            boolean isFollowed = "1".equals(userData.optString("isGz", "0"));
            
            // 调用关注接口
            Forest.post(ApiConfig.getApiUrl("dynamic"))
                    .addBody("act", "guanzhu")
                    .addBody("to_nid", toNid)
                    .addBody("access_token", accessToken)
                    .async()
                    .onSuccess((data, request, response) -> {
                        try {
                            // 解密数据
                            JSONObject responseJson = new JSONObject(data.toString());
                            String encryptedData = responseJson.getString("data");
                            String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                            
                            JSONObject json = new JSONObject(decryptedData);
                            
                            // On success isGz is flipped in userData before the UI step, so
                            // updateFollowButtonState reads the new value. isFollowed still holds
                            // the state from before the request, so true means this call was an
                            // unfollow.
                            if (json.getInt("success") == 1) {
                                Log.d("mm", "关注操作成功: " + json.getString("msg"));
                                
                                // 更新本地数据状态
                                userData.put("isGz", isFollowed ? "0" : "1");
                                
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        // 更新按钮状态
                                        updateFollowButtonState();
                                        
                                        // 更新浮动按钮状态
                                        if (fabFollow != null) {
                                            // Chooses the icon from the old state directly. An
                                            // unfollow shows love and a follow shows love_on, the
                                            // same result updateUI derives from the flipped isGz.
                                            fabFollow.setImageResource(isFollowed ? R.drawable.love : R.drawable.love_on);
                                        }
                                        
                                        Toast.makeText(getContext(), isFollowed ? "已取消关注" : "关注成功", Toast.LENGTH_SHORT).show();
                                        // Every outcome of the request (success, server refusal,
                                        // parse failure and network error) re-enables the card
                                        // that was disabled before the post.
                                        btnFollow.setEnabled(true);
                                    });
                                }
                            } else {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        Toast.makeText(getContext(), json.optString("msg", "操作失败"), Toast.LENGTH_SHORT).show();
                                        btnFollow.setEnabled(true);
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    btnFollow.setEnabled(true);
                                });
                            }
                        }
                    })
                    .onError((ex, request, response) -> {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "网络请求失败", Toast.LENGTH_SHORT).show();
                                btnFollow.setEnabled(true);
                            });
                        }
                    })
                    .execute();
        } catch (JSONException e) {
            // Reached only when reading nid fails, before the card was disabled, so re-enabling it
            // leaves it as it was.
            e.printStackTrace();
            btnFollow.setEnabled(true);
        }
    }
    
    /**
     * 更新关注按钮状态
     */
    private void updateFollowButtonState() {
        // Looks for a TextView with id android.R.id.text1 inside btnFollow's first child; if none
        // is found, only the background changes. Followed shows 已关注 on darker_gray, otherwise 关注
        // on holo_red_light, and any exception falls back to the not-followed look.
        if (userData == null || btnFollow == null) return;
        
        try {
            boolean isFollowed = "1".equals(userData.optString("isGz", "0"));
            if (isFollowed) {
                // 已关注：显示"已关注"，灰色背景
                TextView tvFollowText = btnFollow.getChildAt(0).findViewById(android.R.id.text1);
                if (tvFollowText != null) {
                    tvFollowText.setText("已关注");
                }
                btnFollow.setCardBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.darker_gray));
            } else {
                // 未关注：显示"关注"，红色背景
                TextView tvFollowText = btnFollow.getChildAt(0).findViewById(android.R.id.text1);
                if (tvFollowText != null) {
                    tvFollowText.setText("关注");
                }
                btnFollow.setCardBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.holo_red_light));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 默认为未关注状态
            TextView tvFollowText = btnFollow.getChildAt(0).findViewById(android.R.id.text1);
            if (tvFollowText != null) {
                tvFollowText.setText("关注");
            }
            btnFollow.setCardBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.holo_red_light));
        }
    }
    
    
    
    @Override
    public void onBlockClick(String userNid) {
    }
    
    @Override
    public void onNotShowContentChanged(String userNid, boolean isNotShow) {
    }
    
    @Override
    public void onReport(JSONObject userData) {
        // ReportBlockDialog's report choice goes through the same ShareUtils.reportUser path as
        // the action sheet. It passes the shown userNid, not the JSON object the dialog hands in.
        onReportClick(userNid);
    }
    
    /**
     * The block choice becomes act no_look on the "member" endpoint, with the shown nid sent as
     * to_nid.
     */
    @Override
    public void onBlock(JSONObject userData) {
        // 屏蔽：不看该用户内容
        sendUserAction("member", "no_look", "to_nid", "已屏蔽该用户");
    }
    
    /**
     * The blacklist choice becomes act blocked on the "friend" endpoint, with the shown nid sent
     * as rece_id.
     */
    @Override
    public void onBlacklist(JSONObject userData) {
        // 拉黑：加入黑名单
        sendUserAction("friend", "blocked", "rece_id", "已拉黑该用户");
    }
    
    /** Sends one action on this user (the target under nidName), then shows doneText. */
    private void sendUserAction(String key, String act, String nidName, String doneText) {
        // The activity is read once and dereferenced at once, so this must be called while the
        // fragment is attached. The callbacks then toast through that activity even if the
        // fragment has detached by the time the reply arrives.
        Activity activity = getActivity();
        String accessToken = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("access_token", "");
        Forest.post(ApiConfig.getApiUrl(key))
                .addBody("act", act)
                .addBody(nidName, userNid)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    // ok stays false on any JSON failure, so a garbled reply shows the same 操作失败
                    // toast as a refusal. done copies ok into an effectively final variable that
                    // the lambda can capture.
                    boolean ok = false;
                    try {
                        JSONObject responseJson = new JSONObject(data.toString());
                        JSONObject json = new JSONObject(AESDecryption.safeDecrypt(responseJson.getString("data")));
                        ok = json.optInt("success") == 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    boolean done = ok;
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, done ? doneText : "操作失败", Toast.LENGTH_SHORT).show());
                })
                .onError((ex, request, response) -> activity.runOnUiThread(() ->
                        Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show()))
                .execute();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code used when the edit screen is opened from one's own page. Only
        // RESULT_OK reloads, so a cancelled edit keeps the current data.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // 资料编辑成功，刷新用户数据
            loadUserData();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    /**
     * 处理加热点击事件
     */
    private void onHeatClick() {
        // 检查登录状态
        if (!isLoggedIn()) {
            // Only a sign-in toast; unlike loadUserData, the dialog stays open.
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (userData == null) return;
        
        try {
            // nid and nickname are read with getString, so if either is missing the catch shows
            // 获取用户信息失败 instead of opening the sheet.
            String targetUserNid = userData.getString("nid");
            String nickname = userData.getString("nickname");
            
            // 创建并显示加热BottomSheet
            HeatBottomSheetFragment bottomSheetFragment = HeatBottomSheetFragment.newInstance("0", targetUserNid);
            bottomSheetFragment.setTitle("主页加热");
            // The sheet is created for targetUserNid and titled 主页加热. Its pay callback only shows
            // a success toast in this fragment.
            bottomSheetFragment.setOnHeatActionListener(new HeatBottomSheetFragment.OnHeatActionListener() {
                @Override
                public void onHeatPay(String targetUserNid, String nickname, int heatType, int deviceType) {
                    // 显示支付成功的Toast
                    Toast.makeText(getContext(), "加热成功", Toast.LENGTH_SHORT).show();
                }
            });
            bottomSheetFragment.show(getChildFragmentManager(), "HeatBottomSheet");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 检查用户是否已登录
     */
    private boolean isLoggedIn() {
        // Signed in means a non-empty access_token in "user_info"; the token is not checked
        // against the server here.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String accessToken = sharedPreferences.getString("access_token", "");
        return !accessToken.isEmpty();
    }
    
    /**
     * 添加浮动按钮
     */
    private void addFloatingButtons(@NonNull View view) {
        // 创建关注按钮
        fabFollow = new ImageView(getContext());
        // Both floating buttons start with the not-followed heart and the chat icon. updateUI
        // switches the heart once isGz is known.
        fabFollow.setImageResource(R.drawable.love);
        fabFollow.setElevation(8f);
        
        // 创建聊天按钮
        fabChat = new ImageView(getContext());
        fabChat.setImageResource(R.drawable.chat);
        fabChat.setElevation(8f);
        
        // 设置布局参数 - 使用RelativeLayout.LayoutParams
        RelativeLayout.LayoutParams followParams = new RelativeLayout.LayoutParams((int) (40 * getResources().getDisplayMetrics().density), (int) (40 * getResources().getDisplayMetrics().density));
        // Sizes and margins are given in dp and multiplied by display density. At density 3, the
        // 40dp buttons are 120 px square; the heart sits 170dp and the chat 120dp above the bottom
        // edge, both 16dp from the end edge.
        followParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        followParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        followParams.setMargins(0, 0, (int) (16 * getResources().getDisplayMetrics().density), (int) (170 * getResources().getDisplayMetrics().density));
        
        RelativeLayout.LayoutParams chatParams = new RelativeLayout.LayoutParams((int) (40 * getResources().getDisplayMetrics().density), (int) (40 * getResources().getDisplayMetrics().density));
        chatParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        chatParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        chatParams.setMargins(0, 0, (int) (16 * getResources().getDisplayMetrics().density), (int) (120 * getResources().getDisplayMetrics().density));
        
        // 获取根容器
        RelativeLayout rootView = (RelativeLayout) view;
        // The cast needs the inflated root to be a RelativeLayout; any other root throws
        // ClassCastException during initViews.
        rootView.addView(fabFollow, followParams);
        rootView.addView(fabChat, chatParams);
        
        // 设置点击事件
        fabFollow.setOnClickListener(v -> {
            // Goes through onFollowClick, so a missing token toasts before handleFollowClick runs.
            // Any exception from the follow path is caught and printed here.
            if (userData != null) {
                try {
                    // 处理关注逻辑
                    onFollowClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        fabChat.setOnClickListener(v -> {
            // Same chat launch as the layout's chat buttons: nid, avatar and nickname must all be
            // present in userData, or nothing opens.
            if (userData != null) {
                try {
                    String toNid = userData.getString("nid");
                    String toAvatar = userData.getString("avatar");
                    String toNickname = userData.getString("nickname");
                    ChatFragment chatFragment = new ChatFragment();
                    Bundle args = new Bundle();
                    args.putString("to_nid", toNid);
                    args.putString("avatar_url", toAvatar);
                    args.putString("nickname", toNickname);
                    args.putString("from", "user");
                    chatFragment.setArguments(args);
                    chatFragment.show(getChildFragmentManager(), "ChatDialog");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
