/*
 * Callbacks a listener receives when a Fragment is attached to it or detached from it.
 */
package com.syvitec.xfwsfw.ui;

import android.support.v4.app.Fragment;

/**
 * Fragment 绑定与解绑回调接口
 */
public interface IOnFragmentInteractionBaseListener {
    void onAttachFragment(Fragment target);
    void onDetachFragment(Fragment target);
}
