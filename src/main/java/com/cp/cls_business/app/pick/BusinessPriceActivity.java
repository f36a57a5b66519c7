/*
 * Lets the user choose which price entries of a category stay selected, then writes the choice
 * back when the screen closes. initViews gets the current child selection and the full price list
 * from the Categorys singleton, and seeds selects, ids and size from them. Taps on a grid cell or
 * the check button update these three together. The finish override replaces the child's list with
 * the categories for ids and sets RESULT_OK, on either close button.
 */
package com.cp.cls_business.app.pick;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.common.Categorys;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BusinessPriceActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "BusinessPriceActivity";

    private PriceGridAdapter mAdapter;
    private GridView mGridView;
    private Button mCheck;

    private List<Categorys.Category> mList;
    /**
     * Ids of the selected entries; a TreeSet drops duplicates and makes finish add them in
     * ascending order.
     */
    private Set<Integer> ids = new TreeSet<>();
    private Categorys.Category mCategory;
    private int scid;
    /**
     * Count of selected entries, kept in step with ids; isAll becomes true when it reaches the
     * list size.
     */
    private int size;
    private boolean isAll;

    /**
     * One flag per entry of mList, in the same order; the adapter reads it to mark cells.
     */
    private boolean[] selects;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the extra is missing.
        scid = getIntent().getIntExtra("scid", 0);
        initViews();
    }

    private void initTitleBar() {
        findViewById(R.id.left_btn).setOnClickListener(this);

        mCheck = (Button) findViewById(R.id.check);
        mCheck.setOnClickListener(this);
    }

    private void initViews() {
        setContentView(R.layout.activity_price_business);
        initTitleBar();
        mGridView = (GridView) findViewById(R.id.grid);

        // mCategory is the selected child that finish rewrites; other is the full category with
        // the same scid, whose list gives every choice.
        mCategory = Categorys.getInstance().getChildSelect(scid);
        Categorys.Category other = Categorys.getInstance().get(mCategory.getScid());
        mList = other.getList();

        mAdapter = new PriceGridAdapter();
        mGridView.setAdapter(mAdapter);
        selects = other.getSelects(mCategory);
        // Seed the selected ids and count from the current selection.
        int len = selects.length;
        for (int i = 0; i < len; i++) {
            if (selects[i]) {
                size++;
                ids.add(mList.get(i).getScid());
            }
        }
        // Example: with three entries and two selected, size is 2 and isAll is false; an empty
        // list also leaves isAll false.
        isAll = len > 0 && size == len;


        findViewById(R.id.confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_btn:
                finish();
                break;
            case R.id.check:
                check();
                break;
            case R.id.confirm:
                finish();
                break;
        }
    }

    // Writes the chosen prices back into the category before closing.
    @Override
    public void finish() {
        // The child's old entries are cleared and replaced with the category for each chosen id.
        List<Categorys.Category> tempList = new ArrayList<>();
        for (Integer id : ids) {
            tempList.add(Categorys.getInstance().get(id));
        }
        mCategory.clear();
        mCategory.setList(tempList);
        setResult(RESULT_OK);
        super.finish();
    }

    // Toggles between selecting every price and clearing the selection.
    private void check() {
        // isAll is read before it flips. Example: with isAll false, every flag becomes true, ids
        // gets every id, and size becomes the list length.
        for (int i = 0; i < selects.length; i++) {
            selects[i] = !isAll;
        }
        if (isAll) {
            size = 0;
            ids.clear();
            mCheck.setText("全选");
        } else {
            for (Categorys.Category c : mList) {
                ids.add(c.getScid());
            }
            size = mList.size();
            mCheck.setText("重置");
        }
        isAll = !isAll;
        mAdapter.notifyDataSetChanged();
    }

    static class PriceHolder {
        TextView price;
    }

    /**
     * Grid of price names in which each cell's selected state mirrors selects at its position.
     */
    public class PriceGridAdapter extends BaseAdapter implements View.OnClickListener {


        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PriceHolder mHolder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.sub_category_item, null);
                mHolder = new PriceHolder();
                mHolder.price = (TextView) convertView.findViewById(R.id.sub_item);
                convertView.setTag(mHolder);
            } else {
                mHolder = (PriceHolder) convertView.getTag();
            }

            Categorys.Category item = (Categorys.Category) getItem(position);

            // The position is stored on the text view so that onClick can index selects and mList.
            mHolder.price.setTag(position);
            mHolder.price.setText(item.getName());
            mHolder.price.setOnClickListener(this);

            mHolder.price.setSelected(selects[position]);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The new flag is the opposite of the view's current state, and size and ids change
            // only when the id is really present or absent. Example: with four entries and three
            // chosen, tapping the unselected cell adds its id, size becomes 4, and the label
            // switches to the reset text.
            int pos = (int) v.getTag();
            selects[pos] = !v.isSelected();
            if (v.isSelected()) {
                if (ids.contains(mList.get(pos).getScid())) {
                    size--;
                    ids.remove(mList.get(pos).getScid());
                }
            } else {
                if (!ids.contains(mList.get(pos).getScid())) {
                    size++;
                    ids.add(mList.get(pos).getScid());
                }
            }
            // Between none and all selected, isAll and the label are left unchanged.
            if (size == mList.size()) {
                isAll = true;
                mCheck.setText("重置");
            } else if (size == 0) {
                isAll = false;
                mCheck.setText("全选");
            }
            notifyDataSetChanged();
        }
    }


}
