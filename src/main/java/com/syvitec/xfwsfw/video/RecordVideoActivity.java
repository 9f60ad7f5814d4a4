/*
 * Hosts the capture flow in one container, swapping a record fragment with video or photo preview
 * fragments and handing the outcome back to the caller through setResult. onCreate reads the
 * duration limits, the video-only flag and the tip text from the launching intent, then asks for
 * the camera permission through PermissionX if it is not yet held. A grant shows the record
 * fragment after a one-second delay; a denial shows a dialog that ends with RESULT_CANCELED and a
 * reason. The fragments drive the rest through the listener interfaces: the record fragment opens
 * a preview, the preview goes back or returns its files, and onReturnVideo or onReturnImage finish
 * with RESULT_OK.
 */
package com.syvitec.xfwsfw.video;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.syvitec.xfwsfw.R;
import com.syvitec.xfwsfw.utils.ContextUtils;
import com.syvitec.xfwsfw.utils.JMDialogs;
import com.syvitec.xfwsfw.utils.OSUtils;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallbackWithBeforeParam;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;
import com.smarx.notchlib.NotchScreenManager;

import java.util.List;

public class RecordVideoActivity extends AppCompatActivity
        implements RecordVideoFragment.IRecordVideoFragmentInteractionListener,
        PreViewVideoFragment.IPlayVideoFragmentInteractionListener,
        PreViewImageFragment.IPlayImageFragmentInteractionListener {

    private static final String TAG = "RecordVideoActivity";
    private static final int CAMERA_CODE = 0x07;

    /**
     * Kept so onShowRecordView can put the same record fragment back after a preview.
     */
    private RecordVideoFragment mRecordVideoFragment;
    private PreViewVideoFragment mPlayVideoFragment;
    private PreViewImageFragment mPlayImageFragment;

    /**
     * Held here rather than in the record fragment, so a newly built record fragment can reopen
     * the last used camera.
     */
    private String mLastCameraId;

    // 最大拍摄时长
    private int maxDuration = 10;
    // 最小拍摄时长
    private int minDuration = 3;

    /**
     * This default is replaced in onCreate, where a missing extra yields false.
     */
    private boolean isOnlySupportVideo = true;

    private String tipsContent;

    public static final String PARAM_MAX_DURATION = "param_max_duration";
    public static final String PARAM_MIN_DURATION = "param_min_duration";
    public static final String PARAM_IS_ONLY_SUPPORT_VIDEO = "param_is_only_support_video";
    public static final String PARAM_TIPS_CONTENT = "param_tips_content";

    public static final String VIDEO_PATH = "video_path";
    public static final String THUMBNAIL_PATH = "thumbnail_path";
    public static final String VIDEO_DURATION = "video_duration";
    public static final String THUMBNAIL_WIDTH = "thumbnail_width";
    /**
     * The key's text is spelled differently from the constant's name, so callers should read the
     * result through this constant.
     */
    public static final String THUMBNAIL_HEIGHT = "thumbnail_heigth";
    public static final String REASON = "reason";
    public static final String IMAGE_PATH = "image_path";

    /**
     * No extras are added, so onCreate falls back to its defaults for the limits, the flag and the
     * tip text.
     */
    public static void startActivity(Activity activity, int reqCode) {
        Intent intent = new Intent(activity, RecordVideoActivity.class);
        ContextUtils.startActivityForResult(activity, intent, reqCode);
    }

    protected void initToolBar() {

    }

    @Override
    public void onDetachFragment(Fragment fragment) {

    }

    protected void initViews() {

    }

    /**
     * Both dialog buttons do the same thing: the caller gets RESULT_CANCELED with a reason extra
     * and the activity closes.
     */
    public void cameraDenied() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(REASON, "privilege grant failed");
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        };
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(REASON, "privilege grant failed");
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        };
        JMDialogs.showPermissionsDeniedDialog(RecordVideoActivity.this,
                getString(R.string.permission_dialog_content),
                listener,
                cancelListener);
    }

    public void cameraGranted() {
        // The record fragment is shown one second after the grant, posted on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                switchToRecordFragment();
            }
        }, 1000);
    }

    private void switchToRecordFragment() {
        Log.i(TAG, "switch to record fragment.");
        mRecordVideoFragment = RecordVideoFragment.newInstance(maxDuration, minDuration, isOnlySupportVideo, tipsContent);
        // replace leaves a single fragment in the container, and without addToBackStack, Back does
        // not return to an earlier fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mRecordVideoFragment).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Full screen with a translucent navigation bar, so the camera view can use the whole
        // display.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_record_video);

        setLayoutExtendShortEdges();

        // The field defaults of 10 and 3 are overwritten here; absent extras give 30 and 1
        // instead.
        maxDuration = getIntent().getIntExtra(PARAM_MAX_DURATION, 30);
        minDuration = getIntent().getIntExtra(PARAM_MIN_DURATION, 1);
        isOnlySupportVideo = getIntent().getBooleanExtra(PARAM_IS_ONLY_SUPPORT_VIDEO, false);
        tipsContent = getIntent().getStringExtra(PARAM_TIPS_CONTENT);

        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Without the camera permission, the record fragment is shown only from the result
        // callback, through cameraGranted.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            PermissionX.init(this)
                    .permissions(Manifest.permission.CAMERA)
                    .onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                        @Override
                        public void onExplainReason(ExplainScope scope, List<String> deniedList, boolean beforeRequest) {

                        }
                    })
                    .onForwardToSettings(new ForwardToSettingsCallback() {
                        @Override
                        public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {

                        }
                    })
                    .request(new RequestCallback() {
                        @Override
                        public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                            if (allGranted) {
                                cameraGranted();
                            } else {
                                cameraDenied();
                            }
                        }
                    });
        } else {
            // After recreation the fragment manager restores the container's fragment itself, so a
            // new one is added only on a fresh start.
            if (savedInstanceState == null) {
                switchToRecordFragment();
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // On displays that OSUtils reports as water-drop, content is also allowed into the notch.
        if (OSUtils.isWaterDropDisplay()) {
            NotchScreenManager.getInstance().setDisplayInNotch(this);
        }
    }

    public void setLayoutExtendShortEdges() {
        // Display cutouts exist only from Android P on; the short-edges mode lets the layout
        // extend into them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(p);
        }
    }

    @Override
    public void onShowPlayView(String filePath) {
        // The preview replaces the record fragment in the container, while mRecordVideoFragment
        // still holds it for a later return.
        mPlayVideoFragment = PreViewVideoFragment.newInstance(filePath);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mPlayVideoFragment).commit();
    }

    @Override
    public void onShowRecordView() {
        // A record fragment that the system restored after recreation is not held here, so a
        // new one is built.
        if (mRecordVideoFragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, mRecordVideoFragment).commit();
        } else {
            switchToRecordFragment();
        }
    }

    @Override
    public void onShowPlayImage(String filePath, Bitmap bitmap) {
        mPlayImageFragment = PreViewImageFragment.newInstance(filePath, bitmap);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mPlayImageFragment).commit();
    }

    @Override
    public void setLastCameraId(String id) {
        // Null or empty ids are ignored, so the previously stored camera id stays.
        if (!TextUtils.isEmpty(id)) {
            mLastCameraId = id;
        }
    }

    @Override
    public String getLastCameraId() {
        return mLastCameraId;
    }

    @Override
    public void onReturnVideo(String filePath, String thumbnailPath, int duration, int thumbnailWidth, int thumbnailHeight) {
        Intent intent = new Intent();
        intent.putExtra(VIDEO_PATH, filePath);
        intent.putExtra(THUMBNAIL_PATH, thumbnailPath);
        intent.putExtra(VIDEO_DURATION, duration);
        intent.putExtra(THUMBNAIL_WIDTH, thumbnailWidth);
        intent.putExtra(THUMBNAIL_HEIGHT, thumbnailHeight);
        // The caller reads the extras above from the returned intent under RESULT_OK.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onReturnImage(String filePath) {
        Intent intent = new Intent();
        intent.putExtra(IMAGE_PATH, filePath);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
