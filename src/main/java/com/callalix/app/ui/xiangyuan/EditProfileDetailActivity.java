/*
 * Shows the signed-in user's profile fields and partner preferences as two tabbed lists of label
 * and value rows, and lets each row be changed through a dialog. The static PERSONAL and
 * PREFERENCE tables drive everything: each Field says how its row is edited and which server keys
 * hold it. The values map holds those keys' current strings, and showRows rebuilds both row lists
 * from the tables and the map. load fills the map once at start; edit opens the dialog for a
 * tapped row, and save posts the new values and writes them into the map only after the server
 * reports success. Server replies arrive off the main thread, so every map or view change is
 * posted with runOnUiThread.
 */
package com.callalix.app.ui.xiangyuan;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;
import com.callalix.app.model.PartnerPreferenceItem;
import com.callalix.app.model.PersonalInfoItem;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.widget.RegionPickerDialog;
import com.dtflys.forest.Forest;
import com.dtflys.forest.http.ForestRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * 我的资料, from the profile tab's first menu item: the user's own profile and the partner sought,
 * a row a field, read with xq show for the user's own nid. Tapping a row picks a new value, which
 * xq save stores; the row changes once the server has taken it.
 */
public class EditProfileDetailActivity extends AppCompatActivity {

    /**
     * How a Field is edited: TEXT is free text, CHOICE a pick from options, RANGE two whole
     * numbers between min and max, REGION a region picker.
     */
    private static final int TEXT = 0, CHOICE = 1, RANGE = 2, REGION = 3;
    private static final String[] INCOMES = {"3000以下", "3000-5000", "5000-8000", "8000-12000", "12000-20000", "20000以上"};
    private static final String[] EDUCATIONS = {"高中及以下", "大专", "本科", "硕士", "博士"};
    private static final String[] MARRIAGES = {"未婚", "离异", "丧偶"};

    /** One row: its label, how it is edited and the xq fields it stores. */
    private static final class Field {
        final String label;
        final int kind;
        /**
         * Appended to the shown value and, for CHOICE, cut off the end of the picked option before
         * it is saved.
         */
        final String unit;
        /**
         * Only CHOICE rows use options; only RANGE rows use min and max.
         */
        final String[] options;
        final int min;
        final int max;
        /**
         * The server keys this row stores, in the order save expects its values: one for TEXT and
         * CHOICE, lower then upper bound for RANGE, and province, city and area for a three-key
         * REGION.
         */
        final String[] keys;

        Field(String label, int kind, String unit, String[] options, int min, int max, String... keys) {
            this.label = label;
            this.kind = kind;
            this.unit = unit;
            this.options = options;
            this.min = min;
            this.max = max;
            this.keys = keys;
        }
    }

    private static Field choice(String label, String unit, String[] options, String key) {
        return new Field(label, CHOICE, unit, options, 0, 0, key);
    }

    /** A choice among whole numbers, shown with their unit. */
    private static Field number(String label, String unit, int min, int max, String key) {
        // One option per whole number from min to max inclusive: 140 to 210 with "cm" gives 71
        // options, "140cm" to "210cm".
        String[] options = new String[max - min + 1];
        for (int i = 0; i < options.length; i++) {
            options[i] = (min + i) + unit;
        }
        return choice(label, unit, options, key);
    }

    /**
     * Row order here is the row order on screen; RowAdapter finds a tapped row's Field by its
     * position in this array.
     */
    private static final Field[] PERSONAL = {
            number("身高", "cm", 140, 210, "tall"),
            number("体重", "kg", 35, 120, "weight"),
            new Field("现居地", REGION, "", null, 0, 0, "province", "city", "area"),
            new Field("籍贯", REGION, "", null, 0, 0, "province_jg", "city_jg", "area_jg"),
            new Field("职业", TEXT, "", null, 0, 0, "zhiye"),
            choice("月收入", "", INCOMES, "ysr"),
            choice("学历", "", EDUCATIONS, "xueli"),
            choice("婚姻状况", "", MARRIAGES, "hyzk"),
            choice("住房", "", new String[] {"已购房", "租房", "与父母同住"}, "zhufang"),
            choice("购车", "", new String[] {"已购车", "未购车"}, "gouche"),
            new Field("自我介绍", TEXT, "", null, 0, 0, "note"),
    };

