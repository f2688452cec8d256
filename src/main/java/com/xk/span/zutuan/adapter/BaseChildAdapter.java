/*
 * Feeds a ViewPager fragments and their tab titles from two lists that share indexes; each setter
 * swaps one list and tells the pager to redraw.
 */
package com.xk.span.zutuan.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of fragments with their tab titles. A page the pager lets go keeps its fragment and view, so
 * a tab you come back to still shows what it loaded.
 */
public class BaseChildAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    public BaseChildAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragments(List<Fragment> fragments) {
        // The caller's list is held as given, so later changes to it reach the pager only after
        // the next notifyDataSetChanged.
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are read by the fragment index, so the titles list needs at least getCount()
        // entries or this throws IndexOutOfBoundsException.
        return titles.get(position);
    }
}
