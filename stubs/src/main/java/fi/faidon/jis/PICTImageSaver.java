/*
 * Stand-in for the fi.faidon.jis PICT saver library, written from this project's callers
 * (de.lantero.pdfconv.PICTImageWriter). Only the members called there exist; the PICT writing is
 * handed on to the "pict" writer of TwelveMonkeys imageio-pict through javax.imageio.
 */
package fi.faidon.jis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Saves one image as a PICT file. The state that checkSave reports uses the ImageObserver bits:
 * 0 until saveIt has run, then ALLBITS when the file is written, or ERROR | ABORT when it failed;
 * a caller waits while (checkSave() & 0xe0) == 0.
 */
public class PICTImageSaver {

    /** image to save */
    private BufferedImage saveImage = null;

    /** file path to save to */
    private String savePath = null;

    /** save state, ImageObserver bits */
    private int state = 0;

    public PICTImageSaver() {
    }

    /**
     * Sets the image to save.
     */
    public void setSaveImage(BufferedImage image) {
        saveImage = image;
    }

    /**
     * Sets the file path to save to, used as given.
     */
    public void setSavePath(String path) {
        savePath = path;
    }

    /**
     * Writes the image to the path. Blocks until done; checkSave then tells the outcome. A
     * missing image or path, or a failed write, sets the ERROR state and throws.
     */
    public void saveIt() throws IOException {
        state = 0;
        try {
            if (null == saveImage || null == savePath) {
                throw new IOException("no image or no path to save");
            }
            Iterator writers = ImageIO.getImageWritersByFormatName("pict");
            if (!writers.hasNext()) {
                throw new IOException("no PICT writer in javax.imageio");
            }
            ImageWriter writer = (ImageWriter) writers.next();
            File file = new File(savePath);
            // the image stream on a file does not truncate it, so an older file goes first
            if (file.exists()) {
                file.delete();
            }
            ImageOutputStream out = ImageIO.createImageOutputStream(file);
            if (null == out) {
                throw new IOException("can not write " + savePath);
            }
            try {
                writer.setOutput(out);
                writer.write(toRGB(saveImage));
                out.flush();
            } finally {
                writer.dispose();
                out.close();
            }
            state = ImageObserver.ALLBITS;
        } catch (IOException e) {
            state = ImageObserver.ERROR | ImageObserver.ABORT;
            throw e;
        } catch (RuntimeException e) {
            state = ImageObserver.ERROR | ImageObserver.ABORT;
            throw e;
        }
    }

    /**
     * Returns the save state: 0 while not finished, ImageObserver.ALLBITS when saved,
     * ImageObserver.ERROR | ImageObserver.ABORT when saving failed.
     */
    public int checkSave() {
        return state;
    }

    /**
     * Gives an RGB copy of an image with alpha (drawn onto white), any other image as it is.
     */
    private static BufferedImage toRGB(BufferedImage image) {
        if (!image.getColorModel().hasAlpha()) {
            return image;
        }
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return rgb;
    }

}
