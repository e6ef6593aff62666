/*
 * Stand-in for Sun's com.sun.image.codec.jpeg library (gone from the JDK), written from this
 * project's callers (de.lantero.pdfconv.JPEGImageWriter). Only the members called there exist;
 * the encoding is handed on to javax.imageio's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Factory for JPEG encoders and their parameters.
 */
public class JPEGCodec {

    /** default quality of a fresh parameter set, as javax.imageio's JPEG writer uses */
    private static final float DEFAULT_QUALITY = 0.75f;

    private JPEGCodec() {
    }

    /**
     * Returns parameters for encoding image, at the default quality.
     */
    public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
        return new EncodeParam();
    }

    /**
     * Returns an encoder writing to out with the given parameters.
     */
    public static JPEGImageEncoder createJPEGEncoder(OutputStream out, JPEGEncodeParam param) {
        return new ImageEncoder(out, (EncodeParam) param);
    }

    /**
     * Gives an image the JPEG writer takes: one with alpha or a palette is drawn onto a white
     * RGB image, any other is returned as it is.
     */
    private static BufferedImage toEncodable(BufferedImage image) {
        if (!image.getColorModel().hasAlpha()
                && !(image.getColorModel() instanceof IndexColorModel)) {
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

    /**
     * Parameters: the quality only.
     */
    private static class EncodeParam implements JPEGEncodeParam {

        private float quality = DEFAULT_QUALITY;

        public void setQuality(float quality, boolean forceBaseline) {
            this.quality = quality;
        }
    }

    /**
     * Encoder handing on to the first JPEG ImageWriter that javax.imageio knows.
     */
    private static class ImageEncoder implements JPEGImageEncoder {

        private final OutputStream out;

        private final EncodeParam param;

        ImageEncoder(OutputStream out, EncodeParam param) {
            this.out = out;
            this.param = param;
        }

        public void encode(BufferedImage image) throws IOException {
            Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
            if (!writers.hasNext()) {
                throw new IOException("no JPEG writer in javax.imageio");
            }
            ImageWriter writer = (ImageWriter) writers.next();
            ImageWriteParam writeParam = writer.getDefaultWriteParam();
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionQuality(Math.max(0f, Math.min(1f, param.quality)));

            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            try {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(toEncodable(image), null, null), writeParam);
                ios.flush();
            } finally {
                writer.dispose();
                ios.close();
            }
        }
    }

}
