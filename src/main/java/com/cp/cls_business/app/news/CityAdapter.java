package com.cp.cls_business.app.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cp.cls_business.R;

import java.util.ArrayList;
import java.util.List;

/**
 * City rows; the first city of a letter shows that letter above its name.
 */
public class CityAdapter extends BaseAdapter {
    private Context mContext;
    private List<City> items = new ArrayList<>();

    public CityAdapter(Context context) {
        mContext = context;
    }

    public void setItems(List<City> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.news_city_item, parent, false);
        }
        City city = items.get(position);
        TextView initial = (TextView) convertView.findViewById(R.id.city_initial);
        initial.setText(city.getInitial());
        initial.setVisibility(city.getInitial() == null ? View.GONE : View.VISIBLE);
        ((TextView) convertView.findViewById(R.id.city_name)).setText(city.getName());
        return convertView;
    }
}
