/*
 * Shows a swipeable pager of recommended members, one per page, and lets the user chat with,
 * follow, view, report, block, hide or promote the member shown. Member pages are fetched by page
 * number from the member endpoint. Each reply is a JSON envelope whose data string is decrypted
 * into a second envelope holding the member array. Pages build one list that the adapter, dot
 * indicators, floating buttons and follow icon all read, the last three through
 * currentMemberIndex. One isLoading flag gates page loads, follow toggles, blocks and hides, and
 * network callbacks switch to the UI thread before touching views or state.
 */
package com.callalix.app.ui.xiangyuan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.adapter.MemberPagerAdapter;
import com.callalix.app.ui.chat.ChatFragment;
import com.callalix.app.ui.common.HeatBottomSheetFragment;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.NetworkUtils;
import com.callalix.app.utils.ShareUtils;
import com.callalix.app.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter's action listener, so taps inside a member page arrive at onChatClick,
 * onFollowClick, onAvatarClick, onReportBlockClick and onHeatClick with that page's member JSON.
 */
public class XiangyuanFragment extends Fragment implements MemberPagerAdapter.OnMemberActionListener {

    private ViewPager2 viewPagerMembers;
    private LinearLayout indicatorContainer;
    private ProgressBar progressBar;
    private LinearLayout emptyState;

