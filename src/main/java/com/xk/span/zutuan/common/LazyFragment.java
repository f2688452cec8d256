/*
 * Funnels onResume, setUserVisibleHint and onHiddenChanged into visibilityChanged, which runs
 * onLazyLoad once on the first visible call and reports every change to onVisibilityChanged.
 */
package com.xk.span.zutuan.common;

import android.support.v4.app.Fragment;

/**
 * A fragment that loads its data the first time it is shown and hears each change of visibility,
 * whether a ViewPager, show/hide or the activity's resume changes it.
 */
public abstract class LazyFragment extends Fragment {
    private boolean loaded;

    protected abstract void onLazyLoad();

    protected void onVisibilityChanged(boolean isVisible) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() && !isHidden()) {
            visibilityChanged(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hint change that comes before the fragment is resumed is left for onResume to report,
        // so onLazyLoad only runs on a resumed fragment.
        if (isResumed()) {
            visibilityChanged(isVisibleToUser);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            visibilityChanged(!hidden);
        }
    }

    private void visibilityChanged(boolean isVisible) {
        if (isVisible && !loaded) {
            // The flag is set before the load call, so a visibility change raised from inside
            // onLazyLoad doesn't load a second time.
            loaded = true;
            onLazyLoad();
        }
        onVisibilityChanged(isVisible);
    }
}
