/*
 * Stand-in for the old JPedal API (org.jpedal.PdfDecoder), written from this project's callers.
 * Not JPedal code: the PDF work is done by Apache PDFBox 2.0.
 */
package org.jpedal;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.jdom.Element;
import org.jpedal.fonts.Fonts;
import org.jpedal.io.ObjectStore;
import org.jpedal.objects.PdfData;
import org.jpedal.objects.PdfImageData;
import org.jpedal.objects.PdfPageData;
import org.jpedal.text.PdfThreshold;
import org.jpedal.utils.LogWriter;

/**
 * opens a PDF file and decodes one page at a time: its text as fragments (PdfData), its images
 * (PdfImageData, each image saved in ObjectStore) and, on request, the page as an image.
 *
 * <p>Pages are numbered 1..getPageCount(). Coordinates are PDF user space, y up.
 *
 * <p>Text fragments. The page's glyphs are read in content stream order. A fragment is a run of
 * glyphs on one baseline in one font (PDF base font name without subset prefix, size rounded to
 * whole points). Inside a fragment a gap wider than threshold * space width (threshold from the
 * PdfThreshold given to initValues for that font; space width of the font at its size) counts as
 * a word space: a " " is put in unless the text has one there. A gap wider than three space
 * widths (or twice the space gap, if that is larger), a move back of more than a space width,
 * a change of baseline or a change of font starts a new fragment.
 *
 * <p>Each fragment is an org.jdom.Element "Value" with the attributes (numbers as ""+float):
 * content = &lt;FONT name="family" size="N"&gt;text&lt;/FONT&gt; ('&lt;' and '&gt;' in the text as
 * &amp;lt; and &amp;gt;); raw_data = the plain text; x1, x2 = left and right; y1 = top (baseline
 * + font ascent), y2 = bottom (baseline + font descent); scaled_space_width = width of a space in
 * the font at its size; line_count = 1; line_height = y1 - y2; fonts_used = "[" +
 * Fonts.extractFontsList(content) + "]"; plot_string = "x1 ytop x2 ybottom page" and shape_data
 * = "page x1 ytop x2 ybottom" (whole numbers); is_master = "false".
 *
 * <p>Images (when initValues asked for them): every image drawn on the page, with its place
 * (x, y of the bottom left corner, width, height of the box it fills) and the name
 * "image_&lt;page&gt;_&lt;n&gt;" (n = 1, 2, .. in drawing order) it is stored under in ObjectStore.
 */
public class PdfDecoder {

    /**resolution of getPageAsImage at scaling 1 (PDF units are 1/72 inch)*/
    private static final float BASE_DPI = 72f;

    /**largest gap (in space widths) kept inside one fragment, unless the space gap is larger*/
    private static final float FRAGMENT_GAP = 3f;

    /**the program shows windows (as given to the constructor)*/
    private final boolean use_client;

    /**open document (null if none)*/
    private PDDocument pdf_document = null;

    /**renderer of the open document (made when first needed)*/
    private PDFRenderer renderer = null;

    /**name of the open file*/
    private String file_name = null;

    /**settings from initValues*/
    private boolean extract_text_as_image = false, extract_images = false, extract_shapes = false,
            extract_text = true, draw_interactively = false, can_extract_images = true;

    /**thresholds used to join glyphs (reference kept: its values are set later)*/
    private PdfThreshold current_thresholds = null;

    /**image scale, values delimiter and debug level from initValues*/
    private int image_scale = 1, debug_level = 0;

    /**delimiter of multiple values (from initValues)*/
    private String values_deliminator = "";

    /**page last decoded (0 = none)*/
    private int page_number = 0;

    /**page set for display by initDisplay*/
    private int display_page = 0;

    /**text of page_number is in pdf_data*/
    private boolean text_decoded = false;

    /**decodePage asked for the page image*/
    private boolean render_page = false;

    /**page image (made by getPageAsImage)*/
    private BufferedImage page_image = null;

    /**scale of getPageAsImage: 1 gives 72 dpi*/
    private float scaling = 1f;

    /**text of the decoded page*/
    private final PdfData pdf_data = new PdfData();

    /**images of the decoded page*/
    private final PdfImageData pdf_images = new PdfImageData();

    /**page data of the decoded page*/
    private final PdfPageData page_data = new PdfPageData();

    /**
     * new decoder; use_client tells it the program shows windows
     */
    public PdfDecoder(boolean use_client) {
        this.use_client = use_client;
    }