    private MemberPagerAdapter adapter;
    /**
     * Members in server order; page 1 replaces the contents and later pages append. Entries are
     * JSONObjects that this class changes in place by adding is_followed, so the follow icon sees
     * a toggled flag without a reload.
     */
    private List<JSONObject> memberList = new ArrayList<>();
    /**
     * One-based page number sent with each request. It is raised before a next-page request and
     * lowered again in onError, so a page that failed is requested again on the next trigger.
     */
    private int currentPage = 1;
    /**
     * Busy flag shared by page loads, follow toggles, blocks and hides. While it is true each of
     * those returns at once, so a follow tap made during a page fetch is dropped, not queued.
     */
    private boolean isLoading = false;
    /**
     * Page currently on screen, set by onPageSelected and after each load from the pager's current
     * item. The floating buttons and follow icon read the member at this index and do nothing when
     * it is out of range.
     */
    private int currentMemberIndex = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_xiangyuan, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The status bar is set white here and set back to transparent in onDestroyView, so the
        // two calls stay paired.
        Window window = getActivity().getWindow();
        window.setStatusBarColor(Color.parseColor("#FFFFFF"));
        initViews(view);
        // setupViewPager has to run before loadRecommendedMembers, because the load callback calls
        // adapter.updateData and viewPagerMembers.getCurrentItem.
        setupViewPager();
        loadRecommendedMembers();
        ImageView floatingChatIcon = view.findViewById(R.id.floating_chat_icon);
        // Uses the member on the page shown at tap time, not one captured at setup, so after a
        // swipe the chat opens for the new page. With an empty list the tap is ignored.
        floatingChatIcon.setOnClickListener(v -> {
            if (!memberList.isEmpty() && currentMemberIndex < memberList.size()) {
                JSONObject currentMember = memberList.get(currentMemberIndex);
                onChat(currentMember);
            }
        });
        ImageView floatingFollow = view.findViewById(R.id.floating_follow);
        // Same index check as the chat icon; onFollowClick then applies the login gate, and
        // toggleFollowStatus applies the busy flag.
        floatingFollow.setOnClickListener(v -> {
            if (!memberList.isEmpty() && currentMemberIndex < memberList.size()) {
                JSONObject currentMember = memberList.get(currentMemberIndex);
                onFollowClick(currentMember);
            }
        });
    }

    private void initViews(View view) {
        viewPagerMembers = view.findViewById(R.id.viewpager_members);
        indicatorContainer = view.findViewById(R.id.indicator_container);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyState = view.findViewById(R.id.empty_state);
    }

    private void setupViewPager() {
        adapter = new MemberPagerAdapter(getContext(), memberList);
        adapter.setOnMemberActionListener(this);
        viewPagerMembers.setAdapter(adapter);
        // Keeps one neighbouring page built on each side of the visible one.
        viewPagerMembers.setOffscreenPageLimit(1);
        viewPagerMembers.setUserInputEnabled(true); // 启用滑动
        // ViewPager2's first child is its internal RecyclerView, so turning overscroll off there
        // removes the edge glow at the first and last members.
        View pagerChild = viewPagerMembers.getChildAt(0);
        pagerChild.setOverScrollMode(View.OVER_SCROLL_NEVER);
        viewPagerMembers.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentMemberIndex = position; // 更新当前索引
                updateIndicators(position);
                updateFollowIcon();
                // Prefetch threshold: with 10 members loaded, selecting position 8 or 9 (8 >= 10 -
                // 2) asks for the next page, so the list grows before the user reaches its end.
                // The busy flag stops repeated swipes from stacking requests.
                if (position >= memberList.size() - 2 && !isLoading) {
                    loadMoreMembers();
                }
            }
        });
    }

    /**
     * Reads is_followed, which is set from isGz on load and inverted after a successful toggle,
     * and swaps the floating heart between love_on and love. Any exception, such as getView()
     * returning null once the view is gone, is printed and ignored.
     */
    private void updateFollowIcon() {
        if (memberList.isEmpty() || currentMemberIndex >= memberList.size()) return;
        try {
            JSONObject currentMember = memberList.get(currentMemberIndex);
            boolean isFollowed = currentMember.optBoolean("is_followed", false);
            ImageView followIcon = getView().findViewById(R.id.floating_follow);
            if (isFollowed) {
                followIcon.setImageResource(R.drawable.love_on);
            } else {
                followIcon.setImageResource(R.drawable.love);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once while another request holds the busy flag. Otherwise it sets the flag and
     * shows the spinner, and the UI-thread success and error callbacks clear both.
     */
    private void loadRecommendedMembers() {
        if (isLoading) return;
        isLoading = true;
        showLoading(true);
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // A missing token is sent as an empty string, and the request still goes out.
        String accessToken = sharedPreferences.getString("access_token", "");
        Map<String, Object> params = new HashMap<>();
        params.put("act", "tuijian");
        params.put("access_token", accessToken);
        params.put("page", String.valueOf(currentPage));
        NetworkUtils.loadDataWithCache(
                requireContext(),
                ApiConfig.getApiUrl("member"),
                params,
                String.class,
                new NetworkUtils.CacheCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // The reply may arrive after the user has left, so nothing is touched if
                        // the activity is gone or finishing. The inner isAdded check also skips
                        // the work once the fragment is detached.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            if (!isAdded()) {
                                return;
                            }
                            try {
                                JSONObject responseJson = new JSONObject(data.toString());
                                // Two envelopes: the outer success flag covers the raw reply, and
                                // its data string is decrypted into a second JSON object whose own
                                // success flag and data array carry the members. A failure at
                                // either level goes to showError with that level's msg.
                                if (responseJson.getInt("success") == 1) {
                                    String encryptedData = responseJson.getString("data");
                                    String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                                    JSONObject dataObj = new JSONObject(decryptedData);
                                    if (dataObj.getInt("success") == 1) {
                                        JSONArray dataArray = dataObj.getJSONArray("data");
                                        // Page 1 replaces the list and later pages are appended
                                        // without any duplicate check, so a member the server
                                        // returns on two pages appears twice.
                                        if (currentPage == 1) {
                                            memberList.clear();
                                        }
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            JSONObject member = dataArray.getJSONObject(i);
                                            // isGz arrives as an int and only 1 counts as
                                            // followed. The boolean is stored back as is_followed,
                                            // so updateFollowIcon and toggleFollowStatus both read
                                            // one key.
                                            boolean isFollowed = member.optInt("isGz", 0) == 1;
                                            member.put("is_followed", isFollowed);
                                            memberList.add(member);
                                        }
                                        adapter.updateData(memberList);
                                        // Keep the index in step with the page actually shown
                                        int shownIndex = viewPagerMembers.getCurrentItem();
                                        updateIndicators(shownIndex);
                                        // An empty first page shows the empty state. An empty
                                        // later page leaves the members already loaded on screen.
                                        if (memberList.isEmpty()) {
                                            showEmptyState(true);
                                        } else {
                                            showEmptyState(false);
                                            currentMemberIndex = shownIndex;
                                            updateFollowIcon();
                                        }
                                    } else {
                                        showError(dataObj.optString("msg", "推荐数据获取失败"));
                                    }
                                } else {
                                    showError(responseJson.optString("msg", "加载失败"));
                                }
                            } catch (JSONException e) {
                                // Only JSON parse errors are caught here, and the spinner and flag
                                // are still reset after the catch. If nothing has loaded yet, the
                                // empty state replaces the pager.
                                e.printStackTrace();
                                if (memberList.isEmpty()) {
                                    showEmptyState(true);
                                }
                            }
                            // Runs after both the server-success and server-failure branches, so
                            // the busy flag is released in either case.
                            showLoading(false);
                            isLoading = false;
                        });
                    }

                    @Override
                    public void onError(String error) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            showLoading(false);
                            isLoading = false;
                            // The empty state appears only for a failed first page with nothing
                            // loaded; a failed later page keeps the current members visible.
                            if (currentPage == 1 && memberList.isEmpty()) {
                                showEmptyState(true);
                            }
                            // Undoes the increment from loadMoreMembers. A failed page 3 puts
                            // currentPage back to 2, so the next prefetch asks for page 3 again.
                            if (currentPage > 1) {
                                currentPage--;
                            }
                            showError(error);
                        });
                    }
                }
        );
    }

    /**
     * Called only from onPageSelected when the busy flag is clear, so the increment is always
     * followed by a real request.
     */
    private void loadMoreMembers() {
        currentPage++;
        loadRecommendedMembers();
    }

    /**
     * Rebuilds every dot from scratch on each call, one per member, so the row grows with each
     * page: 40 members give 40 dots. With one member or none the row is left empty. LayoutParams
     * sizes and margins are raw pixels: 24 by 24, with 8 on each side.
     */
    private void updateIndicators(int currentPosition) {
        indicatorContainer.removeAllViews();
        if (memberList.size() <= 1) return;
        for (int i = 0; i < memberList.size(); i++) {
            View indicator = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);
            params.setMargins(8, 0, 8, 0);
            indicator.setLayoutParams(params);
            if (i == currentPosition) {
                indicator.setBackgroundResource(R.drawable.indicator_selected);
            } else {
                indicator.setBackgroundResource(R.drawable.indicator_unselected);
            }
            indicatorContainer.addView(indicator);
        }
    }

    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showError(String message) {
    }

    private void showEmptyState(boolean show) {
        // The pager and the empty view are always shown one at a time, never both.
        emptyState.setVisibility(show ? View.VISIBLE : View.GONE);
        viewPagerMembers.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private boolean isLoggedIn() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Checks only that the key exists, so a stored empty token still counts as logged in.
        return sharedPreferences.contains("access_token");
    }

    /**
     * The member must carry a nid string. getString throws JSONException when it is missing, and
     * the catch shows a toast instead of the profile. The profile is shown through the child
     * fragment manager under the tag UserProfileDialog.
     */
    public void onViewProfile(JSONObject member) {
        if (!isLoggedIn()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            String nid = member.getString("nid");
            UserProfileFragment userProfileFragment = UserProfileFragment.newInstance(nid);
            userProfileFragment.show(getChildFragmentManager(), "UserProfileDialog");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * nid, avatar and nickname are all required, and if any is missing the chat is not opened. The
     * arguments name the peer and mark the chat as opened from a user ("from" set to "user").
     */
    public void onChat(JSONObject member) {
        if (!isLoggedIn()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            String nid = member.getString("nid");
            String avatar_url = member.getString("avatar");
            String nickname = member.getString("nickname");
            ChatFragment chatFragment = new ChatFragment();
            Bundle args = new Bundle();
            args.putString("to_nid", nid);
            args.putString("avatar_url", avatar_url);
            args.putString("nickname", nickname);
            args.putString("from", "user");
            chatFragment.setArguments(args);
            chatFragment.show(getChildFragmentManager(), "ChatDialog");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFollowClick(JSONObject member) {
        if (!isLoggedIn()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            String nid = member.getString("nid");
            toggleFollowStatus(member);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The same guanzhu request is sent to follow or to unfollow, and the local flag is inverted
     * only after the server reports success. The old value is captured before posting, so the
     * toast names the action taken. The icon is then redrawn for whichever page is shown now.
     * Unlike the block and hide replies, this reply's success flag is read straight from the body
     * with no decryption step.
     */
    private void toggleFollowStatus(JSONObject member) {
        if (isLoading) return;
        isLoading = true;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String accessToken = sharedPreferences.getString("access_token", "");
        try {
            String nid = member.getString("nid");
            boolean isCurrentlyFollowed = member.optBoolean("is_followed", false);
            Forest.post(ApiConfig.getApiUrl("dynamic"))
                    .addBody("act", "guanzhu")
                    .addBody("access_token", accessToken)
                    .addBody("to_nid", nid)
                    .async()
                    .onSuccess((data, req, res) -> {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            try {
                                JSONObject responseJson = new JSONObject(data.toString());
                                if (responseJson.getInt("success") == 1) {
                                    member.put("is_followed", !isCurrentlyFollowed);
                                    updateFollowIcon();
                                    String message = isCurrentlyFollowed ? "已取消关注" : "关注成功";
                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                } else {
                                    showError(responseJson.optString("msg", "操作失败"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showError("数据处理失败");
                            }
                            isLoading = false;
                        });
                    })
                    .onError((ex, req, res) -> {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            isLoading = false;
                            showError("网络请求失败");
                        });
                    })
                    .execute();
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing nid means no request was sent and no callback will run, so the busy flag
            // is released here.
            isLoading = false;
            showError("获取用户信息失败");
        }
    }

    @Override
    public void onChatClick(JSONObject member) {
        onChat(member);
    }

    @Override
    public void onAvatarClick(JSONObject member) {
        onViewProfile(member);
    }

    @Override
    public void onReportBlockClick(JSONObject member) {
        if (!isLoggedIn()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog's onBlock sends the no_look request through handleNoLook. Its onBlacklist
        // sends the blocked request through handleBlock.
        ReportBlockDialog reportBlockDialog = new ReportBlockDialog(getContext(), member, new ReportBlockDialog.OnReportBlockListener() {
            @Override
            public void onBlock(JSONObject member) {
                handleNoLook(member);
            }
            @Override
            public void onReport(JSONObject member) {
                handleReport(member);
            }
            @Override
            public void onBlacklist(JSONObject member) {
                handleBlock(member);
            }
        });
        reportBlockDialog.show();
    }

    @Override
    public void onHeatClick(JSONObject member) {
        if (!isLoggedIn()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String nid = member.getString("nid");

            HeatBottomSheetFragment heatFragment = HeatBottomSheetFragment.newInstance("0",nid);
            heatFragment.setTitle("主页加热");
            heatFragment.setOnHeatActionListener(new HeatBottomSheetFragment.OnHeatActionListener() {
                @Override
                public void onHeatPay(String heatType, String title, int heatDays, int totalPrice) {
                    Toast.makeText(getContext(), "加热成功", Toast.LENGTH_SHORT).show();
                }
            });
            heatFragment.show(getChildFragmentManager(), "HeatBottomSheet");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts to the friend endpoint and names the member with rece_id, not the to_nid used by the
     * other calls. The reply's data string is decrypted before its success flag is read.
     */
    private void handleBlock(JSONObject member) {
        if (isLoading) return;
        isLoading = true;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String accessToken = sharedPreferences.getString("access_token", "");
        try {
            String nid = member.getString("nid");
            Forest.post(ApiConfig.getApiUrl("friend"))
                    .addBody("act", "blocked")
                    .addBody("rece_id", nid)
                    .addBody("access_token", accessToken)
                    .async()
                    .onSuccess((data, req, res) -> {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            // The body's success flag decides which message is shown.
                            try {
                                JSONObject responseJson = new JSONObject(data.toString());
                                JSONObject json = new JSONObject(AESDecryption.safeDecrypt(responseJson.getString("data")));
                                if (json.getInt("success") == 1) {
                                    Toast.makeText(getContext(), "已经将对方加入黑名单", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                            }
                            isLoading = false;
                        });
                    })
                    .onError((ex, req, res) -> {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            isLoading = false;
                            Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                        });
                    })
                    .execute();
        } catch (JSONException e) {
            e.printStackTrace();
            // As in toggleFollowStatus, the flag is released here because a missing nid stops the
            // request before it is sent.
            isLoading = false;
            Toast.makeText(getContext(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Not gated by the busy flag, and sends nothing itself: the report goes through
     * ShareUtils.reportUser with the nid and nickname, both of which are required.
     */
    private void handleReport(JSONObject member) {
        try {
            String nid = member.getString("nid");
            String nickname = member.getString("nickname");
            ShareUtils.reportUser(getContext(), nid, nickname);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same shape as handleBlock, but posts to the member endpoint with act no_look and to_nid.
     */
    private void handleNoLook(JSONObject member) {
        if (isLoading) return;
        isLoading = true;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String accessToken = sharedPreferences.getString("access_token", "");
        try {
            String nid = member.getString("nid");
            Forest.post(ApiConfig.getApiUrl("member"))
                    .addBody("act", "no_look")
                    .addBody("to_nid", nid)
                    .addBody("access_token", accessToken)
                    .async()
                    .onSuccess((data, req, res) -> {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            // As in handleBlock, the body's success flag is checked, and the member
                            // stays in the pager.
                            try {
                                JSONObject responseJson = new JSONObject(data.toString());
                                JSONObject json = new JSONObject(AESDecryption.safeDecrypt(responseJson.getString("data")));
                                if (json.getInt("success") == 1) {
                                    Toast.makeText(getContext(), "已设置不看该用户内容", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                            }
                            isLoading = false;
                        });
                    })
                    .onError((ex, req, res) -> {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            isLoading = false;
                            Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                        });
                    })
                    .execute();
        } catch (JSONException e) {
            e.printStackTrace();
            isLoading = false;
            Toast.makeText(getContext(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        // Sets back the white status bar chosen in onViewCreated before the view is torn down, so
        // the window does not keep that color after the fragment's view is gone.
        Window window = getActivity().getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        setDark();
        // Retries the first load when nothing is shown, for example after a failed request. If the
        // load started in onViewCreated is still running, the busy flag makes this call return at
        // once.
        if (memberList.isEmpty()) {
            loadRecommendedMembers();
        }
    }

    /**
     * Called from both onStart and onResume, so UIUtils.setDark(this, false) runs again each time
     * the fragment starts or comes back to the foreground.
     */
    private void setDark() {
        UIUtils.setDark(this,false);
    }

    @Override
    public void onStart() {
        super.onStart();
        setDark();
    }

}
