/*
 * Backs a list of income and expense entries. setItems replaces, and addItems appends, IncomeItem
 * objects in a list the adapter owns, and both notify the list view. getView inflates
 * layout_income_item only when no row can be recycled, and caches its five text views in a
 * ViewHolder kept as the row's tag. It then fills the views from the item at that position: the
 * status code picks both the label text and its colour, and the type code picks a short progress
 * label.
 */
package com.cp.cls_business.app.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cp.base.utils.StringUtils;
import com.cp.cls_business.R;
import com.cp.cls_business.app.pay.bean.IncomeItem;

import java.util.ArrayList;
import java.util.List;

public class ConsumeAdapter extends BaseAdapter {
    /**
     * Owned by the adapter. Callers' lists are copied element by element, so later changes to
     * those lists do not reach the rows.
     */
    private List<IncomeItem> items;
    private Context context;
    public ConsumeAdapter(Context context) {
        this.context = context;
        items = new ArrayList<IncomeItem>();
    }

    /**
     * Clears the list, then refills it from the given list. A null list is ignored and the old
     * rows stay.
     */
    public void setItems(List<IncomeItem> items) {
        if (items != null) {
            this.items.clear();
            for (IncomeItem item : items)
                this.items.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends after the existing rows: 10 rows plus 5 gives a getCount() of 15. A null list is
     * ignored.
     */
    public void addItems(List<IncomeItem> items) {
        if (items != null) {
            for (IncomeItem item : items)
                this.items.add(item);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public IncomeItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // views are looked up once. A recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_income_item, null);
            mHolder = new ViewHolder();
            mHolder.mDate = (TextView) convertView.findViewById(R.id.time);
            mHolder.mStatus = (TextView) convertView.findViewById(R.id.status);
            mHolder.mType = (TextView) convertView.findViewById(R.id.type);
            mHolder.mRecord = (TextView) convertView.findViewById(R.id.record);
            mHolder.mPrice = (TextView) convertView.findViewById(R.id.price);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        IncomeItem item = getItem(position);
        // Every field is cleared so a recycled row shows nothing left over from its previous item.
        if (item == null) {
            mHolder.mDate.setText("");
            mHolder.mStatus.setText("");
            mHolder.mType.setText("");
            mHolder.mRecord.setText("");
            mHolder.mPrice.setText("");
        } else {
        	int res;
        	String statusStr;
            mHolder.mDate.setText(item.getDate());
            // Status 0, 1 and 2 map to the income, expend and roll-out colour and text. Any other
            // value, including the -1 default of IncomeItem, gives black and an empty label.
            switch (item.getStatus())
    		{
    		case IncomeItem.INCOME_STATUS:
    			res = R.color.income_color;
    			statusStr = StringUtils.getString(R.string.income_text);
    			break;
    		case IncomeItem.EXPEND_STATUS:
    			res = R.color.theme_color;
    			statusStr = StringUtils.getString(R.string.expend_text);
    			break;
    		case IncomeItem.WITH_DRAW_STATUS:
    			res = R.color.roll_out_color;
    			statusStr = StringUtils.getString(R.string.roll_out_text);
    			break;
    		default:
    			res = android.R.color.black;
    			statusStr = "";
    		}
    		
    		// Starts empty so that a recycled row keeps no label from its previous item.
    		String typeStr = "";
    		// Only the two known type codes set a label; any other type leaves it empty.
    		switch (item.getType())
    		{
    		case IncomeItem.WITH_DRAW_TYPE:
    			typeStr = "提起请求";
    			break;
    		case IncomeItem.WITH_DRAW_SUCCESS:
    			typeStr = "完成";
    			break;
    		}
            mHolder.mStatus.setText(statusStr);
            mHolder.mStatus.setTextColor(context.getResources().getColor(res));
            mHolder.mType.setText(typeStr);
            mHolder.mRecord.setText(item.getRecord());
            // Concatenating a double keeps the decimal point, so a money of 12 shows as 12.0
            // followed by the currency character.
            mHolder.mPrice.setText(item.getMoney() + "元");
        }

        return convertView;
    }

    static class ViewHolder {
        TextView mDate, mStatus, mType, mRecord, mPrice;
    }
}
