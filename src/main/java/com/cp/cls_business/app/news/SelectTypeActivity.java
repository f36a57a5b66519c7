/*
 * Lists the categories held by the Categorys singleton and returns the tapped category's scid and
 * name to the calling screen through setResult. CategoryAdapter reads the same items list that
 * select indexes. Its getItemId returns the position, so the row id from the click matches an
 * index in items.
 */
package com.cp.cls_business.app.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.common.Categorys;

import java.util.List;

public class SelectTypeActivity extends BaseActivity {
    private ListView mCategoryList;
    private List<Categorys.Category> items;
    private CategoryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initTitleBar() {
        TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
        bar.setLeftDrawableRes(R.drawable.back);
        bar.setLeftText("选择类目");
        // Unlike the other pickers, this listener does not check which part of the title bar was
        // clicked, so any click on it finishes the screen.
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        setContentView(R.layout.activity_type_select);
        initTitleBar();

        mCategoryList = (ListView) findViewById(R.id.category_list);

        // The adapter and select both read this list, so it must be assigned before the adapter is
        // attached.
        items = Categorys.getInstance().getList();

        mAdapter = new CategoryAdapter();
        mCategoryList.setAdapter(mAdapter);
        mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int pos = (int) id;
                select(pos);
            }
        });
    }

    /**
     * pos comes from getItemId, which equals the row position, so it indexes items directly.
     * Negative ids are ignored.
     */
    private void select(int pos) {
        if(pos >= 0) {
            Intent intent = new Intent();
            intent.putExtra("scid", items.get(pos).getScid());
            intent.putExtra("name", items.get(pos).getName());
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    static class ViewHolder {
        TextView tv;
    }

    public class CategoryAdapter extends BaseAdapter {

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
            // Returning the position is what lets the click listener treat the id as an index into
            // items.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated only when there is no recycled view. A reused row brings its
            // ViewHolder in its tag, which avoids calling findViewById again.
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectTypeActivity.this).inflate(R.layout.news_type_item, null);
                holder = new ViewHolder();
                holder.tv = (TextView) convertView.findViewById(R.id.type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tv.setText(items.get(position).getName());

            return convertView;
        }
    }
}
