/*
 * Builds, at construction, an ordered map of a folder's images, writing any missing thumbnails,
 * previews and EXIF text files to disk along the way and logging messages about what it did. For
 * each matching file the constructor calls makeExif and then scaled twice. An IOException from any
 * of these skips that image with a message, but files written before the failure stay on disk. All
 * URLs are relative paths built on urlBase, which urlOf computes once. After the real images,
 * entries without a file pad the map to a multiple of thumbsPerRow.
 */
package com.zenmevio.gallery;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifDirectoryBase;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The images of a folder of the webapp, with the thumbnails (in thumbs/) and previews (in previews/)
 * it makes for them where they are missing, and for each image with EXIF data a text file
 * previews/NAME.exif that lists it.
 */
public class ImageGallery {
    /**
     * These are the boxes scaled fits each image into. Images already smaller than the box keep
     * their size.
     */
    static final int THUMBNAIL_X = 120;
    static final int THUMBNAIL_Y = 90;
    static final int PREVIEW_X = 800;
    static final int PREVIEW_Y = 600;

    private final File dir;
    private final String urlBase;
    /**
     * Insertion order is kept: the sorted real images by file name first, then the padding
     * entries.
     */
    private final Map<String, ImageInfo> images = new LinkedHashMap<String, ImageInfo>();
    private final List<String> messages = new ArrayList<String>();

    public ImageGallery(String dir, int thumbsPerRow) {
        this.dir = new File(dir);
        this.urlBase = urlOf(this.dir);
        // matches() has to match the whole lower-cased name, so only names ending in .jpg, .jpeg,
        // .png or .gif are taken, and isFile excludes the thumbs and previews folders.
        File[] files = this.dir.listFiles(new FilenameFilter() {
            public boolean accept(File d, String name) {
                return name.toLowerCase().matches(".*\\.(jpe?g|png|gif)") && new File(d, name).isFile();
            }
        });
        // listFiles gives null when the path is not a readable folder, and the gallery then stays
        // empty apart from this message.
        if (files == null) {
            messages.add("no such folder: " + dir);
            files = new File[0];
        }
        // Files sort by File's path comparison, which ignores case on some systems.
        Arrays.sort(files);
        for (File file : files) {
            try {
                // makeExif runs first so that its result can be stored in both the image entry and
                // its preview entry.
                boolean exif = makeExif(file);
                scaled(file, "thumbs", THUMBNAIL_X, THUMBNAIL_Y);
                scaled(file, "previews", PREVIEW_X, PREVIEW_Y);
                String preview = urlBase + "previews/" + urlName(file);
                // The preview entry points at the copy in previews/ and has no preview of its own.
                images.put(file.getName(), new ImageInfo(file, urlBase + urlName(file), exif,
                        new ImageInfo(new File(new File(this.dir, "previews"), file.getName()), preview, exif, null)));
            } catch (IOException e) {
                messages.add("skipped " + file.getName() + ": " + e.getMessage());
            }
        }
        // The count is taken before padding, so it covers real images only.
        messages.add(images.size() + " images in " + dir);
        // Example: 3 images with thumbsPerRow 2 give 3 % 2 = 1, so one padding entry is added and
        // the size becomes 4. A thumbsPerRow of 0 or less adds none.
        for (int i = 0; thumbsPerRow > 0 && images.size() % thumbsPerRow != 0; i++) {
            // The key starts with a NUL character, which file names on common file systems do not
            // contain. These entries have null file, url and preview.
            images.put("\0empty" + i, new ImageInfo(null, null, false, null));
        }
    }

    /** The folder's path below the webapp root (the folder that holds WEB-INF), or else below its grandparent. */
    private static String urlOf(File dir) {
        // Walks up from the folder itself to the first folder that contains a WEB-INF directory.
        File root = dir.getAbsoluteFile();
        while (root != null && !new File(root, "WEB-INF").isDirectory()) {
            root = root.getParentFile();
        }
        if (root == null) {
            File parent = dir.getAbsoluteFile().getParentFile();
            // Without a webapp root, the grandparent is used, or the parent when there is no
            // grandparent. For a file-system root this is null.
            root = parent == null || parent.getParentFile() == null ? parent : parent.getParentFile();
        }
        // relativize gives the still-encoded path below the root. For example, root /w and folder
        // /w/images/trip give "images/trip/". When root is the folder itself, the result is "".
        String path = root == null ? "" : root.toURI().relativize(dir.getAbsoluteFile().toURI()).getRawPath();
        // A trailing slash is added so "thumbs/" and the file names can be appended. An empty path
        // stays empty.
        return path.isEmpty() || path.endsWith("/") ? path : path + "/";
    }

