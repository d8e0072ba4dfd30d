// Shim for the old androidx.emoji.text.EmojiCompat (androidx.emoji is not served), handing on to
// androidx.emoji2, which appcompat brings. process() returns the text with emoji spans once emoji2
// has loaded its emoji font, and the text as it is while none is loaded.
package androidx.emoji.text;

public class EmojiCompat {
    public static final int LOAD_STATE_SUCCEEDED = androidx.emoji2.text.EmojiCompat.LOAD_STATE_SUCCEEDED;

    private static volatile EmojiCompat instance;
    private final androidx.emoji2.text.EmojiCompat emoji2;

    private EmojiCompat(androidx.emoji2.text.EmojiCompat emoji2) {
        this.emoji2 = emoji2;
    }

    public static EmojiCompat init(Config config) {
        synchronized (EmojiCompat.class) {
            if (instance == null) {
                instance = new EmojiCompat(androidx.emoji2.text.EmojiCompat.init(config));
            }
            return instance;
        }
    }

    public static EmojiCompat get() {
        EmojiCompat current = instance;
        if (current == null) {
            throw new IllegalStateException("EmojiCompat is not initialized. Please call EmojiCompat.init() first");
        }
        return current;
    }

    public int getLoadState() {
        return emoji2.getLoadState();
    }

    public CharSequence process(CharSequence text) {
        if (emoji2.getLoadState() == androidx.emoji2.text.EmojiCompat.LOAD_STATE_SUCCEEDED) {
            return emoji2.process(text);
        }
        return text;
    }

    public abstract static class Config extends androidx.emoji2.text.EmojiCompat.Config {
        protected Config(androidx.emoji2.text.EmojiCompat.MetadataRepoLoader loader) {
            super(loader);
        }
    }
}
