// Shim for androidx.emoji.bundled.BundledEmojiCompatConfig (not served): an emoji2 configuration
// that loads the emoji font bundled in the app's assets. Without that asset loading fails, and
// EmojiCompat.process leaves the text as it is.
package androidx.emoji.bundled;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.emoji.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    static final String FONT_NAME = "NotoColorEmojiCompat.ttf";

    public BundledEmojiCompatConfig(Context context) {
        super(new AssetLoader(context.getApplicationContext().getAssets()));
    }

    private static class AssetLoader implements androidx.emoji2.text.EmojiCompat.MetadataRepoLoader {
        private final AssetManager assets;

        AssetLoader(AssetManager assets) {
            this.assets = assets;
        }

        @Override
        public void load(androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback callback) {
            try {
                callback.onLoaded(MetadataRepo.create(assets, FONT_NAME));
            } catch (Throwable t) {
                callback.onFailed(t);
            }
        }
    }
}
