package de.lantero.pdfconv;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * writes a HTML file
 * 
 * 
 */
public class HTMLWriter
{
    /**
     * target file stream
     */
    protected PrintWriter _writer = null;

    /**
     * opens a HTML file for writing
     * 
     * @param fileName target HTML file name
     * @throws IOException
     */
    public void open( String fileName ) throws IOException
    {
        // Replaces any existing file and uses the platform default encoding; later write errors
        // are not thrown but only set the PrintWriter's error flag.
        _writer = new PrintWriter( new FileWriter( fileName ) );
    }

    /**
     * writes a HTML header
     * 
     */
    public void writeHeader()
    {
        // Until open() has succeeded, header, lines and footer are silently dropped.
        if ( null != _writer )
        {
            // Call once, before any writeLine, so the lines land inside the body.
            _writer
                    .println( "<html>\n"
                            + "<head>\n" + "<title>converted PDF file</title>\n" + "</head>\n" + "<body>" );
        }
    }

    /**
     * writes a HTML footer
     * 
     */
    public void writeFooter()
    {
        if ( null != _writer )
        {
            _writer.println( "</body>\n" + "</html>" );
        }
    }

    /**
     * writes a line in the HTML file
     */
    public void writeLine( String line )
    {
        if ( null != _writer )
        {
            _writer.println( line );
        }
    }

    /**
     * closes the HTML file
     * 
     */
    public void close()
    {
        if ( null != _writer )
        {
            _writer.close();
        }
    }
}
