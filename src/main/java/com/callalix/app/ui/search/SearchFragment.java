/*
 * Shows a search screen that posts a keyword to the "dynamic" API endpoint and lists the matching
 * users and posts. onViewCreated sets up the toolbar, the RecyclerView with its
 * SearchResultAdapter, and the input field. The search button and the keyboard's search action
 * both pass a trimmed, non-empty query to searchUser. searchUser reads the stored access token,
 * sends the request asynchronously, decrypts the response's "data" field, parses users and posts,
 * and hands both lists to the adapter on the main thread. The fragment is also the adapter's
 * post-click listener: taps open the media browser, a profile or the comments, or go through
 * LikeService and FavoriteService, which then change the FeedItem in place and refresh the
 * adapter.
 */
package com.callalix.app.ui.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dtflys.forest.Forest;
import com.google.android.material.button.MaterialButton;
import com.callalix.app.R;
import com.callalix.app.service.FavoriteService;
import com.callalix.app.service.LikeService;
import com.callalix.app.ui.mediabrowser.MediaBrowserDialogFragment;
import com.callalix.app.ui.mediabrowser.MediaItem;
import com.callalix.app.ui.search.adapter.SearchResultAdapter;
import com.callalix.app.ui.search.model.UserItem;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.ui.callalix.FeedItem;
import com.callalix.app.ui.callalix.ItemClickListener;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ItemClickListener for post rows, so every interaction with a search result ends up
 * in one of the handlers below.
 */
public class SearchFragment extends Fragment implements ItemClickListener {
    /**
     * Kept as a field so later code can reach the list created in onViewCreated.
     */
    private RecyclerView recyclerView;
    /**
     * Holds the current user and post results. searchUser replaces its content, and the like and
     * favorite handlers only refresh it after changing a FeedItem.
     */
    private SearchResultAdapter adapter;
    /**
     * Created in onViewCreated. onLikeClick relies on it being set, so it must not be called
     * before the view exists.
     */
    private LikeService likeService;
    /**
     * Created in onViewCreated alongside likeService, and used only by onFavoriteClick.
     */
    private FavoriteService favoriteService;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // 设置Toolbar标题
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The title view sits inside the toolbar layout, so it is looked up on the toolbar rather
        // than on the fragment's root view.
        TextView toolbarTitle = toolbar.findViewById(R.id.tv_toolbar_title);
        toolbarTitle.setText("搜索");
        
