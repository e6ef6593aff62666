package de.lantero.pdfconv;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class JPEGImageWriter extends ImageWriter { 

	/**
	 * Encodes at the configured quality. The second argument forces baseline quantisation tables.
	 * The stream is created fresh for every page. Returns false if the file cannot be written.
	 */
	protected boolean saveImage(String dumpname, BufferedImage image) {
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(new File(
					dumpname)));
			JPEGEncodeParam param = JPEGCodec.getDefaultJPEGEncodeParam(image);
			param.setQuality(_quality, true);
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out, param);
			encoder.encode(image);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (null != out) {
					out.close();
				}
			} catch (Exception ee) {
			}
			return false;
		}
		
		return true;
	}

}
