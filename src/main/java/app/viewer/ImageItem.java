package app.viewer;

import app.media.MediaLoader;

/**
 * Image item wrapping an image provider
 */
public class ImageItem {
    /**
     * May be null; nothing here checks it.
     */
    public MediaLoader provider;

    /**
     * Get image item from a image provider
     * @param provider Image provider
     * @return Image item
     */
    public static ImageItem of(MediaLoader provider) {
        // Equivalent to new ImageItem() followed by withProvider.
        return new ImageItem().withProvider(provider);
    }

    /**
     * Get image provider
     * @return Image provider
     */
    public MediaLoader getProvider() {
        return provider;
    }

    /**
     * Set image provider
     * @param provider Image provider
     * @return Current object
     */
    public ImageItem withProvider(MediaLoader provider) {
        // Returns this so calls can be chained.
        this.provider = provider;
        return this;
    }
}
