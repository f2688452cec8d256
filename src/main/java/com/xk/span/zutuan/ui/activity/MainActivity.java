/*
 * Reads the start data from the launcher's extra and builds a ViewPager above a TabLayout. The
 * pager is filled through BaseChildAdapter with three fragments, whose order must match the order
 * of the three titles. Only the home fragment receives the start data. Every resume creates a
 * ClipboardWatcher for this activity.
 */
package com.xk.span.zutuan.ui.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.xk.span.zutuan.BaseActivity;
import com.xk.span.zutuan.adapter.BaseChildAdapter;
import com.xk.span.zutuan.helper.ClipboardWatcher;
import com.xk.span.zutuan.ui.fragment.AppSearchFragment;
import com.xk.span.zutuan.ui.fragment.HomePageFragment;
import com.xk.span.zutuan.ui.fragment.UserFragment;

import java.util.ArrayList;
import java.util.Arrays;

import model.Pid;

/**
 * The main screen: the Home, Search and Mine tabs.
 */
public class MainActivity extends BaseActivity {
    /**
     * Public so that AppTestSupport.showTab can switch pages.
     */
    public ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Pid.PidData pidData = (Pid.PidData) getIntent().getSerializableExtra("pidData");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        viewPager = new ViewPager(this);
        // A generated id is needed because a fragment pager adapter attaches its fragments to the
        // pager by the pager's view id.
        viewPager.setId(View.generateViewId());
        // A limit of 2 keeps all three pages alive, so switching tabs does not recreate them.
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabLayout = new TabLayout(this);
        layout.addView(viewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(tabLayout);
        setContentView(layout);

        BaseChildAdapter adapter = new BaseChildAdapter(getSupportFragmentManager());
        adapter.setFragments(new ArrayList<Fragment>(Arrays.asList(
                HomePageFragment.newInstance(pidData), new AppSearchFragment(), new UserFragment())));
        adapter.setTitles(new ArrayList<>(Arrays.asList("首页", "搜索", "我的")));
        viewPager.setAdapter(adapter);
        // setupWithViewPager takes the tab labels from the adapter's titles, so it is called after
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No reference is kept, so whatever the watcher does starts in its constructor, once per
        // resume.
        new ClipboardWatcher(this);
    }
}