    /**
     * settings for decoding: images = extract images (done only if canExtractImages too); text =
     * decode text (false leaves getPdfData empty); the
     * thresholds object is kept (not copied) and read whenever a page is decoded. Text as image,
     * shapes, image scale and interactive drawing are kept but this stand-in does not use them.
     */
    public void initValues(boolean textAsImage, boolean images, boolean shapes, boolean text, PdfThreshold thresholds,
                           int imageScale, boolean drawInteractively, String valuesDelim, int debugLevel, boolean canExtractImages) {

        extract_text_as_image = textAsImage;
        extract_images = images;
        extract_shapes = shapes;
        extract_text = text;
        current_thresholds = thresholds;
        image_scale = imageScale;
        draw_interactively = drawInteractively;
        values_deliminator = valuesDelim;
        debug_level = debugLevel;
        can_extract_images = canExtractImages;
    }

    /**
     * open a PDF file (any file open before is closed)
     * @throws Exception if the file cannot be read as PDF
     */
    public void openPdfFile(String filename) throws Exception {

        closePdfFile();

        pdf_document = PDDocument.load(new File(filename));
        file_name = filename;

        if (debug_level > 0)
            LogWriter.writeLog("Opened " + filename + " with " + pdf_document.getNumberOfPages() + " pages");
    }

    /**
     * the document information as lines "key: value" (empty if none or no file open)
     */
    public String getInformation() {

        final StringBuffer info = new StringBuffer();

        if (pdf_document != null) {
            final PDDocumentInformation values = pdf_document.getDocumentInformation();
            if (values != null) {
                final java.util.Iterator keys = values.getMetadataKeys().iterator();
                while (keys.hasNext()) {
                    final String key = (String) keys.next();
                    final String value = values.getCustomMetadataValue(key);
                    if (value != null)
                        info.append(key).append(": ").append(value).append('\n');
                }
            }
        }

        return info.toString();
    }

    /**
     * number of pages of the open file (0 if none)
     */
    public int getPageCount() {
        if (pdf_document == null)
            return 0;
        return pdf_document.getNumberOfPages();
    }

    /**
     * close the open file and forget its pages
     */
    public void closePdfFile() {

        flushObjectValues(true);

        if (pdf_document != null) {
            try {
                pdf_document.close();
            } catch (IOException e) {
                LogWriter.writeLog("Exception " + e + " closing " + file_name);
            }
        }

        pdf_document = null;
        renderer = null;
        file_name = null;
        display_page = 0;
    }

    /**
     * text of the decoded page (decoded now if not yet done)
     */
    public PdfData getPdfData() {

        if (!text_decoded && page_number > 0 && pdf_document != null) {
            text_decoded = true;
            try {
                pdf_data.resetTextList(decodeText(page_number));
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " decoding text of page " + page_number);
                pdf_data.resetTextList(new ArrayList());
            }
        }

