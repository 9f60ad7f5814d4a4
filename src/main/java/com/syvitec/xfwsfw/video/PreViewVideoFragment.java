/*
 * Plays a just-recorded video in a loop and lets the user keep or discard it, reporting to the
 * hosting activity. newInstance derives a JPEG thumbnail path in the image directory from the
 * video's name and stores both paths as arguments. onViewCreated sets the player's source, starts
 * asynchronous preparation whose callback records the duration and starts playback, then grabs a
 * frame and writes it as the thumbnail. mPlayPosition and mDuration carry state between onPause,
 * onResume and the OK handler. OK returns the paths, the length in whole seconds and the thumbnail
 * size, while return deletes both files.
 */
package com.syvitec.xfwsfw.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvitec.xfwsfw.R;
import com.syvitec.xfwsfw.browser.FileUtils;
import com.syvitec.xfwsfw.ui.GzbBaseFragment;
import com.syvitec.xfwsfw.ui.IOnFragmentInteractionBaseListener;
import com.syvitec.xfwsfw.utils.AppDirectory;
import com.syvitec.xfwsfw.video.scalablevideoview.ScalableVideoView;

import java.io.File;
import java.io.FileOutputStream;

public class PreViewVideoFragment extends GzbBaseFragment {
    private static final String TAG = "PreViewVideoFragment";

    private ScalableVideoView playView;
    private ImageView mReturnImg;
    private ImageView mOkImg;
    private String videoPath;
    private String thumbnailPath;
    /**
     * Stays -1 until the first onPause; onResume treats any value of 0 or less as no saved
     * position.
     */
    private long mPlayPosition = -1;
    /**
     * Milliseconds, set when the player is prepared; -1 until then.
     */
    private long mDuration = -1;
    private int mThumbnailWidth;
    private int mThumbnailHeight;

    public static final String DATA = "URL";
    private static final String THUMBNAIL = "THUMBNAIL";

    private IPlayVideoFragmentInteractionListener mListener;

    public PreViewVideoFragment() {
    }

    public static PreViewVideoFragment newInstance(String data) {
        PreViewVideoFragment preViewVideo = new PreViewVideoFragment();
        File videoFile = new File(data);
        // Every "mp4" in the name is replaced, so "clip.mp4" becomes "clip.jpg" and "mp4_1.mp4"
        // becomes "jpg_1.jpg"; the file is placed in the image directory, not beside the video.
        String fileName = videoFile.getName().replace("mp4", "jpg");
        File destFile = new File(AppDirectory.getImageDirectory(), fileName);
        // Both paths go in the arguments, which onCreate reads, so a fragment re-created by the
        // system keeps them.
        Bundle args = new Bundle();
        args.putString(DATA, data);
        args.putString(THUMBNAIL, destFile.getAbsolutePath());
        preViewVideo.setArguments(args);

        return preViewVideo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so the fragment must be built through
        // newInstance.
        videoPath = getArguments().getString(DATA);
        thumbnailPath = getArguments().getString(THUMBNAIL);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IPlayVideoFragmentInteractionListener) {
            mListener = (IPlayVideoFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IPlayVideoFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener.onDetachFragment(this);
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_play_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "on view created");
        initViews();
        setListeners();

        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) {
            pauseVideo();
        }

        try {
            // Any failure while extracting or writing the frame, including a null frame from a bad
            // file, is caught and printed, leaving the thumbnail size at 0 and possibly no
            // thumbnail file.
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(videoPath);
            Bitmap bitmap = media.getFrameAtTime();
            media.release();
            mThumbnailWidth = bitmap.getWidth();
            mThumbnailHeight = bitmap.getHeight();

            FileOutputStream fos = new FileOutputStream(thumbnailPath);
            // JPEG at quality 90 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initViews() {
        playView = getViewById(getView(), R.id.playView);
        mReturnImg = getViewById(getView(), R.id.return_img);
        mOkImg = getViewById(getView(), R.id.ok_img);

        try {
            // A failing source is swallowed here, and preparation below is likewise wrapped, so a
            // bad video simply does not play.
            playView.setDataSource(videoPath);
        } catch (Exception e) {
        }
    }

    protected void setListeners() {
        playView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Seeking back to 1 ms and starting again on completion makes the preview loop.
                playView.seekTo(1);
                startVideo();
            }
        });
        try {
            playView.prepare(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Stored in milliseconds; play then starts the video because nothing is
                    // playing yet.
                    mDuration = mediaPlayer.getDuration();
                    play();
                }
            });
        } catch (Exception e) {
        }
        mReturnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.deleteFile(videoPath);
                FileUtils.deleteFile(thumbnailPath);
                if (mListener != null) {
                    mListener.onShowRecordView();
                }
            }
        });
        mOkImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Milliseconds are truncated to whole seconds with a floor of 1: 12500 gives
                    // 12, 850 gives 0 and so 1, and -1 before preparation also gives 0 and so 1.
                    mListener.onReturnVideo(videoPath, thumbnailPath, (int) (mDuration / 1000) == 0 ? 1
                            : (int) (mDuration / 1000), mThumbnailWidth, mThumbnailHeight);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back after a pause at a saved position keeps the video paused there instead of
        // resuming playback.
        if (mPlayPosition > 0) {
            pauseVideo();
        }
        // Seeks to 1 ms when there is no saved position, as on the first resume with -1, or when
        // it is at or past the end; otherwise to the saved position, for example 4000 of 9000.
        playView.seekTo((int) (mPlayPosition <= 0 || mPlayPosition >= mDuration ? 1 : mPlayPosition));
    }

    @Override
    public void onPause() {
        super.onPause();
        playView.pause();
        // Read after pausing so onResume can return to this point.
        mPlayPosition = playView.getCurrentPosition();
        pauseVideo();
    }

    private void pauseVideo() {
        playView.pause();
    }

    private void startVideo() {
        playView.start();
    }

    /**
     * Toggles playback; a video sitting exactly at its end is rewound to 0 first so start plays it
     * again.
     */
    private void play() {
        if (playView.isPlaying()) {
            pauseVideo();
        } else {
            if (playView.getCurrentPosition() == playView.getDuration()) {
                playView.seekTo(0);
            }

            startVideo();
        }
    }

    public interface IPlayVideoFragmentInteractionListener extends IOnFragmentInteractionBaseListener {
        void onShowRecordView();
        void onReturnVideo(String filePath, String thumbnailPath, int duration, int thumbnailWidth, int thumbnailHeight);
    }
}
