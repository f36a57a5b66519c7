package com.cp.cls_business.app.base;

import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Base of the app's fragments.
 */
public class BaseFragment extends Fragment {

    public void showToast(String text) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(int resId) {
        if (getActivity() != null) {
            showToast(getActivity().getString(resId));
        }
    }
}
