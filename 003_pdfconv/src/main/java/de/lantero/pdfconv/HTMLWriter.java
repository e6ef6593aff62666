/*
 * Writes TARGET_index.html, where the header opens html, head and body, each page becomes an IMG
 * tag with a line break, and the footer closes body and html; writes do nothing before open.
 */
package de.lantero.pdfconv;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class HTMLWriter extends DocumentWriter {

	public void open(String targetFile) throws IOException {
		_writer = new PrintWriter(new FileWriter(targetFile + "_index.html"));
	}

	public void writeHeader(String title) {
		if (null != _writer) {
			_writer
					.println("<html>\n<head>\n<title>" + title + "</title>\n</head>\n<body>");
		}
	}

	public void writeFooter() {
		if (null != _writer) {
			_writer.println("</body>\n</html>");
		}
	}

	public void writeLine(String imageFile) {
		if (null != _writer) {
			// The bare file name works as a relative link because PDFConv saves the images in the
			// same directory as the index.
			_writer.println("<IMG SRC=\"" + imageFile + "\" "
					+ "ALT=\"" + imageFile + "\" "
					+ "BORDER=\"0\">" + "<br>");
		}
	}
	public void close() {
		if (null != _writer) {
			_writer.close();
		}
	}

}
