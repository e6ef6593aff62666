/*
 * Writes a plain-text script, TARGET.txt, with title lines and one picture directive per page
 * image under a fixed folder path; every write is skipped until open has set the writer.
 */
package de.lantero.pdfconv;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class BookWriter extends DocumentWriter {

	public void open(String targetFile) throws IOException {
		_writer = new PrintWriter(new FileWriter(targetFile + ".txt"));
	}

	public void writeHeader(String title) {
		if (null != _writer) {
			_writer.println(".title " + title);
			_writer.println(".isbn " + title);
		}
	}

	public void writeFooter() {
	}

	public void writeLine(String imageFile) {
		if (null != _writer) {
			_writer.println(".picture \":Macintosh HD:Documents:PDFConvert:"
					+ imageFile + "\"");
		}
	}

	public void close() {
		if (null != _writer) {
			_writer.close();
		}
	}

}
