/*
 * Robolectric tests of the image, camera, device and folder helpers, run in native graphics mode
 * so that bitmaps are really encoded and decoded. Each test writes its image files into the app's
 * cache folder through save, then checks what BitmapUtils reads back: names, bounds, sample sizes,
 * EXIF rotation, resizing and MIME types. Camera2Util is given fixed size lists and rotations.
 * OSUtils is driven by ShadowBuild's manufacturer and model. AppDirectory keeps its root as state
 * across calls, so the last test puts it back the way it found it.
 */
package com.syvitec.xfwsfw.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraMetadata;
import android.media.ExifInterface;
import android.util.Size;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The image and device helpers that the app rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
    /**
     * Every file that the tests save lands in this folder.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /**
     * Writes a width-by-height bitmap through BitmapUtils and returns the file. With noise off,
     * every pixel is plain blue and compresses well. With noise on, each pixel gets a random
     * colour, forced opaque by the 0xFF000000 mask. The fixed seed 1 gives the same pixels on
     * every run, so the large file size the first test depends on stays stable. PNG ignores the
     * quality value of 90.
     */
    private File save(int width, int height, Bitmap.CompressFormat format, String name, boolean noise) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        if (noise) {
            Random random = new Random(1);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    bitmap.setPixel(x, y, 0xFF000000 | random.nextInt());
                }
            }
        }
        return BitmapUtils.saveBitmapToFile(bitmap, 90, format, dir.getPath(), name);
    }

    @Test
    public void bitmapNamesBoundsAndSampleSizes() {
        // Both names use an eight-digit date and a six-digit time. Photos end in .jpg and edits
        // end in .png.
        assertTrue(BitmapUtils.getPhotoFileName().matches("PHOTO_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(BitmapUtils.getEditPhotoFileName().matches("EDIT_\\d{8}_\\d{6}\\.png"));

        File small = save(600, 500, Bitmap.CompressFormat.PNG, "small.png", false);
        // The options come back with the bounds filled in and with inJustDecodeBounds turned off
        // again, ready for a real decode. A plain small PNG gets sample size 1.
        BitmapFactory.Options options = BitmapUtils.getBitmapOptions(small.getPath(), 200);
        assertEquals(600, options.outWidth);
        assertEquals(1, options.inSampleSize);
        assertFalse(options.inJustDecodeBounds);
        File large = save(600, 500, Bitmap.CompressFormat.PNG, "large.png", true);
        // This checks the premise of the next lines: the noisy PNG is large enough for sampling to
        // apply. It gets sample size 3 with 200 and 1 with 800.
        assertTrue(large.length() > 150 * 1024);
        assertEquals(3, BitmapUtils.getBitmapOptions(large.getPath(), 200).inSampleSize);
        assertEquals(1, BitmapUtils.getBitmapOptions(large.getPath(), 800).inSampleSize);

        // The File overload also reads only the bounds: the height is 500.
        assertEquals(500, BitmapUtils.getOptions(large).outHeight);
    }

    @Test
    public void decodeSamplesAndTurnsByExifAndResizeKeepsTheRatio() throws Exception {
        File photo = save(2000, 1500, Bitmap.CompressFormat.JPEG, "photo.jpg", false);
        // A JPEG without an orientation tag counts as no rotation. Writing ROTATE_90 into the EXIF
        // then makes the same file read as 90.
        assertEquals(0, BitmapUtils.getOrientationRotate(photo.getPath()));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, BitmapUtils.getOrientationRotate(photo.getPath()));
        // An empty path gives 0 rather than an exception.
        assertEquals(0, BitmapUtils.getOrientationRotate(""));

        // 2000 / 300 gives 6, taken up to the power of two 8, then turned a quarter
        Bitmap decoded = BitmapUtils.decodeBitmap(photo.getPath(), 300, 300);
        // 2000 / 8 is 250 and 1500 / 8 is 187.5, which the decoder rounds up to 188. The quarter
        // turn then swaps them, giving a width of 188 and a height of 250.
        assertEquals(188, decoded.getWidth());
        assertEquals(250, decoded.getHeight());
        // A missing file gives null.
        assertNull(BitmapUtils.decodeBitmap(new File(dir, "none.jpg").getPath(), 300, 300));

        Bitmap wide = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        // The scale is the smaller of 500/2000 and 500/1000, which is 0.25, so the result is 500
        // by 250 with the ratio kept.
        Bitmap resized = BitmapUtils.resizeBitmap(wide, 500, 500);
        assertEquals(500, resized.getWidth());
        assertEquals(250, resized.getHeight());
        // A bitmap that already fits is returned as the same object. So is one with a zero target
        // side, and so is one turned by 0 degrees.
        assertSame(resized, BitmapUtils.resizeBitmap(resized, 501, 251));
        assertSame(wide, BitmapUtils.resizeBitmap(wide, 0, 500));
        assertSame(wide, BitmapUtils.rotateBitmap(wide, 0));
    }

    @Test
    public void saveAndTypeChecks() {
        // A null bitmap gives null and writes nothing.
        assertNull(BitmapUtils.saveBitmapToFile(null, 90, Bitmap.CompressFormat.PNG, dir.getPath(), "x.png"));
        // The missing "sub" folder is made, and the file sits at folder plus name.
        File png = BitmapUtils.saveBitmapToFile(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 90,
                Bitmap.CompressFormat.PNG, new File(dir, "sub").getPath(), "picture.png");
        assertEquals(new File(dir, "sub/picture.png"), png);
        assertTrue(BitmapUtils.isPngByMimeType(png));
        assertFalse(BitmapUtils.isJpegByMimeType(png));
        // This name has no extension, yet it reads as JPEG, so the type checks go by the file's
        // content. They take a path string as well as a File.
        File jpeg = save(10, 10, Bitmap.CompressFormat.JPEG, "picture", false);
        assertTrue(BitmapUtils.isJpegByMimeType(jpeg.getPath()));
        assertFalse(BitmapUtils.isGifByMimeType(jpeg));
        // An empty prefix list matches nothing. "IMAGE/" matches despite its case.
        assertFalse(BitmapUtils.isSpecificImageMimeType(jpeg, new String[0]));
        assertTrue(BitmapUtils.isSpecificImageMimeType(jpeg, new String[]{"IMAGE/"}));
        // A missing file has no MIME type.
        assertNull(BitmapUtils.getImageMimeType(new File(dir, "none.png")));
        // isGif looks only at the extension and ignores its case.
        assertTrue(BitmapUtils.isGif("/a/B.GIF"));
        assertFalse(BitmapUtils.isGif("/a/b.png"));
    }

    @Test
    public void cameraSizeChoiceAndOrientation() {
        Size[] video = {new Size(1920, 1080), new Size(960, 720), new Size(640, 480), new Size(352, 288)};
        // From one list, the video choice is 640x480 and the preview choice is 960x720. The list
        // without either of those gives 352x288.
        assertEquals(new Size(640, 480), Camera2Util.chooseVideoSize(video));
        assertEquals(new Size(960, 720), Camera2Util.choosePreviewSize(video));
        assertEquals(new Size(352, 288), Camera2Util.chooseVideoSize(new Size[]{new Size(1920, 1080), new Size(352, 288)}));

        // closest ratio first, and of those the smaller area; at least 640 on both sides
        Size[] preview = {new Size(1920, 1080), new Size(1280, 720), new Size(800, 600), new Size(640, 360)};
        // 1920x1080, 1280x720 and 640x360 all share the target's 16:9 ratio, and 1280x720 is
        // chosen. For a 4:3 target, 800x600 is the only size of that ratio.
        assertEquals(new Size(1280, 720), Camera2Util.chooseBestPreviewSize(new Size(1920, 1080), preview.clone()));
        assertEquals(new Size(800, 600), Camera2Util.chooseBestPreviewSize(new Size(4000, 3000), preview.clone()));
        // For video, the same 16:9 target gives the smallest size of that ratio, 640x360.
        assertEquals(new Size(640, 360), Camera2Util.chooseBestVideoSize(new Size(1920, 1080), preview.clone()));
        // A list with no fitting size, here a lone 4000x3000, gives null.
        assertNull(Camera2Util.chooseBestVideoSize(new Size(1920, 1080), new Size[]{new Size(4000, 3000)}));
        // ratios 0.5 and 1.0 are equally far from 0.75: the choice must not hang on the order given
        assertEquals(new Size(200, 100), Camera2Util.chooseBestVideoSize(new Size(400, 300), new Size[]{new Size(200, 100), new Size(100, 100)}));
        // The tie goes to 200x100 in both orders, even though it has twice the area of 100x100.
        assertEquals(new Size(200, 100), Camera2Util.chooseBestVideoSize(new Size(400, 300), new Size[]{new Size(100, 100), new Size(200, 100)}));
        // For images, the largest 16:9 size is chosen, 1920x1080.
        assertEquals(new Size(1920, 1080), Camera2Util.chooseBestImageSize(new Size(1920, 1080), preview.clone(), preview.clone()));

        int back = CameraMetadata.LENS_FACING_BACK;
        int front = CameraMetadata.LENS_FACING_FRONT;
        // These results fit the sensor angle minus the display angle for the front lens (90 - 90 =
        // 0), and plus it for the back lens (90 + 90 = 180).
        assertEquals(90, Camera2Util.getOrientation(90, Surface.ROTATION_0, front));
        assertEquals(0, Camera2Util.getOrientation(90, Surface.ROTATION_90, front));
        assertEquals(180, Camera2Util.getOrientation(90, Surface.ROTATION_90, back));
        // 7 is not a Surface rotation, and the result equals the sensor's 270 alone.
        assertEquals(270, Camera2Util.getOrientation(270, 7, back));
    }

    @Test
    public void deviceModelChecks() {
        ShadowBuild.setManufacturer("HUAWEI");
        // isOs compares against the manufacturer set through ShadowBuild.
        assertTrue(OSUtils.isOs(OSUtils.HUAWEI));
        assertFalse(OSUtils.isOs(OSUtils.XIAOMI));

        // Each model sets only its own flag. The lower-case copy and the empty string set none, so
        // the model match is case-sensitive.
        String[][] models = {
                // model, mate30, p20, p30, r15
                {"LIO-AL00", "1", "0", "0", "0"},
                {"EML-AL00", "0", "1", "0", "0"},
                {"ELE-AL00", "0", "0", "1", "0"},
                {"PAAM00", "0", "0", "0", "1"},
                {"lio-al00", "0", "0", "0", "0"},
                {"", "0", "0", "0", "0"},
        };
        for (String[] model : models) {
            ShadowBuild.setModel(model[0]);
            assertEquals(model[0], model[1].equals("1"), OSUtils.isMate30());
            assertEquals(model[0], model[2].equals("1"), OSUtils.isP20());
            assertEquals(model[0], model[3].equals("1"), OSUtils.isP30());
            assertEquals(model[0], model[4].equals("1"), OSUtils.isOppoR15());
            // A curved display goes with the Mate30 model alone. The water-drop check covers
            // Mate30, P20 and R15, but not P30.
            assertEquals(model[0], OSUtils.isMate30(), OSUtils.isCurvedDisplay());
            assertEquals(model[0], OSUtils.isMate30() || OSUtils.isP20() || OSUtils.isOppoR15(), OSUtils.isWaterDropDisplay());
        }
    }

    @Test
    public void foldersAreMadeUnderTheRoot() {
        String root = AppDirectory.getExternalDirectory();
        // Asking for the video folder creates it under the root.
        File video = AppDirectory.getVideoDirectory();
        assertTrue(video.isDirectory());
        assertEquals(new File(root, "video"), video);
        assertEquals(new File(root, ".imageCache"), AppDirectory.getImageCacheDirectory());

        // A null root falls back to the default ending in "/XFWSFW/". The saved root is then put
        // back, so later tests see the same folders.
        AppDirectory.setExternalDirectory(null);
        assertTrue(AppDirectory.getExternalDirectory().endsWith("/XFWSFW/"));
        AppDirectory.setExternalDirectory(root);
    }
}
