/*
 * Builds a tabbed pager of item pages. newInstance stores a Pid.PidData in the arguments under
 * "pid", and onCreateView inflates the layout and calls initViews, which reads that argument back,
 * so the fragment is expected to be created through newInstance. Tab index 0 gets an
 * UpdateFragment built from the data's getBaoInfo. Every other index gets an InnerFragment with
 * pid 2 and the tab index as its category, and the TabLayout is then bound to the ViewPager.
 */
package com.xk.span.zutuan.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xk.span.zutuan.R;
import com.xk.span.zutuan.adapter.BaseChildAdapter;

import java.util.ArrayList;

import model.Pid;

public class HomePageFragment extends Fragment {

    public ViewPager viewPager;
    protected TabLayout tabLayout;
    /**
     * Order matters: each title's array index becomes the category passed to that tab's
     * InnerFragment, and index 0 is the only non-category page.
     */
    private String[] tabTitles = {"首页", "服装", "居家", "美食", "母婴", "化妆品", "鞋包配饰", "数码家电", "文体车品"};
    protected View rootView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_others, null, false);
        initViews(rootView);
        return rootView;
    }

    public static HomePageFragment newInstance(Pid.PidData pid) {
        Bundle args = new Bundle();
        args.putSerializable("pid", pid);
        HomePageFragment fragment = new HomePageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View view) {
        tabLayout = (TabLayout) view.findViewById(R.id.frag_tab);
        viewPager = (ViewPager) view.findViewById(R.id.frag_vp);

        // The child fragment manager makes the pages owned by this fragment rather than by the
        // activity.
        BaseChildAdapter adapter = new BaseChildAdapter(getChildFragmentManager());
        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        // Cast back from the Serializable stored by newInstance under the same "pid" key.
        Pid.PidData pidData = (Pid.PidData) getArguments().getSerializable("pid");
        for(int i = 0; i < tabTitles.length; i++){
            titles.add(tabTitles[i]);
            if(i == 0){
                fragments.add(UpdateFragment.newInstance(pidData.getBaoInfo()));
            }else{
                fragments.add(InnerFragment.newInstance(2, i));
            }
        }
        adapter.setFragments(fragments);
        adapter.setTitles(titles);
        viewPager.setAdapter(adapter);
        // Called after setAdapter so the tabs are generated from the pager's pages and stay in
        // step with swipes.
        tabLayout.setupWithViewPager(viewPager);

    }
}
