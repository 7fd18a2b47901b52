/*
 * Shows a list of users in a RecyclerView, each row built from the item_search_user layout and
 * filled by SearchViewHolder.bind. setUsers stores the list reference without notifying, and a tap
 * on a row reports that user's nid to the optional OnItemClickListener.
 */
package com.callalix.app.ui.search.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;
import com.callalix.app.ui.search.model.UserItem;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchViewHolder> {
    private List<UserItem> users;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(String nid);
    }

    @NonNull
    @Override
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_user, parent, false);
        return new SearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
        UserItem user = users.get(position);
        holder.bind(user);
        // Set on every bind so a recycled row reports the user it now shows; the listener field is
        // read at click time, so it may be set after rows are bound.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(user.getNid());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return users != null ? users.size() : 0;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setUsers(List<UserItem> users) {
        this.users = users;
    }
}
