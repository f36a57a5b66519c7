/*
 * Hosts two tabs that switch between a CommentFragment and a ComplainFragment inside
 * R.id.suggest_content. onCreateView builds the view and both child fragments once, then reuses
 * them, detaching the cached view from any old parent and rewiring the tab buttons. load() adds
 * the fragment at currentPosition only after the view is prepared, isVisible is true and no
 * earlier load has run. After that, tab clicks hide the current fragment and either show or add
 * the chosen one, updating currentPosition.
 */
package com.cp.cls_business.app.manager;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cp.cls_business.R;
import com.cp.cls_business.app.base.SingleFragment;

import java.util.ArrayList;
import java.util.List;

public class SuggestFragment extends SingleFragment{

    private View mView;
    private Button commentBtn;
    private Button complainBtn;

    private Button[] tabs;
    private int currentPosition = 0;
    private List<Fragment> mFragments;

    private FragmentManager manager;

    private CommentFragment commentFragment;
    private ComplainFragment complainFragment;

    /**
     * Set once the view and child fragments exist; load() does nothing before then.
     */
    private boolean isPrepared;
    /**
     * 是否已被加载过一次，第二次就不再去请求数据了
     */
    private boolean mHasLoadedOnce;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(mView == null){
            mView = inflater.inflate(R.layout.fragment_suggest, null);
            commentBtn = (Button) mView.findViewById(R.id.comment_btn);
            complainBtn = (Button) mView.findViewById(R.id.complain_btn);
            manager = getActivity().getSupportFragmentManager();
            // Built once with the view, so a rebuilt view still hides and shows the added ones.
            initFragment();
            isPrepared = true;
        }
        // The cached view may still be attached to the container of an earlier onCreateView;
        // Android throws IllegalStateException when a view that already has a parent is returned
        // and added again.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if(parent != null){
            parent.removeView(mView);
        }

        initTab();
        return mView;
    }

    private void initTab(){
        tabs = new Button[2];
        tabs[0] = commentBtn;
        tabs[1] = complainBtn;
        for(int i = 0; i < tabs.length; i ++){
            tabs[i].setTag(i);
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already selected tab is ignored, so no transaction is made for
                    // it.
                    if(!v.isSelected()){
                        int position = (Integer)v.getTag();
                        setTabStatus(position);
                        switchFragment(position);
                    }
                }
            });
        }
    }

    /**
     * Relies on currentPosition still holding the old tab: switchFragment updates it only after
     * this call.
     */
    private void setTabStatus(int position){
        tabs[position].setSelected(true);
        tabs[currentPosition].setSelected(false);
    }

    private void initFragment(){
        mFragments = new ArrayList<Fragment>();
        commentFragment = new CommentFragment();
        mFragments.add(commentFragment);
        complainFragment = new ComplainFragment();
        mFragments.add(complainFragment);
    }

    private void switchFragment(int nextPosition){

        // The first visit to a tab adds its fragment; later visits only show it. E.g. starting on
        // 0, tapping 1 hides comments and adds complaints, and tapping 0 again just shows
        // comments.
        if (mFragments.get(nextPosition).isAdded()) {
            manager.beginTransaction().hide(mFragments.get(currentPosition)).show(
                    mFragments.get(nextPosition)).commit();
        } else {
            manager.beginTransaction().hide(mFragments.get(currentPosition)).add(
                    R.id.suggest_content, mFragments.get(nextPosition)).commit();
        }
        currentPosition = nextPosition;
    }

    /**
     * Adds the fragment at currentPosition (0 unless a tab was tapped) and marks its tab selected;
     * mHasLoadedOnce keeps this from running twice.
     */
    private void setInitFragment(){
        tabs[currentPosition].setSelected(true);
        manager.beginTransaction().add(R.id.suggest_content, mFragments.get(currentPosition)).commit();
        mHasLoadedOnce = true;
    }

    @Override
    public void load() {
        // All three conditions must hold, so the initial fragment is added only once the view
        // exists and the page is visible.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        setInitFragment();
    }
}
