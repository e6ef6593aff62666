/*
 * Builds one-page PDFs with PDFBox in a temporary folder, decodes page 1 with the JPedal
 * PdfDecoder and runs PdfStoryGrouping on the decoded PdfData. The tests check story order across
 * columns, removal of running headers, each story's space width, and CSV and HTML table output.
 * decode replaces the decoder and threshold fields for every file. group and table read page
 * bounds from that decoder and then close it, so each of those calls must come right after its own
 * decode. Stories are the JDOM elements left in PdfData after grouping, with the text in their
 * content attribute.
 */
package com.fenrevia.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrevia.storypad.pdf.PdfMasterTextFonts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.jdom.Element;
import org.jpedal.PdfDecoder;
import org.jpedal.gui.PdfToolTips;
import org.jpedal.objects.PdfData;
import org.jpedal.text.PdfThreshold;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The grouping chain called the way DecoderParserPdf calls it, on PDFs made here
 */
public class PdfGroupingTest {

    /**
     * A fresh folder for each test, deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set anew by decode for every file and used by group and table for page number, bounds and
     * page data.
     */
    private PdfDecoder decoder;
    private PdfThreshold thresholds;

    @Test
    public void headlineKeepsItsTwoColumnsApart() throws Exception {
        List geometry = new ArrayList();
        // A Master_font geometry rule for Helvetica-Bold at sizes "18+"; the headline in
        // columnsPage is Helvetica-Bold 24pt.
        geometry.add(rule("Type", "Master_font", "Family", "Helvetica-Bold", "Sizes", "18+"));
        List stories = group(columnsPage(), "single_newspage", geometry, new ArrayList(), false);

        // The second story must hold the headline, then the left column top to bottom, then the
        // right column.
        assertEquals(2, stories.size());
        String story = content(stories, 1);
        assertTrue(story.indexOf("Big News") < story.indexOf("Left one"));
        assertTrue(story.indexOf("Left one") < story.indexOf("Left two"));
        assertTrue(story.indexOf("Left two") < story.indexOf("Right one"));
        assertTrue(story.indexOf("Right one") < story.indexOf("Right two"));
        // No line may mix the left column (x 50) with the right one (x 300), so the columns are
        // not joined line by line.
        String[] lines = story.split("\n");
        for (int i = 0; i < lines.length; i++)
            assertFalse(lines[i], lines[i].indexOf("Left") != -1 && lines[i].indexOf("Right") != -1);
    }

    @Test
    public void tableAsCsvAndHtmlHasEveryCell() throws Exception {
        String[][] cells = {{"Name", "Qty", "Price"}, {"Apple", "3", "1.20"}, {"Pear", "5", "0.80"}};
        // A 3x3 grid in Helvetica 12: columns at x 100, 250 and 400, rows at y 700, 680 and 660.
        File pdf = pdf(new float[][]{{100, 700}, {250, 700}, {400, 700}, {100, 680}, {250, 680}, {400, 680}, {100, 660}, {250, 660}, {400, 660}},
                new String[]{"Name", "Qty", "Price", "Apple", "3", "1.20", "Pear", "5", "0.80"}, PDType1Font.HELVETICA, 12);

        // Type 23 with "CSV table" and type 24 with "HTML table" are passed to extractTextAsTable;
        // the asserts below check the CSV and HTML output.
        String csv = table(new PdfStoryGrouping(), pdf, "CSV table", 23);
        String html = table(new PdfStoryGrouping(), pdf, "HTML table", 24);
        for (int r = 0; r < 3; r++) {
            // Each row must appear as its three cells quoted and joined by commas, in column
            // order.
            assertTrue(csv, csv.indexOf("\"" + cells[r][0] + "\",\"" + cells[r][1] + "\",\"" + cells[r][2] + "\"") != -1);
            assertTrue(html, html.indexOf("<tr><td nowrap>" + cells[r][0] + "</td><td nowrap>" + cells[r][1]
                    + "</td><td nowrap>" + cells[r][2] + "</td></tr>") != -1);
        }
        assertTrue(html.indexOf("<TABLE>") != -1);

        //the same grouping then takes a page holding one fragment, after a table written bottom up
        PdfStoryGrouping grouping = new PdfStoryGrouping();
        // The same grouping object is reused: first a two-cell page written bottom up ("3" at y
        // 680 before "Name" at y 700), then a page with one fragment, whose text must still come
        // back.
        table(grouping, pdf(new float[][]{{250, 680}, {100, 700}}, new String[]{"3", "Name"}, PDType1Font.HELVETICA, 12), "CSV table", 23);
        String single = table(grouping, pdf(new float[][]{{100, 700}}, new String[]{"Total"}, PDType1Font.HELVETICA, 12), "CSV table", 23);
        assertTrue(single, single.indexOf("Total") != -1);
    }

    /** stories written back by the algorithm keep their own space width: the smaller text comes first in the page but last from top to bottom */
    @Test
    public void storiesKeepTheirOwnSpaceWidth() throws Exception {
        // The footer at y 100 is written first, so with font null it gets Helvetica 8pt; the
        // headline at y 700 is second and gets Helvetica-Bold 24pt.
        List stories = group(pdf(new float[][]{{50, 100}, {50, 700}}, new String[]{"Footer line", "Big Headline"}, null, 0),
                "Text blocks", new ArrayList(), new ArrayList(), false);

        assertEquals(2, stories.size());
        for (int i = 0; i < 2; i++) {
            float width = Float.parseFloat(((Element) stories.get(i)).getAttributeValue("scaled_space_width"));
            // The headline's scaled_space_width must be over 5 and the footer's under 3.
            assertTrue(content(stories, i) + " " + width, content(stories, i).indexOf("Big") != -1 ? width > 5 : width < 3);
        }
    }

