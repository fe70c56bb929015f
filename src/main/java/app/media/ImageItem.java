/*
 * Immutable value holder for an image chosen for sending. Every field is set once in the
 * constructor and is only read through getters.
 */
package app.media;

/**
 * A picked image ready to send: its file, a thumbnail, size in pixels and bytes, and mime type.
 */
public class ImageItem {
    private final String filePath;
    private final String thumbnailPath;
    private final String mimeType;
    /**
     * Width and height are pixel dimensions, and nothing here checks that they are positive.
     */
    private final int width;
    private final int height;
    /**
     * A long keeps byte counts above 2,147,483,647, about 2 GB, from overflowing as an int would.
     */
    private final long size;

    public ImageItem(String filePath, String thumbnailPath, String mimeType, int width, int height, long size) {
        this.filePath = filePath;
        this.thumbnailPath = thumbnailPath;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.size = size;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getSize() {
        return size;
    }
}
