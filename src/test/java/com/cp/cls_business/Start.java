package com.cp.cls_business;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;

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
        String mobile = System.getProperty("mobile");
        toMainScreen(mobile != null ? mobile : TestSupport.newSeller(), System.getProperty("password", TestSupport.PASSWORD));
    }

    /** From the launcher through the login with this account to the main screen, printing each screen. */
    static Activity toMainScreen(String mobile, String password) {
        ActivityController<? extends Activity> launcher = Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<? extends Activity> screen = next(launcher);
        if (screen.get() instanceof WelcomeActivity) {
            launcher = screen;
            visible(screen.get().getWindow().getDecorView(), R.id.welcome_enter).performClick();
            screen = next(screen);
        }
        Activity login = screen.get();
        print(login);
        ((EditText) login.findViewById(R.id.account)).setText(mobile);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        TestSupport.waitFor(login::isFinishing);
        Shadows.shadowOf(launcher.get()).receiveResult(login.getIntent(), Shadows.shadowOf(login).getResultCode(),
                Shadows.shadowOf(login).getResultIntent());
        screen.pause().stop().destroy();
        Activity main = open(Shadows.shadowOf(launcher.get()).getNextStartedActivity()).get();
        print(main);
        return main;
    }

    /** Prints the screen, ends it if it finished, and returns the screen it opened (or itself). */
    static ActivityController<? extends Activity> next(ActivityController<? extends Activity> screen) {
        print(screen.get());
        Intent intent = Shadows.shadowOf(screen.get()).getNextStartedActivity();
        if (screen.get().isFinishing()) {
            screen.pause().stop().destroy();
        }
        return intent != null ? open(intent) : screen;
    }

    /** Creates the screen an intent starts. */
    static ActivityController<? extends Activity> open(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent()
                    .getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void print(Activity screen) {
        StringBuilder sb = new StringBuilder();
        texts(screen.getWindow().getDecorView(), sb);
        System.out.println("== " + screen.getClass().getSimpleName() + ":" + sb);
    }

    /** The shown view with this id (the welcome pages each hold the button, only the last shows it). */
    static View visible(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = visible(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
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