        return pdf_data;
    }

    /**
     * images of the decoded page
     */
    public PdfImageData getPdfImageData() {
        return pdf_images;
    }

    /**
     * page data of the decoded page
     */
    public PdfPageData getPdfPageData() {
        return page_data;
    }

    /**
     * page last decoded (0 if none)
     */
    public int getPageNumber() {
        return page_number;
    }

    /**
     * left edge of the page's crop box
     */
    public float getMinX(int page) {
        final PDRectangle box = getPageBox(page);
        return box == null ? 0 : box.getLowerLeftX();
    }

    /**
     * right edge of the page's crop box
     */
    public float getMaxX(int page) {
        final PDRectangle box = getPageBox(page);
        return box == null ? 0 : box.getUpperRightX();
    }

    /**
     * bottom edge of the page's crop box
     */
    public float getMinY(int page) {
        final PDRectangle box = getPageBox(page);
        return box == null ? 0 : box.getLowerLeftY();
    }

    /**
     * top edge of the page's crop box
     */
    public float getMaxY(int page) {
        final PDRectangle box = getPageBox(page);
        return box == null ? 0 : box.getUpperRightY();
    }

    /**
     * set the page to display (the page image is dropped)
     */
    public void initDisplay(int page) {
        display_page = page;
        page_image = null;
    }

    /**
     * decode page (1-based): afterwards getPdfData gives its text, getPdfImageData its images
     * (already saved in ObjectStore when images are extracted) and getPageNumber this page;
     * render asks for getPageAsImage to work
     * @throws Exception if no file is open, the page does not exist or its images cannot be read
     */
    public void decodePage(boolean render, int page) throws Exception {

        if (pdf_document == null)
            throw new IllegalStateException("No PDF file open");
        if (page < 1 || page > pdf_document.getNumberOfPages())
            throw new IllegalArgumentException("Page " + page + " not in 1.." + pdf_document.getNumberOfPages());

        page_number = page;
        text_decoded = false;
        pdf_data.resetTextList(new ArrayList());
        pdf_images.clearImageData();
        page_image = null;
        render_page = render;

        if (extract_images && can_extract_images)
            decodeImages(page);

        if (debug_level > 0)
            LogWriter.writeLog("Decoded page " + page + " with " + pdf_images.getImageCount() + " images");
    }

    /**
     * the decoded page as an image at 72 dpi (null if decodePage did not ask for rendering)
     * @throws Exception if the page cannot be rendered
     */
    public BufferedImage getPageAsImage() throws Exception {

        if (!render_page || pdf_document == null || page_number < 1)
            return null;

        if (page_image == null) {
            if (renderer == null)
                renderer = new PDFRenderer(pdf_document);
            page_image = renderer.renderImageWithDPI(page_number - 1, scaling * BASE_DPI, ImageType.RGB);
        }

        return page_image;
    }

    /**
     * drop the image data of the decoded page (and its rendered image); stored images stay in
     * ObjectStore until ObjectStore.flush
     */
    public void clearPdfImageData() {
        pdf_images.clearImageData();
        page_image = null;
    }

    /**
     * forget what was decoded: the next getPdfData decodes the page again
     */
    public void markAllPagesAsUnread() {
        text_decoded = false;
        page_image = null;
    }

    /**
     * drop the decoded page's text, images and page image; forget_page also forgets which page was
     * decoded
     */
    public void flushObjectValues(boolean forget_page) {

        pdf_data.resetTextList(new ArrayList());
        pdf_images.clearImageData();
        page_image = null;
        text_decoded = false;

        if (forget_page) {
            page_number = 0;
            render_page = false;
        }
    }

    /**
     * crop box of page (null if no such page)
     */
    private PDRectangle getPageBox(int page) {
        if (pdf_document == null || page < 1 || page > pdf_document.getNumberOfPages())
            return null;
        return pdf_document.getPage(page - 1).getCropBox();
    }

    /**
     * find, store and list the images drawn on page
     */
    private void decodeImages(int page) throws IOException {

        final PDPage pdf_page = pdf_document.getPage(page - 1);
        final ImageFinder finder = new ImageFinder(pdf_page, page);
        finder.processPage(pdf_page);
    }

    /**
     * the text of page as a list of fragment Elements
     */
    private List decodeText(int page) throws IOException {

        final List elements = new ArrayList();

        if (!extract_text)
            return elements;

        final PDPage pdf_page = pdf_document.getPage(page - 1);
        final PDRectangle crop = pdf_page.getCropBox();

        final GlyphCollector collector = new GlyphCollector();
        collector.setStartPage(page);
        collector.setEndPage(page);
        collector.getText(pdf_document);

        final List glyphs = collector.glyphs;
        Fragment current = null;
        TextPosition last = null;
        final Map metrics = new HashMap();

        for (int i = 0; i < glyphs.size(); i++) {

            final TextPosition glyph = (TextPosition) glyphs.get(i);
            final String text = glyph.getUnicode();
            if (text == null || text.length() == 0)
                continue;

            //PDF user space (text positions are relative to the crop box)
            final Matrix matrix = glyph.getTextMatrix();
            final float x = matrix.getTranslateX() + crop.getLowerLeftX();
            final float baseline = matrix.getTranslateY() + crop.getLowerLeftY();
            final float width = glyph.getWidthDirAdj();
            final float size = glyph.getFontSizeInPt();

            //fake bold: the same glyph again at the same place
            if (last != null && text.equals(last.getUnicode()) && Math.abs(last.getTextMatrix().getTranslateX() - matrix.getTranslateX()) < 0.5f
                    && Math.abs(last.getTextMatrix().getTranslateY() - matrix.getTranslateY()) < 0.5f) {
                continue;
            }
            last = glyph;

            final String family = getFamily(glyph.getFont());
            final int rounded_size = Math.round(size);
            final String font_token = "<FONT name=\"" + family + "\" size=\"" + rounded_size + "\">";

            float space_width = glyph.getWidthOfSpace();
            if (!(space_width > 0) || Float.isInfinite(space_width))
                space_width = size * 0.25f;

            final boolean is_space = text.trim().length() == 0;

            if (current != null) {

                final float gap = x - current.end_x;
                final float space_gap = getThreshold(font_token) * current.space_width;
                float break_gap = FRAGMENT_GAP * current.space_width;
                if (break_gap < 2 * space_gap)
                    break_gap = 2 * space_gap;

                final boolean same_line = Math.abs(baseline - current.baseline) <= 0.3f * Math.max(size, 1f);
                final boolean same_font = font_token.equals(current.font_token);

                if (same_line && same_font && gap <= break_gap && gap >= -current.space_width) {

                    if (is_space) {
                        current.addSpace();
                    } else {
                        if (gap > space_gap)
                            current.addSpace();
                        current.addText(text, x, x + width);
                    }
                    current.end_x = x + width;
                    continue;
                }

                addFragment(elements, current, page);
                current = null;
            }

            //spaces do not start a fragment
            if (is_space)
                continue;

            current = new Fragment();
            current.font_token = font_token;
            current.baseline = baseline;
            current.space_width = space_width;
            final float[] font_metrics = getMetrics(glyph.getFont(), metrics);
            current.top = baseline + font_metrics[0] * size;
            current.bottom = baseline + font_metrics[1] * size;
            current.addText(text, x, x + width);
            current.end_x = x + width;
        }

        if (current != null)
            addFragment(elements, current, page);

        if (debug_level > 1)
            LogWriter.writeLog("Page " + page + ": " + glyphs.size() + " glyphs, " + elements.size() + " fragments");

        return elements;
    }

    /**
     * space threshold for a font token (from the thresholds given to initValues)
     */
    private float getThreshold(String font_token) {
        if (current_thresholds == null)
            current_thresholds = new PdfThreshold();
        return current_thresholds.get_threshold(font_token);
    }

    /**
     * add a finished fragment as an Element
     */
    private void addFragment(List elements, Fragment fragment, int page) {

        final String raw = fragment.text.toString().trim();
        if (raw.length() == 0)
            return;

        final String content = fragment.font_token + escape(raw) + "</FONT>";

        final float x1 = fragment.x1, x2 = fragment.x2, y1 = fragment.top, y2 = fragment.bottom;

        final Element value = new Element("Value");
        value.setAttribute("content", content);
        value.setAttribute("x1", "" + x1);
        value.setAttribute("x2", "" + x2);
        value.setAttribute("y1", "" + y1);
        value.setAttribute("y2", "" + y2);
        value.setAttribute("raw_data", raw);
        value.setAttribute("scaled_space_width", "" + fragment.space_width);
        value.setAttribute("line_count", "1");
        value.setAttribute("fonts_used", "[" + Fonts.extractFontsList(content) + "]");
        value.setAttribute("plot_string", (int) x1 + " " + (int) y1 + " " + (int) x2 + " " + (int) y2 + " " + page);
        value.setAttribute("line_height", "" + (y1 - y2));
        value.setAttribute("shape_data", page + " " + (int) x1 + " " + (int) y1 + " " + (int) x2 + " " + (int) y2);
        value.setAttribute("is_master", "false");

        elements.add(value);
    }

    /**
     * text with '&lt;' and '&gt;' written as entities, so they cannot be read as tokens
     */
    private static String escape(String text) {

        if (text.indexOf('<') == -1 && text.indexOf('>') == -1)
            return text;

        final StringBuffer escaped = new StringBuffer(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '<')
                escaped.append("&lt;");
            else if (c == '>')
                escaped.append("&gt;");
            else
                escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * PDF base font name without its subset prefix ("ABCDEF+Helvetica" gives "Helvetica")
     */
    private static String getFamily(PDFont font) {

        String name = null;
        if (font != null)
            name = font.getName();
        if (name == null || name.length() == 0)
            name = "Unknown";

        final int plus = name.indexOf('+');
        if (plus == 6) {
            boolean subset = true;
            for (int i = 0; i < 6; i++) {
                if (name.charAt(i) < 'A' || name.charAt(i) > 'Z')
                    subset = false;
            }
            if (subset)
                name = name.substring(7);
        }

        return name;
    }

    /**
     * ascent and descent of a font as a fraction of its size (descent negative), from the font
     * descriptor, else the font bounding box, else 0.8 and -0.2
     */
    private static float[] getMetrics(PDFont font, Map cache) {

        float[] values = (float[]) cache.get(font);
        if (values != null)
            return values;

        float ascent = 0, descent = 0;

        if (font != null) {
            final PDFontDescriptor descriptor = font.getFontDescriptor();
            if (descriptor != null) {
                ascent = descriptor.getAscent() / 1000f;
                descent = descriptor.getDescent() / 1000f;
            }
            if (!(ascent > 0) || !(descent <= 0)) {
                try {
                    final org.apache.fontbox.util.BoundingBox box = font.getBoundingBox();
                    if (box != null) {
                        if (!(ascent > 0))
                            ascent = box.getUpperRightY() / 1000f;
                        if (!(descent <= 0) || descent == 0)
                            descent = box.getLowerLeftY() / 1000f;
                    }
                } catch (IOException e) {
                    //fall back below
                }
            }
        }

        if (!(ascent > 0) || ascent > 2f)
            ascent = 0.8f;
        if (!(descent <= 0) || descent < -1f)
            descent = -0.2f;

        values = new float[]{ascent, descent};
        if (font != null)
            cache.put(font, values);

        return values;
    }

    /**
     * one text fragment being built
     */
    private static class Fragment {

        /**font token of the fragment*/
        String font_token;

        /**plain text*/
        final StringBuffer text = new StringBuffer();

        /**left and right of the text (spaces at the ends left out)*/
        float x1 = Float.MAX_VALUE, x2 = -Float.MAX_VALUE;

        /**top, bottom and baseline*/
        float top, bottom, baseline;

        /**end of the last glyph (spaces included)*/
        float end_x;

        /**width of a space*/
        float space_width;

        /**
         * add glyph text running from start to end
         */
        void addText(String glyph_text, float start, float end) {
            text.append(glyph_text);
            if (start < x1)
                x1 = start;
            if (end > x2)
                x2 = end;
        }

        /**
         * add one space (never two in a row)
         */
        void addSpace() {
            if (text.length() > 0 && text.charAt(text.length() - 1) != ' ')
                text.append(' ');
        }
    }

    /**
     * text stripper that only collects the page's glyphs in content stream order
     */
    private static class GlyphCollector extends PDFTextStripper {

        /**glyphs (TextPosition) in drawing order*/
        final List glyphs = new ArrayList();

        /**
         * new collector
         */
        GlyphCollector() throws IOException {
            super();
        }

        /**
         * keep each glyph
         */
        protected void processTextPosition(TextPosition text) {
            glyphs.add(text);
        }
    }

    /**
     * finds the images drawn on a page, stores each in ObjectStore and adds it to pdf_images
     */
    private class ImageFinder extends PDFGraphicsStreamEngine {

        /**page being read (1-based)*/
        private final int page;

        /**images found so far*/
        private int count = 0;

        /**current point of the path (needed by the engine)*/
        private final Point2D current_point = new Point2D.Float();

        /**
         * finder for pdf_page, number page
         */
        ImageFinder(PDPage pdf_page, int page) {
            super(pdf_page);
            this.page = page;
        }

        /**
         * an image is drawn into the unit square of the current transformation
         */
        public void drawImage(PDImage pdImage) throws IOException {

            final Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();

            //corners of the unit square in user space
            float min_x = Float.MAX_VALUE, min_y = Float.MAX_VALUE, max_x = -Float.MAX_VALUE, max_y = -Float.MAX_VALUE;
            for (int corner = 0; corner < 4; corner++) {
                final Point2D.Float point = ctm.transformPoint(corner & 1, corner >> 1);
                if (point.x < min_x)
                    min_x = point.x;
                if (point.x > max_x)
                    max_x = point.x;
                if (point.y < min_y)
                    min_y = point.y;
                if (point.y > max_y)
                    max_y = point.y;
            }

            count++;
            final String name = "image_" + page + "_" + count;

            BufferedImage image = null;
            try {
                image = pdImage.getImage();
            } catch (IOException e) {
                LogWriter.writeLog("Exception " + e + " reading " + name);
            }

            if (image != null)
                ObjectStore.saveStoredImage(name, image);

            pdf_images.addImage(page, name, min_x, min_y, max_x - min_x, max_y - min_y);

            if (debug_level > 1)
                LogWriter.writeLog("Image " + name + " at " + min_x + "," + min_y + " size " + (max_x - min_x) + "x" + (max_y - min_y));
        }

        public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
            current_point.setLocation(p0);
        }

        public void clip(int windingRule) {
        }

        public void moveTo(float x, float y) {
            current_point.setLocation(x, y);
        }

        public void lineTo(float x, float y) {
            current_point.setLocation(x, y);
        }

        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            current_point.setLocation(x3, y3);
        }

        public Point2D getCurrentPoint() {
            return current_point;
        }

        public void closePath() {
        }

        public void endPath() {
        }

        public void strokePath() {
        }

        public void fillPath(int windingRule) {
        }

        public void fillAndStrokePath(int windingRule) {
        }

        public void shadingFill(COSName shadingName) {
        }
    }
}
