// Stand-in for the edmodo cropper's CropImageActivity (not served): picks an image when none is
// given, shows it in a CropImageView, and on the crop button writes the cropped image, scaled down
// to the requested size, to a file whose Uri it returns in a CropImage.ActivityResult.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * onCreate builds the view from the intent extras, then either loads the given Uri or starts a
 * picker whose answer onActivityResult loads. Only the crop button ends with RESULT_OK; a load or
 * save failure ends through finishWithError with code 204.
 */
public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE_REQUEST = 200;

    private CropImageView cropImageView;
    private Bitmap source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        cropImageView = new CropImageView(this);
        String guidelines = intent.getStringExtra(CropImage.EXTRA_GUIDELINES);
        if (guidelines != null) {
            cropImageView.setGuidelines(CropImageView.Guidelines.valueOf(guidelines));
        }
        cropImageView.setAspectRatio(intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));

        Button crop = new Button(this);
        String title = intent.getStringExtra(CropImage.EXTRA_CROP_TITLE);
        crop.setText(title != null ? title : "Crop");
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAndFinish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(crop, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        Uri uri = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (uri != null) {
            loadImage(uri);
        } else if (savedInstanceState == null) {
            // The library's picker is a chooser that also offers the camera; this stub asks only
            // ACTION_GET_CONTENT for images.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_IMAGE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                loadImage(data.getData());
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private void loadImage(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            source = in != null ? BitmapFactory.decodeStream(in) : null;
            if (source == null) {
                throw new IOException("Not an image: " + uri);
            }
            cropImageView.setImageBitmap(source);
        } catch (IOException | RuntimeException e) {
            finishWithError(e);
        }
    }

    private void cropAndFinish() {
        if (source == null) {
            return;
        }
        // Cropping, scaling and saving run here on the main thread, whereas the library crops and
        // saves in a background task.
        try {
            Rect rect = cropImageView.getCropRect();
            Bitmap cropped = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
            int maxWidth = getIntent().getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
            int maxHeight = getIntent().getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
            if (maxWidth > 0 && maxHeight > 0 && (cropped.getWidth() > maxWidth || cropped.getHeight() > maxHeight)) {
                float scale = Math.min((float) maxWidth / cropped.getWidth(), (float) maxHeight / cropped.getHeight());
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                        Math.max(1, Math.round(cropped.getHeight() * scale)), true);
            }
            File file = new File(getCacheDir(), "cropped" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Intent result = new Intent();
            result.putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(Uri.fromFile(file), null));
            setResult(RESULT_OK, result);
            finish();
        } catch (IOException | RuntimeException e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception e) {
        Intent result = new Intent();
        result.putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(null, e));
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        finish();
    }
}
