// Stand-in for me.dm7.barcodescanner.zbar.ZBarScannerView (a camera device). The served zbar
// library cannot run here: its view loads Android-only native decoders when the class loads. This
// view's "camera" shows the image files named by the system property zbar.frames (paths separated
// by the path separator, ':' on Linux), one frame each, in order, and decodes each with zxing. A
// barcode of the set formats pauses the preview and goes to the ResultHandler on the main thread;
// resumeCameraPreview goes on with the next frame.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ZBarScannerView extends FrameLayout {
    public static final String FRAMES_PROPERTY = "zbar.frames";

    public interface ResultHandler {
        void handleResult(Result result);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ImageView preview;
    private final List<String> frames = new ArrayList<>();
    private List<BarcodeFormat> formats = new ArrayList<>();
    private ResultHandler resultHandler;
    private boolean autoFocus;
    private int nextFrame;
    private volatile boolean running;
    private volatile boolean paused;

    public ZBarScannerView(Context context) {
        super(context);
        preview = new ImageView(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        String setting = System.getProperty(FRAMES_PROPERTY, "");
        for (String path : setting.split(File.pathSeparator)) {
            if (!path.trim().isEmpty()) {
                frames.add(path.trim());
            }
        }
        formats.add(BarcodeFormat.QRCODE);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = new ArrayList<>(formats);
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void startCamera() {
        running = true;
        paused = false;
        mainHandler.post(this::scanFrames);
    }

    public void stopCamera() {
        running = false;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        paused = false;
        if (running) {
            mainHandler.post(this::scanFrames);
        }
    }

    /** Runs on the main looper (Robolectric's graphics are not for other threads) until a barcode is found, the camera stops or the frames run out. */
    private void scanFrames() {
        while (running && !paused) {
            String path;
            synchronized (this) {
                if (nextFrame >= frames.size()) {
                    return;
                }
                path = frames.get(nextFrame++);
            }
            final Bitmap frame = decodeFrame(path);
            if (frame == null) {
                continue;
            }
            mainHandler.post(() -> preview.setImageBitmap(frame));
            final Result result = decode(frame);
            if (result != null) {
                paused = true;
                mainHandler.post(() -> {
                    if (running && resultHandler != null) {
                        resultHandler.handleResult(result);
                    }
                });
            }
        }
    }

    /** Reads the frame's bytes itself: decodeFile's descriptor handling needs java.io opened to Robolectric on JDK 17. */
    private static Bitmap decodeFrame(String path) {
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(new File(path).toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (java.io.IOException unreadable) {
            return null;
        }
    }

    private Result decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        List<com.google.zxing.BarcodeFormat> wanted = new ArrayList<>();
        for (BarcodeFormat format : formats) {
            wanted.add(format.zxingFormat);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            com.google.zxing.Result decoded = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            for (BarcodeFormat format : formats) {
                if (format.zxingFormat == decoded.getBarcodeFormat()) {
                    return new Result(decoded.getText());
                }
            }
            return null;
        } catch (NotFoundException e) {
            return null;
        }
    }
}
