/*
 * Part of the stand-in for the PermissionX library: see PermissionX.
 */
package com.permissionx.guolindev.request;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.permissionx.guolindev.callback.ExplainReasonCallbackWithBeforeParam;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionBuilder {
    private static final String FRAGMENT_TAG = "PermissionRequestFragment";
    private static final int REQUEST_CODE = 1;

    private final FragmentActivity activity;
    private final List<String> permissions;
    private ExplainReasonCallbackWithBeforeParam explainReasonCallback;
    private ForwardToSettingsCallback forwardToSettingsCallback;

    public PermissionBuilder(FragmentActivity activity, String... permissions) {
        this.activity = activity;
        this.permissions = Arrays.asList(permissions);
    }

    public PermissionBuilder onExplainRequestReason(ExplainReasonCallbackWithBeforeParam callback) {
        explainReasonCallback = callback;
        return this;
    }

    public PermissionBuilder onForwardToSettings(ForwardToSettingsCallback callback) {
        forwardToSettingsCallback = callback;
        return this;
    }

    /**
     * Asks the system for the permissions not yet granted; the callback gets the answer.
     */
    public void request(RequestCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onResult(true, new ArrayList<>(permissions), new ArrayList<String>());
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.builder = this;
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    private void onAnswer(Fragment fragment, RequestCallback callback, String[] asked, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < asked.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(asked[i]);
            }
        }
        List<String> granted = new ArrayList<>(permissions);
        granted.removeAll(denied);
        List<String> mayAskAgain = new ArrayList<>();
        List<String> deniedForGood = new ArrayList<>();
        for (String permission : denied) {
            (fragment.shouldShowRequestPermissionRationale(permission) ? mayAskAgain : deniedForGood).add(permission);
        }
        if (!mayAskAgain.isEmpty() && explainReasonCallback != null) {
            // In this stub, the scopes passed to both callbacks offer nothing to act on, so a
            // callback here cannot ask again or open the settings. In PermissionX, the scopes
            // carry showRequestReasonDialog and showForwardToSettingsDialog for that purpose.
            // Here, onResult always follows right after the callbacks.
            explainReasonCallback.onExplainReason(new ExplainScope(), mayAskAgain, false);
        }
        if (!deniedForGood.isEmpty() && forwardToSettingsCallback != null) {
            forwardToSettingsCallback.onForwardToSettings(new ForwardScope(), deniedForGood);
        }
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        callback.onResult(denied.isEmpty(), granted, denied);
    }

    /**
     * Receives the system's answer; it has no view.
     */
    public static class RequestFragment extends Fragment {
        PermissionBuilder builder;
        RequestCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode == REQUEST_CODE) {
                builder.onAnswer(this, callback, permissions, grantResults);
            }
        }
    }
}
