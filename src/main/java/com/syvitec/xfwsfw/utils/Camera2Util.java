package com.syvitec.xfwsfw.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Camera2Util {
    private static final String TAG = "Camera2Util";

    /**
     * Chooses the first video size with 4:3 aspect ratio whose width is below 720.
     *
     * @param choices The list of available sizes
     * @return The video size, or the last one if none matches
     */
    public static Size chooseVideoSize(Size[] choices) {
        // 最大分辨率优先，宽 < 720的
        for (Size size : choices) {
            // Exact 4:3 in integer math (1440x1080 matches because 1080 * 4 / 3 = 1440). The first
            // match in the caller's order wins, so largest-first depends on how choices is sorted.
            if (size.getWidth() == size.getHeight() * 4 / 3 &&
                    size.getWidth() < 720) {
                return size;
            }
        }

        // choices must not be empty, or this throws.
        return choices[choices.length - 1];
    }

    /**
     * Chooses the first preview size with 4:3 aspect ratio whose width is at most 1280.
     *
     * @param choices     The list of sizes that the camera supports for the intended output class
     * @return The matching {@code Size}, or the last one if none matches
     */
    public static Size choosePreviewSize(Size[] choices) {

        // First 4:3 size not wider than 1280
        for (Size size : choices) {
            if (size.getWidth() == size.getHeight() * 4 / 3 &&
                    size.getWidth() <= 1280) {
                return size;
            }
        }

        // Fall back to the last one
        return choices[choices.length - 1];
    }

    public static Size chooseBestPreviewSize(Size targetSize, Size[] size) {
        // Arrays.asList is backed by the array, so the sort reorders the caller's array in place.
        List<Size> bigEnough = Arrays.asList(size);
        // Sizes whose height/width ratio is closest to the target come first; equal ratios are
        // ordered by ascending area.
        Collections.sort(bigEnough, new CompareSizesByArea(targetSize));

        float targetRatio = (float)targetSize.getHeight() / (float)targetSize.getWidth();
        Size chosen = bigEnough.get(0);
        for (Size option : bigEnough) {// sort from min to max
            // Takes the closest-ratio size with both sides at least 640 and a ratio within 0.01 of
            // the target. Otherwise it keeps the first sorted size, so it never returns null for a
            // non-empty array.
            if (option.getWidth() >= 640 && option.getHeight() >= 640) {
                float ratio = (float) option.getHeight() / (float) option.getWidth();
                if (Math.abs(ratio - targetRatio) < 0.01f || targetSize == option) {
                    // match
                    chosen = option;
                    break;
                }
            }
        }
        return chosen;
    }

    public static Size chooseBestVideoSize(Size targetSize, Size[] size) {
        List<Size> bigEnough = Arrays.asList(size);
        Collections.sort(bigEnough, new CompareSizesByArea(targetSize));

        float targetRatio = (float)targetSize.getHeight() / (float)targetSize.getWidth();
        Size chosen = null;
        for (Size option : bigEnough) {
            // Needs only one side at most 1000. chosen remembers the first such size as a fallback
            // and stays null if there is none or the array is empty.
            if (option.getWidth() <= 1000 || option.getHeight() <= 1000) {
                if (chosen == null) {
                    chosen = option;
                }

                float ratio = (float) option.getHeight() / (float) option.getWidth();
                if (Math.abs(ratio - targetRatio) < 0.01f || targetSize == option) {
                    chosen = option;
                    break;
                }
            }
        }
        return chosen;
    }


    public static Size chooseBestImageSize(Size targetSize, Size[] size, Size[] previewSizes) {
        Log.i(TAG, "chooseBestImageSize targetSize:" + targetSize + ", ratio:" + (float)targetSize.getHeight() / (float)targetSize.getWidth());
        List<Size> bigEnough = Arrays.asList(size);
        // Reorders the caller's size array, as chooseBestPreviewSize does.
        Collections.sort(bigEnough, new CompareSizesByArea(targetSize));

        String log = "\n";
        for (Size option : bigEnough) {
            log += option + " => " + (float) option.getHeight() / (float) option.getWidth() + "\n";
        }
        Log.i(TAG, "chooseBestImageSize image size:" + log);

        List<Size> preview = Arrays.asList(previewSizes);
        Collections.sort(preview, new CompareSizesByArea(targetSize));

        log = "\n";
        for (Size option : preview) {
            log += option + " => " + (float) option.getHeight() / (float) option.getWidth() + "\n";
        }
        Log.i(TAG, "chooseBestImageSize preview size:" + log);

        Size chosen = bigEnough.get(0);
        for (Size option : bigEnough) {// sort from min to max
            // Both sides must exceed 720. If no size qualifies, chosen stays the first sorted size.
            if (option.getWidth() <= 720 || option.getHeight() <= 720) {
                Log.i(TAG, "chooseBestImageSize ignore size(" + option.getHeight() + "x" + option.getWidth() + "), size not match");
                continue;
            }

            // For a non-empty previewSizes this never returns null, so the first size with both
            // sides over 720 is taken.
            Size bestPreviewSize = Camera2Util.chooseBestPreviewSize(chosen, previewSizes);
            if (bestPreviewSize == null) {
                Log.i(TAG, "chooseBestImageSize ignore size(" + option.getHeight() + "x" + option.getWidth() + "), not match previewSize.");
            } else {
                chosen = option;
                break;
            }
        }

        Log.i(TAG, "choose image size:" + chosen);
        return chosen;
    }

    static class CompareSizesByArea implements Comparator<Size> {
        private final Size mTargetSize;
        CompareSizesByArea(Size targetSize) {
            mTargetSize = targetSize;
        }

        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            if (lhs == rhs) {
                return 0;
            }
            float targetRatio = (float)mTargetSize.getHeight() / (float)mTargetSize.getWidth();
            float lhsRatio = (float) lhs.getHeight() / (float)lhs.getWidth();
            float rhsRatio = (float) rhs.getHeight() / (float)rhs.getWidth();
            if (lhsRatio == rhsRatio) {
                // Same ratio: the smaller area sorts first.
                return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                        (long) rhs.getWidth() * rhs.getHeight());
            } else {
                // 根据宽高比的差值
                // Ratios equally far from the target are ordered by ratio, so the order is total.
                float lhsDistance = Math.abs(lhsRatio - targetRatio);
                float rhsDistance = Math.abs(rhsRatio - targetRatio);
                return lhsDistance != rhsDistance ? Float.compare(lhsDistance, rhsDistance) : Float.compare(lhsRatio, rhsRatio);
            }
        }
    }

    public static void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // No-op when the view has no layout params yet.
        if (params == null) return;
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Fills the display height and scales the width to the content ratio, e.g. 4x3 content on a
     * 1920 px tall display gives 2560x1920. height must not be 0.
     */
    public static void setViewSuitableSize(View view, Activity activity, int width, int height) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        int displayHeight = point.y;

        // 以屏幕高度为准，按内容宽高比计算宽度
        setViewSize(view, width * displayHeight / height, displayHeight);
    }

    public static boolean shouldShowRequestPermissionRationale(Fragment context, String[] permissions) {
        for (String permission : permissions) {
        }
        // Always false; the loop does nothing.
        return false;
    }

    public static boolean hasPermissionsGranted(Activity context, String[] permissions) {
        // On API 23 and later an empty permissions array counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } else {
            // 适用低版本安卓
            // 检测是否授权
            try {
                // Below API 23 only camera 0 is probed, whatever permissions are listed. It also
                // fails when the camera is held elsewhere, so false may mean busy rather than
                // denied.
                Camera camera = Camera.open(0);
                camera.release();
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Maps a Surface rotation constant to degrees and adds the sensor angle. cameraFace is the
     * camera's LENS_FACING value. The front camera uses the opposite rotation, e.g. sensor 270 with
     * ROTATION_90 gives (270 + 270) % 360 = 180. An unknown rotation counts as 0.
     */
    public static int getOrientation(int sensorOrientation, int deviceOrientation, int cameraFace) {
        SparseIntArray ORIENTATIONS = new SparseIntArray();
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);

        SparseIntArray ORIENTATIONS_FRONT = new SparseIntArray();
        ORIENTATIONS_FRONT.append(Surface.ROTATION_0, 0);
        ORIENTATIONS_FRONT.append(Surface.ROTATION_90, 270);
        ORIENTATIONS_FRONT.append(Surface.ROTATION_180, 180);
        ORIENTATIONS_FRONT.append(Surface.ROTATION_270, 90);
        if (cameraFace == CameraMetadata.LENS_FACING_FRONT) {
            return (ORIENTATIONS_FRONT.get(deviceOrientation, 0) + sensorOrientation) % 360;
        } else {
            return (ORIENTATIONS.get(deviceOrientation, 0) + sensorOrientation) % 360;
        }
    }
}
