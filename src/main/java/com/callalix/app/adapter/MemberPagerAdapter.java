/*
 * Shows member profiles, each a JSONObject, as cards inflated from item_member_card in a
 * RecyclerView. bind reads each field by key with optString or optInt defaults, so a missing key
 * becomes an empty string or 0, and the matching view is hidden. Clicks on the follow and chat
 * buttons, the background image, the heat area and the report/block label are passed, together
 * with that card's member object, to the one OnMemberActionListener. That listener is set through
 * setOnMemberActionListener and is read at click time, so it may be set before or after the cards
 * are bound. updateData replaces the whole list and rebinds every row.
 */
package com.callalix.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.callalix.app.R;

import java.util.List;

import org.json.JSONObject;

public class MemberPagerAdapter extends RecyclerView.Adapter<MemberPagerAdapter.MemberViewHolder> {

    /**
     * Kept by reference and replaced as a whole by updateData. It must not be null, because
     * getItemCount and onBindViewHolder read it directly.
     */
    private List<JSONObject> memberList;
    /**
     * Used both to inflate cards and in Glide.with, so image requests are tied to this context's
     * lifecycle rather than to each card view.
     */
    private Context context;

    /**
     * Each callback receives the same JSONObject the card was bound with, captured by the click
     * lambda in bind.
     */
    public interface OnMemberActionListener {
        void onFollowClick(JSONObject member);
        void onChatClick(JSONObject member);
        void onAvatarClick(JSONObject member);
        void onReportBlockClick(JSONObject member); // 举报屏蔽点击事件
        void onHeatClick(JSONObject member);
    }

    /**
     * May be null. Every click handler checks it before calling, so clicks made before a listener
     * is set do nothing.
     */
    private OnMemberActionListener listener;

    public MemberPagerAdapter(Context context, List<JSONObject> memberList) {
        this.context = context;
        this.memberList = memberList;
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_member_card, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        JSONObject memberItem = memberList.get(position);
        holder.bind(memberItem);
    }

    @Override
    public int getItemCount() {
        return memberList.size();
    }

    /**
     * notifyDataSetChanged rebinds all visible rows without item animations. The new list is
     * stored by reference, like the one passed to the constructor.
     */
    public void updateData(List<JSONObject> newMemberList) {
        this.memberList = newMemberList;
        notifyDataSetChanged();
    }

    public void setOnMemberActionListener(OnMemberActionListener listener) {
        this.listener = listener;
    }