    private static final Field[] PREFERENCE = {
            new Field("年龄", RANGE, "岁", null, 18, 60, "toage", "toages"),
            new Field("身高", RANGE, "cm", null, 140, 210, "tocm", "tocms"),
            choice("月收入", "元及以上", new String[] {"3000元及以上", "5000元及以上", "8000元及以上", "12000元及以上", "20000元及以上"}, "toysr"),
            choice("学历", "", EDUCATIONS, "toxueli"),
            choice("婚姻状况", "", MARRIAGES, "tohyzk"),
            new Field("工作地", REGION, "", null, 0, 0, "toworkcity"),
    };

    /**
     * Current string of every server key the tables name, filled by load and by successful saves;
     * value() reads a key that is absent as "".
     */
    private final Map<String, String> values = new HashMap<>();
    private final List<PersonalInfoItem> personalItems = new ArrayList<>();
    private final List<PartnerPreferenceItem> preferenceItems = new ArrayList<>();
    private RowAdapter<PersonalInfoItem> personalAdapter;
    private RowAdapter<PartnerPreferenceItem> preferenceAdapter;
    private String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        RecyclerView rvPersonal = findViewById(R.id.rv_personal_info);
        RecyclerView rvPreference = findViewById(R.id.rv_partner_preference);
        // Both adapters wrap the lists that showRows refills in place, so they must exist before
        // its first call below.
        personalAdapter = new RowAdapter<>(personalItems, PERSONAL,
                PersonalInfoItem::getLabel, PersonalInfoItem::getValue, PersonalInfoItem::isShowDivider);
        preferenceAdapter = new RowAdapter<>(preferenceItems, PREFERENCE,
                PartnerPreferenceItem::getLabel, PartnerPreferenceItem::getValue, PartnerPreferenceItem::isShowDivider);
        rvPersonal.setLayoutManager(new LinearLayoutManager(this));
        rvPersonal.setAdapter(personalAdapter);
        rvPreference.setLayoutManager(new LinearLayoutManager(this));
        rvPreference.setAdapter(preferenceAdapter);

