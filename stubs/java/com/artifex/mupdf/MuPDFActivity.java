// Stand-in for MuPDFActivity of the app's MuPDF fork, which the map drives (not an Activity, despite
// its name). A PDF renderer is not rebuilt: getView opens a ReaderView holding one blank page of
// the document's first page size (its /MediaBox), broadcasts "pdf_loaded" once the view is handed
// out (asked for again, the document counts as loaded), and passes taps on the page to the hotspot
// listener with the hotspots they hit.
package com.artifex.mupdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.meldavo.map.HotSpot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class MuPDFActivity implements ReaderView.TapListener {
    /** Used when the first page's size cannot be read: A4 landscape, in points. */
    static final float DEFAULT_PAGE_WIDTH = 842;
    static final float DEFAULT_PAGE_HEIGHT = 595;
    private static final Pattern STREAM = Pattern.compile("stream\\r?\\n");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    private final Context context;
    private final Object onTouchFinished;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<HotSpot> hotSpots = new ArrayList<>();
    private OnClickHotspots hotspotClickListener;
    private String path;
    private ReaderView readerView;
    private MuPDFPageAdapter adapter;
    private boolean pdfLoaded;

    /**
     * @param onTouchFinished the map's MapViewFragment.OnReaderViewOnTouchFinished, told when a drag
     *                        or pinch ends. It is taken as an Object and its one method called by
     *                        name, as this library code builds before the map code that declares it.
     */
    public MuPDFActivity(Context context, Object onTouchFinished) {
        this.context = context;
        this.onTouchFinished = onTouchFinished;
    }

    /** The page view of the PDF at pdfPath, or null when there is no such file. */
    public ViewGroup getView(String pdfPath) {
        if (pdfPath == null || !new File(pdfPath).isFile()) {
            return null;
        }
        if (readerView != null && pdfPath.equals(path)) {
            // Its one blank page is ready: a second request finds the document loaded.
            pdfLoaded = true;
            return readerView;
        }
        float[] size = readPageSize(new File(pdfPath));
        path = pdfPath;
        pdfLoaded = false;
        readerView = new ReaderView(context, size[0], size[1]);
        readerView.setTapListener(this);
        adapter = new MuPDFPageAdapter(readerView.getPageGroup());
        mainHandler.post(() -> context.sendBroadcast(new Intent("pdf_loaded")));
        return readerView;
    }

    public ReaderView getPdfReaderView() {
        return readerView;
    }

    public MuPDFPageAdapter getAdapter() {
        return adapter;
    }

    public boolean isPDFLoaded() {
        return pdfLoaded;
    }

    public void setPDFLoaded(boolean pdfLoaded) {
        this.pdfLoaded = pdfLoaded;
    }

    public void setHotspotClickListener(OnClickHotspots listener) {
        this.hotspotClickListener = listener;
    }

    public void addHotSpot(HotSpot hotSpot) {
        hotSpots.add(hotSpot);
    }

    public void clearAllHotSpots() {
        hotSpots.clear();
    }

    /** Zooms the page so that rect, in page coordinates from 0 to 1, fills the view. */
    public void setCenterAndScale(RectF rect) {
        if (readerView != null) {
            readerView.setCenterAndScale(rect);
        }
    }

    public void onDestroyPdfViewer() {
        if (readerView != null && readerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) readerView.getParent()).removeView(readerView);
        }
        readerView = null;
        adapter = null;
        path = null;
        pdfLoaded = false;
        hotSpots.clear();
    }

    @Override
    public void onTap(float normalizedX, float normalizedY, boolean longPress) {
        Vector<HotSpot> hit = new Vector<>();
        for (HotSpot hotSpot : hotSpots) {
            if (hotSpot.contains(normalizedX, normalizedY)) {
                hit.add(hotSpot);
            }
        }
        if (hit.isEmpty() || hotspotClickListener == null) {
            return;
        }
        if (longPress) {
            hotspotClickListener.onLongPressHotSpots(hit);
        } else {
            hotspotClickListener.onClickHotSpots(hit);
        }
    }

    @Override
    public void onTouchFinished() {
        if (onTouchFinished == null) {
            return;
        }
        for (Class<?> type : onTouchFinished.getClass().getInterfaces()) {
            try {
                Method method = type.getMethod("readerViewOnTouchFinished");
                method.invoke(onTouchFinished);
                return;
            } catch (NoSuchMethodException e) {
                // Another interface.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Width and height of the first /MediaBox in the file, looking into its Flate-compressed
     * streams (object streams) when the plain text has none; else the default page size.
     */
    private static float[] readPageSize(File pdf) {
        try {
            byte[] bytes = Files.readAllBytes(pdf.toPath());
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            float[] size = findMediaBox(text);
            Matcher stream = STREAM.matcher(text);
            while (size == null && stream.find()) {
                size = findMediaBox(inflate(bytes, stream.end()));
            }
            if (size != null) {
                return size;
            }
        } catch (IOException e) {
            // Fall back to the default size.
        }
        return new float[]{DEFAULT_PAGE_WIDTH, DEFAULT_PAGE_HEIGHT};
    }

    private static float[] findMediaBox(String text) {
        Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            try {
                float width = Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
                float height = Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
                if (width > 0 && height > 0) {
                    return new float[]{width, height};
                }
            } catch (NumberFormatException e) {
                // Not a usable box.
            }
        }
        return null;
    }

    /**
     * The stream starting at offset, inflated up to 1 MiB (page dictionaries come early; images
     * need not be read whole); "" when it is not Flate data.
     */
    private static String inflate(byte[] bytes, int offset) {
        Inflater inflater = new Inflater();
        inflater.setInput(bytes, offset, bytes.length - offset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished() && out.size() < (1 << 20)) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            // Not Flate data, or damaged: keep what was inflated.
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
