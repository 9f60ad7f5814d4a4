/*
 * Shows a captured photo and lets the user keep or discard it, reporting the choice to the hosting
 * activity. newInstance puts the path and bitmap straight into fields, not into the fragment
 * arguments. onAttach binds the host as the listener, and initViews, run from onViewCreated, shows
 * the bitmap and wires the two buttons. Return deletes the photo file and asks the host for the
 * record view, while OK hands the path back to the host.
 */
package com.syvitec.xfwsfw.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvitec.xfwsfw.R;
import com.syvitec.xfwsfw.browser.FileUtils;
import com.syvitec.xfwsfw.ui.GzbBaseFragment;
import com.syvitec.xfwsfw.ui.IOnFragmentInteractionBaseListener;

public class PreViewImageFragment extends GzbBaseFragment {

    private static final String TAG = "PreViewImageFragment";

    private ImageView playView;
    private ImageView mReturnImg;
    private ImageView mOkImg;
    private String imagePath;
    private Bitmap mBitmap;

    public static final String DATA = "URL";

    private IPlayImageFragmentInteractionListener mListener;

    public PreViewImageFragment() {
    }

    public static PreViewImageFragment newInstance(String data, Bitmap bitmap) {
        PreViewImageFragment previewImg = new PreViewImageFragment();
        // Both values are kept only in these fields, so whatever the caller passes is what
        // initViews and the click handlers later read.
        previewImg.imagePath = data;
        previewImg.mBitmap = bitmap;

        return previewImg;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails here, at attach
        // time, rather than later at a button click.
        if (context instanceof IPlayImageFragmentInteractionListener) {
            mListener = (IPlayImageFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IPlayImageFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host is told before the reference is cleared; after this the click handlers see null
        // and do nothing.
        mListener.onDetachFragment(this);
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_play_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "on view created");
        initViews();
    }

    protected void initViews() {
        playView = getViewById(getView(), R.id.playView);
        mReturnImg = getViewById(getView(), R.id.return_img);
        mOkImg = getViewById(getView(), R.id.ok_img);

        if (mBitmap != null) {
            // A landscape bitmap, for example 1920x1080, gets CENTER_INSIDE so the whole frame
            // fits the view; a portrait one keeps the scale type set in the layout.
            if (mBitmap.getWidth() > mBitmap.getHeight()) {
                playView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            playView.setImageBitmap(mBitmap);
        }

        mReturnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imagePath != null) {
                    // Discarding removes the photo from disk before going back, so a rejected shot
                    // leaves no file behind.
                    FileUtils.deleteFile(imagePath);
                }
                if (mListener != null) {
                    mListener.onShowRecordView();
                }
            }
        });
        mOkImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no path there is nothing to return, so OK is then ignored rather than
                // sending null to the host.
                if (mListener != null && imagePath != null) {
                    mListener.onReturnImage(imagePath);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public interface IPlayImageFragmentInteractionListener extends IOnFragmentInteractionBaseListener {
        void onShowRecordView();
        void onReturnImage(String imagePath);
    }
}
