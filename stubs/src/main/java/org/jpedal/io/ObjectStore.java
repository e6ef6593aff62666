/*
 * Stand-in for the old JPedal API (org.jpedal.io.ObjectStore), written from this project's
 * callers. Not JPedal code.
 */
package org.jpedal.io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jpedal.utils.LogWriter;

/**
 * static store of the images decoded from PDF pages, kept under their names. Each image is
 * written as a PNG file into a temporary folder (java.io.tmpdir/&lt;prefix&gt;_objects_NNN, made
 * on first use); if it cannot be written it is held in memory instead. flush deletes them all.
 */
public class ObjectStore {

    /**prefix of the temporary folder (set by init)*/
    private static String store_prefix = "jpedal";

    /**temporary folder (null until the first image is stored)*/
    private static File store_dir = null;

    /**image name -&gt; file holding it*/
    private static final Map stored_files = new HashMap();

    /**files written so far (keeps file names apart)*/
    private static int file_count = 0;

    /**image name -&gt; image kept in memory (when it could not be written)*/
    private static final Map stored_images = new HashMap();

    /**
     * name the store: its temporary folder starts with the given prefix. Optional.
     */
    public static synchronized void init(String prefix) {
        if (prefix != null && prefix.trim().length() > 0) {
            store_prefix = prefix.trim();
        }
    }

    /**
     * keep an image under a name (used by PdfDecoder for each image it decodes); an image
     * already stored under the name is replaced
     */
    public static synchronized void saveStoredImage(String name, BufferedImage image) {

        if (name == null || image == null)
            return;

        removeStoredImage(name);

        try {
            final File dir = getStoreDir();
            file_count++;
            final File image_file = new File(dir, fileName(name) + "_" + file_count + ".png");
            image_file.deleteOnExit();
            if (!ImageIO.write(image, "png", image_file))
                throw new IOException("no PNG writer for image type " + image.getType());
            stored_files.put(name, image_file);
        } catch (Exception e) {
            LogWriter.writeLog("Image " + name + " held in memory: " + e);
            stored_images.put(name, image);
        }
    }

    /**
     * the image stored under name, or null if there is none
     */
    public static synchronized BufferedImage loadStoredImage(String name) {

        if (name == null)
            return null;

        final BufferedImage in_memory = (BufferedImage) stored_images.get(name);
        if (in_memory != null)
            return in_memory;

        final File image_file = (File) stored_files.get(name);
        if (image_file == null || !image_file.isFile())
            return null;

        try {
            return ImageIO.read(image_file);
        } catch (IOException e) {
            LogWriter.writeLog("Unable to read stored image " + name + ": " + e);
            return null;
        }
    }

    /**
     * delete every stored image and the temporary folder
     */
    public static synchronized void flush() {

        final java.util.Iterator files = stored_files.values().iterator();
        while (files.hasNext()) {
            final File image_file = (File) files.next();
            if (image_file.exists() && !image_file.delete())
                LogWriter.writeLog("Unable to delete stored image " + image_file);
        }
        stored_files.clear();
        stored_images.clear();

        if (store_dir != null) {
            final File[] left = store_dir.listFiles();
            if (left != null) {
                for (int i = 0; i < left.length; i++)
                    left[i].delete();
            }
            store_dir.delete();
            store_dir = null;
        }
    }

    /**
     * drop one stored image
     */
    private static void removeStoredImage(String name) {
        final File old_file = (File) stored_files.remove(name);
        if (old_file != null)
            old_file.delete();
        stored_images.remove(name);
    }

    /**
     * the temporary folder, made if needed
     */
    private static File getStoreDir() throws IOException {
        if (store_dir == null || !store_dir.isDirectory()) {
            final File temp = File.createTempFile(store_prefix + "_objects_", "");
            if (!temp.delete() || !temp.mkdir())
                throw new IOException("Unable to make folder " + temp);
            temp.deleteOnExit();
            store_dir = temp;
        }
        return store_dir;
    }

    /**
     * file name for an image name (characters outside letters, digits, '-', '_' and '.' become '_'); the caller adds a number and ".png"
     */
    private static String fileName(String name) {
        final StringBuffer file_name = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.')
                file_name.append(c);
            else
                file_name.append('_');
        }
        return file_name.toString();
    }
}
