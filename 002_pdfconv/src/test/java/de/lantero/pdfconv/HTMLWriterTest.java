package de.lantero.pdfconv;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * HTMLWriter writes header, lines and footer; an ImageWriter subclass gets the image
 * scaled by the max width / max height / scale factor rules. (JUnit 3 style, run by JUnit 4.)
 */
public class HTMLWriterTest extends TestCase {

    /**
     * ImageWriter subclass that keeps what saveImage was given.
     */
    private static class KeepingImageWriter extends ImageWriter {

        String pathName;

        BufferedImage image;

        protected boolean saveImage(final String pathName, final BufferedImage targetImage) {
            this.pathName = pathName;
            this.image = targetImage;
            return true;
        }
    }

    /**
     * Header, the lines in the order written, then the footer.
     */
    public void testWritesHeaderLinesFooter() throws IOException {
        File file = File.createTempFile("htmlwriter", ".html");
        file.deleteOnExit();
        HTMLWriter writer = new HTMLWriter();
        writer.open(file.getPath());
        writer.writeHeader();
        writer.writeLine("<p>first</p>");
        writer.writeLine("<p>second</p>");
        writer.writeFooter();
        writer.close();

        StringBuffer text = new StringBuffer();
        BufferedReader in = new BufferedReader(new FileReader(file));
        String line;
        while (null != (line = in.readLine())) {
            text.append(line).append('\n');
        }
        in.close();
        assertEquals("<html>\n<head>\n<title>converted PDF file</title>\n</head>\n<body>\n"
                + "<p>first</p>\n<p>second</p>\n</body>\n</html>\n", text.toString());
    }

    /**
     * The smallest of factor, maxWidth/width and maxHeight/height wins; a limit counts only when
     * exceeded; without options the image goes on untouched.
     */
    public void testScalesByMaxWidthHeightAndFactor() {
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);

        KeepingImageWriter writer = new KeepingImageWriter();
        writer.writeImage(image, "dir/", "name");
        assertSame(image, writer.image);
        assertEquals("dir/name", writer.pathName);

        assertSize(100, 50, scaled(image, "100", "", ""));
        assertSize(200, 100, scaled(image, "", "100", ""));
        assertSize(200, 100, scaled(image, "", "", "0.5"));
        assertSize(100, 50, scaled(image, "200", "", "0.25"));
        assertSize(400, 200, scaled(image, "800", "", ""));
    }

    private static BufferedImage scaled(BufferedImage image, String maxWidth, String maxHeigth,
            String factor) {
        KeepingImageWriter writer = new KeepingImageWriter();
        writer.setMaxWidht(maxWidth);
        writer.setMaxHeigth(maxHeigth);
        writer.setScaleFactor(factor);
        writer.writeImage(image, "", "x");
        return writer.image;
    }

    private static void assertSize(int width, int height, BufferedImage image) {
        assertNotNull(image);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }
}
