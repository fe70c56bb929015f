/*
 * Holds a file's path, name, extension and mime type, each set once in the constructor and read
 * back through getters. The constructor checks nothing, so any value may be null.
 */
package files;

/**
 * A stored file ready to send: its path, name with extension, extension and mime type.
 */
public class FileItem {
    private final String path;
    private final String fileName;
    private final String extension;
    private final String mimeType;

    public FileItem(String path, String fileName, String extension, String mimeType) {
        this.path = path;
        this.fileName = fileName;
        this.extension = extension;
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public String getExtension() {
        return extension;
    }

    public String getMimeType() {
        return mimeType;
    }
}
