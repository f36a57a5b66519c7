/*
 * A title bar view that inflates its own layout into itself and exposes a left and a right image
 * button, a title text and an optional right-hand text. The setters change text, visibility and
 * the widths of the left and right side containers. setLeftText records in a flag that it has run,
 * so a later setRightText leaves the left container's width alone. A click listener set on the bar
 * is passed on to both buttons and both text views rather than kept by the bar itself.
 */
package com.cp.base.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cp.cls_business.R;

/**
 * 自定义的标题栏
 */
public class TitleBar extends RelativeLayout
{
    private Context mContext;
    private ImageButton mLeftBtn;
    
    private ImageButton mRightBtn;
    
    private TextView mTitleText;
    
    private TextView mRightText;
    
    private ImageView mRightSplit;
    
    private LinearLayout mRightLayout;
    
    private LinearLayout mLeftLayout;
    
    /**
     * Set by setLeftText; once true, setRightText no longer overwrites the left container's width,
     * so the width chosen for left-aligned title text is kept.
     */
    private boolean bLeftText;
    
    public TitleBar(Context context)
    {
        super(context);
        init(context);
    }
    
    public TitleBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TitleBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context)
    {
        mContext = context;
        // Attaching with true makes the inflated children children of this view, so the
        // findViewById calls below find them; every constructor goes through here, so the fields
        // are set before any setter can run.
        LayoutInflater.from(mContext).inflate(R.layout.layout_title_bar, this, true);
        mLeftLayout = (LinearLayout)findViewById(R.id.left_layout);
        mLeftBtn = (ImageButton)findViewById(R.id.left_btn);
        mRightBtn = (ImageButton)findViewById(R.id.right_btn);
        mTitleText = (TextView)findViewById(R.id.title_bar_text);
        mRightText = (TextView)findViewById(R.id.right_text);
        mRightSplit = (ImageView)findViewById(R.id.right_split);
        mRightLayout = (LinearLayout)findViewById(R.id.right_layout);
        bLeftText = false;
    }
    
    /**
     * 获取左侧按钮
     *
     * @return
     */
    public ImageButton getLeftBtn()
    {
        return mLeftBtn;
    }
    
    /**
     * 获取右侧按钮
     *
     * @return
     */
    public ImageButton getRightBtn()
    {
        return mRightBtn;
    }
    
    /**
     * 设置显示的内容
     *
     * @param text
     */
    public void setText(String text)
    {
        mTitleText.setText(text);
    }
    
    public void setLeftText(String text)
    {
        mTitleText.setText(text);
        mTitleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The cast expects RelativeLayout.LayoutParams, which is what LayoutParams means inside
        // this subclass; params of any other type throw ClassCastException.
        LayoutParams params = (LayoutParams)mLeftLayout.getLayoutParams();
        // getDimension returns pixels as a float and the cast truncates, e.g. 47.9 becomes 47.
        params.width = (int)getResources().getDimension(R.dimen.title_bar_icon_width);
        mLeftLayout.setLayoutParams(params);
        bLeftText = true;
    }
    
    public void setRightText(String text)
    {
        mRightText.setText(text);
        mRightText.setVisibility(VISIBLE);
        mRightSplit.setVisibility(VISIBLE);
        LayoutParams params = (LayoutParams)mRightLayout.getLayoutParams();
        params.width = (int)getResources().getDimension(R.dimen.title_bar_side_width);
        mRightLayout.setLayoutParams(params);
        // Only when setLeftText has not run is the left side given the same width as the right, so
        // both side containers match.
        if (!bLeftText)
        {
            params = (LayoutParams)mLeftLayout.getLayoutParams();
            params.width = (int)getResources().getDimension(R.dimen.title_bar_side_width);
            mLeftLayout.setLayoutParams(params);
        }
    }
    
    public void setRightTextBackground(int color)
    {
        mRightText.setBackgroundColor(color);
    }
    
    public void setRightTextColor(int color)
    {
        mRightText.setTextColor(color);
    }
    
    /**
     * 设置左右按钮
     *
     * @param leftResId
     * @param rightResId
     */
    public void setDrawableRes(int leftResId, int rightResId)
    {
        mLeftBtn.setImageResource(leftResId);
        mRightBtn.setImageResource(rightResId);
        mLeftBtn.setVisibility(VISIBLE);
        mRightBtn.setVisibility(VISIBLE);
        
    }
    
    /**
     * 设置左边按钮
     *
     * @param leftResId
     */
    public void setLeftDrawableRes(int leftResId)
    {
        mLeftBtn.setImageResource(leftResId);
        mLeftBtn.setVisibility(VISIBLE);
    }
    
    /**
     * 设置右边按钮
     *
     * @param rightResId
     */
    public void setRightDrawableRes(int rightResId)
    {
        mRightBtn.setImageResource(rightResId);
        mRightBtn.setVisibility(VISIBLE);
    }
    
    /**
     * The listener goes to the two buttons and the two text views; super is not called, so clicks
     * elsewhere on the bar are not delivered, and the handler tells the sources apart by the view
     * it receives.
     */
    @Override
    public void setOnClickListener(OnClickListener l)
    {
        mLeftBtn.setOnClickListener(l);
        mRightBtn.setOnClickListener(l);
        mTitleText.setOnClickListener(l);
        mRightText.setOnClickListener(l);
    }
}
