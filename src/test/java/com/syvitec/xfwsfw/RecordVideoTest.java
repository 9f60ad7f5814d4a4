/*
 * Runs the page's video.record bridge call end to end. MainActivity starts RecordVideoActivity for
 * a result, and the recorder asks for the camera and shows RecordVideoFragment over a fake camera.
 * It swaps to PreViewVideoFragment once a clip is kept, and its result carries the file path that
 * MainActivity returns to the page. Setup adds a back and a front camera, an accelerometer and a
 * media player that reports 3000 ms clips, all before the bridge call so the started activity sees
 * them. Time moves only through idle on the main looper, so the durations passed there decide
 * whether a clip is too short, auto-stopped or finished.
 */
package com.syvitec.xfwsfw;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syvitec.xfwsfw.utils.AppDirectory;
import com.syvitec.xfwsfw.utils.BitmapUtils;
import com.syvitec.xfwsfw.video.PreViewVideoFragment;
import com.syvitec.xfwsfw.video.RecordVideoActivity;
import com.syvitec.xfwsfw.video.RecordVideoFragment;
import com.syvitec.xfwsfw.video.scalablevideoview.ScalableTextureView;
import com.syvitec.xfwsfw.video.scalablevideoview.ScalableVideoView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's video.record call, the recorder and its preview.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordVideoTest {
    /**
     * maxLength and minLength are seconds given as strings. tipsContent is itself a JSON string,
     * quoted, whose texts and colors the tips views must show.
     */
    private static final String PARAMS = "{\"maxLength\":\"5\",\"minLength\":\"2\",\"tipsContent\":"
            + JSONObject.quote("{\"title\":\"Face the camera\",\"titleColor\":\"#FF0000\",\"content\":\"Read the text\",\"contentColor\":\"#00FF00\"}") + "}";
    /**
     * The camera's internal format of JPEG output.
     */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    private MainActivity main;
    private ShadowActivity.IntentForResult request;
    private ActivityController<RecordVideoActivity> controller;
    private ShadowSensorManager sensors;

    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // Each of the three sizes is offered both for the builder's default format and for JPEG,
        // so the recorder finds the same sizes whichever output it asks about.
        for (Size size : new Size[]{new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)}) {
            sizes.addOutputSize(size).addOutputSize(HAL_PIXEL_FORMAT_BLOB, size);
        }
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        // With the sensor at 90 degrees, a 1920x1080 stream must be turned to fill the 1080x1920
        // portrait surface used below.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // One focus region and a 4000x3000 active array give tap-to-focus a sensor area to map a
        // touch into.
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        return characteristics;
    }

    @Before
    public void pageAsksForARecording() {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Camera 0 faces back and camera 1 front; the switching test relies on these ids.
        shadowOf(cameras).addCamera("0", camera(CameraMetadata.LENS_FACING_BACK));
        shadowOf(cameras).addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT));
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        // Needed for the orientation listener that the recording test counts.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every data source reports a 3000 ms duration and no preparation delay, so
                // preview playback can start on the next idle.
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        main = FileChooserTest.startMain();
        BridgeTest.rpc(main, R.id.webView, "video.record", PARAMS);
        // The page's bridge call is answered only when this activity's result comes back, so the
        // request is kept to deliver it later.
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecordVideoActivity.class.getName(), request.intent.getComponent().getClassName());
    }

    private RecordVideoActivity startRecorder(int answer) {
        controller = Robolectric.buildActivity(RecordVideoActivity.class, request.intent).setup();
        RecordVideoActivity recorder = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(recorder).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The shadow application is granted the permissions before the answer is delivered, so any
        // later permission check agrees with it.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            FileChooserTest.grantCameraAndMicrophone();
        }
        recorder.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{answer});
        // One second of looper time lets the recorder add its fragment and run its posted work.
        idle(1000);
        return recorder;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Fragment shown(RecordVideoActivity recorder) {
        // The fragment in the container shows the recorder's state: recording or previewing.
        return recorder.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The system hands the record fragment's texture view its surface.
     */
    private static View previewCamera(RecordVideoActivity recorder) {
        View view = shown(recorder).getView();
        ScalableTextureView texture = view.findViewById(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        // No surface is created for the texture view here, so one is set and its listener called
        // by hand with a portrait size.
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1920);
        // the camera opens and its session starts on the fragment's background thread
        for (int step = 0; step < 2; step++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
        return view;
    }

    private static String videoName(long time) {
        // Mirrors the recorder's file naming, with seconds as the finest unit, so the test can
        // predict a clip's path from a timestamp.
        return new SimpleDateFormat("'VIDEO'_yyyyMMdd_HHmmss", Locale.US).format(new Date(time)) + ".mp4";
    }

    @Test
    public void recordsWithinTheLimitsThenPreviewLoopsAndOkAnswersThePage() throws Exception {
        RecordVideoActivity recorder = startRecorder(PackageManager.PERMISSION_GRANTED);
        assertTrue(shown(recorder) instanceof RecordVideoFragment);
        View view = previewCamera(recorder);
        TextView title = view.findViewById(R.id.tipsTitle);
        assertEquals("Face the camera", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        TextView content = view.findViewById(R.id.tipsContent);
        assertEquals("Read the text", content.getText().toString());
        assertEquals(Color.GREEN, content.getCurrentTextColor());
        assertEquals(View.GONE, view.findViewById(R.id.record_tips).getVisibility());

        ScalableTextureView texture = view.findViewById(R.id.texture);
        assertFalse("preview is cropped to fill the view", texture.getTransform(null).isIdentity());
        // A tap at 300,500 on the preview starts a focus there and shows the focusing view.
        texture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 500, 0));
        assertEquals(View.VISIBLE, view.findViewById(R.id.focusing_view).getVisibility());

        // a stop before the minimum discards the clip
        View record = view.findViewById(R.id.startVideo);
        // The times around the first start bound the file's name; both are covered below in case
        // the click crosses a second.
        long before = System.currentTimeMillis();
        record.performClick();
        long after = System.currentTimeMillis();
        assertEquals(View.VISIBLE, view.findViewById(R.id.video_progress).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.switch_camera).getVisibility());
        // Stopped with no time passed, which is under the 2 s minimum.
        record.performClick();
        assertEquals("录制时间不能少于 2 秒", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.video_progress).getVisibility());
        assertTrue(shown(recorder) instanceof RecordVideoFragment);

        // the recorder writes to one file per fragment, named when the first recording started
        Bitmap frame = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        for (long time : new long[]{before, after}) {
            // The fake retriever returns a frame only for a registered path, so one is added under
            // each possible name for the thumbnail to be made from.
            ShadowMediaMetadataRetriever.addFrame(new File(AppDirectory.getVideoDirectory(), videoName(time)).getPath(), 1, frame);
        }
        // The second recording starts 2000 ms after the first, so the first recording's 5 s timer
        // falls 3000 ms into it; the next steps check that it does not stop the second one.
        idle(2000);
        record.performClick();
        idle(3500); // past the discarded recording's auto-stop
        assertTrue("still recording", shown(recorder) instanceof RecordVideoFragment);
        assertEquals(View.VISIBLE, view.findViewById(R.id.video_progress).getVisibility());
        assertEquals("orientation is followed while recording", 1, sensors.getListeners().size());
        // 3500 + 1800 = 5300 ms after the second start is past its 5 s maximum, so the recorder
        // stops on its own and shows the preview.
        idle(1800); // maxLength 5 s
        PreViewVideoFragment preview = (PreViewVideoFragment) shown(recorder);
        assertTrue("the orientation listener stops with the recorder's view", sensors.getListeners().isEmpty());
        ScalableVideoView player = preview.getView().findViewById(R.id.playView);
        // Runs the prepare callback, with no preparation delay, so playback has started.
        idle(0);
        assertTrue(player.isPlaying());
        // 3000 ms is one whole clip, so still playing after it means playback restarted.
        idle(3000);
        assertTrue("loops", player.isPlaying());
        File[] thumbnails = AppDirectory.getImageDirectory().listFiles();
        // Exactly one thumbnail exists for the kept clip, and it is a JPEG.
        assertEquals(1, thumbnails.length);
        assertTrue(BitmapUtils.isJpegByMimeType(thumbnails[0]));

        // discard: the thumbnail goes and the recorder comes back
        preview.getView().findViewById(R.id.return_img).performClick();
        idle(0);
        // Discarding deletes the thumbnail written for the clip.
        assertEquals(0, AppDirectory.getImageDirectory().listFiles().length);
        assertTrue(shown(recorder) instanceof RecordVideoFragment);

        // The recorder's fragment is new after the discard, so its texture needs a surface again.
        view = previewCamera(recorder);
        assertEquals(1, sensors.getListeners().size());
        view.findViewById(R.id.startVideo).performClick();
        // 5300 ms passes the 5 s maximum, so the preview with its ok button is shown.
        idle(5300);
        shown(recorder).getView().findViewById(R.id.ok_img).performClick();
        assertTrue(recorder.isFinishing());
        Intent result = shadowOf(recorder).getResultIntent();
        String path = result.getStringExtra(RecordVideoActivity.VIDEO_PATH);
        assertTrue(path.endsWith(".mp4"));

        // The recorder's result is handed to MainActivity by hand, which answers the page's
        // pending call.
        shadowOf(main).receiveResult(request.intent, shadowOf(recorder).getResultCode(), result);
        assertEquals(path, BridgeTest.answer(main, R.id.webView).getJSONObject("result").getString("filePath"));
    }

    @Test
    public void aRecreatedRecorderKeepsItsTipsAndPreviewAndDiscardRecordsAgain() {
        startRecorder(PackageManager.PERMISSION_GRANTED);
        // recreate destroys and rebuilds the activity; the tips still showing proves they survive
        // the rebuild.
        RecordVideoActivity recorder = controller.recreate().get();
        View view = previewCamera(recorder);
        assertEquals("Face the camera", ((TextView) view.findViewById(R.id.tipsTitle)).getText().toString());
        view.findViewById(R.id.startVideo).performClick();
        idle(5300);
        assertTrue(shown(recorder) instanceof PreViewVideoFragment);

        // Rebuilt while previewing, the preview fragment comes back and plays again.
        recorder = controller.recreate().get();
        idle(0);
        ScalableVideoView player = shown(recorder).getView().findViewById(R.id.playView);
        assertTrue(player.isPlaying());
        shown(recorder).getView().findViewById(R.id.return_img).performClick();
        idle(0);
        assertTrue(shown(recorder) instanceof RecordVideoFragment);
    }

    @Test
    public void switchesCameraAndCancelCloses() {
        RecordVideoActivity recorder = startRecorder(PackageManager.PERMISSION_GRANTED);
        View view = previewCamera(recorder);
        // The front camera, id 1, is the one opened first.
        assertEquals("1", recorder.getLastCameraId());
        view.findViewById(R.id.switch_camera).performClick();
        assertEquals("0", recorder.getLastCameraId());
        // a second tap while camera 0 is still opening waits only for that open
        long start = System.currentTimeMillis();
        view.findViewById(R.id.switch_camera).performClick();
        // Under one second means the tap waited only for the pending open, not for a long timeout.
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals("1", recorder.getLastCameraId());
        // Cancel finishes the recorder; no result is checked here.
        view.findViewById(R.id.cancel_text).performClick();
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void deniedCameraShowsTheDialogThenThePageGets403() throws Exception {
        RecordVideoActivity recorder = startRecorder(PackageManager.PERMISSION_DENIED);
        FileChooserTest.assertDeniedDialog();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the denied dialog finishes the recorder with RESULT_CANCELED.
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());

        shadowOf(main).receiveResult(request.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        // MainActivity turns the cancelled recording into an error object for the page with code
        // 403.
        JSONObject error = BridgeTest.answer(main, R.id.webView).getJSONObject("error");
        assertEquals("403", error.getString("code"));
        assertEquals("privilege grant failed", error.getString("message"));
    }
}
