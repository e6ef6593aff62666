/*
 * Command-line converter that renders each page of a PDF to an image file and writes an index
 * document listing them. readParameters must run before convert. It fills the fields, picks either
 * an HTML index with JPEG images or a text script with PICT images, and passes the size and
 * quality strings to the image writer. convert opens the index, decodes pages one by one with
 * jpedal, and saves each image into the target directory. At the end it releases the decoder and
 * object store data.
 */
package de.lantero.pdfconv;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.jpedal.PdfDecoder;
import org.jpedal.io.ObjectStore;

public class PDFConv {

	private String _pdfName;

	private String _baseName;

	private String _targetDir = "./output/";

	/**
	 * Also chooses the page image extension in convert, .pict or .jpg.
	 */
	boolean _usePict = false;

	// actual class used to write the file, depending on _usePict
	private DocumentWriter _documentWriter = null;

	// actual class used to write the image, depending on _usePict
	private ImageWriter _imageWriter = null;

	public static void main(String[] args) {
		try {
			PDFConv leConverter = new PDFConv();
			leConverter.readParameters(args);
			leConverter.convert();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readParameters(String[] args) throws IOException {
		String pdfName = null;
		String baseName = null;
		String targetDir = "";
		String maxWidth = "";
		String maxHeigth = "";
		String scaleFactor = "";
		String quality = "";
		String pict = "";
		for (int i = 0; i < args.length; i++) {
			String param = args[i];
			if (param.startsWith("-source=")) {
				pdfName = param.substring("-source=".length());
			} else if (param.startsWith("-basename=")) {
				baseName = param.substring("-basename=".length()).trim();
			} else if (param.startsWith("-maxwidth=")) {
				maxWidth = param.substring("-maxwidth=".length());
			} else if (param.startsWith("-maxheigth=")) {
				maxHeigth = param.substring("-maxheigth=".length());
			} else if (param.startsWith("-scalefactor=")) {
				scaleFactor = param.substring("-scalefactor=".length());
			} else if (param.startsWith("-quality=")) {
				quality = param.substring("-quality=".length());
			} else if (param.startsWith("-targetdir=")) {
				targetDir = param.substring("-targetdir=".length());
			} else if (param.startsWith("-pict")) {
				pict = "yes";
			} else {
				System.out.println("unknown parameter: " + param);
			}
		}

		// Usage is printed and the JVM exits with status 1 when either required option is missing.
		if (null == pdfName || null == baseName) {
			System.out
					.println("usage: java de.lantero.pdfconv.PDFConv "
							+ " [-pict] -source=PDFFILE -basename=IMAGEBASENAME [-targetdir=DIR]"
							+ " [-quality=FLOAT] [-maxwidth=INT] [-maxheigth=INT] [-scalefactor=DOUBLE]");
			System.exit(1);
		}

		// prepare targetDir
		if (0 != targetDir.length()) {
			// Backslashes become slashes and a trailing slash is added, e.g. out\img becomes
			// out/img/, so file names can later be appended directly.
			targetDir = targetDir.replace('\\', '/');
			if (!targetDir.endsWith("/")) {
				targetDir += "/";
			}
			_targetDir = targetDir;
		}

		_pdfName = pdfName;
		_baseName = baseName;

		if (0 != pict.length()) {
			_usePict = true;
			_documentWriter = new BookWriter();
			_imageWriter = new PICTImageWriter();
		} else {
			_documentWriter = new HTMLWriter();
			_imageWriter = new JPEGImageWriter();
		}
		// Options never given arrive here as empty strings, so the image writer keeps its
		// defaults.
		_imageWriter.setMaxWidht(maxWidth);
		_imageWriter.setMaxHeigth(maxHeigth);
		_imageWriter.setScaleFactor(scaleFactor);
		_imageWriter.setQuality(quality);
	}

	private void convert() {

		// create if target directory not exists
		File directory = new File(_targetDir);
		if (!directory.exists()) {
			directory.mkdirs();
		}

		PdfDecoder pdfDecoder = null;

		System.out.println("converting PDF file: " + _pdfName);

		try {
			// start writing the resulting document file
			_documentWriter.open(_targetDir + _baseName);
			_documentWriter.writeHeader(_baseName);

			// setup PdfDecoder
			ObjectStore.init("pdfconv");
			pdfDecoder = new PdfDecoder(true);
			pdfDecoder.openPdfFile(_pdfName);
		} catch (Exception e) {
			System.err.println("Error while opening PDF file");
			e.printStackTrace();
			System.exit(1);
		}
		try {
			// render all pages
			for (int I = 1; I <= pdfDecoder.getPageCount(); I++) {

				System.out.println("converting page #" + I);

				pdfDecoder.initDisplay(I);
				pdfDecoder.decodePage(true, I); // decodes only page I

				// For base name book, page 3 gives book_page_3.jpg, or book_page_3.pict in PICT
				// mode.
				String pictFilename = _baseName + "_page_" + I;
				if (_usePict) {
					pictFilename += ".pict";
				} else {
					pictFilename += ".jpg";
				}

				// The index entry is written before rendering, so a page that is skipped or fails
				// to save still appears in the document.
				_documentWriter.writeLine(pictFilename);

				try {
					BufferedImage image = pdfDecoder.getPageAsImage();
					// write image
					if (null == image) {
						System.err.println("can't render page, skipping");
					} else {
						_imageWriter
								.writeImage(image, _targetDir,
										pictFilename);
					}
				} catch (Exception e) {
					System.err.println("Error while writing image");
					e.printStackTrace();
				}

				// flush data in object_store
				pdfDecoder.clearPdfImageData();

				// Suggest Garbage collection - may not always work and isn't a
				// certainty!
				System.gc();
			}

			// The footer is written only after the page loop has finished without an uncaught
			// exception.
			_documentWriter.writeFooter();
		} catch (Exception e) {
			pdfDecoder.closePdfFile();
			_documentWriter.close();
			System.err.println("Error while executing ");
			e.printStackTrace();
			System.exit(1);
		} finally {
			// Runs after normal completion; the catch above exits before reaching it.
			_documentWriter.close();

			if (null != pdfDecoder) {
				pdfDecoder.markAllPagesAsUnread();

				// allows the pdfDecoder to remove the allocated memory for the
				// page
				pdfDecoder.flushObjectValues(false);
				pdfDecoder.closePdfFile();

			}

			// drop files inserted into ObjectStore by jpedal
			ObjectStore.flush();
		}
	}

}