    /**
     * A non-static inner class, so bind can use the adapter's context and listener fields
     * directly.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivBackground, ivGender, ivVerify;
        private TextView tvNickname, tvBasicInfo, tvAge, tvHyzk, tvHeight, tvShuxiang;
        private TextView tvLocation, tvLocationLabel, tvJob, tvIncome, tvEducation, tvWeight, tvZhufang, tvGouche;
        private TextView tvToAge, tvToIncome, tvToHeight, tvToEducation, tvToHyzk, tvToWorkcity;
        private TextView tvIp, tvReportBlock, tvCallalixId;
        private LinearLayout layoutToWorkcity, layoutHeat;
        private CardView btnFollow, btnChat;
        private ImageView ivHeat;

        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            ivBackground = itemView.findViewById(R.id.iv_background);
            tvNickname = itemView.findViewById(R.id.tv_nickname);
            tvBasicInfo = itemView.findViewById(R.id.tv_basic_info);
            ivGender = itemView.findViewById(R.id.iv_gender);
            tvAge = itemView.findViewById(R.id.tv_age);
            tvHyzk = itemView.findViewById(R.id.tv_hyzk);
            tvHeight = itemView.findViewById(R.id.tv_height);
            tvShuxiang = itemView.findViewById(R.id.tv_shuxiang);
            tvLocation = itemView.findViewById(R.id.tv_location);
            tvLocationLabel = itemView.findViewById(R.id.tv_location_label);
            tvJob = itemView.findViewById(R.id.tv_job);
            tvIncome = itemView.findViewById(R.id.tv_income);
            tvEducation = itemView.findViewById(R.id.tv_education);
            tvWeight = itemView.findViewById(R.id.tv_weight);
            tvZhufang = itemView.findViewById(R.id.tv_zhufang);
            tvGouche = itemView.findViewById(R.id.tv_gouche);
            btnFollow = itemView.findViewById(R.id.btn_follow);
            btnChat = itemView.findViewById(R.id.btn_chat);
            tvToAge = itemView.findViewById(R.id.tv_to_age);
            tvToIncome = itemView.findViewById(R.id.tv_to_income);
            tvToHeight = itemView.findViewById(R.id.tv_to_height);
            tvToEducation = itemView.findViewById(R.id.tv_to_education);
            tvToHyzk = itemView.findViewById(R.id.tv_to_hyzk);
            tvToWorkcity = itemView.findViewById(R.id.tv_to_workcity);
            layoutToWorkcity = itemView.findViewById(R.id.layout_to_workcity);
            ivVerify = itemView.findViewById(R.id.iv_verify);

            // 初始化IP地址控件
            tvIp = itemView.findViewById(R.id.tv_ip);
            
            // 初始化心动控件
            layoutHeat = itemView.findViewById(R.id.layout_heat);
            ivHeat = itemView.findViewById(R.id.iv_heat);

            // 初始化仙侣号和举报屏蔽控件
            tvCallalixId = itemView.findViewById(R.id.tv_callalix_id);
            tvReportBlock = itemView.findViewById(R.id.tv_report_block);
        }

        /**
         * Every optional text view is set to either VISIBLE or GONE on each call, because holders
         * are reused and a view left untouched would still show the previous member's value.
         */
        public void bind(JSONObject member) {
            try {
                // 基本信息
                String nickname = member.optString("nickname", "");
                if (nickname.equals("")) {
                    tvNickname.setText("");
                } else {
                    tvNickname.setText(nickname);
                }
                // 认证标识
                String verify = member.optString("verify", "");
                // The badge shows only when the value reads exactly "1". Any other value,
                // including a missing key, hides it.
                if ("1".equals(verify)) {
                    ivVerify.setVisibility(View.VISIBLE);
                } else {
                    ivVerify.setVisibility(View.GONE);
                }
                // 头像加载 - 海报优先，跳过无效URL
                String imageUrl = member.optString("avatar", "");
                // A non-empty poster replaces the avatar. For example, avatar "a.jpg" with an
                // empty poster loads a.jpg, while poster "p.jpg" loads p.jpg whatever the avatar
                // is.
                String poster = member.optString("poster", "");
                if (!poster.isEmpty()) {
                    imageUrl = poster;
                }
                
                // 清空之前的图片，避免显示旧数据
                ivBackground.setImageDrawable(null);
                
                // Skips an empty value and the literal text "null". When skipped, the view keeps
                // the null drawable set just above, so a reused card shows no old picture.
                if (!imageUrl.isEmpty() && !"null".equals(imageUrl)) {
                    // DiskCacheStrategy.ALL stores both the original download and the transformed
                    // result on disk, so scrolling back to a card can reload it without the
                    // network.
                    Glide.with(context)
                            .load(imageUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .listener(new com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>() {
                                // Runs only when the request fails. Clearing here keeps an empty
                                // background instead of any partial or earlier image.
                                @Override
                                public boolean onLoadFailed(@Nullable com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) {
                                    // 加载失败时清空图片
                                    ivBackground.setImageDrawable(null);
                                    return false; // 返回false让Glide继续处理错误
                                }
                                @Override
                                public boolean onResourceReady(android.graphics.drawable.Drawable resource, Object model, com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                    return false; // 返回false让Glide继续处理
                                }
                            })
                            .into(ivBackground);
                }
                // 性别图标
                String gender = member.optString("sex", "男");
                // Only the exact value "男" gets the male icon; an empty or any other value gets
                // the female icon. A missing key falls back to "男", so the male icon shows.
                if ("男".equals(gender)) {
                    ivGender.setImageResource(R.drawable.ic_male);
                } else {
                    ivGender.setImageResource(R.drawable.ic_female);
                }
                // 基本信息行
                int age = member.optInt("age", 0);
                String height = member.optString("tall", "");
                String location = member.optString("area", "");
                String job = member.optString("zhiye", "");
                // Location and age always appear, while job and height are appended only when
                // present. For example, area "A", age 28, zhiye "teacher" and tall "175" give "A ·
                // 28岁 · teacher · 175cm". A member with no fields at all gives " · 0岁".
                String basicInfo = location + " · " + age + "岁";
                if (!job.equals("")) {
                    basicInfo += " · " + job;
                }
                // Height counts as absent when it is empty or "0", the same rule used for the
                // height tag below and for weight.
                if (!height.equals("") && !height.equals("0")) {
                    basicInfo += " · " + height + "cm";
                }
                tvBasicInfo.setText(basicInfo);
                // 年龄
                tvAge.setText(age + "岁");
                // 婚姻状况
                String hyzk = member.optString("hyzk", "");
                // Marriage status and the fields after it follow the same rule: an empty value
                // hides the view, and otherwise the text is set and the view shown.
                if (hyzk.equals("")) {
                    tvHyzk.setVisibility(View.GONE);
                } else {
                    tvHyzk.setText(hyzk);
                    tvHyzk.setVisibility(View.VISIBLE);
                }
                // 身高
                if (!height.equals("") && !height.equals("0")) {
                    tvHeight.setText(height + "cm");
                    tvHeight.setVisibility(View.VISIBLE);
                } else {
                    tvHeight.setVisibility(View.GONE);
                }
                // 属相
                String shuxiang = member.optString("shuxiang", "");
                if (shuxiang.equals("")) {
                    tvShuxiang.setVisibility(View.GONE);
                } else {
                    tvShuxiang.setText(shuxiang);
                    tvShuxiang.setVisibility(View.VISIBLE);
                }
                // 现居
                if (location.equals("")) {
                    tvLocation.setVisibility(View.GONE);
                } else {
                    tvLocation.setText("现居" + location);
                    tvLocation.setVisibility(View.VISIBLE);
                }
                // 籍贯
                String provinceJg = member.optString("province_jg", "");
                String cityJg = member.optString("city_jg", "");
                // Hometown shows only when both parts are present. For example, "X" and "Y" give
                // "XY人", while a province with no city hides the label.
                if (!provinceJg.equals("") && !cityJg.equals("")) {
                    tvLocationLabel.setText(provinceJg + cityJg + "人");
                    tvLocationLabel.setVisibility(View.VISIBLE);
                } else {
                    tvLocationLabel.setVisibility(View.GONE);
                }
                // 地区
                String province = member.optString("province", "");
                String city = member.optString("city", "");
                // 职业
                String zhiye = member.optString("zhiye", "");
                if (zhiye.equals("")) {
                    tvJob.setVisibility(View.GONE);
                } else {
                    tvJob.setText(zhiye);
                    tvJob.setVisibility(View.VISIBLE);
                }
                // 收入
                String ysr = member.optString("ysr", "");
                if (ysr.equals("")) {
                    tvIncome.setVisibility(View.GONE);
                } else {
                    tvIncome.setText("月收入" + ysr);
                    tvIncome.setVisibility(View.VISIBLE);
                }
                // 学历
                String xueli = member.optString("xueli", "");
                if (xueli.equals("")) {
                    tvEducation.setVisibility(View.GONE);
                } else {
                    tvEducation.setText(xueli);
                    tvEducation.setVisibility(View.VISIBLE);
                }
                // 体重
                String weight = member.optString("weight", "");
                // A weight of "0" is hidden like an empty one, so "60" shows "60kg" but "0" shows
                // nothing.
                if (!weight.equals("") && !weight.equals("0")) {
                    tvWeight.setText(weight + "kg");
                    tvWeight.setVisibility(View.VISIBLE);
                } else {
                    tvWeight.setVisibility(View.GONE);
                }
                // 住房情况
                String zhufang = member.optString("zhufang", "");
                if (zhufang.equals("")) {
                    tvZhufang.setVisibility(View.GONE);
                } else {
                    tvZhufang.setText(zhufang);
                    tvZhufang.setVisibility(View.VISIBLE);
                }
                // 购车情况
                String gouche = member.optString("gouche", "");
                if (gouche.equals("")) {
                    tvGouche.setVisibility(View.GONE);
                } else {
                    tvGouche.setText(gouche);
                    tvGouche.setVisibility(View.VISIBLE);
                }
                // 择偶条件
                String toAge = member.optString("toage", "");
                String toAges = member.optString("toages", "");
                // The age range needs both ends. For example, "25" and "30" give "25-30岁", and if
                // either is empty the view is hidden.
                if (!toAge.equals("") && !toAges.equals("")) {
                    tvToAge.setText(toAge + "-" + toAges + "岁");
                    tvToAge.setVisibility(View.VISIBLE);
                } else {
                    tvToAge.setVisibility(View.GONE);
                }
                String toYsr = member.optString("toysr", "");
                if (toYsr.equals("")) {
                    tvToIncome.setVisibility(View.GONE);
                } else {
                    // For example, toysr "5000" is shown as "月收入5000元及以上".
                    tvToIncome.setText("月收入" + toYsr + "元及以上");
                    tvToIncome.setVisibility(View.VISIBLE);
                }
                String toCm = member.optString("tocm", "");
                String toCms = member.optString("tocms", "");
                // Like the age range, both ends are needed. For example, "160" and "175" give
                // "160-175cm".
                if (!toCm.equals("") && !toCms.equals("")) {
                    tvToHeight.setText(toCm + "-" + toCms + "cm");
                    tvToHeight.setVisibility(View.VISIBLE);
                } else {
                    tvToHeight.setVisibility(View.GONE);
                }
                String toXueli = member.optString("toxueli", "");
                if (toXueli.equals("")) {
                    tvToEducation.setVisibility(View.GONE);
                } else {
                    tvToEducation.setText(toXueli);
                    tvToEducation.setVisibility(View.VISIBLE);
                }
                String toHyzk = member.optString("tohyzk", "");
                if (toHyzk.equals("")) {
                    tvToHyzk.setVisibility(View.GONE);
                } else {
                    tvToHyzk.setText(toHyzk);
                    tvToHyzk.setVisibility(View.VISIBLE);
                }
                // IP地址显示
                String ip = member.optString("ip", "");
                // TextUtils.isEmpty treats both null and "" as empty, so either hides the IP line.
                if (!TextUtils.isEmpty(ip)) {
                    tvIp.setText("IP:" + ip);
                    tvIp.setVisibility(View.VISIBLE);
                } else {
                    tvIp.setVisibility(View.GONE);
                }
                // 心动功能处理
                layoutHeat.setOnClickListener(v -> {
                    // A new lambda replaces the previous one on each bind, so a click always
                    // carries the member this holder shows now. The listener field is read at
                    // click time, not at bind time.
                    if (listener != null) {
                        listener.onHeatClick(member);
                    }
                });
                
                // 择偶工作地区
                String toWorkcity = member.optString("toworkcity", "");
                if (toWorkcity.equals("")) {
                    tvToWorkcity.setVisibility(View.GONE);
                } else {
                    tvToWorkcity.setText(toWorkcity);
                    tvToWorkcity.setVisibility(View.VISIBLE);
                }

                // 仙侣号显示
                String nid = member.optString("nid", "");
                // A member with no nid key, or an empty one, hides the ID line instead of showing
                // only the bare prefix.
                if (!nid.isEmpty()) {
                    tvCallalixId.setText("仙侣号:" + nid);
                    tvCallalixId.setVisibility(View.VISIBLE);
                } else {
                    tvCallalixId.setVisibility(View.GONE);
                }

                // 举报屏蔽功能处理
                if (tvReportBlock != null) {
                    tvReportBlock.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onReportBlockClick(member);
                        }
                    });
                }
                // 关注、聊天和头像点击
                if (btnFollow != null) {
                    btnFollow.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onFollowClick(member);
                        }
                    });
                }
                if (btnChat != null) {
                    btnChat.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onChatClick(member);
                        }
                    });
                }
                if (ivBackground != null) {
                    ivBackground.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onAvatarClick(member);
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception stops binding at the step where it occurred. It is printed, and
                // views not yet reached keep whatever the reused holder showed before.
                e.printStackTrace();
            }
        }
    }
}
