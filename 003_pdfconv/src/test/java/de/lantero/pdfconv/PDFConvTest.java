/*
 * Tests PDFConv end to end. setUp writes a three-page PDF with PDFBox into a new temporary
 * directory, and each test runs PDFConv.main through convert() into its own subfolder with
 * basename doc. The tests check JPEG pages with an HTML index, PICT pages with a book script, the
 * effect of max width and quality, and the usage error, which runs in a child process. Page sizes
 * come from WIDTHS and HEIGHTS, so the tests compare aspect ratios, not pixel sizes, and tearDown
 * deletes the whole directory.
 */
package de.lantero.pdfconv;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import junit.framework.TestCase;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * PDFConv run through its main on a PDF made here. Page i (1-based) is
 * WIDTHS[i-1] x HEIGHTS[i-1] points, with its number as text and a red box at the bottom left.
 * (JUnit 3 style, run by JUnit 4.)
 */
public class PDFConvTest extends TestCase {

    /**
     * WIDTHS and HEIGHTS run in parallel and must stay the same length, since both are indexed by
     * page.
     */
    private static final float[] WIDTHS = { 150, 400, 300 };

    private static final float[] HEIGHTS = { 200, 300, 420 };

    private File dir;

    private File pdf;

    protected void setUp() throws Exception {
        // createTempFile reserves a unique name; deleting that file and creating a directory under
        // the same name turns it into a private working folder.
        dir = File.createTempFile("pdfconv", "");
        dir.delete();
        dir.mkdirs();
        pdf = new File(dir, "in.pdf");
        PDDocument doc = new PDDocument();
        for (int i = 0; i < WIDTHS.length; i++) {
            PDPage page = new PDPage(new PDRectangle(WIDTHS[i], HEIGHTS[i]));
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA_BOLD, 18);
            // The text baseline sits 40 points below the top edge, clear of the red box.
            cs.newLineAtOffset(15, HEIGHTS[i] - 40);
            cs.showText("Page " + (i + 1));
            cs.endText();
            cs.setNonStrokingColor(Color.red);
            // PDF coordinates start at the bottom left, so this 50 x 40 point box fills the
            // bottom-left corner.
            cs.addRect(0, 0, 50, 40);
            cs.fill();
            cs.close();
        }
        doc.save(pdf);
        doc.close();
    }

    protected void tearDown() {
        delete(dir);
    }

    /** one JPEG per page showing the page, and the HTML index listing them in page order. */
    public void testJpegPagesAndIndex() throws IOException {
        File out = convert("jpg", "");
        List expected = new ArrayList();
        for (int i = 1; i <= WIDTHS.length; i++) {
            BufferedImage image = ImageIO.read(new File(out, "doc_page_" + i + ".jpg"));
            assertNotNull("page " + i, image);
            // Rendered pages must keep the page shape within 0.02; e.g. page 1 is 150 / 200 =
            // 0.75.
            assertEquals(WIDTHS[i - 1] / HEIGHTS[i - 1],
                    (float) image.getWidth() / image.getHeight(), 0.02f);
            // The sample point is 1/20 of the width in and 1/40 of the height up, which lies
            // inside the box on every page; on page 2 the box spans 50 / 400 = 0.125 of the width
            // and 40 / 300 ≈ 0.13 of the height.
            Color corner = new Color(image.getRGB(image.getWidth() / 20,
                    image.getHeight() - 1 - image.getHeight() / 40));
            // JPEG compression shifts colours, so red is tested with thresholds, not an exact
            // value.
            assertTrue("red box on page " + i, corner.getRed() > 200 && corner.getGreen() < 80);
            expected.add("<IMG SRC=\"doc_page_" + i + ".jpg\" ALT=\"doc_page_" + i
                    + ".jpg\" BORDER=\"0\"><br>");
        }
        List index = readLines(new File(out, "doc_index.html"));
        assertEquals("<title>doc</title>", index.get(2));
        assertEquals(expected, index.subList(5, 5 + WIDTHS.length));
        assertEquals("</html>", index.get(index.size() - 1));

        // a page image that cannot be written is reported so
        assertFalse(new JPEGImageWriter().saveImage(new File(out, "missing/page.jpg").getPath(),
                new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB)));
    }

    /** -pict gives real PICT files and the book script. */
    public void testPictPagesAndBookScript() throws IOException {
        File out = convert("pict", "-pict");
        List expected = new ArrayList();
        expected.add(".title doc");
        expected.add(".isbn doc");
        for (int i = 1; i <= WIDTHS.length; i++) {
            File pict = new File(out, "doc_page_" + i + ".pict");
            BufferedImage image = ImageIO.read(pict);
            assertNotNull("PICT page " + i, image);
            // ImageIO.read alone could decode other formats, so the file header is also checked
            // against the PICT reader.
            assertTrue("PICT file " + i, isPict(pict));
            assertEquals(WIDTHS[i - 1] / HEIGHTS[i - 1],
                    (float) image.getWidth() / image.getHeight(), 0.02f);
            // The book script names the pictures under a fixed path, whatever -targetdir was
            // given.
            expected.add(".picture \":Macintosh HD:Documents:PDFConvert:doc_page_" + i
                    + ".pict\"");
        }
        assertEquals(expected, readLines(new File(out, "doc.txt")));
    }

    /** -maxwidth=200 narrows only the pages wider than 200; -quality changes the file size. */
    public void testScalingAndQuality() throws IOException {
        // Quality 0.95 gives the baseline that the sizes from -maxwidth and -quality=0.1 are
        // compared with.
        File plain = convert("plain", "-quality=0.95");
        File narrow = convert("narrow", "-maxwidth=200");
        File low = convert("low", "-quality=0.1");
        for (int i = 1; i <= WIDTHS.length; i++) {
            String name = "doc_page_" + i + ".jpg";
            BufferedImage big = ImageIO.read(new File(plain, name));
            BufferedImage small = ImageIO.read(new File(narrow, name));
            // The branch uses the baseline's pixel width, so what counts is whether the rendered
            // page is wider than 200, not its width in points.
            if (big.getWidth() > 200) {
                assertEquals(200, small.getWidth(), 1);
                // The height scales by the same factor within one pixel; e.g. a 400 x 300 image
                // becomes 200 x 150.
                assertEquals(big.getHeight() * 200.0 / big.getWidth(), small.getHeight(), 1);
            } else {
                assertEquals(big.getWidth(), small.getWidth());
            }
            assertTrue(new File(low, name).length() < new File(plain, name).length());
        }
    }

    /** no -source: unknown option reported, usage line, exit status 1 (in a child JVM). */
    public void testUsage() throws Exception {
        // The child JVM uses the same java binary and class path, so the exit status can be read
        // from the process.
        ProcessBuilder builder = new ProcessBuilder(new String[] {
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), PDFConv.class.getName(),
                "-basename=doc", "-bogus=1" });
        // Standard error is merged into standard output, so the message is found on either stream.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuffer output = new StringBuffer();
        String line;
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe.
        while (null != (line = in.readLine())) {
            output.append(line).append('\n');
        }
        in.close();
        assertEquals(1, process.waitFor());
        assertTrue(output.toString(), output.toString().indexOf("unknown parameter: -bogus=1") >= 0);
        assertTrue(output.toString(), output.toString().indexOf(
                "usage: java de.lantero.pdfconv.PDFConv") >= 0);
    }

    /** Runs PDFConv on the test PDF into a new folder under dir, basename "doc". */
    private File convert(String target, String option) {
        File out = new File(dir, target);
        List args = new ArrayList();
        args.add("-source=" + pdf.getPath());
        args.add("-basename=doc");
        args.add("-targetdir=" + out.getPath());
        // An empty option adds nothing, so the conversion runs with the defaults.
        if (0 != option.length()) {
            args.add(option);
        }
        PDFConv.main((String[]) args.toArray(new String[args.size()]));
        return out;
    }

    /** True when ImageIO's "pict" reader accepts file. */
    private static boolean isPict(File file) throws IOException {
        // readers.next() throws NoSuchElementException if no PICT reader is registered with
        // ImageIO.
        Iterator readers = ImageIO.getImageReadersByFormatName("pict");
        ImageInputStream in = ImageIO.createImageInputStream(file);
        try {
            return ((ImageReader) readers.next()).getOriginatingProvider().canDecodeInput(in);
        } finally {
            in.close();
        }
    }

    private static List readLines(File file) throws IOException {
        List lines = new ArrayList();
        BufferedReader in = new BufferedReader(new FileReader(file));
        String line;
        while (null != (line = in.readLine())) {
            lines.add(line);
        }
        in.close();
        return lines;
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for a plain file, which ends the recursion; the folder itself is
        // deleted only after its contents.
        for (int i = 0; null != files && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
