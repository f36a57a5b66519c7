package org.tordero.base.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import org.tordero.base.R;

/**
 * tab view
 * 
 * 
 */
public class TabView {

	/**
	 * Inflates tab_simple with no parent view and sets its button text to the title.
	 */
	public static View simple(Context context, String title) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.tab_simple, null);
		Button btn = (Button) view.findViewById(R.id.tab_simple);
		btn.setText(title);
		return view;
	}
}
