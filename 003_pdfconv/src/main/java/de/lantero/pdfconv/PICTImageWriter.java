/*
 * Saves a page image as a PICT file through PICTImageSaver, polling its status every 100 ms until
 * it is finished; returns false on any exception.
 */
package de.lantero.pdfconv;

import fi.faidon.jis.PICTImageSaver;

import java.awt.image.BufferedImage;

public class PICTImageWriter extends ImageWriter { 

	protected boolean saveImage(String dumpname, BufferedImage image) {
		try {
			PICTImageSaver saveImage = new PICTImageSaver();
			saveImage.setSaveImage(image);
			saveImage.setSavePath(dumpname);

			saveImage.saveIt();
			// poll until the saver reports a finished state
			while ((saveImage.checkSave() & 0xe0) == 0) {
				System.out.println("Waiting for save to finish!");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt while waiting ends the whole program with status 1.
					System.exit(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
