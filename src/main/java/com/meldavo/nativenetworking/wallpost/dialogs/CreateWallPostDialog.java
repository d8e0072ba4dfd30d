/*
 * Lets the user write a new wall post or edit an existing one, with an optional square cropped
 * image, and sends it through a background task. onCreateView wires the views, keeps the post's
 * content in step with the text field and registers for the broadcasts that report a finished
 * update. Picking an image opens the crop activity. Its result is decoded, written into a
 * UUID-named JPEG in the event assets storage, and shown. Posting starts a CreateWallPostTask or
 * an UpdateWallPostTask with that file and shows a blocking progress dialog, which the broadcast
 * receiver later closes before reporting the result.
 */
package com.meldavo.nativenetworking.wallpost.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.requests.CreateWallPostTask;
import com.meldavo.nativenetworking.wallpost.requests.UpdateWallPostTask;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegProcessDialog;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class CreateWallPostDialog extends DialogFragment {

    private WallPost wallPost;
    private VolleyNetworkQueue volleyNetworkQueue;
    private TextView titleTextView;
    private Button postButton;
    private NetworkImageView imageView;
    private EditText contentTextView;
    private boolean isEdit;
    /**
     * Random for each dialog instance and used to name the image file "<uuid>.jpg", so each dialog
     * writes its own file.
     */
    private String randomUUID;
    /**
     * The file handed to the create or update task. It is set to null when the user removes the
     * image or when writing the bitmap fails, and the task then receives null.
     */
    private File postImageFile;
    private static final int GALLERY_IMAGE_PICKER_SELECT = 10;
    private static final int CAMERA_IMAGE_PICKER_SELECT = 20;
    /**
     * Set once the original image has been replaced or removed. In edit mode it stops
     * sendWallpostToBackend from saving the image shown in the view again.
     */
    private boolean isDeleted;
    /**
     * Holds the last create or update task, so a second tap on Post is ignored while that task is
     * pending or running.
     */
    private AsyncTask<Void, Void, Void> updateWallPostTask;
    private MegProcessDialog sendAttendeeDetailsProgress;
    /**
     * True when the view shows an image, either loaded from the post's URL or saved after a crop.
     */
    private boolean hasImage;

    /**
     * Used when the dialog is shown from code. The network queue is kept only in the field and is
     * fetched again from VolleyNetworkQueue.getInstance when the dialog is re-created.
     */
    public CreateWallPostDialog(WallPost wallPost, VolleyNetworkQueue volleyNetworkQueue, boolean isEdit) {
        this.volleyNetworkQueue = volleyNetworkQueue;
        this.wallPost = wallPost;
        this.isEdit = isEdit;
        randomUUID = UUID.randomUUID().toString();
        // Not cancelable, so back or an outside touch does not close it. Only Cancel or a
        // Succeeded or Invalid result dismisses it.
        this.setCancelable(false);
        // Kept in the arguments too, for the dialog that the system re-creates.
        Bundle arguments = new Bundle();
        arguments.putSerializable("wallPost", wallPost);
        arguments.putBoolean("isEdit", isEdit);
        setArguments(arguments);
    }

    /**
     * No-argument constructor for the system to re-create the fragment. The fields are then filled
     * from the arguments in onCreateView.
     */
    public CreateWallPostDialog() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null post means this instance was re-created through the no-argument constructor.
        // State is restored from the arguments, and a fresh UUID gives a new image file name
        // rather than the one used before.
        if (wallPost == null) {
            wallPost = (WallPost) getArguments().getSerializable("wallPost");
            isEdit = getArguments().getBoolean("isEdit");
            volleyNetworkQueue = VolleyNetworkQueue.getInstance(getActivity());
            randomUUID = UUID.randomUUID().toString();
        }

        View view = inflater.inflate(R.layout.create_wallpost_layout, container,false);

        // Shown while the task runs and dismissed by the broadcast receiver. It is not cancelable,
        // so the user waits for a result.
        sendAttendeeDetailsProgress = new MegProcessDialog(getActivity());
        sendAttendeeDetailsProgress.setLoadingDialogCancelable(false);

        // Creates the empty image file up front, so the camera path can hand its URI to
        // FileProvider and the later save finds an existing file.
        createPostImageFile();

        titleTextView = view.findViewById(R.id.create_wallpost_title);
        titleTextView.setText(LocalizationManager.getString("create_a_new_post"));

        contentTextView = view.findViewById(R.id.create_wallpost_content);
        contentTextView.setText(wallPost.getContent());
        contentTextView.setHint(LocalizationManager.getString("wallpost_content_hint"));
        contentTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies the text into the post on every edit, so the post object already holds
                // the current content when a task starts.
                wallPost.setContent(contentTextView.getText().toString());
                configurePostButton();
            }
        });

        imageView = view.findViewById(R.id.create_wallpost_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePickerDialog();
            }
        });

        postButton = view.findViewById(R.id.create_wallpost_post);
        postButton.setText(LocalizationManager.getString("post"));
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendWallpostToBackend();
            }
        });

        Button cancelButton = view.findViewById(R.id.create_wallpost_cancel);
        cancelButton.setText(LocalizationManager.getString("cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateWallPostDialog.this.dismiss();
            }
        });

        // An existing image is loaded from its URL and counted as present. Otherwise the add-image
        // placeholder is shown.
        if(wallPost.getImageUrl() != null && wallPost.getImageUrl().length() > 0){
            Utils.setupItemImageUrlWithPlaceHolder(volleyNetworkQueue.getImageLoader(), imageView, "wp", wallPost.getImageUrl(), 36);
            hasImage = true;
        } else {
            setDefaultOnePostImage();
        }

        // Sets the button for the initial text. Editing a post that has content starts enabled,
        // while a new empty post starts disabled.
        configurePostButton();

        registerBroadcastReceivers();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        correctDialogWidth();
    }

    private void correctDialogWidth() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Fills the screen in both directions and offsets the window 20 dp along y.
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            int height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            WindowManager.LayoutParams windowManager = dialog.getWindow().getAttributes();
            windowManager.y = Utils.dpToPx(20);
            dialog.getWindow().setAttributes(windowManager);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the click listener that refers back to this dialog and removes the receiver, so no
        // later broadcast reaches a destroyed dialog.
        imageView.setOnClickListener(null);
        unregisterBroadcastReceivers();
    }

    private String wallPostFileName() {
        return randomUUID + ".jpg";
    }

    private void configurePostButton() {
        // TextUtils.isEmpty only checks for null or zero length, so text made of a single space
        // still enables Post.
        if (!TextUtils.isEmpty(contentTextView.getText())) {
            postButton.setEnabled(true);
        } else {
            postButton.setEnabled(false);
        }
    }

    private void setDefaultOnePostImage() {
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.we_add_image);
        if (drawable != null) {
            // mutate gives this drawable its own state, so the color filter does not change other
            // drawables loaded from the same resource.
            drawable = drawable.mutate();
            drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY));
        }
        imageView.setDefaultImageDrawable(drawable);
    }

    private void createPostImageFile() {
        try {
            // mkdirs creates the storage directory if it is missing. Failures anywhere in this
            // method are only printed.
            File eventStorage = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath() + "/");
            eventStorage.mkdirs();

            postImageFile = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath(), wallPostFileName());
            if (!postImageFile.exists()) {
                postImageFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds postImageFile from the UUID name and reports whether that file exists on disk. This
     * also restores the field after the remove option set it to null. Any exception counts as not
     * created.
     */
    private boolean isProfileImageFileCreated() {
        boolean created = false;
        try {
            postImageFile = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath(), wallPostFileName());
            created = postImageFile.exists();
        } catch (Exception e) {
        }
        return created;
    }

    private void saveBitmapToPostImageFile(Bitmap image) {
        OutputStream fOutputStream = null;
        try {
            if (isProfileImageFileCreated()) {
                // Overwrites the file with the bitmap as a JPEG at quality 100. Nothing is written
                // when the file does not exist.
                fOutputStream = new FileOutputStream(postImageFile);
                image.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);

                // Also adds a copy to the device's image library through MediaStore, using the
                // file name as both title and description.
                MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), postImageFile.getAbsolutePath(), postImageFile.getName(), postImageFile.getName());
                hasImage = true;
            }
        } catch (Exception e) {
            // A failure clears postImageFile, so the task receives null instead of a partly
            // written file.
            e.printStackTrace();
            postImageFile = null;
        } finally {
            // flush and close run in finally, so the stream is closed after both success and
            // failure. A failure here also clears the file.
            try {
                if (fOutputStream != null) {
                    fOutputStream.flush();
                    fOutputStream.close();
                }
            } catch (IOException e) {
                postImageFile = null;
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery and camera results are only passed on to the crop activity, and both mark the
        // old image as replaced.
        if (resultCode == Activity.RESULT_OK) {
            Uri genericFileUri;
            if (requestCode == GALLERY_IMAGE_PICKER_SELECT) {
                isDeleted = true;
                genericFileUri = data.getData();
                performImageCrop(genericFileUri);

            } else if (requestCode == CAMERA_IMAGE_PICKER_SELECT) {
                isDeleted = true;
                // The camera path reads from postImageFile, shared through the FileProvider
                // authority made from the package name plus ".fileProvider".
                genericFileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileProvider", postImageFile);
                performImageCrop(genericFileUri);
            }
        }
        // The crop result is checked apart from the resultCode test above, because a cancelled or
        // failed crop also returns here.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            Bitmap bitmap = null;
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                if (resultUri != null) {
                    try {
                        // The crop library returns a file URI, so its path can be decoded
                        // directly. A decode exception ends handling without touching the view.
                        bitmap = BitmapFactory.decodeFile(resultUri.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
            }
            // Only a decoded bitmap is saved and shown. A cancelled crop or an error leaves the
            // current image and file unchanged.
            if (bitmap != null) {
                saveBitmapToPostImageFile(bitmap);
                displayImage(bitmap);
            }
        }
    }

    private void displayImage(Bitmap bitmap) {
        // Clears the placeholder, the current bitmap and the background first, so nothing from the
        // earlier image is drawn under the new one.
        imageView.setDefaultImageDrawable(null);
        imageView.setImageBitmap(null);
        imageView.setBackgroundDrawable(null);
        Utils.setupItemImageBitmapWithPlaceHolder(bitmap, imageView, "wp", 42);
        // Rechecks the Post button, whose state depends only on the text.
        configurePostButton();
    }

    private void performImageCrop(Uri genericFileUri) {
        // Skipped when the fragment is not attached, since the crop activity starts from its
        // context and returns its result to this fragment.
        if (getContext() != null) {
            // Opens the crop screen with guidelines on, a fixed 1:1 aspect ratio and a requested
            // output of 1200 by 1200 pixels.
            CropImage.activity(genericFileUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setRequestedSize(1200, 1200)
                    .setAspectRatio(1, 1)
                    .start(getContext(), this);
        }
    }

    private void imagePickerDialog() {
        // The item index maps onto these options: 0 changes the photo and 1 removes it.
        String[] options = {LocalizationManager.getString("edit_profile_change_photo"), LocalizationManager.getString("edit_profile_delete")};

        AlertDialog.Builder imagePickerDialog = new AlertDialog.Builder(getActivity());
        imagePickerDialog
                .setTitle(LocalizationManager.getString("image_picker_choose"))
                .setNegativeButton(LocalizationManager.getString("cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int pickerIndex) {
                        switch (pickerIndex) {
                            case 0:
                                // A null URI leaves the choice of source image to the crop
                                // library's own flow.
                                performImageCrop(null);
                                break;
                            case 1:
                                // Removing the image drops the file reference and marks the image
                                // deleted. An edit then sends null and does not save the image
                                // from the view again.
                                postImageFile = null;
                                displayImage(null);
                                isDeleted = true;
                                break;
                        }
                    }
                });
        imagePickerDialog.show();
    }

    /**
     * Handles both finish broadcasts the same way. It closes the progress dialog, then acts on the
     * WallPostUpdateResult extra.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("BROADCAST_WALLPOST_UPDATE_FINISHED")
                    || intent.getAction().equals("BROADCAST_WALLPOST_ITEM_UPDATE_FINISHED")) {
                if (sendAttendeeDetailsProgress.isLoadingDialogShowing()) {
                    sendAttendeeDetailsProgress.dismissLoadingDialog();
                }

                NetworkingConstants.WallPostUpdateResult result = (NetworkingConstants.WallPostUpdateResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                switch (result) {
                    case Succeeded:
                        Toast.makeText(getActivity(), LocalizationManager.getString("posting_to_wall_success_message"), Toast.LENGTH_SHORT).show();
                        CreateWallPostDialog.this.dismiss();
                        break;
                    // A failed request keeps the dialog open with its content, so the user can tap
                    // Post again.
                    case RequestFailed:
                        Toast.makeText(getActivity(), LocalizationManager.getString("posting_to_wall_failed_message"), Toast.LENGTH_LONG).show();
                        break;
                    case Invalid:
                        Toast.makeText(getActivity(), LocalizationManager.getString("posting_to_wall_failed_message"), Toast.LENGTH_LONG).show();
                        // An Invalid result also clears the stored session token before the dialog
                        // closes.
                        NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
                        CreateWallPostDialog.this.dismiss();
                        break;
                }
            }
        }
    };

    private void registerBroadcastReceivers() {
        if (getActivity() != null) {
            // RECEIVER_NOT_EXPORTED limits both registrations to broadcasts from this app, and the
            // same receiver object serves both actions.
            ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("BROADCAST_WALLPOST_UPDATE_FINISHED"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("BROADCAST_WALLPOST_ITEM_UPDATE_FINISHED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void unregisterBroadcastReceivers() {
        try {
            if (broadcastReceiver != null) {
                // One unregisterReceiver call removes the receiver for every filter it was
                // registered with. Errors, such as the receiver never having been registered, are
                // logged and ignored.
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    private void sendWallpostToBackend() {
        // With no earlier task the status counts as FINISHED. A PENDING or RUNNING task turns the
        // tap into a no-op, which blocks duplicate posts.
        AsyncTask.Status updateWallPostTaskStatus = AsyncTask.Status.FINISHED;
        if (updateWallPostTask != null) {
            updateWallPostTaskStatus = updateWallPostTask.getStatus();
        }
        if (updateWallPostTaskStatus != AsyncTask.Status.FINISHED) return;

        sendAttendeeDetailsProgress.showLoadingDialog();

        if(isEdit) {
            // keep the already shown image by writing it back into the post image file
            if (!isDeleted && hasImage) {
                // Example: when editing a post whose image came from its URL without changing it,
                // isDeleted is false and hasImage is true. The bitmap from the view's drawing
                // cache is then written to the file and sent with the update.
                imageView.setDrawingCacheEnabled(true);
                imageView.buildDrawingCache();
                Bitmap bitmap = imageView.getDrawingCache();
                saveBitmapToPostImageFile(bitmap);
            }
            // Only the update task receives the network queue. Both tasks receive the current post
            // and the image file, which may be null.
            updateWallPostTask = new UpdateWallPostTask(getContext(), volleyNetworkQueue, wallPost, postImageFile);
            updateWallPostTask.execute();
        } else {
            // A new post with no image picked still passes the empty file created in onCreateView,
            // unless the remove option cleared it.
            updateWallPostTask = new CreateWallPostTask(getContext(), wallPost, postImageFile);
            updateWallPostTask.execute();
        }
    }

}
