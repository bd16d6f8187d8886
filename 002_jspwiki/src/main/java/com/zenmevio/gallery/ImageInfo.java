package com.zenmevio.gallery;

import java.io.File;

/**
 * An image of a gallery (or its preview), with the URL it has relative to the webapp root. An
 * empty entry, which fills up the last row of the gallery, has no file.
 */
public class ImageInfo {
    private final File file;
    private final String url;
    private final boolean exifPresent;
    private final ImageInfo previewInfo;

    ImageInfo(File file, String url, boolean exifPresent, ImageInfo previewInfo) {
        this.file = file;
        this.url = url;
        this.exifPresent = exifPresent;
        this.previewInfo = previewInfo;
    }

    public File getFile() {
        return file;
    }

    public String getFilename() {
        return file == null ? null : file.getName();
    }

    public String getUrl() {
        return url;
    }

    public boolean isExifPresent() {
        return exifPresent;
    }

    public ImageInfo getPreviewInfo() {
        return previewInfo;
    }
}
