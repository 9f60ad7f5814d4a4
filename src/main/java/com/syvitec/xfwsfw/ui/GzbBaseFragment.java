/*
 * Base fragment giving subclasses a view lookup that returns the caller's view type without a
 * cast.
 */
package com.syvitec.xfwsfw.ui;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the app's fragments.
 */
public class GzbBaseFragment extends Fragment {

    @SuppressWarnings("unchecked")
    protected <T extends View> T getViewById(View parent, int id) {
        return (T) parent.findViewById(id);
    }
}
