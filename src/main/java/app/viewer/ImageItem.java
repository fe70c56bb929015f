package app.viewer;

import images.ImageProvider;

/**
 * Image item wrapping an image provider
 */
public class ImageItem {
    /**
     * May be null; nothing here checks it.
     */
    public ImageProvider provider;

    /**
     * Get image item from a image provider
     * @param provider Image provider
     * @return Image item
     */
    public static ImageItem of(ImageProvider provider) {
        // Equivalent to new ImageItem() followed by withProvider.
        return new ImageItem().withProvider(provider);
    }

    /**
     * Get image provider
     * @return Image provider
     */
    public ImageProvider getProvider() {
        return provider;
    }

    /**
     * Set image provider
     * @param provider Image provider
     * @return Current object
     */
    public ImageItem withProvider(ImageProvider provider) {
        // Returns this so calls can be chained.
        this.provider = provider;
        return this;
    }
}
