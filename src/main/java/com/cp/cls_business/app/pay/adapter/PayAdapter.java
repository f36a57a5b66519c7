/*
 * Backs a selectable list of payment methods. setItems, addItem and setAllChoose change the list
 * or the PayType objects in it, but none of them calls notifyDataSetChanged, so the caller has to
 * trigger a redraw afterwards. getView recycles rows through a ViewHolder tag and draws each
 * PayType. A method that is not allowed gets a disabled container, and the chosen flag switches
 * between two check icons.
 */
package com.cp.cls_business.app.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cp.cls_business.R;
import com.cp.cls_business.app.pay.bean.PayType;

import java.util.ArrayList;
import java.util.List;

public class PayAdapter extends BaseAdapter {
    private List<PayType> mItems;
    private Context mContext;

    public PayAdapter(Context context) {
        mContext = context;
        mItems = new ArrayList<PayType>();
    }

    /**
     * Adds the given objects themselves, not copies, so flags changed here are seen by whoever
     * else holds them. A null list is ignored.
     */
    public void setItems(List<PayType> items) {
        if (items != null) {
            mItems.clear();
            for (PayType item : items) 
                mItems.add(item);
        }
    }

    public void addItem(PayType item) {
        if (item != null)
            mItems.add(item);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }
    
    /**
     * Sets the same flag on every item, for example false before a single method is marked.
     * Because the objects are shared, every holder of them sees the change.
     */
    public void setAllChoose(boolean isChoose) {
    	for (PayType item : mItems) 
    		item.setIsChoose(isChoose);
    }

    @Override
    public PayType getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pay_type_item, null);
            mHolder = new ViewHolder();
            mHolder.layout = convertView.findViewById(R.id.pay_item_layout);
            mHolder.icon = (ImageView) convertView.findViewById(R.id.pay_icon);
            mHolder.title = (TextView) convertView.findViewById(R.id.pay_title);
            mHolder.hint = (TextView) convertView.findViewById(R.id.pay_hint);
            mHolder.choose = (ImageView) convertView.findViewById(R.id.choose);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        PayType item = getItem(position);
        // Only the container is enabled or disabled; the icon, title and hint are still filled for
        // a method that is not allowed.
        if (item.isAllow()) 
        	mHolder.layout.setEnabled(true);
        else
        	mHolder.layout.setEnabled(false);
        if (item.isChoose()) 
        	mHolder.choose.setImageResource(R.mipmap.reg_icon_a);
        else 
        	mHolder.choose.setImageResource(R.mipmap.reg_icon_b);
        // The icon field is used as a drawable resource id.
        mHolder.icon.setImageResource(item.getIcon());
        mHolder.title.setText(item.getName());
        mHolder.hint.setText(item.getHint());
        return convertView;
    }

    static class ViewHolder {
        View layout;
    	ImageView icon, choose;
        TextView title, hint;
    }
}
