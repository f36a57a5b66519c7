package com.cp.cls_business.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cp.base.db.Key;
import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;

import java.util.ArrayList;

import org.tordero.base.widget.WelcomeViewPager;

/**
 * The welcome pages shown once, on the first start; the last page's button goes on to the login
 * the main screen requires.
 */
public class WelcomeActivity extends BaseActivity {
    public static final String WELCOME_KEY = "welcome_shown";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        String[] texts = getResources().getStringArray(R.array.welcome_pages);
        ArrayList<View> pages = new ArrayList<View>();
        for (String text : texts) {
            View page = getLayoutInflater().inflate(R.layout.welcome_page, null);
            ((TextView) page.findViewById(R.id.welcome_text)).setText(text);
            pages.add(page);
        }
        View enter = pages.get(pages.size() - 1).findViewById(R.id.welcome_enter);
        enter.setVisibility(View.VISIBLE);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.getKeyDao().insertOrReplace(new Key(WELCOME_KEY, "1"));
                ActivityStack.getInstance().requireLogin(MainActivity.class);
            }
        });
        ((WelcomeViewPager) findViewById(R.id.welcome_pager)).setPages(pages);
    }
}
