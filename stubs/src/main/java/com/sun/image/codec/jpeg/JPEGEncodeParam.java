/*
 * Stand-in for Sun's com.sun.image.codec.jpeg library (gone from the JDK), written from this
 * project's callers (de.lantero.pdfconv.JPEGImageWriter). Only the members called there exist.
 */
package com.sun.image.codec.jpeg;

/**
 * Encoding parameters handed from JPEGCodec.getDefaultJPEGEncodeParam to JPEGCodec.createJPEGEncoder.
 */
public interface JPEGEncodeParam {

    /**
     * Sets the compression quality, 0 (smallest file) to 1 (best picture). forceBaseline asks for
     * baseline quantisation tables; javax.imageio's JPEG writer always writes baseline tables.
     */
    public void setQuality(float quality, boolean forceBaseline);

}