    private static String urlName(File file) {
        // Returns the last segment of the encoded URI path, so a space in a name appears as %20.
        return file.toURI().getRawPath().substring(file.toURI().getRawPath().lastIndexOf('/') + 1);
    }

    /** Writes a copy of the image scaled to fit into width x height into the sub-folder, unless it is there. */
    private void scaled(File file, String folder, int width, int height) throws IOException {
        File target = new File(new File(dir, folder), file.getName());
        // Only existence is checked, so a copy made earlier is kept even if the original has
        // changed since.
        if (target.exists()) {
            return;
        }
        BufferedImage image = ImageIO.read(file);
        // ImageIO.read returns null when no reader accepts the file.
        if (image == null) {
            throw new IOException("not an image");
        }
        // The smaller ratio wins, capped at 1. 400x300 into 120x90 gives min(0.3, 0.3) = 0.3, so
        // 120x90. 900x1200 into 800x600 gives min(0.889, 0.5) = 0.5, so 450x600.
        double scale = Math.min(1.0, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
        // At least 1 pixel, because an extreme aspect ratio could otherwise round a side to 0, and
        // BufferedImage needs positive sizes.
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        // Creates thumbs/ or previews/ on the first image that needs it.
        target.getParentFile().mkdirs();
        // The lower-cased extension names the writer format, and "jpeg" is written through the
        // "jpg" writer.
        String format = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        ImageIO.write(small, format.equals("jpeg") ? "jpg" : format, target);
        messages.add("made " + folder + "/" + file.getName());
    }

    /** Writes previews/NAME.exif with the image's EXIF tags; false when it has none. */
    private boolean makeExif(File file) throws IOException {
        Metadata metadata;
        try {
            metadata = ImageMetadataReader.readMetadata(file);
        } catch (Exception e) {
            // Any failure to read metadata, including an unsupported format, counts as having no
            // EXIF and does not skip the image.
            return false;
        }
        StringBuilder text = new StringBuilder();
        for (Directory directory : metadata.getDirectories()) {
            // Only EXIF directories count. Other metadata directories of the file are ignored.
            if (directory instanceof ExifDirectoryBase) {
                for (Tag tag : directory.getTags()) {
                    text.append(tag).append('\n');
                }
            }
        }
        // With no EXIF tags, no file is written and the image gets no EXIF link.
        if (text.length() == 0) {
            return false;
        }
        File exif = new File(new File(dir, "previews"), file.getName() + ".exif");
        // An existing file is left untouched, and true is still returned.
        if (!exif.exists()) {
            exif.getParentFile().mkdirs();
            try (PrintWriter out = new PrintWriter(exif, "UTF-8")) {
                out.print(text);
            }
        }
        return true;
    }

    /** The text of description.txt in the folder, or else the folder's name. */
    public String getDescription() {
        File description = new File(dir, "description.txt");
        try {
            // The text is read as UTF-8 and trimmed, and an unreadable file falls back to the
            // folder's name.
            return description.isFile() ? new String(Files.readAllBytes(description.toPath()), "UTF-8").trim() : dir.getName();
        } catch (IOException e) {
            return dir.getName();
        }
    }

    /**
     * The map includes the padding entries, whose file is null.
     */
    public Map<String, ImageInfo> getImages() {
        return images;
    }

    public String getThumbnailFileURL(ImageInfo image) {
        // The name comes from the entry's file, so only a real entry can be passed here.
        return urlBase + "thumbs/" + urlName(image.getFile());
    }

    public String getImageFileURL(ImageInfo image) {
        return image.getUrl();
    }

    public String getPreviewFileURL(ImageInfo image) {
        // A padding entry has no preview info.
        return image.getPreviewInfo().getUrl();
    }

    public int getThumbnailX() {
        return THUMBNAIL_X;
    }

    public int getThumbnailY() {
        return THUMBNAIL_Y;
    }

    public List<String> getMessages() {
        return messages;
    }
}