        // 设置返回按钮
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());

        // 初始化RecyclerView
        recyclerView = view.findViewById(R.id.recyclerView);
        // A vertical linear list. The adapter decides how user rows and post rows are mixed.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        
        // 初始化LikeService
        likeService = new LikeService(getContext());
        
        // 初始化FavoriteService
        favoriteService = new FavoriteService(getContext());
        
        // The services and adapter are built from getContext(), which is non-null here because the
        // view has just been created.
        adapter = new SearchResultAdapter(getContext());
        // A user row reports only its nid, and the profile opens as a dialog over the search
        // screen instead of navigating away from it.
        adapter.setOnUserItemClickListener(userNid -> {
            // 点击搜索结果中的用户时，打开UserProfileFragment
            UserProfileFragment.newInstance(userNid).show(getParentFragmentManager(), "UserProfile");
        });
        
        // 设置动态点击监听器
        adapter.setOnDynamicItemClickListener(this);
        
        // The adapter is attached before any search runs, so searchUser only ever swaps in data
        // and never creates the adapter.
        recyclerView.setAdapter(adapter);

        // 获取搜索输入框并自动获取焦点
        EditText searchInput = view.findViewById(R.id.searchInput);
        // Focusing and asking for the keyboard are deferred to post() so they run once the field
        // is attached to a window; called directly in onViewCreated, the soft keyboard request can
        // be ignored.
        searchInput.post(() -> {
            searchInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT only asks for the keyboard, so the system may decline to show it.
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        });

        // 获取搜索按钮
        MaterialButton searchButton = view.findViewById(R.id.btn_search);
        
        // 获取取消按钮
        MaterialButton cancelButton = view.findViewById(R.id.btn_cancel);
        // The keyboard is hidden before going back, so it does not stay open over the previous
        // screen.
        cancelButton.setOnClickListener(v -> {
            // 关闭键盘
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the input's window token, which identifies the window the keyboard is bound to.
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            // 返回上一页
            requireActivity().onBackPressed();
        });
        
        // Triggered by the keyboard's action key; the input is expected to be set to the search
        // action for this branch to run.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // 当按下搜索键时执行搜索
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String query = searchInput.getText().toString().trim();
                if (!query.isEmpty()) {
                    searchUser(query);
                }
                // The search action is consumed even for an empty query, so nothing else reacts to
                // it. Returning false for other actions leaves them to the default handling.
                return true;
            }
            return false;
        });

        // Same trim-and-skip-empty rule as the keyboard action, so "  " never reaches searchUser.
        searchButton.setOnClickListener(v -> {
            String query = searchInput.getText().toString().trim();
            if (!query.isEmpty()) {
                searchUser(query);
            }
        });
    }

    /**
     * Public and driven only by the query; it does nothing visible when no token is stored, unlike
     * the like and favorite handlers, which show "请先登录".
     */
    public void searchUser(String query) {
        // 获取access_token
        String token = getAccessToken();
        // getAccessToken returns "" when there is no context or no saved token, so the emptiness
        // test is what stops the request.
        if (token == null || token.isEmpty()) {
            return;
        }

        // 使用POST请求提交搜索参数
        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addBody("act", "so")
                .addBody("kw", query)
                .addBody("access_token", token)
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        // The outer response carries the payload as an encrypted string under
                        // "data"; a missing key or non-JSON body throws JSONException and shows
                        // the error toast.
                        JSONObject jsonObject = new JSONObject(data.toString());
                        String encryptedData = jsonObject.getString("data");

                        // 解密数据
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);

                        // The decrypted text must itself be a JSON object with an integer
                        // "success"; any value other than 1 is treated as "no results".
                        JSONObject searchResponse = new JSONObject(decryptedData);
                        int success = searchResponse.getInt("success");
                        
                        if (success == 1) {
                            // Each of the two sections is optional: if "users" or "dynamic" is
                            // absent, that list stays empty and the adapter still receives it.
                            JSONObject searchData = searchResponse.getJSONObject("data");
                            
                            // 解析用户搜索结果
                            List<UserItem> userResults = new ArrayList<>();
                            if (searchData.has("users")) {
                                JSONArray usersArray = searchData.getJSONArray("users");
                                for (int i = 0; i < usersArray.length(); i++) {
                                    JSONObject userJson = usersArray.getJSONObject(i);
                                    // Only nickname, sex, nid and avatar come from the response;
                                    // the remaining four fields are filled with "". nickname and
                                    // nid are required, and a missing one aborts the whole parse.
                                    UserItem userItem = new UserItem(
                                        userJson.getString("nickname"),
                                        userJson.optString("sex", ""),
                                        userJson.getString("nid"),
                                        userJson.optString("avatar", ""),
                                        "",
                                        "",
                                        "",
                                        ""
                                    );
                                    userResults.add(userItem);
                                }
                            }
                            
                            // 解析动态搜索结果
                            List<FeedItem> dynamicResults = new ArrayList<>();
                            if (searchData.has("dynamic")) {
                                JSONArray dynamicArray = searchData.getJSONArray("dynamic");
                                for (int i = 0; i < dynamicArray.length(); i++) {
                                    JSONObject dynamicJson = dynamicArray.getJSONObject(i);
                                    
                                    // Both lists start empty, so a post with no "pics" or a null
                                    // "pics" still gets non-null lists.
                                    List<String> bigImageUrls = new ArrayList<>();
                                    List<String> thumbUrls = new ArrayList<>();
                                    
                                    // 处理图片
                                    if (dynamicJson.has("pics") && !dynamicJson.isNull("pics")) {
                                        JSONArray picsArray = dynamicJson.getJSONArray("pics");
                                        for (int j = 0; j < picsArray.length(); j++) {
                                            String picUrl = picsArray.getString(j);
                                            bigImageUrls.add(picUrl);
                                            // Each picture URL is added to both lists, so index i
                                            // in the thumbnail list always matches index i in the
                                            // big-image list.
                                            thumbUrls.add(picUrl); // 使用相同的URL作为缩略图
                                        }
                                    }
                                    
                                    // 处理视频
                                    String videoUrl = "";
                                    // These stay "" unless "videos" is a non-empty string, so a
                                    // post counts as a video only when that field has content.
                                    String firstFrameUrl = "";
                                    if (dynamicJson.has("videos") && !dynamicJson.isNull("videos") && !dynamicJson.getString("videos").isEmpty()) {
                                        videoUrl = dynamicJson.getString("videos");
                                        if (!bigImageUrls.isEmpty()) {
                                            // The cover is the first picture when there is one.
                                            // For example, pics ["a","b"] plus a video gives cover
                                            // "a"; a video with no pics keeps "" as its cover.
                                            firstFrameUrl = bigImageUrls.get(0); // 使用第一张图片作为视频封面
                                        }
                                    }
                                    
                                    // likes and shares arrive as strings and are parsed to int,
                                    // defaulting to "0" when absent. favs is passed through as
                                    // text, and the like and favorite flags start as "0" for every
                                    // result.
                                    FeedItem feedItem = new FeedItem(
                                        dynamicJson.getString("nickname"),
                                        dynamicJson.getString("avatar"),
                                        dynamicJson.getString("inputtime"),
                                        dynamicJson.getString("content"),
                                        bigImageUrls,
                                        thumbUrls,
                                        Integer.parseInt(dynamicJson.optString("likes", "0")),
                                        0,
                                        videoUrl,
                                        firstFrameUrl,
                                        0,
                                        dynamicJson.getString("aid"),
                                        dynamicJson.getString("nid"),
                                        "0",
                                        "0",
                                        dynamicJson.optString("favs", "0"),
                                        "0",
                                        Integer.parseInt(dynamicJson.optString("shares", "0"))
                                    );
                                    dynamicResults.add(feedItem);
                                }
                            }
                            
                            // The callback can fire after the fragment has left its activity; the
                            // null check skips the update then, and runOnUiThread keeps adapter
                            // and Toast work on the main thread whatever thread delivers the
                            // response.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // Replaces both sections in one call, so results from a
                                    // previous query do not linger beside new ones.
                                    adapter.setSearchResults(userResults, dynamicResults);
                                });
                            }
                        } else {
                            // 处理搜索失败情况
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // Only a response whose success field is not 1 reaches this
                                    // branch; parse errors go to the catch below instead.
                                    Toast toast = Toasty.info(getContext(), "未搜索到相关信息", Toast.LENGTH_SHORT, true);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure after decryption also lands here, so a malformed result
                        // list shows the error toast and leaves the previous results displayed.
                        e.printStackTrace();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast toast = Toasty.error(getContext(), "搜索失败: " + e.getMessage(), Toast.LENGTH_SHORT, true);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            });
                        }
                    }
                })
                .onError((error, req, res) -> {
                    // Transport-level failures skip parsing entirely and only show the error
                    // message, with the same detached-fragment guard.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast toast = Toasty.error(getContext(), "搜索失败: " + error.getMessage(), Toast.LENGTH_SHORT, true);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        });
                    }
                })
                .execute();
    }

    /**
     * Returns "" rather than null both when the fragment has no context and when no token was ever
     * saved.
     */
    private String getAccessToken() {
        if (getContext() != null) {
            // Reads the "user_info" preferences file, where the signed-in session's token is
            // expected under "access_token".
            SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            return prefs.getString("access_token", "");
        }
        return "";
    }
    
    // ItemClickListener 接口实现
    @Override
    public void onImageClick(FeedItem feedItem, int position) {
        // 准备媒体项列表
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        
        // A post with a video shows only the video in the browser; its pictures are not added as
        // separate pages.
        if (!feedItem.hasVideo()) {
            // 添加所有图片到媒体项列表
            for (String imageUrl : feedItem.getBigImageUrls()) {
                // One page per big image, in the same order as the grid, so the tapped grid
                // position maps directly to a page index.
                mediaItems.add(new MediaItem(
                    imageUrl,
                    "image",
                    feedItem.getUsername(),
                    feedItem.getAvatarUrl(),
                    feedItem.getContent(),
                    feedItem.getLikeCount(),
                    feedItem.getCommentCount(),
                    feedItem.getNid()
                ));
            }
        } else {
            // 添加视频媒体项
            mediaItems.add(new MediaItem(
                feedItem.getVideoUrl(),
                "video",
                feedItem.getUsername(),
                feedItem.getAvatarUrl(),
                feedItem.getContent(),
                feedItem.getLikeCount(),
                feedItem.getCommentCount(),
                feedItem.getNid()
            ));
        }
        // Every page gets the post's aid so actions in the browser can refer back to the same
        // post.
        for (MediaItem mediaItem : mediaItems) {
            mediaItem.setAid(feedItem.getAid());
        }
        
        // 创建媒体浏览器对话框
        MediaBrowserDialogFragment dialog = new MediaBrowserDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("mediaItems", mediaItems);
        // For a video, the list has exactly one entry, so 0 is the only valid start; for images,
        // tapping the third picture gives position 2 and opens on that page.
        args.putInt("initialPosition", feedItem.hasVideo() ? 0 : position);
        dialog.setArguments(args);
        
        // 显示对话框
        dialog.show(getParentFragmentManager(), "MediaBrowserDialog");
    }
    
    /**
     * The avatar and the nickname both open the profile of the post's nid.
     */
    @Override
    public void onAvatarClick(FeedItem feedItem) {
        // 打开用户资料页面
        UserProfileFragment.newInstance(feedItem.getNid()).show(getParentFragmentManager(), "UserProfile");
    }
    
    @Override
    public void onNicknameClick(FeedItem feedItem) {
        // 打开用户资料页面
        UserProfileFragment.newInstance(feedItem.getNid()).show(getParentFragmentManager(), "UserProfile");
    }
    
    @Override
    public void onLikeClick(FeedItem feedItem, int position) {
        // Likes need a signed-in user; without a token the user is told to log in and no request
        // is made.
        String token = getAccessToken();
        if (token == null || token.isEmpty()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // likeDelta is the change reported by the service; the FeedItem is updated only after the
        // callback, not optimistically.
        likeService.likeItem(
            feedItem.getAid(),
            token,
            position,
            likeDelta -> {
                // Skipped if the fragment has detached, so the count on that FeedItem then stays
                // unchanged.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // 更新点赞数和状态
                        feedItem.setLikes(Math.max(feedItem.getLikes() + likeDelta, 0));
                        // A positive delta marks the post as liked; zero or negative marks it as
                        // not liked.
                        if (likeDelta > 0) {
                            feedItem.setIsLike("1");
                        } else {
                            feedItem.setIsLike("0");
                        }
                        // The whole list is redrawn because the changed FeedItem is shared with
                        // the adapter and only the object, not its row index, is updated.
                        adapter.notifyDataSetChanged();
                    });
                }
            }
        );
    }
    
    /**
     * Deletion is not offered in search results; the tap only shows a hint pointing to the feed
     * list.
     */
    @Override
    public void onDeleteClick(FeedItem feedItem, int position) {
        // 搜索页面不提供删除，仅给出提示
        Toast.makeText(getContext(), "请在动态列表进行删除操作", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onCommentClick(FeedItem feedItem) {
        // 切换到评论页面
        if (getActivity() != null) {
            // Looks up the activity-level navigation host, so the comments screen replaces the
            // current destination rather than opening inside this fragment.
            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            Bundle args = new Bundle();
            args.putString("aid", feedItem.getAid());
            navController.navigate(R.id.navigation_comments, args);
        }
    }
    
    @Override
    public void onFavoriteClick(FeedItem feedItem, int position) {
        // Same login check as onLikeClick.
        String token = getAccessToken();
        if (token == null || token.isEmpty()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // 如果已经收藏，则取消收藏
        if ("1".equals(feedItem.getIsFav())) {
            // When isFav is "1", the explicit unfavorite call is used, and the item is set to "0"
            // only after it succeeds.
            favoriteService.unfavoriteItem(
                token, 
                feedItem.getAid(), 
                () -> {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "已取消收藏", Toast.LENGTH_SHORT).show();
                            feedItem.setIsFav("0");
                            adapter.notifyDataSetChanged();
                        });
                    }
                },
                error -> {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> 
                            Toast.makeText(getContext(), "取消收藏失败: " + error, Toast.LENGTH_SHORT).show()
                        );
                    }
                }
            );
        } else {
            // 如果未收藏，则收藏
            favoriteService.toggleFavorite(feedItem.getAid(), token, (success, message, isFav) -> {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (success) {
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            feedItem.setIsFav(isFav ? "1" : "0");
                            adapter.notifyDataSetChanged();
                        } else {
                            // On failure the FeedItem keeps its previous favorite state and only
                            // the message is shown.
                            Toast.makeText(getContext(), "收藏失败: " + message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }
}
