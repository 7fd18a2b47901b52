/*
 * Shows visit records in a RecyclerView, in one of two modes set by the isLookMe argument: who
 * visited the user, loaded by getLookMeList, or whom the user visited, loaded by getLookOtherList.
 * newInstance stores the flag, onCreate reads it, and onViewCreated builds an adapter over the
 * shared visitorList and calls loadData. Each successful reply is parsed into Visitor objects and
 * swapped into that list on the UI thread, while errors become a toast. Tapping a row opens
 * UserProfileFragment as a dialog for that visitor's nid.
 */
package com.callalix.app.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;
import com.callalix.app.ui.profile.adapter.VisitorAdapter;
import com.callalix.app.ui.profile.model.Visitor;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.utils.ApiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorListFragment extends Fragment {
    private RecyclerView recyclerView;
    private VisitorAdapter adapter;
    /**
     * Created once in the constructor and never reassigned. Only its contents change, so every
     * adapter built over it sees the current records.
     */
    private List<Visitor> visitorList;
    /**
     * Stays false when no arguments were set, which selects the visits-made mode.
     */
    private boolean isLookMe;

    /**
     * The flag travels in the arguments Bundle because that is what onCreate reads it from. The
     * framework also restores the arguments when it recreates the fragment.
     */
    public static VisitorListFragment newInstance(boolean isLookMe) {
        VisitorListFragment fragment = new VisitorListFragment();
        Bundle args = new Bundle();
        args.putBoolean("isLookMe", isLookMe);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The public no-argument constructor is what the framework uses when it recreates the
     * fragment.
     */
    public VisitorListFragment() {
        visitorList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isLookMe = getArguments().getBoolean("isLookMe");
        }
        // 设置Fragment保持实例，防止重建
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visitor_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Each new view gets its own adapter over the same kept list.
        adapter = new VisitorAdapter(visitorList);
        adapter.setOnItemClickListener(visitor -> {
            // Opened through the parent fragment manager under the tag UserProfile, with the
            // tapped row's nid.
            UserProfileFragment.newInstance(visitor.getNid())
                    .show(getParentFragmentManager(), "UserProfile");
        });
        recyclerView.setAdapter(adapter);

        // Runs each time the view is created, and each reply replaces visitorList's contents.
        loadData();
    }

    /**
     * Both branches parse replies the same way and differ only in which list is requested. Every
     * element must be an object holding all six string fields.
     */
    private void loadData() {
        if (isLookMe) {
            // 加载访客记录
            ApiUtils.getLookMeList(requireContext(), new ApiUtils.LookMeCallback() {
                @Override
                public void onSuccess(JSONArray data) {
                    try {
                        // getString throws when a field is missing. The reply is read into a new
                        // list, so the shown one changes only on the UI thread and only once the
                        // whole reply was read; a bad reply is told like an error.
                        List<Visitor> loaded = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.getJSONObject(i);
                            Visitor visitor = new Visitor();
                            // Example: in a reply of three objects where the second lacks avatar,
                            // getString throws at i = 1. loaded is dropped, the parse error toast
                            // shows, and the list on screen is unchanged.
                            visitor.setNid(item.getString("nid"));
                            visitor.setNickname(item.getString("nickname"));
                            visitor.setAvatar(item.getString("avatar"));
                            visitor.setSex(item.getString("sex"));
                            visitor.setVisitTime(item.getString("visit_time"));
                            visitor.setHome_visit(item.getString("home_visit"));
                            loaded.add(visitor);
                        }
                        // The callback may arrive off the main thread, so the list is swapped and
                        // the adapter refreshed via runOnUiThread. When the fragment is detached,
                        // getActivity is null and the refresh is skipped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                visitorList.clear();
                                visitorList.addAll(loaded);
                                adapter.notifyDataSetChanged();
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // This is the same callback's onError, so the parse failure gets the same
                        // UI-thread toast as a request error.
                        onError("数据解析错误");
                    }
                }

                @Override
                public void onError(String message) {
                    // When the fragment is detached, getActivity is null and the toast is skipped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            });
        } else {
            // 加载足迹记录
            ApiUtils.getLookOtherList(requireContext(), new ApiUtils.LookOtherCallback() {
                @Override
                public void onSuccess(JSONArray data) {
                    try {
                        // Parsing here works the same way as in the visitors branch, including the
                        // all-or-nothing swap.
                        List<Visitor> loaded = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.getJSONObject(i);
                            Visitor visitor = new Visitor();
                            visitor.setNid(item.getString("nid"));
                            visitor.setNickname(item.getString("nickname"));
                            visitor.setAvatar(item.getString("avatar"));
                            visitor.setSex(item.getString("sex"));
                            visitor.setVisitTime(item.getString("visit_time"));
                            visitor.setHome_visit(item.getString("home_visit"));
                            loaded.add(visitor);
                        }
                        // The swap is posted to the UI thread and skipped when detached, as in the
                        // visitors branch.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                visitorList.clear();
                                visitorList.addAll(loaded);
                                adapter.notifyDataSetChanged();
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onError("数据解析错误");
                    }
                }

                @Override
                public void onError(String message) {
                    // Error toasts are dropped when the fragment is no longer attached.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            });
        }
    }
}
