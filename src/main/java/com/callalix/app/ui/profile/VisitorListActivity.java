/*
 * Hosts two VisitorListFragment pages in a ViewPager2 with matching tabs; TABS supplies both the
 * page count and the tab titles.
 */
package com.callalix.app.ui.profile;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.callalix.app.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Visitors, opened from the profile tab's visitor count: two tabs, who looked at my page and whose
 * pages I looked at, each a VisitorListFragment.
 */
public class VisitorListActivity extends AppCompatActivity {

    private static final String[] TABS = {"谁看过我", "我看过谁"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Page 0 gets true, matching the first tab "谁看过我"; every other position gets
                // false.
                return VisitorListFragment.newInstance(position == 0);
            }

            @Override
            public int getItemCount() {
                // TABS sets the page count, so adding an entry also needs createFragment to tell
                // the new page apart.
                return TABS.length;
            }
        });
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // attach requires the pager to have an adapter already, which is why it comes after
        // setAdapter; it then creates one tab per page.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(TABS[position])).attach();
    }
}