    @Test
    public void removeFurnitureDropsRunningHeader() throws Exception {
        List furniture = new ArrayList();
        // A furniture rule with an empty Source_field whose value to remove is the running header
        // text.
        furniture.add(rule("Source_field", "", "Value_to_remove", "DAILY PLANET"));

        List kept = group(columnsPage(), "Text blocks", new ArrayList(), furniture, false);
        List removed = group(columnsPage(), "Text blocks", new ArrayList(), furniture, true);

        // Without removal there are four stories with the header in the first; with removal there
        // are three and none holds the header.
        assertEquals(4, kept.size());
        assertTrue(content(kept, 0).indexOf("DAILY PLANET") != -1);
        assertEquals(3, removed.size());
        for (int i = 0; i < removed.size(); i++)
            assertTrue(content(removed, i).indexOf("DAILY PLANET") == -1);
    }

    /**running header, headline over two columns of body text*/
    private File columnsPage() throws Exception {
        // Header 8pt at y 760, headline 24pt at y 700, and body lines at y 670 and 658 in two
        // columns at x 50 and x 300.
        return pdf(new float[][]{{50, 760}, {50, 700}, {50, 670}, {50, 658}, {300, 670}, {300, 658}},
                new String[]{"DAILY PLANET", "Big News Over Two Columns", "Left one body text", "Left two body text", "Right one body text", "Right two body text"},
                null, 0);
    }

    /**PDF with texts at places (font null: header 8pt, headline bold 24pt, body Times 10pt)*/
    private File pdf(float[][] places, String[] texts, PDFont font, float size) throws Exception {
        File file = folder.newFile();
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        PDPageContentStream stream = new PDPageContentStream(doc, page);
        for (int i = 0; i < texts.length; i++) {
            stream.beginText();
            // With font null the font follows the index: 0 header, 1 headline, every later text
            // Times 10pt.
            if (font != null)
                stream.setFont(font, size);
            else if (i < 2)
                stream.setFont(i == 0 ? PDType1Font.HELVETICA : PDType1Font.HELVETICA_BOLD, i == 0 ? 8 : 24);
            else
                stream.setFont(PDType1Font.TIMES_ROMAN, 10);
            // Each beginText resets the text position, so these coordinates are absolute page
            // positions.
            stream.newLineAtOffset(places[i][0], places[i][1]);
            stream.showText(texts[i]);
            stream.endText();
        }
        stream.close();
        doc.save(file);
        doc.close();
        return file;
    }

    /**decode page 1 and apply the story grouping as DecoderParserPdf.extractDataAsContent does*/
    private List group(File pdf, String algorithm, List geometry, List furniture, boolean removeFurniture) throws Exception {
        PdfData data = decode(pdf);
        int page = decoder.getPageNumber();
        PdfStoryGrouping grouping = new PdfStoryGrouping();
        grouping.setValues("-\u00ad-\u2020\u0097", ",", algorithm, false, thresholds, decoder.getPdfPageData(), data, new PdfMasterTextFonts(geometry));
        // applyGrouping rewrites the text elements of data, so they are read back only after it
        // returns.
        grouping.applyGrouping(new PdfToolTips(), furniture, page, removeFurniture, algorithm, 3, (int) decoder.getMinX(page), (int) decoder.getMaxX(page));
        List stories = new ArrayList();
        for (int i = 0; i < data.getTextElementCount(); i++)
            stories.add(data.getTextElementAt(i));
        decoder.closePdfFile();
        return stories;
    }

    /**decode page 1 and extract it as a table as DecoderParserPdf.extractTable does*/
    private String table(PdfStoryGrouping grouping, File pdf, String algorithm, int type) throws Exception {
        PdfData data = decode(pdf);
        int page = decoder.getPageNumber();
        grouping.setValues("-\u00ad-\u2020\u0097", ",", algorithm, false, thresholds, decoder.getPdfPageData(), data, new PdfMasterTextFonts(new ArrayList()));
        // The page bounds from the decoder mark the table area.
        Element table = grouping.extractTextAsTable(decoder.getMinX(page), decoder.getMinY(page), decoder.getMaxX(page), decoder.getMaxY(page),
                page, type, false, false, false, 0);
        decoder.closePdfFile();
        return table.getAttributeValue("content");
    }

    private PdfData decode(File pdf) throws Exception {
        thresholds = new PdfThreshold();
        decoder = new PdfDecoder(false);
        decoder.initValues(false, false, false, true, thresholds, 1, false, ",", 0, true);
        thresholds.setThresholds(0.5f, new ArrayList());
        decoder.openPdfFile(pdf.getAbsolutePath());
        // Only page 1 is decoded; the helpers read its number back from the decoder.
        decoder.decodePage(false, 1);
        return decoder.getPdfData();
    }

    private static String content(List stories, int i) {
        return ((Element) stories.get(i)).getAttributeValue("content");
    }

    private static Element rule(String k1, String v1, String k2, String v2) {
        Element rule = new Element("Rule");
        rule.setAttribute(k1, v1);
        rule.setAttribute(k2, v2);
        return rule;
    }

    private static Element rule(String k1, String v1, String k2, String v2, String k3, String v3) {
        Element rule = rule(k1, v1, k2, v2);
        rule.setAttribute(k3, v3);
        return rule;
    }
}
