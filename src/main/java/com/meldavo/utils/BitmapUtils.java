/*
 * Decodes, downsamples, scales and EXIF-rotates bitmaps. A gallery image on a content URI is read
 * three times: a bounds-only pass to choose a sample size, a pixel decode, and a read for the
 * orientation tag. The rotated copy then replaces the decoded bitmap. File decoding uses the same
 * two-pass pattern with a simpler ratio, and two resize helpers scale an existing bitmap so its
 * longer side matches a target.
 */
package com.meldavo.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class with helper methods for bitmaps.
 */
public class BitmapUtils {

  /**
   * Returns null when the URI from data.getData() cannot be read.
   */
  public static Bitmap getBitmapFromGalleryData(Intent data, Context context,
                                                int reqWidth, int reqHeight) {
    try {
      return handleScalingRotationBitmap(context, data.getData(), reqWidth, reqHeight);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static Bitmap getImageProfileBitmapFromFilePath(String filePath, int reqWidth, int reqHeight) {
    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filePath, options);

    // Raw height and width of image
    final int width = options.outWidth;
    final int height = options.outHeight;
    // Integer division picks the smaller whole ratio. For 4000x3000 with 1000x1000 requested this
    // gives min(4,3)=3, so the decoder keeps about every third pixel on each axis.
    int inSampleSize = Math.min(width / reqWidth, height / reqHeight);
    options.inJustDecodeBounds = false;
    options.inSampleSize = inSampleSize;
    options.inPurgeable = true;

    return BitmapFactory.decodeFile(filePath, options);
  }

  /**
   * Scales so the longer side equals newSize while the shorter side keeps the aspect ratio,
   * truncated. For example, 400x300 with 200 gives 200x150, and a square bitmap becomes newSize by
   * newSize.
   */
  public static Bitmap resizeImage(Bitmap bitmap, int newSize) {
    int originalWidth = bitmap.getWidth();
    int originalHeight = bitmap.getHeight();

    int newWidth = -1;
    int newHeight = -1;

    float multFactor = -1.0F;
    if (originalHeight > originalWidth) {
      newHeight = newSize;
      multFactor = (float) originalWidth / (float) originalHeight;
      newWidth = (int) (newHeight * multFactor);
    } else if (originalWidth > originalHeight) {
      newWidth = newSize;
      multFactor = (float) originalHeight / (float) originalWidth;
      newHeight = (int) (newWidth * multFactor);
    } else if (originalHeight == originalWidth) {
      newHeight = newSize;
      newWidth = newSize;
    }

    return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
  }

  public static Bitmap handleScalingRotationBitmap(Context context, Uri selectedImage,
                                                          int requiredWidth, int requiredHeight)
      throws IOException {

    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
    BitmapFactory.decodeStream(imageStream, null, options);
    imageStream.close();

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    // The bounds pass consumed the first stream, so a fresh one is opened for the real decode.
    imageStream = context.getContentResolver().openInputStream(selectedImage);
    Bitmap img = BitmapFactory.decodeStream(imageStream, null, options);
    imageStream.close();

    img = rotateImageIfRequired(context, img, selectedImage);
    return img;
  }


  /**
   * Uses the same rule as resizeImage; for example, 300x500 with 100 gives 60x100.
   */
  public static Bitmap resizeImageWithKeepScale(Bitmap bitmap, int newSize) {
    int originalWidth = bitmap.getWidth();
    int originalHeight = bitmap.getHeight();

    int newWidth = -1;
    int newHeight = -1;

    float multFactor = -1.0F;
    if (originalHeight > originalWidth) {
      newHeight = newSize;
      multFactor = (float) originalWidth / (float) originalHeight;
      newWidth = (int) (newHeight * multFactor);
    } else if (originalWidth > originalHeight) {
      newWidth = newSize;
      multFactor = (float) originalHeight / (float) originalWidth;
      newHeight = (int) (newWidth * multFactor);
    } else if (originalHeight == originalWidth) {
      newHeight = newSize;
      newWidth = newSize;
    }

    return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
  }

  /**
   * Starts from the smaller rounded ratio, then raises it until the sampled image holds at most
   * twice the requested pixels. For 4000x3000 and 1000x1000, the ratios 3 and 4 give 3, and
   * 12,000,000/9 ≈ 1,333,333 is under the 2,000,000 cap, so 3 is kept. Images within both bounds
   * keep 1.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options,
                                           int requiredWidth, int requiredHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > requiredHeight || width > requiredWidth) {

      // Calculate ratios of height and width to requested height and width
      final int heightRatio = Math.round((float) height / (float) requiredHeight);
      final int widthRatio = Math.round((float) width / (float) requiredWidth);

      // Choose the smallest ratio as inSampleSize value
      inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

      final float totalPixels = width * height;
      // Anything more than 2x the requested pixels we'll sample down further
      final float totalReqPixelsCap = requiredWidth * requiredHeight * 2;

      while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
        inSampleSize++;
      }
    }
    return inSampleSize;
  }

  /**
   * Only the three pure rotation tags are handled; any other orientation value, mirrored ones
   * included, returns the bitmap unchanged. A third stream is opened because EXIF is read apart
   * from the decode.
   */
  private static Bitmap rotateImageIfRequired(Context context,
                                              Bitmap img, Uri selectedImage) throws IOException {

    InputStream input = context.getContentResolver().openInputStream(selectedImage);
    // The support library's ExifInterface reads the stream on every platform level; the path of
    // a content URI is no file path.
    ExifInterface ei = new ExifInterface(input);
    input.close();

    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        return rotateImage(img, 90);
      case ExifInterface.ORIENTATION_ROTATE_180:
        return rotateImage(img, 180);
      case ExifInterface.ORIENTATION_ROTATE_270:
        return rotateImage(img, 270);
      default:
        return img;
    }
  }

  /**
   * Recycles the source bitmap, so callers must use only the returned copy. Filtering is on, so
   * rotated pixels are interpolated.
   */
  private static Bitmap rotateImage(Bitmap img, int degree) {
    Matrix matrix = new Matrix();
    matrix.postRotate(degree);
    Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
    img.recycle();
    return rotatedImg;
  }

}
