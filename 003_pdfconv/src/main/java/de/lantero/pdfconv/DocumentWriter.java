/*
 * Fixes the call order PDFConv uses for index files: open, header, one writeLine per page, footer,
 * close; _writer stays null until open.
 */
package de.lantero.pdfconv;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class DocumentWriter {

	protected PrintWriter _writer = null;

	protected abstract void open(String targetFile) throws IOException;

	protected abstract void writeHeader(String title);

	protected abstract void writeFooter();

	protected abstract void writeLine(String imageFile);

	protected abstract void close();

}