        TextView tabPersonal = findViewById(R.id.tab_personal);
        TextView tabPreference = findViewById(R.id.tab_preference);
        // One listener serves both tabs and tells them apart by the clicked view: the tapped tab's
        // list is shown and its text takes the primary color.
        View.OnClickListener tabs = v -> {
            boolean personal = v == tabPersonal;
            rvPersonal.setVisibility(personal ? View.VISIBLE : View.GONE);
            rvPreference.setVisibility(personal ? View.GONE : View.VISIBLE);
            tabPersonal.setTextColor(ContextCompat.getColor(this, personal ? R.color.colorPrimary : R.color.gray));
            tabPreference.setTextColor(ContextCompat.getColor(this, personal ? R.color.gray : R.color.colorPrimary));
        };
        tabPersonal.setOnClickListener(tabs);
        tabPreference.setOnClickListener(tabs);

        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        // Read once here; load and every save send this token, and "" is sent when none is stored.
        accessToken = prefs.getString("access_token", "");
        // Shows every row as 未填写 until load's reply arrives.
        showRows();
        load(prefs.getString("nid", ""));
    }

    /** The user's own page as others see it holds every field this screen edits. */
    private void load(String nid) {
        Forest.post(ApiConfig.getApiUrl("xq"))
                .addBody("act", "show")
                .addBody("nid", nid)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        JSONObject reply = open(data);
                        // A refused reply shows the server's msg and leaves every row as it was.
                        if (reply.getInt("success") != 1) {
                            runOnUiThread(() -> Toast.makeText(this, reply.optString("msg"), Toast.LENGTH_SHORT).show());
                            return;
                        }
                        JSONObject user = reply.getJSONObject("data");
                        runOnUiThread(() -> {
                            // Copies each key of both tables from data; a key the reply lacks is
                            // stored as "" by optString.
                            for (Field[] fields : new Field[][] {PERSONAL, PREFERENCE}) {
                                for (Field field : fields) {
                                    for (String key : field.keys) {
                                        values.put(key, user.optString(key));
                                    }
                                }
                            }
                            showRows();
                        });
                    } catch (JSONException e) {
                        runOnUiThread(() -> Toast.makeText(this, "解析响应失败", Toast.LENGTH_SHORT).show());
                    }
                })
                .onError((error, req, res) -> runOnUiThread(() ->
                        Toast.makeText(this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show()))
                .execute();
    }

    private static JSONObject open(Object data) throws JSONException {
        // The reply body is JSON whose "data" string is the encrypted payload. When decryption
        // fails safeDecrypt gives "", which new JSONObject rejects with a JSONException, so
        // callers report it as a parse failure.
        return new JSONObject(AESDecryption.safeDecrypt(new JSONObject(data.toString()).getString("data")));
    }

    private String value(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    /** A field as its row shows it; "" when it is not filled in. */
    private String shown(Field field) {
        // A range shows only when both ends are set: toage 25 and toages 30 read as "25-30岁", and
        // one empty end shows nothing.
        if (field.kind == RANGE) {
            String from = value(field.keys[0]);
            String to = value(field.keys[1]);
            return from.isEmpty() || to.isEmpty() ? "" : from + "-" + to + field.unit;
        }
        StringBuilder text = new StringBuilder();
        // Other kinds join their keys' values and add the unit: tall 170 reads as "170cm", and a
        // three-key region shows province, city and area run together.
        for (String key : field.keys) {
            text.append(value(key));
        }
        // This check keeps an unset field that has a unit from showing the bare unit.
        return text.length() == 0 ? "" : text + field.unit;
    }

    private void showRows() {
        personalItems.clear();
        for (int i = 0; i < PERSONAL.length; i++) {
            // Each row but the last gets a divider, and its label and text come from the same
            // index of PERSONAL.
            personalItems.add(new PersonalInfoItem(PERSONAL[i].label, orUnfilled(shown(PERSONAL[i])), i < PERSONAL.length - 1));
        }
        preferenceItems.clear();
        for (int i = 0; i < PREFERENCE.length; i++) {
            preferenceItems.add(new PartnerPreferenceItem(PREFERENCE[i].label, orUnfilled(shown(PREFERENCE[i])), i < PREFERENCE.length - 1));
        }
        // notifyDataSetChanged is used because both lists were rebuilt whole.
        personalAdapter.notifyDataSetChanged();
        preferenceAdapter.notifyDataSetChanged();
    }

    private static String orUnfilled(String text) {
        return text.isEmpty() ? "未填写" : text;
    }

    private void edit(Field field) {
        switch (field.kind) {
            case TEXT:
                EditText input = new EditText(this);
                // The dialog opens with the stored text, and the typed text is trimmed before it
                // is saved.
                input.setText(value(field.keys[0]));
                new AlertDialog.Builder(this)
                        .setTitle(field.label)
                        .setView(input)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", (dialog, which) -> save(field, input.getText().toString().trim()))
                        .show();
                break;
            case CHOICE:
                // The row's current text goes to the picker; it has the same form as the options,
                // such as "170cm", or is "" when unset.
                SelectionPickerDialog picker = new SelectionPickerDialog(this, field.label, field.options, shown(field));
                picker.setOnOptionSelectedListener((position, option) ->
                        save(field, option.substring(0, option.length() - field.unit.length())));
                picker.show();
                break;
            case RANGE:
                RangePickerDialog range = new RangePickerDialog(this, field.label, field.unit, field.min, field.max,
                        number(value(field.keys[0]), field.min), number(value(field.keys[1]), field.max));
                range.setOnRangeSelectedListener((from, to) -> save(field, String.valueOf(from), String.valueOf(to)));
                range.show();
                break;
            default:
                // The one-key work city row and the three-key region rows use different picker
                // constructors.
                boolean oneField = field.keys.length == 1;
                RegionPickerDialog region = oneField ? new RegionPickerDialog(this, true) : new RegionPickerDialog(this, field.label);
                // Three-key rows preselect the stored region only when province and city are both
                // set.
                if (!oneField && !value(field.keys[0]).isEmpty() && !value(field.keys[1]).isEmpty()) {
                    region.setSelectedRegion(value(field.keys[0]), value(field.keys[1]), value(field.keys[2]));
                }
                region.setOnRegionSelectedListener((province, city, district) -> {
                    if (oneField) {
                        // One key takes one value, so province and city are joined and the
                        // district is not saved.
                        save(field, province + city);
                    } else {
                        save(field, province, city, district);
                    }
                });
                region.show();
                break;
        }
    }

    /**
     * Parses a stored bound; any text that is not a whole number, "" included, gives fallback.
     */
    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Stores the field's new values; the row shows them once the server has taken them. */
    private void save(Field field, String... newValues) {
        ForestRequest<?> request = Forest.post(ApiConfig.getApiUrl("xq"))
                .addBody("act", "save")
                .addBody("access_token", accessToken);
        // Each key is paired with the value at the same index, so callers must pass exactly as
        // many values as the field has keys.
        for (int i = 0; i < field.keys.length; i++) {
            request.addBody(field.keys[i], newValues[i]);
        }
        request.async()
                .onSuccess((data, req, res) -> {
                    try {
                        JSONObject reply = open(data);
                        boolean saved = reply.getInt("success") == 1;
                        runOnUiThread(() -> {
                            // The map and the rows change only on success; a refusal keeps the old
                            // value on screen.
                            if (saved) {
                                for (int i = 0; i < field.keys.length; i++) {
                                    values.put(field.keys[i], newValues[i]);
                                }
                                showRows();
                                // RESULT_OK tells the screen that started this one that at least
                                // one field was saved.
                                setResult(RESULT_OK);
                            }
                            // The server's msg is shown after success and refusal alike.
                            Toast.makeText(this, reply.optString("msg"), Toast.LENGTH_SHORT).show();
                        });
                    } catch (JSONException e) {
                        runOnUiThread(() -> Toast.makeText(this, "解析响应失败", Toast.LENGTH_SHORT).show());
                    }
                })
                .onError((error, req, res) -> runOnUiThread(() ->
                        Toast.makeText(this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show()))
                .execute();
    }

    /** Label and value rows of either list; a tap edits the field at the same place. */
    private final class RowAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<T> items;
        private final Field[] fields;
        private final Function<T, String> label;
        private final Function<T, String> value;
        private final Predicate<T> divider;

        RowAdapter(List<T> items, Field[] fields, Function<T, String> label, Function<T, String> value,
                   Predicate<T> divider) {
            this.items = items;
            this.fields = fields;
            this.label = label;
            this.value = value;
            this.divider = divider;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_personal_info, parent, false);
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract; binding
            // looks the row's views up by id each time.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            T item = items.get(position);
            View row = holder.itemView;
            ((TextView) row.findViewById(R.id.tv_label)).setText(label.apply(item));
            ((TextView) row.findViewById(R.id.tv_value)).setText(value.apply(item));
            row.findViewById(R.id.divider).setVisibility(divider.test(item) ? View.VISIBLE : View.GONE);
            // Reads the holder's position at tap time, not the bound one. It indexes fields
            // directly because showRows builds items in table order.
            row.setOnClickListener(v -> edit(fields[holder.getAdapterPosition()]));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
