package com.cp.cls_business.app.base;

/**
 * A pager page that loads lazily: isVisible follows the pager's user-visible hint, and load() runs
 * each time the page becomes visible (subclasses check that their view is ready).
 */
public abstract class SingleFragment extends BaseFragment {

    protected boolean isVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            load();
        }
    }

    /** support-v4 r7's pager adapters tell a page it is shown through its menu visibility only. */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        setUserVisibleHint(menuVisible);
    }

    public abstract void load();

    /** Loads the page again; pages that can reload override it. */
    public void refresh() {
    }
}
