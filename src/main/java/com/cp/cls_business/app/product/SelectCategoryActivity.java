/*
 * Lets the user pick a category by walking down a tree, one activity per level. The level is
 * chosen by the "scid" extra, and 0 or no extra means the top-level list. Tapping an entry with
 * children starts another instance of this activity for that entry. Tapping an entry without
 * children returns its scid with RESULT_OK. Each parent level forwards a child's OK result to its
 * own caller and finishes, so the whole chain closes back to the first caller.
 */
package com.cp.cls_business.app.product;

import android.app.Activity;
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

/**
 * Description: 选择分类
 */
public class SelectCategoryActivity extends BaseActivity {

    private static final String TAG = "SelectCategoryActivity";

    private ListView mListView;
    private ListAdapter mAdapter;

    /**
     * Category whose children are listed here; 0 selects the top level.
     */
    private int scid;
    /**
     * Request code for opening the next level down.
     */
    public static final int SELECT_NEXT = 122;
    private List<Categorys.Category> lists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_select);
        Intent intent = getIntent();
        if (intent != null) {
            scid = intent.getIntExtra("scid", 0);
        }
        initViews();
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftDrawableRes(R.drawable.back);
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.list);
        if (scid != 0) {
            // A nonzero scid lists the children of that category, as looked up by Categorys.
            lists = Categorys.getInstance().get(scid).getList();
        } else {
            lists = Categorys.getInstance().getList();
        }
        mAdapter = new ListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id equals the position, because getItemId returns position, so it can
                // index lists directly.
                selectNext(id);
            }
        });
    }

    /**
     * 查看是否还有下一层分类,有则查询
     *
     * @param id 该分类所在索引
     */
    private void selectNext(long id) {
        Categorys.Category item = lists.get((int) id);
        // A null or empty child list marks a leaf, which ends the selection.
        if (item.getList() != null && item.getList().size() > 0) {
            Intent intent = new Intent(this, SelectCategoryActivity.class);
            intent.putExtra("scid", item.getScid());
            startActivityForResult(intent, SELECT_NEXT);
        } else {
            Intent intent = new Intent();
            intent.putExtra("scid", item.getScid());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the child level is closed without a choice, this level stays open so the user can
        // choose again.
        if (requestCode == SELECT_NEXT && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent();
            // The chosen leaf's scid is passed up unchanged, so every level returns the same id; a
            // missing extra gives 0.
            intent.putExtra("scid", data.getIntExtra("scid", 0));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int position) {
            return lists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the ViewHolder tag, and each one shows only the category name.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectCategoryActivity.this).inflate(R.layout.category_item, null);
                mHolder = new ViewHolder();
                mHolder.item = (TextView) convertView.findViewById(R.id.item);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.item.setText(lists.get(position).getName());
            return convertView;
        }
    }

    static class ViewHolder {
        TextView item;
    }
}
