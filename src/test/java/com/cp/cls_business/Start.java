package com.cp.cls_business;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cp.cls_business.app.SplashActivity;
import com.cp.cls_business.app.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The program in its host, Robolectric (README: mvn -q test -Dtest=Start): the stand-in server,
 * the Application and the manifest's launcher, then each screen it reaches printed as its texts.
 * -Dmobile and -Dpassword log in with that account; without them a new seller is registered.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        TestSupport.setUp();
        Activity launcher = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity screen = next(launcher);
        if (screen instanceof WelcomeActivity) {
            launcher = screen;
            screen.findViewById(R.id.welcome_enter).performClick();
            screen = next(screen);
        }
        String mobile = System.getProperty("mobile", null);
        ((EditText) screen.findViewById(R.id.account)).setText(mobile != null ? mobile : TestSupport.newSeller());
        ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("password", TestSupport.PASSWORD));
        screen.findViewById(R.id.login_btn).performClick();
        final Activity login = screen;
        TestSupport.waitFor(() -> login.isFinishing());
        Shadows.shadowOf(launcher).receiveResult(login.getIntent(), Shadows.shadowOf(login).getResultCode(),
                Shadows.shadowOf(login).getResultIntent());
        next(next(launcher));
    }

    /** Prints the screen, then starts and returns the one it opened (or itself). */
    private static Activity next(Activity screen) {
        StringBuilder sb = new StringBuilder();
        texts(screen.getWindow().getDecorView(), sb);
        System.out.println("== " + screen.getClass().getSimpleName() + ":" + sb);
        android.content.Intent started = Shadows.shadowOf(screen).getNextStartedActivity();
        if (started == null) {
            return screen;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
            return Robolectric.buildActivity(cls, started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
