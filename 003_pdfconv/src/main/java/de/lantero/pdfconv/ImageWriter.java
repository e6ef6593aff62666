/*
 * Resizes a rendered page image and hands it to a subclass for saving. The string setters store
 * options parsed from command-line text. writeImage derives one uniform scale from the scale
 * factor and the width and height limits. It applies that scale through an AffineTransformOp only
 * when scaling is needed, then calls saveImage with the target directory and file name joined.
 */
package de.lantero.pdfconv;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

public abstract class ImageWriter {

	// options for scaling down the original sizes
	protected double _maxHeigth = -1;

	protected double _maxWidth = -1;

	protected double _scaleFactor = 1;

	protected float _quality = 0.85f;

	/**
	 * An empty or non-numeric string, as passed when an option is absent, leaves the current value
	 * unchanged.
	 */
	public void setQuality(String qualityString) {
		try {
			_quality = Float.parseFloat(qualityString);
		} catch (NumberFormatException e) {
		}
	}

	public void setScaleFactor(String scaleString) {
		try {
			_scaleFactor = Double.parseDouble(scaleString);
		} catch (NumberFormatException e) {
		}
	}

	public void setMaxHeigth(String maxHeigth) {
		try {
			_maxHeigth = Integer.parseInt(maxHeigth);
		} catch (NumberFormatException e) {
		}
	}

	public void setMaxWidht(String maxWidth) {
		try {
			_maxWidth = Integer.parseInt(maxWidth);
		} catch (NumberFormatException e) {
		}
	}

	public void writeImage(BufferedImage image, String targetDir,
			String pictFilename) {
		// resize image?
		double dHeight = image.getHeight();
		double dWidth = image.getWidth();

		boolean useAT = false;
		AffineTransform at = new AffineTransform();

		double version = Double.parseDouble("1.79");
		if (version > 1.81) {
			System.out.println("flipping image");
			/* PDF starts bottom up, so we flip the image like this */
			at.scale(1, -1);
			at.translate(0, -image.getHeight());

			useAT = true;
		}

		boolean scaleImage = false;
		double dScale = _scaleFactor;

		// dScale starts at the scale factor, and each limit the image exceeds can only lower it;
		// e.g. a 2000x1000 image with max width 800 and max height 600 gives min(1, 0.4, 0.6) =
		// 0.4.
		if ((-1 != _maxHeigth) || (-1 != _maxWidth) || (1 != _scaleFactor)) {
			if (-1 != _maxWidth && _maxWidth < dWidth) {
				double dScaleByMaxWidth = _maxWidth / dWidth;
				if (dScaleByMaxWidth < dScale) {
					dScale = dScaleByMaxWidth;
				}
				scaleImage = true;
			}
			if (-1 != _maxHeigth && _maxHeigth < dHeight) {
				double dScaleByMaxHeight = _maxHeigth / dHeight;
				if (dScaleByMaxHeight < dScale) {
					dScale = dScaleByMaxHeight;
				}
				scaleImage = true;
			}

			if (1 != _scaleFactor) {
				scaleImage = true;
			}

			at.scale(dScale, dScale);
		}
		// only create scaled (duplicate if flipped) if flip or scaling occured
		if (useAT || scaleImage) {
			// With a null destination, filter allocates a new image sized for the transformed
			// result.
			AffineTransformOp transformOp = new AffineTransformOp(at, null);
			image = transformOp.filter(image, null);
		}

		System.out.println("color conversion");
		ColorModel cm = image.getColorModel();
		System.out.println(cm.toString());

		System.out.println("saving");
		// targetDir is joined without a separator, so it must already end with a slash.
		saveImage(targetDir + pictFilename, image);
	}

	protected abstract boolean saveImage(String dumpname, BufferedImage image);

}
