package com.cp.cls_business.app.product;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;

/**
 * Shows the product passed as "product" on a ProductFragment page.
 */
public class ProductPagerActivity extends BaseActivity {

	private Product product;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_pager);
		product = getIntent().getParcelableExtra("product");
		TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
		bar.setLeftDrawableRes(R.drawable.back);
		bar.setLeftText(product.getTitle());
		bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.left_btn) {
					finish();
				}
			}
		});
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return ProductFragment.newInstance(product);
			}

			@Override
			public int getCount() {
				return 1;
			}
		});
	}
}
