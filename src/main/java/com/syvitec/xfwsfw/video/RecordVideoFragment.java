/*
 * Runs a camera2 video-recording screen: a ScalableTextureView shows the preview, a MediaRecorder
 * writes an MP4, a tap on the preview sets an autofocus region, and the host activity gets the
 * finished file through IRecordVideoFragmentInteractionListener. onResume starts a background
 * HandlerThread, and openCamera then picks the camera and sizes; mStateCallback calls
 * startPreview, and mSessionCallback starts the repeating request once a session is configured.
 * The record button builds a recorder and a new session aimed at both the preview and recorder
 * surfaces, and mMainHandler ends it after the maximum duration. mPreviewBuilder is rebuilt for
 * each session and read by the session callback and the focus code, while mCameraOpenCloseLock
 * pairs a camera open with its close.
 */
package com.syvitec.xfwsfw.video;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.alibaba.fastjson.JSON;
import com.syvitec.xfwsfw.R;
import com.syvitec.xfwsfw.browser.GzbToastUtils;
import com.syvitec.xfwsfw.ui.GzbBaseFragment;
import com.syvitec.xfwsfw.ui.IOnFragmentInteractionBaseListener;
import com.syvitec.xfwsfw.utils.AppDirectory;
import com.syvitec.xfwsfw.utils.BitmapUtils;
import com.syvitec.xfwsfw.utils.Camera2Util;
import com.syvitec.xfwsfw.video.scalablevideoview.ScalableTextureView;
import com.syvitec.xfwsfw.video.scalablevideoview.ScalableType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * @Description: 录制视频Fragment
 */

public class RecordVideoFragment extends GzbBaseFragment implements View.OnClickListener {

