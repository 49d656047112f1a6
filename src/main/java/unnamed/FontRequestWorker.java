package unnamed;

/**
 * An emoji font setup: the loader that fetches the font.
 */
public final class FontRequestWorker {
    public final ResultCallback loader;

    public FontRequestWorker(ResultCallback loader) {
        this.loader = loader;
    }
}
