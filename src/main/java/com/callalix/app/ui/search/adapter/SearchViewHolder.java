/*
 * Binds one UserItem to a user row: the nickname, the location as province and city joined by one
 * space, the age with the 岁 suffix, so 25 reads 25岁, and the avatar URL loaded with Glide. The
 * views are looked up once in the constructor and reused on every bind.
 */
package com.callalix.app.ui.search.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callalix.app.R;
import com.callalix.app.ui.search.model.UserItem;

public class SearchViewHolder extends RecyclerView.ViewHolder {
    private ImageView avatar;
    private TextView nickname;
    private TextView location;
    private TextView age;

    public SearchViewHolder(@NonNull View view) {
        super(view);
        avatar = view.findViewById(R.id.avatar);
        nickname = view.findViewById(R.id.nickname);
        location = view.findViewById(R.id.location);
        age = view.findViewById(R.id.age);
    }

    public void bind(UserItem user) {
        nickname.setText(user.getNickname());
        location.setText(user.getProvince() + " " + user.getCity());
        age.setText(user.getAge() + "岁");
        Glide.with(itemView.getContext())
            .load(user.getAvatar())
            .into(avatar);
    }
}
