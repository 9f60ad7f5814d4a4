/*
 * Helpers for image files and in-memory bitmaps: time-stamped file names, EXIF rotation and
 * bounds, downsampled upright decoding, scaling, saving and image-type checks. decodeBitmap chains
 * getOptions for a bounds-only read, a sample-size choice, a full decode, and rotateBitmap with
 * the angle from getOrientationRotate, then recycles the unrotated copy. The type checks go
 * through getImageMimeType, which reads headers only, while isGif looks just at the file
 * extension. All methods are static and keep no state between calls.
 */
package com.syvitec.xfwsfw.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BitmapUtils {
    private static String TAG = "BitmapUtils";

    private static Bitmap sDefaultImage;

    /**
     * Get the name of photo file.
     * @return string of photo file name, "'PHOTO'_yyyyMMdd_HHmmss'.jpg'".
     */
    public static String getPhotoFileName() {
        return getBitmapFileName("PHOTO", "jpg");
    }

    /**
     * Get the name of modified photo file.
     * @return string of photo file name, "'EDIT'_yyyyMMdd_HHmmss'.png'".
     */
    public static String getEditPhotoFileName() {
        return getBitmapFileName("EDIT", "png");
    }

    /**
     * Get the name of bitmap file.
     * @param prefix the prefix of bitmap file name.
     * @return string of photo file name.
     */
    private static String getBitmapFileName(String prefix, String format) {
        // Prefix and format are quoted so SimpleDateFormat copies them literally and fills in only
        // the date and time fields; a null prefix becomes "bitmap" and an empty format "jpg".
        String fileName = String.format("'%s'_yyyyMMdd_HHmmss'.%s'",
                prefix == null ? "bitmap" : prefix,
                TextUtils.isEmpty(format) ? "jpg" : format);
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(fileName, Locale.US);
        return dateFormat.format(date);
    }

    /**
     * Get the option according to file name.
     * @param filePath local file path
     * @param maxsize width or height(the biggest size)
     * @return Bitmap.Options
     */
    public static BitmapFactory.Options getBitmapOptions(String filePath, int maxsize) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true
        bitmapOptions.inJustDecodeBounds = true;
        bitmapOptions.inSampleSize = 1;
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels, which is all the sample-size choice needs.
        BitmapFactory.decodeFile(filePath, bitmapOptions);
        // Files under 150 KB decode at full size whatever their dimensions; larger ones shrink
        // only when their longest side exceeds maxsize.
        if (new File(filePath).length() < 150 * 1024) {
            bitmapOptions.inSampleSize = 1;
        } else {
            // Integer division gives the factor, e.g. a 4000 px longest side with maxsize 1280
            // gives 3.
            int bigOne = bitmapOptions.outWidth > bitmapOptions.outHeight ?
                    bitmapOptions.outWidth : bitmapOptions.outHeight;
            //如果是两个都是比较大的时候
            if (bigOne > maxsize) {
                // 成比例自动计算 如果未满150 就不变
                bitmapOptions.inSampleSize = bigOne / maxsize;

            }
        }
        // Turning bounds mode off makes the same options object ready for the caller's real
        // decode.
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inInputShareable = true;
        bitmapOptions.inPurgeable = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return bitmapOptions;
    }

    /**
     * Returns the clockwise angle 90, 180 or 270 from the EXIF orientation tag; any other value, a
     * missing tag, an IOException or an empty path gives 0.
     */
    public static int getOrientationRotate(String imgFilePath) {
        if (TextUtils.isEmpty(imgFilePath)) {
            return 0;
        }
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(imgFilePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Get bitmap raw options.
     * @param file bitmap file
     * @return options of raw bitmap.
     */
    public static BitmapFactory.Options getOptions(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            // Only the header is decoded; if the path can't be resolved or decoding throws, the
            // error is logged and the options come back as they are.
            BitmapFactory.decodeFile(file.getCanonicalPath(), options);
        } catch (Exception e) {
            Log.e(TAG, "CAN NOT get bitmap options", e);
        }
        return options;
    }

    /**
     * Returns the same instance when angle is 0 or bm is null, otherwise a new bitmap rotated
     * about its centre; the source is left for the caller to recycle, and decodeBitmap relies on
     * this identity check.
     */
    public static Bitmap rotateBitmap(Bitmap bm, int angle) {
        Bitmap result = bm;
        if (angle != 0 && bm != null) {
            Matrix m = new Matrix();
            m.setRotate(angle, bm.getWidth() / 2, bm.getHeight() / 2);
            result = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        }
        return result;
    }

    /**
     * 解码Bitmap
     *
     * @param imgFilePath 图片的绝对路径
     * @param width       图片的指定宽度
     * @param height      图片的指定高度
     * @return width * height 大小的bitmap
     */
    public static Bitmap decodeBitmap(String imgFilePath, int width, int height) {

        File file = new File(imgFilePath);
        if (!file.exists()) {
            return null;
        }

        // Non-positive targets fall back to 300 px, which also keeps the divisions below from
        // dividing by zero.
        if (width <= 0) {
            width = 300;
        }
        if (height <= 0) {
            height = 300;
        }

        BitmapFactory.Options options = BitmapUtils.getOptions(file);
        int ws = options.outWidth / width;
        int hs = options.outHeight / height;
        int s = ws > hs ? ws : hs;
        // s is the larger shrink ratio. Above 8 it is rounded up to a multiple of 8, e.g. s = 10
        // gives (10 + 7) / 8 * 8 = 16; otherwise it goes to the next power of two, e.g. s = 5
        // gives 8, and s = 0 or 1 stays 1.
        if (s > 8) {
            s = s + 7;
            options.inSampleSize = s / 8 * 8;
        } else {
            options.inSampleSize = 1;
            while (options.inSampleSize < s)
                options.inSampleSize <<= 1;
        }
        options.inJustDecodeBounds = false;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(imgFilePath, options);
            Bitmap result = rotateBitmap(bitmap, getOrientationRotate(imgFilePath));
            // If decoding fails, bitmap and result are both null, so nothing is recycled and null
            // is returned; after a rotation only the unrotated copy is freed.
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 重新计算大小，作用展示
     */
    public static Bitmap resizeBitmap(Bitmap source, int maxWidth, int maxHeight) {
        if (source == null) {
            return null;
        }
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        // Bitmaps smaller than both limits come back unchanged, so nothing is ever enlarged.
        if (srcWidth < maxWidth && srcHeight < maxHeight) {
            return source;
        } else if (maxWidth > 0 && maxHeight > 0) {
            float scalex = (float) maxWidth / srcWidth;
            float scaley = (float) maxHeight / srcHeight;
            Bitmap retval = null;
            try {
                Matrix matrix = new Matrix();
                // The smaller factor scales both axes and keeps the aspect ratio, e.g. 2000x1000
                // into 1000x1000 gives scalex 0.5 and scaley 1.0, so 0.5 and a 1000x500 result.
                if (scalex < scaley) {
                    matrix.postScale(scalex, scalex);
                } else {
                    matrix.postScale(scaley, scaley);
                }
                retval = Bitmap.createBitmap(source, 0, 0, srcWidth, srcHeight, matrix,
                        false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null here means createBitmap threw; a non-positive limit skips scaling and returns
            // the source below.
            return retval;
        }
        return source;
    }

    /**
     * Save bitmap to local file path, usually it's photo.
     *
     * @param bitmap   bitmap to save.
     * @param quality   image quality (0 ~ 100) when saving 'JPEG' image.
     * @param format    image format.
     * @param dirPath   the directory path of file.
     * @param fileName  the name of file.
     * @return The target file.
     */
    public static File saveBitmapToFile(Bitmap bitmap,
                                        int quality,
                                        Bitmap.CompressFormat format,
                                        String dirPath,
                                        String fileName) {
        File pic = null;
        FileOutputStream fos = null;
        // Bad arguments return null before any file or folder is touched.
        if (bitmap == null || TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(fileName)) {
            Log.e(TAG, "THE ARGS ARE WRONG.");
            return null;
        }
        try {
            File dirFile = new File(dirPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            pic = new File(dirFile, fileName);
            // An existing file with the same name is reused and overwritten by the stream below.
            if (!pic.exists()) {
                pic.createNewFile();
            }
            // 这里必须进行强制读和写的赋权
            pic.setReadable(true);
            pic.setWritable(true);
            fos = new FileOutputStream(pic);

            // Failures in this try are only logged, so once pic is assigned it is returned whether
            // or not the bitmap was written.
            bitmap.compress(format, quality, fos);
        } catch (Throwable t) {
            Log.e(TAG, "# saveSmallBmp : ", t);
        } finally {
            // Flush and close each catch their own errors, so a failing flush still lets close
            // run.
            if (fos != null) {
                try {
                    fos.flush();
                } catch (Throwable e) {
                }
                try {
                    fos.close();
                } catch (Throwable e) {
                }
            }
        }
        return pic;
    }

    public static String getImageMimeType(File imageFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String mimeType = null;
        try {
            // A header-only decode sets outMimeType; a file that isn't a decodable image leaves it
            // null, and an exception is logged and also gives null.
            BitmapFactory.decodeFile(imageFile.getCanonicalPath(), options);
            mimeType = options.outMimeType;
        } catch (Exception e) {
            Log.e(TAG, "can not getImageMimeType", e);
        }
        return mimeType;
    }

    public static boolean isSpecificImageMimeType(File imageFile, String[] mimeTypes) {
        if (mimeTypes == null || mimeTypes.length <= 0) {
            return false;
        }
        String mimeType = getImageMimeType(imageFile);
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }
        for (String m : mimeTypes) {
            // Case-insensitive prefix test; the first matching entry returns true.
            if (mimeType.toLowerCase().startsWith(m.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGifByMimeType(String filePath) {
        return isGifByMimeType(new File(filePath));
    }

    public static boolean isGifByMimeType(File imageFile) {
        // Checks the decoded content type, unlike isGif below, which trusts only the file name.
        return isSpecificImageMimeType(imageFile, new String[]{"image/gif"});
    }

    public static boolean isJpegByMimeType(String filePath) {
        return isJpegByMimeType(new File(filePath));
    }

    public static boolean isJpegByMimeType(File imageFile) {
        return isSpecificImageMimeType(imageFile, new String[]{"image/jpeg", "image/jpg"});
    }

    public static boolean isPngByMimeType(String filePath) {
        return isPngByMimeType(new File(filePath));
    }

    public static boolean isPngByMimeType(File imageFile) {
        return isSpecificImageMimeType(imageFile, new String[]{"image/png"});
    }

    public static boolean isBmpByMimeType(File imageFile) {
        return isSpecificImageMimeType(imageFile, new String[]{"image/bmp"});
    }

    /**
     * 判断一个文件名是不是以.gif来结尾的
     * @param filePath string of file path or file name.
     * @return true if the file is gif file, otherwise false.
     */
    public static boolean isGif(String filePath) {
        return (!TextUtils.isEmpty(filePath) && filePath.toLowerCase(Locale.ENGLISH).endsWith(".gif"));
    }

    /**
     * 计算图片占内存大小
     */
    public static int getBitmapSize(Bitmap bitmap) {
        // From KitKat the full allocated buffer is counted, which can exceed the pixel bytes of a
        // reused bitmap; older versions use byteCount or row bytes times height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public static String getEditPhotoFolderName() {
        // Same text as the prefix getEditPhotoFileName puts in its file names.
        return "EDIT";
    }


}