    /**
     * 音频权限
     */
    private static final int AUDIO_CODE = 8;
    /**
     * Camera and microphone together. Inside this class each one is checked separately: CAMERA
     * just before the device is opened, and RECORD_AUDIO when a recording starts.
     */
    public static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };
    /**
     * Keys of the arguments Bundle, written by newInstance and read back in onCreate.
     */
    private static final String PARAM_MAX_DURATION = "param_max_duration";
    private static final String PARAM_MIN_DURATION = "param_min_duration";
    private static final String PARAM_IS_ONLY_SUPPORT_VIDEO = "param_is_only_support_video";
    private static final String PARAM_TIPS_CONTENT = "param_tips_content";
    /**
     * Tag for the {@link Log}.
     */
    private static final String TAG = "RecordVideoFragment";
    /**
     * What-codes of the messages handled by mMainHandler. STOP is posted with a delay to end a
     * recording at its maximum length, ENABLE turns the record button back on after a still
     * capture, and HIDE clears the focus marker.
     */
    private static final int MSG_STOP_RECORDING_VIDEO = 1;
    private static final int MSG_ENABLE_VIEW = 2;
    private static final int MSG_HIDE_FOCUSING_VIEW = 3;
    private static final int MSG_START_RECORD_VIDEO = 4;
    /**
     * Fetched in openCamera and reused by the focus, recorder and still-capture code to read the
     * characteristics of mCameraId.
     */
    private CameraManager mCameraManager;
    /**
     * A reference to the opened {@link CameraDevice}.
     */
    private CameraDevice mCameraDevice;
    /**
     * A {@link CameraCaptureSession } for camera preview.
     */
    private CameraCaptureSession mPreviewSession;
    /**
     * A {@link ScalableTextureView} for camera preview.
     */
    private ScalableTextureView mTextureView;
    /**
     * The marker drawn at the tapped point. showFocusingView positions it and it is hidden again
     * after a delay.
     */
    private ImageView mFocusingView;
    private ImageView mStartVideoImage;
    private ImageView mSwitchCamera;
    private TextView mCancelText;
    private ProgressBar mProgress;
    /**
     * A {@link Semaphore} to prevent the app from exiting before closing the camera.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    /**
     * An additional thread for running tasks that shouldn't block the UI.
     */
    private HandlerThread mBackgroundThread;
    /**
     * A {@link Handler} for running tasks in the background.
     */
    private Handler mBackgroundHandler;
    /**
     * The {@link Size} of camera preview.
     */
    private Size mPreviewSize;
    /**
     * record video size
     */
    private Size mVideoSize;
    /**
     * image size
     */
    private Size mImageSize;
    /**
     * The {@link CaptureRequest.Builder} for camera preview
     */
    private CaptureRequest.Builder mPreviewBuilder;
    /**
     * Orientation of the camera sensor
     */
    private int mSensorOrientation;
    /**
     * Orientation of the device
     */
    private int mDeviceOrientation;
    /**
     * Display orientation
     */
    private int mDisplayOrientation;
    /**
     * start record time
     */
    private long mStartRecordTime;
    /**
     * Limits in seconds, replaced by the arguments in onCreate. With offset added, the defaults
     * give an automatic stop after 10 * 1000 + 300 = 10300 ms and a minimum of 3300 ms before a
     * tap may stop the recording.
     */
    private int maxDuration = 10;
    private int minDuration = 3;
    /**
     * When true, the hint view is hidden at once instead of three seconds after the view is built.
     */
    private boolean isOnlySupportVideo = false;
    /**
     * Set only after mMediaRecorder.start has run, and cleared by closeRecorder.
     */
    private boolean isRecording;
    /**
     * MediaRecorder
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Next video file absolute path
     */
    private String mNextVideoAbsolutePath;
    /**
     * The host activity, set in onAttach and cleared in onDetach. Code that runs from callbacks
     * checks it for null.
     */
    private IRecordVideoFragmentInteractionListener mListener;
    /**
     * OrientationEventListener
     */
    private OrientationEventListener mOrientationEventListener;
    /**
     * ID of the current {@link CameraDevice}.
     */
    private String mCameraId;
    /**
     * Receives JPEG stills and is rebuilt by every startPreview.
     */
    private ImageReader mImageReader;
    /**
     * The default instance has every field null, so no title or content view is shown unless the
     * arguments supply them.
     */
    private TipsContent tipsContent = new TipsContent();
    /**
     * Milliseconds added to both the maximum and the minimum duration, and to the progress bar's
     * range.
     */
    private int offset = 300;
    /**
     * Binds to the looper of the thread that constructs the fragment, and its cases touch views.
     * For a stop, the buttons are reset first and the camera is closed afterwards; closing the
     * camera also hands the file to the host.
     */
    Handler mMainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted once the microphone permission is granted. The UI switches to recording
                // mode only if the recording really started.
                case MSG_START_RECORD_VIDEO:
                    if (startRecordingVideo()) {
                        switchViewToRecordingMode();
                    }
                    break;
                case MSG_STOP_RECORDING_VIDEO: {
                    switchViewToPreviewMode();
                    stopRecordingVideo();
                    break;
                }
                // The getView check skips the button once the view has been destroyed.
                case MSG_ENABLE_VIEW:
                    if (getView() != null) {
                        mStartVideoImage.setEnabled(true);
                    }
                    break;
                case MSG_HIDE_FOCUSING_VIEW:
                    hideFocusingView();
                    break;
            }
        }
    };
    /**
     * A separate handler on the main looper, used only to drive the progress animation.
     */
    private Handler mainUiHandler = new Handler(Looper.getMainLooper());
    /**
     * {@link CameraDevice.StateCallback} is called when {@link CameraDevice} changes its status.
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // The permit taken in openCamera is returned only after startPreview has begun
            // creating the session, so a closeCamera waiting on the lock (for up to one second)
            // runs after that point.
            mCameraDevice = cameraDevice;
            startPreview();
            mCameraOpenCloseLock.release();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            // Both failure paths give back the permit and drop the device, so later code sees no
            // open camera.
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
        }
    };
    private CameraCaptureSession.StateCallback mSessionCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // Shared by the preview session and the recording session. The builder built last
            // becomes the repeating request: preview-only from startPreview, or preview plus
            // recorder from getVideoCaptureSurfaces.
            mPreviewSession = session;
            mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            updateCaptureSession(mPreviewSession, null);
        }

        // On failure nothing is set, so no frames are requested and mPreviewSession keeps its
        // earlier value.
        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
        }
    };

    /**
     * Makes the current settings of mPreviewBuilder the repeating request, with results delivered
     * on the background thread. An access error is only logged.
     */
    private void updateCaptureSession(CameraCaptureSession session, CameraCaptureSession.CaptureCallback captureListener) {
        try {
            session.setRepeatingRequest(mPreviewBuilder.build(), captureListener, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "setRepeatingRequest failed, errMsg: " + e.getMessage());
        }
    }

    /**
     * @return A new instance of fragment RecordVideoFragment.
     */
    public static RecordVideoFragment newInstance(int maxDuration, int minDuration, boolean isOnlySupportVideo, String tipsString) {
        // Packs the two limits, the video-only flag and the tips JSON into the arguments, which
        // onCreate unpacks.
        RecordVideoFragment fragment = new RecordVideoFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_MAX_DURATION, maxDuration);
        args.putInt(PARAM_MIN_DURATION, minDuration);
        args.putBoolean(PARAM_IS_ONLY_SUPPORT_VIDEO, isOnlySupportVideo);
        // The tips go in the arguments with the durations, so a re-created fragment keeps them.
        args.putString(PARAM_TIPS_CONTENT, tipsString);
        fragment.setArguments(args);
        return fragment;
    }

    private void hideFocusingView(){
        mFocusingView.setVisibility(View.INVISIBLE);
    }
    private void showFocusingView(float x, float y) {
        //对焦图片宽度的一半，用于让图片以点击点为中心
        int left = mFocusingView.getWidth() / 2;
        int top = mFocusingView.getWidth() / 2;
        ViewGroup.LayoutParams layoutParams = mFocusingView.getLayoutParams();

        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(layoutParams);
        // The margins place the marker's top-left corner half its width up and to the left of the
        // tap. A 120 px marker tapped at (500, 800) gets margins of 440 and 740.
        margin.setMargins((int) x - left, (int) y - top, -left, -top);
        mFocusingView.setLayoutParams(new FrameLayout.LayoutParams(margin));
        mFocusingView.setVisibility(View.VISIBLE);
        // The marker shrinks from twice its size to normal size around its own centre over 200 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation
                .RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        mFocusingView.startAnimation(scaleAnimation);
        // Dropping any pending hide restarts the three-second timer on every tap.
        mMainHandler.removeMessages(MSG_HIDE_FOCUSING_VIEW);
        mMainHandler.sendEmptyMessageDelayed(MSG_HIDE_FOCUSING_VIEW, 3000);
    }

    /**
     * Turns a touch point on the texture view into a small autofocus rectangle in sensor
     * coordinates and runs a one-shot focus. The point is first mapped from view pixels to preview
     * pixels, undoing the centre crop. It is then rotated to the sensor's orientation and finally
     * scaled into the crop region or active array. Nothing happens until openCamera and
     * startPreview have set the size and the builder.
     */
    private void setCameraFocusRegion(float eventX, float eventY) {
        if (mPreviewSize == null || mPreviewBuilder == null) {
            return;
        }
        int previewSizeWidth = mPreviewSize.getWidth();
        int previewSizeHeight = mPreviewSize.getHeight();

        // When the sensor is turned 90 or 270 degrees, the preview's width and height are swapped
        // so the frame lines up with the view.
        if (90 == mSensorOrientation || 270 == mSensorOrientation) {
            previewSizeWidth = mPreviewSize.getHeight();
            previewSizeHeight = mPreviewSize.getWidth();
        }
        int viewHeight = mTextureView.getHeight();
        int viewWidth = mTextureView.getWidth();
        //预览出来的图像和手机view是有缩放关系的，即640x480和屏幕显示可能不一样大，需要把屏幕点击的点坐标转换成对应640x480上的点坐标。
        float ratio = 0.f;
        float offsetX = 0.f;
        float offsetY = 0.f;
        // Compares aspect ratios by cross-multiplying instead of dividing. Example: a 1280x720
        // preview on a sensor at 90 degrees becomes 720x1280. In a 1080x1920 view both products
        // are 1,382,400, so the else branch runs with ratio 1920/1280 = 1.5 and offsetX = (720 -
        // 1080/1.5)/2 = 0.
        if (previewSizeHeight * viewWidth > previewSizeWidth * viewHeight) {
            ratio = viewWidth * 1.f / previewSizeWidth;
            offsetY = (previewSizeHeight - viewHeight / ratio) / 2.f;
        } else {
            ratio = viewHeight * 1.f / previewSizeHeight;
            offsetX = (previewSizeWidth - viewWidth / ratio) / 2.f;
        }
        // Continuing the example, a tap at (540, 960) becomes (360, 640) in the upright preview.
        eventX = eventX / ratio + offsetX;
        eventY = eventY / ratio + offsetY;

        //由于相机旋转，所以需要再次交换X、Y 坐标轴
        if (90 == mSensorOrientation) {
            // For 90 degrees, (360, 640) becomes (640, 720 - 360) = (640, 360), which is the
            // centre of the 1280x720 frame in sensor orientation.
            float temp = eventX;
            eventX = eventY;
            eventY = mPreviewSize.getHeight() - temp;
        } else if (270 == mSensorOrientation) {
            float temp = eventX;
            eventX = mPreviewSize.getWidth() - eventY;
            eventY = temp;
        }

        CameraCharacteristics characteristics = null;
        try {
            characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            // The count is unboxed here. A camera that reports no AF regions ends the method
            // without touching the session.
            int maxAfRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);

            if (maxAfRegions <= 0) {
                return;
            }

            // Uses the crop region already set on the builder, if there is one, and otherwise the
            // full active pixel array.
            Rect activeArray = mPreviewBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (null == activeArray) {
                activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            }
            int activeRegionWidth = activeArray.width();
            int activeRegionHeight = activeArray.height();
            //在屏幕上的点击的区域映射到640x480上的比例
            //还有0.5的偏移量，是为了central  crop图片的时候，少掉的数据
            if (mPreviewSize.getHeight() * activeRegionWidth > mPreviewSize.getWidth() * activeRegionHeight) {
                ratio = 1.f * activeRegionHeight / mPreviewSize.getHeight();
                offsetX = (activeRegionWidth - ratio * mPreviewSize.getWidth()) / 2.f;
                offsetY = 0.f;
            } else {
                // Fits the preview frame into the region. With a 4000x3000 array and a 1280x720
                // preview, 720*4000 is not above 1280*3000, so this branch gives ratio = 4000/1280
                // = 3.125 and offsetY = (3000 - 3.125*720)/2 = 375.
                ratio = 1.f * activeRegionWidth / mPreviewSize.getWidth();
                offsetX = 0.f;
                offsetY = (activeRegionHeight - ratio * mPreviewSize.getHeight()) / 2.f;
            }

            //裁剪区域对应原图的左上角坐标
            float cropRegionLeft = eventX * ratio + offsetX + activeArray.left;
            // For the point (640, 360), with ratio 3.125 and offsetY 375, this gives (2000, 1500)
            // when the array starts at (0, 0).
            float cropRegionTop = eventY * ratio + offsetY + activeArray.top;
            final Rect cropRegionRect = new Rect();

            // The rectangle reaches 5% of the region's size on each side of the point and is kept
            // within 0..width and 0..height. For (2000, 1500) in a 4000x3000 array this gives left
            // 1800, right 2200, top 1350 and bottom 1650.
            cropRegionRect.left = clamp((int) (cropRegionLeft - activeArray.width() * 0.05), 0, activeArray.width());
            cropRegionRect.right = clamp((int) (cropRegionLeft + activeArray.width() * 0.05), 0, activeArray.width());
            cropRegionRect.top = clamp((int) (cropRegionTop - activeArray.height() * 0.05), 0, activeArray.height());
            cropRegionRect.bottom = clamp((int) (cropRegionTop + activeArray.height() * 0.05), 0, activeArray.height());

            // Waits for the tagged trigger-start request to complete. It then clears the trigger
            // and resumes the repeating preview from the same builder, which now holds the focus
            // region.
            CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);

                    if (request.getTag() == "FOCUS_TAG") {
                        //对焦完成后清除对焦触发
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                        try {
                            //恢复持续预览请求
                            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    Log.e(TAG,"Manual AF failure: " + failure);
                }
            };

            // The repeating request is stopped first. A capture with the trigger cancelled and AF
            // off then clears any focus scan already running, before the new region is set.
            mPreviewSession.stopRepeating();
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            mPreviewSession.capture(mPreviewBuilder.build(), captureListener, mBackgroundHandler);

            // 1000 is the highest metering weight, so this region counts fully.
            MeteringRectangle focusArea = new MeteringRectangle(cropRegionRect, 1000);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusArea});
            mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

            //触发对焦
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // The listener looks for this tag to pick out the result of the trigger-start request.
            mPreviewBuilder.setTag("FOCUS_TAG");
            mPreviewSession.capture(mPreviewBuilder.build(), captureListener, mBackgroundHandler);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * clamp
     */
    private int clamp(int x, int min, int max) {
        // Bounds x to [min, max], checking max first. clamp(-50, 0, 4000) is 0 and clamp(4200, 0,
        // 4000) is 4000.
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * 开始录像
     *
     * @return 成功 or 失败
     */
    public boolean startRecordingVideo() {
        // A second start while a recording is running counts as success, so callers keep the
        // recording UI.
        if (isRecording) {
            Log.e(TAG, "recording video, can not open the other one!");
            return true;
        }

        // Without the microphone permission, the request is raised and false is returned.
        // onRequestPermissionsResult posts MSG_START_RECORD_VIDEO once it is granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestAudioPermission();
            return false;
        }

        try {
            // The recorder must be prepared first, because its surface is one of the session's
            // outputs. The new session replaces the preview session, and its callback starts the
            // repeating request that feeds the recorder.
            setUpMediaRecorder();
            mCameraDevice.createCaptureSession(getVideoCaptureSurfaces(),mSessionCallback,mBackgroundHandler);
            // start runs right away, before the asynchronous session has been configured.
            mMediaRecorder.start();
            mStartRecordTime = System.currentTimeMillis();
            isRecording = true;
            // Automatic stop after maxDuration * 1000 + offset ms, so 10 s gives 10300 ms. Manual
            // stops and stopRecordingVideo remove this message.
            mMainHandler.sendEmptyMessageDelayed(MSG_STOP_RECORDING_VIDEO, maxDuration * 1000 + offset);
            playRecordingAnimation();
            return true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Every exception is logged and ends here, with isRecording still false.
        return false;
    }

    private void requestAudioPermission() {
        // The answer arrives in onRequestPermissionsResult under AUDIO_CODE.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Once the microphone is granted, the recording the user asked for starts.
        if (requestCode == AUDIO_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mMainHandler.sendEmptyMessage(MSG_START_RECORD_VIDEO);
        }
    }

    /**
     * 停止录制
     */
    private void stopRecordingVideo() {
        stopRecordingVideo(true);
    }

    /**
     * Any pending start and stop messages are removed first, so a timed stop cannot fire after a
     * manual one. Closing the camera stops and releases the recorder before the host is given the
     * path. Passing false for isShowPlayView skips that notification.
     */
    private void stopRecordingVideo(boolean isShowPlayView) {
        mMainHandler.removeMessages(MSG_START_RECORD_VIDEO);
        mMainHandler.removeMessages(MSG_STOP_RECORDING_VIDEO);
        if (isRecording) {
            closeCamera();
            //show play view
            if (mListener != null && isShowPlayView) {
                if (mNextVideoAbsolutePath != null) {
                    mListener.onShowPlayView(mNextVideoAbsolutePath);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails at attach time.
        if (context instanceof IRecordVideoFragmentInteractionListener) {
            mListener = (IRecordVideoFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IRecordVideoFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host hears about the detach before the reference is dropped.
        mListener.onDetachFragment(this);
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments override the field defaults. An empty or missing tips string keeps the
        // empty TipsContent.
        if (getArguments() != null) {
            maxDuration = getArguments().getInt(PARAM_MAX_DURATION);
            minDuration = getArguments().getInt(PARAM_MIN_DURATION);
            isOnlySupportVideo = getArguments().getBoolean(PARAM_IS_ONLY_SUPPORT_VIDEO);
            String tipsString = getArguments().getString(PARAM_TIPS_CONTENT);
            if (!TextUtils.isEmpty(tipsString)) {
                // fastjson parses the JSON string from the arguments into a TipsContent.
                tipsContent = JSON.parseObject(tipsString, TipsContent.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before listeners are attached to them.
        initViews();
        setListeners();
    }

    protected void initViews() {
        mTextureView = getViewById(getView(), R.id.texture);
        mStartVideoImage = getViewById(getView(), R.id.startVideo);
        mProgress = getViewById(getView(), R.id.video_progress);
        mCancelText = getViewById(getView(), R.id.cancel_text);
        mSwitchCamera = getViewById(getView(), R.id.switch_camera);
        mFocusingView = getViewById(getView(), R.id.focusing_view);
        View recordContainer = getViewById(getView(), R.id.recordContainer);
        final TextView tips = getViewById(getView(), R.id.record_tips);
        // A title switches the record container to a black background. The colour string goes
        // through Color.parseColor, and a missing or unparsable colour keeps gray.
        if (!TextUtils.isEmpty(tipsContent.getTitle())) {
            TextView tipsTitle = getViewById(getView(), R.id.tipsTitle);
            tipsTitle.setText(tipsContent.getTitle());
            int titleColor = Color.GRAY;
            try {
                titleColor = Color.parseColor(tipsContent.getTitleColor());
            } catch (Exception e) {
            }

            tipsTitle.setTextColor(titleColor);
            tipsTitle.setVisibility(View.VISIBLE);
            recordContainer.setBackgroundColor(Color.BLACK);
        }
        // The content text follows the same rules as the title.
        if (!TextUtils.isEmpty(tipsContent.getContent())) {
            TextView tipsContentView = getViewById(getView(), R.id.tipsContent);
            tipsContentView.setText(tipsContent.getContent());
            int contentColor = Color.GRAY;
            try {
                contentColor = Color.parseColor(tipsContent.getContentColor());
            } catch (Exception e) {
            }
            tipsContentView.setTextColor(contentColor);
            tipsContentView.setVisibility(View.VISIBLE);
            recordContainer.setBackgroundColor(Color.BLACK);
        }
        // The hint view disappears at once in video-only mode. Otherwise it disappears three
        // seconds after the view is built, if the view still exists then.
        if (isOnlySupportVideo) {
            tips.setVisibility(View.GONE);
        } else {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        tips.setVisibility(View.GONE);
                    }
                }
            }, 3000);
        }

        // Each press-down both draws the marker and starts a focus run. Returning false leaves the
        // event unconsumed.
        mTextureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showFocusingView(event.getX(), event.getY());
                    setCameraFocusRegion(event.getX(), event.getY());
                }
                return false;
            }
        });
    }

    /**
     * Skipped when the activity is gone. Shows the recording drawable and a reset progress bar,
     * and hides the camera switch while recording.
     */
    protected void switchViewToRecordingMode() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        mStartVideoImage.setImageDrawable(getResources().getDrawable(R.drawable.btn_record_s));
        mProgress.setProgress(0);
        mProgress.setVisibility(View.VISIBLE);
        mSwitchCamera.setVisibility(View.GONE);
    }

    /**
     * The reverse of the recording layout. onPause also calls it.
     */
    protected void switchViewToPreviewMode() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        mStartVideoImage.setImageDrawable(getResources().getDrawable(R.drawable.btn_record_n));
        mProgress.setProgress(0);
        mProgress.setVisibility(View.INVISIBLE);
        mSwitchCamera.setVisibility(View.VISIBLE);
    }

    /**
     * Wall-clock start of the progress animation. It is kept apart from mStartRecordTime, though
     * both are set during the same start.
     */
    private long startTime = 0;

    private void playRecordingAnimation() {
        // The range in ms matches the auto-stop delay, so the bar fills as
        // MSG_STOP_RECORDING_VIDEO fires.
        mProgress.setMax(maxDuration * 1000 + offset);
        mProgress.setProgress(0);
        startTime = System.currentTimeMillis();
        mainUiHandler.post(playingRecordRunnable);
    }

    /**
     * Redraws the bar every 10 ms from the elapsed time until that time passes the limit. It also
     * stops once the fragment is gone or no longer visible.
     */
    public Runnable playingRecordRunnable = new Runnable() {

        WeakReference<RecordVideoFragment> weakReference = new WeakReference<RecordVideoFragment>(
                RecordVideoFragment.this);

        @Override
        public void run() {
            RecordVideoFragment recordVideoFragment = weakReference.get();
            if (recordVideoFragment == null || !recordVideoFragment.isVisible()) {
                return;
            }
            long currTime = System.currentTimeMillis() - startTime;
            // With 10300 ms as the limit, the last update lands at about 10300 ms, and after that
            // no further post is made.
            if (currTime <= maxDuration * 1000 + offset) {
                if (mProgress != null) {
                    mProgress.setProgress((int) currTime);
                }
                mainUiHandler.postDelayed(this, 10);
            }
        }
    };


    /**
     * Create a OrientationEventListener
     */
    protected void setupOrientationEventListener() {
        // Created once and enabled again on every view creation. It maps the sensor angle to the
        // quarter-turn index 0 to 3 kept in mDeviceOrientation, which then feeds
        // Camera2Util.getOrientation for the video and JPEG rotation.
        if (mOrientationEventListener == null) {
            mOrientationEventListener = new OrientationEventListener(getActivity()
                    .getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int orientation) {
                    // When the display is not at its natural rotation, the two lower quadrants
                    // swap. 200 degrees maps to 3 here but to 2 below, and 270 maps to 2 here but
                    // to 3 below.
                    if (mDisplayOrientation != Surface.ROTATION_0) {
                        if (orientation >= 315 || orientation < 45) {
                            mDeviceOrientation = 0;
                        } else if (orientation >= 225 && orientation < 315) {
                            mDeviceOrientation = 2;
                        } else if (orientation >= 135 && orientation < 225) {
                            mDeviceOrientation = 3;
                        } else if (orientation > 45 && orientation < 135) {
                            mDeviceOrientation = 1;
                        }
                    } else {
                        // At natural rotation, angles below 45 or from 315 up give 0, 45 to 134
                        // gives 1, 135 to 224 gives 2, and 225 to 314 gives 3.
                        if (orientation >= 315 || orientation < 45) {
                            mDeviceOrientation = 0;
                        } else if (orientation >= 45 && orientation < 135) {
                            mDeviceOrientation = 1;
                        } else if (orientation >= 135 && orientation < 225) {
                            mDeviceOrientation = 2;
                        } else if (orientation >= 225 && orientation < 315) {
                            mDeviceOrientation = 3;
                        }
                    }
                }
            };
        }

        // On a device without a usable sensor, the listener stays disabled and mDeviceOrientation
        // stays 0.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    protected void setupVideoImageListener() {
        mStartVideoImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // While recording, a stop before minDuration * 1000 + offset ms (3300 ms by
                // default) discards the take. The timed stop is cancelled, a toast names the
                // minimum, the preview restarts and the recorder is closed without telling the
                // host. Later taps stop the recording normally and hand the file to the host.
                if (isRecording) {
                    long duration = System.currentTimeMillis() - mStartRecordTime;
                    if (duration < (minDuration * 1000 + offset)) {
                        mMainHandler.removeMessages(MSG_STOP_RECORDING_VIDEO);
                        String msgTip = getResources().getString(R.string.message_toolbar_recording_time_tips);
                        msgTip = String.format(msgTip, String.valueOf(minDuration));
                        GzbToastUtils.show(view.getContext(), msgTip, Toast.LENGTH_SHORT);
                        startPreview();
                        closeRecorder();
                    } else {
                        stopRecordingVideo();
                    }
                    // Either way, the controls go back to preview mode.
                    switchViewToPreviewMode();
                } else if (startRecordingVideo()) {
                    switchViewToRecordingMode();
                }
            }
        });
    }

    protected void setListeners() {
        mSwitchCamera.setOnClickListener(this);
        mCancelText.setOnClickListener(this);
        setupVideoImageListener();
        setupOrientationEventListener();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.switch_camera: {
                // Passes the view's current size on to the size choice in openCamera.
                switchCamera(mTextureView.getWidth(), mTextureView.getHeight());
                break;
            }
            case R.id.cancel_text: {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    // Cancel finishes the whole host activity.
                    activity.finish();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The background thread must exist before openCamera, because the camera callbacks are
        // posted to its handler.
        startBackgroundThread();
        // If the surface already exists, the camera opens at once. Otherwise the listener opens it
        // when the surface appears.
        if (mTextureView.isAvailable()) {
            openCamera(mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // The camera is closed before the thread its callbacks use is stopped. The UI is reset so
        // a recording cut short by the pause does not leave the recording controls on screen.
        closeCamera();
        stopBackgroundThread();
        switchViewToPreviewMode();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // setListeners enables the listener again when the view is created anew.
        mOrientationEventListener.disable();
        super.onDestroyView();
    }

    /**
     * TextureView.SurfaceTextureListener
     */
    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Opens with the surface's own size, not the view's.
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Starts a background thread and its {@link Handler}.
     */
    private void startBackgroundThread() {
        // A fresh thread on every resume; stopBackgroundThread ends it on pause.
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * Stops the background thread and its {@link Handler}.
     */
    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // From API 18, quitSafely lets messages that are already due run first; older versions
            // use quit, which drops pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundThread.quitSafely();
            } else {
                mBackgroundThread.quit();
            }

            try {
                // join waits for the thread to end. The fields are cleared only if that wait
                // completes without an exception.
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One listener shared by every ImageReader. It also holds the lens facing set before a
     * recording or a still capture.
     */
    ImageAvailableListener mImageAvailableListener = new ImageAvailableListener();

    /**
     * Tries to open a {@link CameraDevice}. The result is listen with {@link #mStateCallback}.
     */
    @SuppressLint("MissingPermission")
    private void openCamera(int width, int height) {
        // Skipped when the activity is gone or finishing.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "activity is not present");
            return;
        }

        //get camera manager
        mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            //control the max wait time
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                // The timeout exception is caught by the generic catch below, which shows the
                // error dialog.
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // Camera choice comes from the id remembered by the host. If that is empty, the choice
            // is "1", or the only id when the device lists one camera, and it is saved back to the
            // host. Without a host, the first listed id is used.
            if (mListener != null) {
                //get camera id
                mCameraId = mListener.getLastCameraId();
                if (TextUtils.isEmpty(mCameraId)) {
                    mCameraId = "1";//front
                    if (mCameraManager.getCameraIdList().length == 1) {
                        mCameraId = mCameraManager.getCameraIdList()[0];
                    }
                    mListener.setLastCameraId(mCameraId);
                }
            } else {
                mCameraId = mCameraManager.getCameraIdList()[0];
            }
            // Sizes are chosen in sequence. The image size comes from the view size given as
            // Size(height, width), so a 1080x1920 view becomes 1920x1080, together with the JPEG
            // and recorder sizes. The preview size is then chosen from that image size, and the
            // video size from the preview size.
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics
                    (mCameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics
                    .SCALER_STREAM_CONFIGURATION_MAP);
            Size[] videoSizes = map.getOutputSizes(MediaRecorder.class);
            mImageSize = Camera2Util.chooseBestImageSize(new Size(height,width),map.getOutputSizes(ImageFormat.JPEG),videoSizes);
            mPreviewSize = Camera2Util.chooseBestPreviewSize(mImageSize, videoSizes);
            mVideoSize = Camera2Util.chooseBestVideoSize(mPreviewSize, map.getOutputSizes(MediaRecorder.class));
            Log.i(TAG, "choose preview size:" + mPreviewSize);
            Log.i(TAG, "choose video size:" + mVideoSize);
            // Both rotations are stored for the focus mapping, the orientation listener and the
            // recorder's orientation hint.
            mDisplayOrientation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Centre-crops the preview into the view, passing the preview's height as the width
            // and its width as the height.
            mTextureView.setScalableType(ScalableType.CENTER_CROP);
            mTextureView.scaleVideoSize(mPreviewSize.getHeight(),mPreviewSize.getWidth());
            // Without the camera permission the method returns here, with the sizes set but the
            // device not opened.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // mStateCallback runs on the background thread, so a closeCamera on the main thread can
            // wait for a pending open to give its permit back.
            mCameraManager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interruption while waiting for the lock is rethrown as an unchecked exception.
            throw new RuntimeException("Interrupted while trying to lock camera opening.");
        } catch (Exception e) {
            // Any other failure, including the lock timeout, closes everything and shows the error
            // dialog.
            displayFrameworkError();
        }
    }

    /**
     * display error
     */
    private void displayFrameworkError() {
        // Does nothing once the activity is finishing. Cleanup errors are only logged, so the
        // dialog still shows, and either button closes the activity.
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            closeCamera();
            stopBackgroundThread();
        } catch (Exception e) {
            Log.e(TAG, "# displayFrameworkError", e);
        }
        new MaterialDialog.Builder(activity).theme(Theme.LIGHT).title(R.string.tip).content
                (R.string.open_camera_failed).positiveText(R.string.ok).callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onPositive(MaterialDialog dialog) {
                activity.finish();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                activity.finish();
            }
        }).show();
    }

    /**
     * Switch camera
     */
    private void switchCamera(int width, int height) {
        Log.d(TAG, "------switchCamera!");
        closeCamera();
        // Toggles between ids "0" and "1" only; any current id other than "0" becomes "0". The
        // choice is saved to the host before the camera reopens at the given view size.
        String switchCameraId = "1";
        if (mCameraId.equals("0")) {
            switchCameraId = "1";
        } else {
            switchCameraId = "0";
        }

        mCameraId = switchCameraId;
        if (mListener != null) {
            mListener.setLastCameraId(mCameraId);
        }

        openCamera(width, height);
    }

    /**
     * Close the opened {@link CameraCaptureSession}
     */
    private void closePreviewSession() {
        // stopRepeating and then abortCaptures end the preview frames and discard captures still
        // in flight. The field is cleared in the finally, even if those calls throw.
        try {
            if (mPreviewSession != null) {
                mPreviewSession.stopRepeating();
                mPreviewSession.abortCaptures();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mPreviewSession = null;
        }
    }

    /**
     * Close the opened {@link MediaRecorder}
     */
    private void closeRecorder() {
        try {
            if (mMediaRecorder != null) {
                // MediaRecorder.stop throws when no valid data was received. The recorder is
                // still reset and released, and the outer finally clears isRecording and the
                // reference.
                try {
                    mMediaRecorder.stop();
                } finally {
                    mMediaRecorder.reset();
                    mMediaRecorder.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isRecording = false;
            mMediaRecorder = null;
        }
    }

    /**
     * Close the opened {@link CameraDevice}
     */
    private void closeCameraDevice() {
        try {
            if (mCameraDevice != null) {
                mCameraDevice.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in every case, so startPreview and takePicture return early afterwards.
            mCameraDevice = null;
        }
    }

    /**
     * Close the preview session, the {@link CameraDevice} and the recorder
     */
    private void closeCamera() {
        try {
            // Closing goes on even if the permit is not obtained within 1000 ms; only a warning is
            // logged. The session goes first, then the device, then the recorder, and the finally
            // returns a permit on every path.
            if (!mCameraOpenCloseLock.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "can not acquire the camera lock");
            }
            closePreviewSession();
            closeCameraDevice();
            closeRecorder();
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Start the camera preview.
     */
    private void startPreview() {
        Log.d(TAG, "------startPreview!");

        // Needs an open device, an available texture and chosen sizes. It is called from onOpened,
        // so if any of these is absent there is simply no preview.
        if (null == mCameraDevice || !mTextureView.isAvailable() || null == mPreviewSize) {
            return;
        }
        try{
            // Any earlier session is stopped before its replacement is created.
            closePreviewSession();
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // The texture buffer takes the chosen preview size, not the view size, and the view
            // scales it.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            // A JPEG ImageReader holding at most 2 images. It is recreated on every preview start,
            // and the previous one is closed.
            if (mImageReader != null) {
                mImageReader.close();
            }
            mImageReader = ImageReader.newInstance(mImageSize.getWidth(), mImageSize.getHeight(),
                    ImageFormat.JPEG, 2);
            mImageReader.setOnImageAvailableListener(mImageAvailableListener, mBackgroundHandler);

            Surface previewSurface = new Surface(texture);
            // The repeating request targets only the preview surface. The ImageReader surface is
            // added to the session so a still capture can use it.
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewBuilder.addTarget(previewSurface);
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()), mSessionCallback, mBackgroundHandler);
        } catch (CameraAccessException e){
            Log.e(TAG, "fail on start preview." + e);
        }
    }

    /**
     * Rebuilds mPreviewBuilder with the preview and recorder surfaces as targets and returns those
     * two surfaces as the session outputs. It must follow setUpMediaRecorder, which creates
     * mMediaRecorder. On a CameraAccessException it returns whatever surfaces were added so far.
     */
    private List<Surface> getVideoCaptureSurfaces() {
        List<Surface> surfaceList = new ArrayList<>();

        // Set up Surface for the camera preview
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice
                    .TEMPLATE_PREVIEW);
            Surface previewSurface = new Surface(texture);
            surfaceList.add(previewSurface);
            mPreviewBuilder.addTarget(previewSurface);

            // Set up Surface for the MediaRecorder
            Surface recorderSurface = mMediaRecorder.getSurface();
            surfaceList.add(recorderSurface);
            mPreviewBuilder.addTarget(recorderSurface);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return surfaceList;
    }

    protected void setUpMediaRecorder() throws IOException {
        // Returns without a recorder when the activity is gone or the camera characteristics
        // cannot be read.
        if (getActivity() == null) {
            return;
        }
        // The path is picked once and kept, so later recordings in this fragment instance write to
        // the same file name.
        if (null == mNextVideoAbsolutePath || TextUtils.isEmpty(mNextVideoAbsolutePath)) {
            mNextVideoAbsolutePath = getVideoFilePath();
        }
        int cameraFacing;
        try {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // Stores the lens facing in the image listener as well.
            mImageAvailableListener.setCameraFacing(cameraFacing);
        } catch(Exception e){
            Log.e(TAG, "fail on get camera  characteristics." + e);
            return;
        }
        // The MediaRecorder calls follow the order it requires: sources, then output format, then
        // file and video settings and encoders, and prepare last.
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(mNextVideoAbsolutePath);
        // 1536000 bit/s means 1.5 Mbit/s of video, recorded at 20 frames per second.
        mMediaRecorder.setVideoEncodingBitRate(1536000);
        mMediaRecorder.setVideoFrameRate(20);
        mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        //Sets the video encoder to be used
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        //Sets the audio encoder to be used
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The hint is written into the file so players rotate the video. The angle is computed
        // from the sensor angle, the device quarter-turn and the lens facing.
        int rotation = Camera2Util.getOrientation(mSensorOrientation, mDeviceOrientation, cameraFacing);
        mMediaRecorder.setOrientationHint(rotation);
        mMediaRecorder.prepare();
    }

    /**
     * 录制视频文件的路径
     */
    private String getVideoFilePath() {
        // The name is VIDEO_ followed by the local time as yyyyMMdd_HHmmss and then .mp4, so two
        // calls within the same second give the same name. With no directory, only the bare file
        // name is returned.
        File folder  = AppDirectory.getVideoDirectory();
        Date d1 = new Date(System.currentTimeMillis());
        SimpleDateFormat df1 = new SimpleDateFormat("'VIDEO'_yyyyMMdd_HHmmss", Locale.US);
        String strPath = folder == null ? "" : folder.getAbsolutePath() + "/";
        strPath = strPath + df1.format(d1) + ".mp4";
        Log.d(TAG, "-------getVideoFilePath: " + strPath);
        return strPath;
    }

    /**
     * 拍照图片文件的路径
     */
    private String getImageFilePath() {
        // Same naming scheme as the video path, with PHOTO_ and .jpg.
        File folder  = AppDirectory.getImageDirectory();
        Date d1 = new Date(System.currentTimeMillis());
        //得到系统时间，转换为字符串的形式
        SimpleDateFormat df1 = new SimpleDateFormat("'PHOTO'_yyyyMMdd_HHmmss", Locale.US);
        String imagePath= folder == null ? "" : folder.getAbsolutePath() + "/";
        imagePath = imagePath + df1.format(d1) + ".jpg";
        Log.d(TAG, "-------getImageFilePath: " + imagePath);
        return imagePath;
    }

    /**
     * 拍照
     */
    private void takePicture(){
        // Captures one JPEG into mImageReader. ImageAvailableListener saves it and passes it to
        // the host.
        if (mCameraDevice == null) {
            return;
        }
        int cameraFacing;
        try {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            mImageAvailableListener.setCameraFacing(cameraFacing);
        } catch(Exception e){
            Log.e(TAG, "fail on get camera  characteristics." + e);
            return;
        }
        // Attached again so that results arrive on the current background handler.
        mImageReader.setOnImageAvailableListener(mImageAvailableListener, mBackgroundHandler);
        try {
            // Create capture request builder
            CaptureRequest.Builder captureBuilder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Set preview to captureBuilder
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            captureBuilder.addTarget(mImageReader.getSurface());

            // Set focus to capture builder
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Continuous-picture AF and auto-flash exposure apply to this still request only.
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);

            // Get jpeg orientation
            int orientation = Camera2Util.getOrientation(mSensorOrientation, mDeviceOrientation,cameraFacing);
            // The rotation stored in the JPEG comes from the same calculation as the video hint.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, orientation);
            // Set quality to capture builder
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 90);
            // Build capture request
            CaptureRequest captureRequest = captureBuilder.build();
            // Preview frames stop before the still is taken. The record button stays disabled
            // until the image arrives or 5000 ms pass.
            mPreviewSession.stopRepeating();
            mPreviewSession.capture(captureRequest, null, mBackgroundHandler);
            mStartVideoImage.setEnabled(false);
            mMainHandler.sendEmptyMessageDelayed(MSG_ENABLE_VIEW, 5000);
        } catch (Exception e) {
            Log.e(TAG, "fail on capture image." + e);
        }
    }

    /**
     * Callbacks from this fragment to the hosting activity.
     */
    public interface IRecordVideoFragmentInteractionListener extends IOnFragmentInteractionBaseListener {

        /**
         * Stores the camera id so the next open reuses it. getLastCameraId reads it back, and an
         * empty value there means no choice has been made yet.
         */
        void setLastCameraId(String cameraId);

        String getLastCameraId();

        /**
         * Receives the path of a recording that was stopped after reaching its minimum length.
         */
        void onShowPlayView(String videoFilePath);

        /**
         * Receives the saved JPEG path together with its decoded bitmap, mirrored for the front
         * camera.
         */
        void onShowPlayImage(String imageFilePath, Bitmap bitmap);
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener{
        /**
         * The LENS_FACING value, set from setUpMediaRecorder or takePicture; it decides whether
         * the image is mirrored.
         */
        private int mCameraFacing;

        public void setCameraFacing(int cameraFacing){
            mCameraFacing = cameraFacing;
        }

        private boolean saveImage(Image image, String filePath){
            Log.i(TAG, "saveImage width:" + image.getWidth() + ", height:" + image.getHeight());
            // A JPEG image holds the whole compressed file in its single plane, so its bytes are
            // written out unchanged.
            ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
            byte[] data = new byte[byteBuffer.remaining()];
            byteBuffer.get(data);
            File file = new File(filePath);
            try {
                FileOutputStream fileOutput = new FileOutputStream(file);
                BufferedOutputStream bufferOutput = new BufferedOutputStream(fileOutput);
                bufferOutput.write(data);
                bufferOutput.flush();
                return true;
            } catch(Exception e){
                e.printStackTrace();
                return false;
            }
        }

        private Bitmap loadBitmap(String filePath){
            Bitmap bitmap = null;
            try {
                // Decodes through BitmapUtils with 4000 and 4000 as arguments. On an exception,
                // null is returned.
                bitmap = BitmapUtils.decodeBitmap(filePath, 4000, 4000);
            } catch(Exception e){
                e.printStackTrace();
                Log.e(TAG,"can not load bitmap." + e);
                return bitmap;
            }
            return bitmap;
        }

        private Bitmap flipBitmapIfNecessary(Bitmap bmp){
            // Only front-facing captures are mirrored. The matrix negates x and createBitmap
            // shifts the result back into place, so a pixel at x = 100 in a 1000-wide image ends
            // up near x = 899.
            if(bmp != null && mCameraFacing == CameraMetadata.LENS_FACING_FRONT){
                final Matrix mat = new Matrix();
                Matrix flip = new Matrix();
                flip.setValues(new float[]{-1.0f, 0.0f,
                        0.0f, 0.0f,1.0f,0.0f, 0.0f, 0.0f, 1.0f});
                mat.postConcat(flip);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                        bmp.getHeight(), mat, true);
            }
            return  bmp;
        }

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // Runs on the background handler. It writes the file, decodes it and mirrors it if
            // needed. It then cancels the delayed re-enable of the button and hands the path and
            // bitmap to the host.
            String imagePath = getImageFilePath();
            saveImage(imageReader.acquireNextImage(),imagePath);
            Bitmap bitmap = loadBitmap(imagePath);
            Log.i(TAG, "bitmap after loaded width:" + bitmap.getWidth() + ", height:" + bitmap.getHeight());
            bitmap = flipBitmapIfNecessary(bitmap);

            if(mListener != null) {
                Log.d(TAG, "notify listener to show image");
                mMainHandler.removeMessages(MSG_ENABLE_VIEW);  //图片已返回，取消延时启用拍摄按钮的消息
                mListener.onShowPlayImage(imagePath,bitmap);
            }
        }
    }

    /**
     * Tip text and colours parsed from the JSON in the arguments. The colours are strings for
     * Color.parseColor, such as "#RRGGBB".
     */
    private static class TipsContent {

        private String title;
        private String titleColor;
        private String content;
        private String contentColor;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitleColor() {
            return titleColor;
        }

        public void setTitleColor(String titleColor) {
            this.titleColor = titleColor;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getContentColor() {
            return contentColor;
        }

        public void setContentColor(String contentColor) {
            this.contentColor = contentColor;
        }
    }
}
