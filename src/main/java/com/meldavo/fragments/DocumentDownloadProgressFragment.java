/*
 * Downloads files on one shared background thread while a non-cancelable dialog shows the
 * kilobytes received, then runs a follow-up on the main thread. openDocument reuses a cached
 * non-empty file, or downloads it first, and hands it to a viewer app through a FileProvider URI.
 * downloadMap builds a maps URL from the current event's network settings and reports the saved
 * path to a listener. Both go through download, which writes to a ".part" file and renames it into
 * place only on success, so openDocument's cache check never sees a partly written file.
 */
package com.meldavo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.packagemanager.PackageManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a document (or a floor plan of the map) with a progress dialog, then opens it. A
 * document already downloaded opens at once; it opens in the app that views its type.
 */
public class DocumentDownloadProgressFragment extends DialogFragment {

    public interface OnAssetDownloadListener {
        void onAssetDownloaded(String assetUuid, String assetType, String assetPath);
    }

    /**
     * Static and single-threaded, so downloads from all callers run one at a time, in the order
     * they were requested.
     */
    private static final ExecutorService DOWNLOADS = Executors.newSingleThreadExecutor();
    private static final String TAG = "document_download";

    private String title;
    private ProgressBar progressBar;
    private TextView progressText;

    /** Opens the document, downloading it first to the app's documents folder. */
    public static void openDocument(final FragmentActivity activity, String title, String url, String fileName, final String mimeType) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(activity, LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The name is the URL's last path segment unless one is given. Slashes in a given name
        // become underscores so the file stays directly in the documents folder, e.g. "a/b.pdf"
        // becomes documents/a_b.pdf.
        final File file = new File(getDocumentsFolder(activity), TextUtils.isEmpty(fileName) ? Uri.parse(url).getLastPathSegment() : fileName.replace("/", "_"));
        // An empty file left from before counts as not downloaded.
        if (file.isFile() && file.length() > 0) {
            view(activity, file, mimeType);
            return;
        }
        download(activity, title, url, file, () -> view(activity, file, mimeType));
    }

    /**
     * Downloads a floor plan of the current event from the content server to localPath, then tells
     * the listener.
     */
    public static void downloadMap(final String assetUuid, FragmentActivity activity, String lastModified, final String localPath,
                                   final OnAssetDownloadListener listener) {
        EventsManager eventsManager = EventsManager.getInstance();
        Event event = eventsManager.getCurrentEvent();
        // Without a current event or API host, nothing happens: no dialog is shown and the
        // listener is never called.
        if (event == null || TextUtils.isEmpty(eventsManager.getNetworkApiHost())) {
            return;
        }
        final File file = new File(localPath);
        String url = eventsManager.getNetworkApiHost() + "/v1/networks/" + eventsManager.getNetworkApiKey()
                + "/events/" + event.getUuid() + "/maps/" + file.getName();
        download(activity, LocalizationManager.getString("loading"), url, file,
                () -> listener.onAssetDownloaded(assetUuid, "map", file.getAbsolutePath()));
    }

    public static File getDocumentsFolder(Context context) {
        // Lives under the cache directory, which the system may clear when space runs low.
        return new File(context.getCacheDir(), "documents");
    }

    private static void download(final FragmentActivity activity, String title, final String url, final File file, final Runnable onDone) {
        final DocumentDownloadProgressFragment dialog = new DocumentDownloadProgressFragment();
        // Set before show because onCreateDialog reads it to build the dialog title.
        dialog.title = title;
        dialog.show(activity.getSupportFragmentManager(), TAG);
        final Handler main = new Handler(Looper.getMainLooper());
        final File partial = new File(file.getPath() + ".part");
        DOWNLOADS.execute(() -> {
            // Progress updates are posted to the main thread because they touch the dialog's
            // views. The && means the rename is tried only after a successful download.
            boolean downloaded = PackageManager.download(url, partial, bytes -> main.post(() -> dialog.showProgress(bytes)))
                    && partial.renameTo(file);
            main.post(() -> {
                // The dialog may already be gone, e.g. dismissed in onCreate after a restore.
                if (dialog.isAdded()) {
                    dialog.dismissAllowingStateLoss();
                }
                if (downloaded) {
                    onDone.run();
                } else {
                    // Also covers a failed rename, so no ".part" file is left behind.
                    partial.delete();
                    Toast.makeText(activity, LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private static void view(FragmentActivity activity, File file, String mimeType) {
        // The authority must match a FileProvider declared with the package name plus
        // ".documents".
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".documents", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // With no MIME type given, any app that views files may be offered.
        intent.setDataAndType(uri, TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Integer division drops the remainder, e.g. 1536 bytes shows as "1 KB". The null check covers
     * progress that arrives before the dialog's views exist.
     */
    private void showProgress(long bytes) {
        if (progressText != null) {
            progressText.setText(bytes / 1024 + " KB");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A restored instance is not the one the running download will dismiss.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        // Indeterminate because only the bytes received are reported, never a total size.
        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);
        progressText = new TextView(getActivity());
        layout.addView(progressText);
        // The user cannot close it. It goes away only when download dismisses it.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(TextUtils.isEmpty(title) ? LocalizationManager.getString("loading") : title)
                .setView(layout)
                .create();
    }
}
