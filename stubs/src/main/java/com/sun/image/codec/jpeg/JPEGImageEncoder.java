/*
 * Stand-in for Sun's com.sun.image.codec.jpeg library (gone from the JDK), written from this
 * project's callers (de.lantero.pdfconv.JPEGImageWriter). Only the members called there exist.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Writes one image as JPEG to the stream it was created for (JPEGCodec.createJPEGEncoder).
 */
public interface JPEGImageEncoder {

    /**
     * Encodes image to the stream with the encoder's parameters. The stream is left open.
     */
    public void encode(BufferedImage image) throws IOException;

}
