/*
 * Turns an opened PDF into storypad objects. cachePdfData must run first: it builds the
 * PdfDecoder, creates current_thresholds, loads master text fonts and thresholds through
 * initGrouping, opens the file, and reads its information and page count. After that,
 * addPdfImages, addPdfText and extractDataAsContent work on the decoder's page data. Each of them
 * fills field values for a new story id in current_data and then calls processStory. Text and
 * table elements share writeTextObject, which wraps most values in <~START>...<~END> markers.
 */
package com.fenrevia.storypad;

import com.fenrevia.grouping.PdfAlgorithm;
import com.fenrevia.grouping.PdfStoryGrouping;
import com.fenrevia.storypad.objects.License;
import com.fenrevia.storypad.pdf.PdfMasterTextFonts;
import com.fenrevia.storypad.utils.ExitDecoder;
import com.fenrevia.utils.functions.SendEmail;

import java.awt.Color;
import java.util.List;

import org.jdom.Element;
import org.jpedal.PdfDecoder;
import org.jpedal.grouping.PdfGenericGrouping;
import org.jpedal.io.StatusBar;
import org.jpedal.objects.PdfData;
import org.jpedal.objects.PdfImageData;
import org.jpedal.objects.PdfPageData;
import org.jpedal.text.PdfThreshold;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Strip;

/**
 * extends DecoderParser for PDF
 */
public class DecoderParserPdf extends DecoderParser{
    
    /**algorithms from jpedal available*/
    protected String[] algorithms_available;
    
    /**algorithms colors displayed*/
    protected Color[] algorithm_col;
    
    /**grouping object*/
    private PdfStoryGrouping grouping = new PdfStoryGrouping();
    
    /**generic grouping object*/
    private PdfGenericGrouping no_grouping = new PdfGenericGrouping();
    
    /**current master text data*/
    protected PdfMasterTextFonts current_MT_data;
    
    /**current merge match thresholds*/
    PdfThreshold current_thresholds;
    
    /**what algorithm to use for decoding*/
    protected String algorithm_name = "";
    
    /**
     * extract table data and add as storypad objects
     */
    protected void extractTable(final float x1, final float y1, final float x2, final float y2, final int current_page, final int txt_or_html) {
        
        // These four settings are read again on every call and passed straight to
        // grouping.extractTextAsTable together with the region and page.
        final boolean keep_fonts = current_configuration.getBooleanValue("keep_font_information");
        final boolean keep_width = current_configuration.getBooleanValue("keep_width_information");
        final boolean keep_align = current_configuration.getBooleanValue("keep_alignment_information");
        final int border = current_configuration.getIntValue("border_width");
        
        // The returned Element is written by writeTextObject, which reads the same attributes
        // (content, x1, y1, fonts_used and others) that it reads for page text from addPdfText.
        final Element eTable = grouping.extractTextAsTable(x1, y1, x2, y2, current_page, txt_or_html, keep_fonts, keep_width, keep_align, border);
        String value = null;
        // Only the codes 23 and 24 produce a TABLE_TYPE. Any other value leaves value null, so
        // writeTextObject skips that field. For example, extractDataAsContent passes 24 when the
        // algorithm name contains "HTML", which gives TABLE_TYPE "24".
        if (txt_or_html == 23) {
            value = "23";
        } else if (txt_or_html == 24) {
            value = "24";
        }
        writeTextObject(eTable, current_page, value);
    }
    
    /**
     * open the pdf file and read its information
     * @param file file to open
     * @return true if successful
     */
    final protected boolean cachePdfData(final String file) {
        
        // Starts false and becomes true only after every step below has finished. The returned
        // value is therefore true on success.
        boolean succeeded = false;
        
        // If neither licence condition holds, the else branch calls ExitDecoder and no decoder is
        // built.
        final boolean canDecodePdf = (License.getLevel() == 1 || License.decode_pdf);
        
        if (canDecodePdf) {
            
            // Drops the reference to any decoder from a previous file before the new one is built.
            decode_pdf = null;
            
            final boolean canExtractImages = License.canAccessImages();
            
            // This value stays in the field until resetAlgorithm replaces it. extractDataAsContent
            // uses it to choose between the table path and the grouping path.
            algorithm_name = current_configuration.getSystemValue("algorithm_name");
            
            /**
             * setup thresholding
             */
            current_thresholds = new PdfThreshold();
            
            /**
             * setup JPedal values
             */
            final int image_scale = current_configuration.getIntValue("image_scale");
            // These flags, along with image_scale, are passed only to decode_pdf.initValues below.
            final boolean extract_images = current_configuration.getBooleanValue("process_images");               //extract images
            final boolean extract_shapes = current_configuration.getBooleanValue("process_shapes");                //extract shapes
            final boolean extract_text_as_image = current_configuration.getBooleanValue("process_text");
            final boolean draw_interactively = current_configuration.getBooleanValue("draw_screen_interactively");
            
            try {
                
                /**
                 * setup file reference and init library
                 */
                decode_pdf = new PdfDecoder(use_client);
                // current_thresholds must already exist because it is passed here. initGrouping
                // then gives that same PdfThreshold object its values.
                decode_pdf.initValues(extract_text_as_image, extract_images, extract_shapes, true, current_thresholds, image_scale, draw_interactively, values_deliminator, Decoder.debug_level, canExtractImages);
                
                // initGrouping dereferences current_thresholds and parses a float setting, so a
                // missing or non-numeric space_thresh_hold throws here and lands in the catch
                // block.
                initGrouping();
                
                // Progress goes to 10 after setup and to 20 once the file is open.
                StatusBar.setProgress(10);
                
                /**
                 * set any files to be decoded
                 */
                files_to_use = new String[1];
                // Only the single file passed in is held in files_to_use.
                files_to_use[0] = file;
                
                /**
                 * open pdf file
                 */
                if (files_to_use != null) {
                    decode_pdf.openPdfFile(file);
                }
                
                StatusBar.setProgress(20);
                
                /**
                 * get information about file
                 */
                if (DecoderIO.debug_level > 0) {
                    LogWriter.writeLog("Reading information");
                }
                
                // Information and page count are read only after openPdfFile. An exception at any
                // step skips the line that sets succeeded, so the method returns false.
                information_values = decode_pdf.getInformation();
                
                if (DecoderIO.debug_level > 0) {
                    LogWriter.writeLog("Information read");
                }
                
                page_count = decode_pdf.getPageCount();
                
                LogWriter.writeLog("Pdf file translated into XML");
                
                // This line is reached only when every call above has returned without throwing.
                succeeded = true;
                
            } catch (Exception e) {
                /**
                 * close file and write out failure message
                 */
                decode_pdf.closePdfFile();
                // After the failure is logged, the method returns false and leaves the caller to
                // act on it.
                LogWriter.writeLog("Failure to cache pdf file " + file + " with exception " + e);
            }
        } else {
            // Without decoding rights the program ends here instead of returning.
            ExitDecoder.exitWithMessage("This version will not decode pdf");
        }
        
        return succeeded;
    }
    
    /**add images to storypad*/
    final protected void addPdfImages(final int current_page) {
        
        int x = 0, y = 0, w = 0, h = 0, page_added = 0;
        String image_info = null;
        
        decode_pdf.getPdfData();//just so we can then grab pdfImages
        final PdfImageData pdfImages = decode_pdf.getPdfImageData();
        
        String storypad_shape, storypad_plot;
        // The image data can list images from several pages, so each entry is checked against
        // current_page and the rest are skipped.
        final int images_on_page = pdfImages.getImageCount();
        
        /**
         * extract and save images
         */
        for (int i = 0; i < images_on_page; i++) {
            
            /**
             * set the data to use
             */
            x = (int) pdfImages.getImageXCoord(i);
            // Coordinates and sizes are cast to int, which drops any fractional part.
            y = (int) pdfImages.getImageYCoord(i);
            w = (int) pdfImages.getImageWidth(i);
            h = (int) pdfImages.getImageHeight(i);
            page_added = pdfImages.getImagePageID(i);
            
            image_info = pdfImages.getImageName(i);
            
            if (page_added == current_page) {
                
                if (Decoder.debug_level > 1) {
                    LogWriter.writeLog("Adding " + image_info);
                }
                
                /**
                 * add to storypad as text/image object
                 */
                final int story_id = current_data.getNextStoryID();
                current_data.setTextFieldValue("IMAGE_IMAGE", story_id, image_info); //the image name
                
                // SHAPE and PLOT hold the same corners: SHAPE puts the page first and PLOT puts it
                // last. For example, x=10, y=20, w=30, h=40 on page 2 gives SHAPE "2 10 60 40 20"
                // and PLOT "10 60 40 20 2".
                storypad_shape = "" + (page_added) + " " + x + " " + (y + h) + " " + (x + w) + " " + y;
                storypad_plot = "" + x + " " + (y + h) + " " + (x + w) + " " + y + " " + (page_added);
                
                current_data.setTextFieldValue("SHAPE", story_id, storypad_shape); //storypad shape
                current_data.setTextFieldValue("PLOT", story_id, storypad_plot); //storypad plot string
                current_data.setTextFieldValue("PAGE", story_id, "" + (page_added)); //page
                current_data.setTextFieldValue("OBJECT_X1", story_id, "" + (x) + ""); //x1
                // OBJECT_Y1 is the larger value y+h and OBJECT_Y2 the smaller y, matching the
                // corner order in SHAPE and PLOT.
                current_data.setTextFieldValue("OBJECT_Y1", story_id, "" + (y + h) + ""); //y1
                current_data.setTextFieldValue("OBJECT_X2", story_id, "" + (x + w) + ""); //x2
                current_data.setTextFieldValue("OBJECT_Y2", story_id, "" + (y) + ""); //y2
                current_data.setTextFieldValue("TYPE", story_id, "IMAGE"); //type
                
                try {
                    // If processStory fails for one image, the error is logged and the loop goes
                    // on to the next image.
                    processStory(image_info);
                    
                } catch (Exception e) {
                    
                    LogWriter.writeLog(e + " with image " + image_info);
                    
                }
            }
            
        }
    }
    
    /**
     * initialise the grouping if at the start of decoding new file
     */
    final private void initGrouping() {
        
        /**
         * master text fonts
         */
        final List master_font_values = current_configuration.getSection(17);
        
        // Built from configuration section 17 and kept in the field for every later
        // grouping.setValues call.
        current_MT_data = new PdfMasterTextFonts(master_font_values);
        
        /**
         * merge thresholds
         */
        List threshold_values = current_configuration.getSection(18);
        
        /**
         * thresholds
         */
        final float space_threshold = Float.parseFloat(current_configuration.getSystemValue("space_thresh_hold"));
        
        // Fills the PdfThreshold created in cachePdfData, so this method must not run before that
        // object exists.
        current_thresholds.setThresholds(space_threshold, threshold_values);
        
        if (grouping != null) {
            
            // The algorithm names and colours are loaded only when a grouping object exists.
            algorithms_available = PdfAlgorithm.getAlgorithmsAvailable();
            algorithm_col = PdfAlgorithm.getAlgorithmColors();
            
        }
    }
    
    /**
     * apply merge to existing text
     */
    final protected void extractDataAsContent() {
        
        /**
         * values from config file
         */
        final boolean remove_furniture = current_configuration.getBooleanValue("remove_furniture");
        // The field, set from the configuration when the file is opened and by resetAlgorithm.
        final String algorithm_name = this.algorithm_name;
        // minimum_chars is used only by applyGrouping and drop_text_gap only by setValues, so the
        // generic path ignores both.
        final int minimum_chars = current_configuration.getIntValue("minimum_chars");
        final boolean drop_text_gap = current_configuration.getBooleanValue("drop_text_gap");
        
        StatusBar.updateStatus("Decoding page content", 1);
        
        /**
         * get data and apply grouping
         */
        try {
            
            // Everything below works on whatever page the decoder currently holds, as returned by
            // getPageNumber.
            final PdfData pdfData = decode_pdf.getPdfData();
            final PdfPageData pdfPageData = decode_pdf.getPdfPageData();
            
            final int cp = decode_pdf.getPageNumber();
            
            // The content bounds of that page serve as the table region, and ox1 and ox2,
            // truncated to int, are the x range given to applyGrouping.
            final float ox1 = decode_pdf.getMinX(cp);
            final float ox2 = decode_pdf.getMaxX(cp);
            final float oy1 = decode_pdf.getMinY(cp);
            final float oy2 = decode_pdf.getMaxY(cp);
            
            // Three paths: generic fragments when there is no grouping, table extraction when the
            // name ends with "table", and merge grouping otherwise.
            if (grouping == null) {
                
                no_grouping.decodePageFragments(pdfData, cp);
                
            } else if (algorithm_name.endsWith("table")) {
                
                // Code 23 is the default; a name containing "HTML" switches it to 24, which
                // writeTextObject stores as TABLE_TYPE.
                int txt_or_html = 23;
                
                if ((algorithm_name.indexOf("HTML") != -1)) {
                    txt_or_html = 24;
                }
                
                // setValues loads this page's data, thresholds and master fonts into the grouping
                // before extractTable reads from it.
                grouping.setValues("-\u00ad-\u2020\u0097", values_deliminator, algorithm_name, drop_text_gap, current_thresholds, pdfPageData, pdfData, current_MT_data);
                this.extractTable(ox1, oy1, ox2, oy2, cp, txt_or_html);
                
            } else {
                
                grouping.setValues("-\u00ad-\u2020\u0097", values_deliminator, algorithm_name, drop_text_gap, current_thresholds, pdfPageData, pdfData, current_MT_data);
                // Uses configuration section 16 and the current tooltips, with the same algorithm
                // name given to setValues.
                grouping.applyGrouping(current_tooltips, current_configuration.getSection(16), cp, remove_furniture, algorithm_name, minimum_chars, (int) ox1, (int) ox2);
                
            }
            
        } catch (final Exception e) {
            
            // On any failure the error is logged, an error message is posted by email with
            // user_file, and archiveDataFile(true) is called. Nothing is rethrown.
            LogWriter.writeLog("Exception " + e + " in applying merge algorithms with " + algorithm_name);
            
            SendEmail.post(user_file, "File failed merging", user_file, "File failed merging", SendEmail.ERROR_MESSAGES);
            
            archiveDataFile(true);
            
        }
    }
    
    /**
     * Changes the algorithm used by the next extractDataAsContent call and passes the same name on
     * to the grouping.
     */
    final protected void resetAlgorithm(final String new_alg) {
        
        this.algorithm_name = new_alg;
        
        if (grouping != null) {
            grouping.resetAlgorithm(new_alg);
        }
    }
    
    /**
     * add text from existing data
     * open pdf and add resized_txt_image to storypad
     */
    final protected void addPdfText()
    {
        
        // Each text element on the current page is written as a separate story object.
        final PdfData pdfData = decode_pdf.getPdfData();
        final int text_on_page = pdfData.getTextElementCount();
        
        final int current_page = decode_pdf.getPageNumber();
        
        Element text;
        
        /**
         * show all text stored as Strings in xml document
         */
        for (int k = 0; k < text_on_page; k++) {
            
            // Progress runs from 45 up to just under 70 using integer division. With 4 elements it
            // shows 45, 51, 57 and 63. With 0 elements the loop never runs, so there is no
            // division by zero.
            StatusBar.setProgress(45 + ((k * 25) / text_on_page));
            
            text = pdfData.getTextElementAt(k);
            
            // A null type means no TABLE_TYPE field is set for page text.
            writeTextObject(text, current_page, null); //which page or column value
        }
    }
    
    /**
     * Copies one element's attributes into fields of a new story id and then runs processStory.
     * Coordinates, page, space width and line height are wrapped in <~START>...<~END>, while raw
     * data, fonts, plot, shape, line count and is_master are stored unchanged.
     */
    private void writeTextObject(final Element text, final int current_page, final String type) {
        
        String algorithms_method = "", default_algorithm = "";
        
        final String print_string = "<~START>" + current_page + "<~END>";
        final String default_field = current_configuration.getSystemValue("default_data_field");
        
        // The content attribute is passed through Strip.removeMultipleSpacesAndReturns, and the
        // length test below is applied to that result.
        final String story_pad_text = Strip.removeMultipleSpacesAndReturns(text.getAttributeValue("content")).toString();
        
        // The id is taken before the length check.
        final int current = current_data.getNextStoryID();
        
        /**
         * default values for storypad text objects
         */
        
        final String x1 = "<~START>" + text.getAttributeValue("x1") + "<~END>";
        
        // Only text longer than one character is recorded. For empty or single-character content,
        // no fields are set and processStory is not called.
        if (story_pad_text.length() > 1) {
            
            if (type != null) {
                current_data.setTextFieldValue("TABLE_TYPE", current, type);
            }
            
            final String raw_data = text.getAttributeValue("raw_data");
            current_data.setTextFieldValue("RAWDATA", current, raw_data);  //rawdata
            current_data.setTextFieldValue("PAGE", current, print_string); //page
            current_data.setTextFieldValue("OBJECT_X1", current, x1);
            
            final String x2 = "<~START>" + text.getAttributeValue("x2") + "<~END>";
            current_data.setTextFieldValue("OBJECT_X2", current, x2);
            
            final String y1 = "<~START>" + text.getAttributeValue("y1") + "<~END>";
            current_data.setTextFieldValue("OBJECT_Y1", current, y1);
            
            final String y2 = "<~START>" + text.getAttributeValue("y2") + "<~END>";
            current_data.setTextFieldValue("OBJECT_Y2", current, y2);
            
            final String space = "<~START>" + text.getAttributeValue("scaled_space_width") + "<~END>";
            current_data.setTextFieldValue("SPACE", current, space);
            
            final String line_count = text.getAttributeValue("line_count");
            current_data.setTextFieldValue("LINE_COUNT", current, line_count);
            
            final String fonts = text.getAttributeValue("fonts_used");
            current_data.setTextFieldValue("OBJECT_FONTS", current, fonts);
            
            final String plot = text.getAttributeValue("plot_string");
            current_data.setTextFieldValue("PLOT", current, plot);
            
            final String line_height = "<~START>" + text.getAttributeValue("line_height") + "<~END>";
            current_data.setTextFieldValue("LINE_HEIGHT", current, line_height);
            
            final String shape_data = text.getAttributeValue("shape_data");
            current_data.setTextFieldValue("SHAPE", current, shape_data);
            
            final String is_master = text.getAttributeValue("is_master");
            current_data.setTextFieldValue("IS_MASTER", current, is_master);
            
            /**
             * now add values to storyPad
             */
            String new_text;
            
            // Adds each marker only when it is missing, so "abc" becomes "<~START>abc<~END>" and
            // text that is already wrapped stays as it is.
            if (!story_pad_text.startsWith("<~START>")) {
                new_text = "<~START>" + story_pad_text;
            } else {
                new_text = story_pad_text;
            }
            
            if (!new_text.endsWith("<~END>")) {
                new_text = new_text + "<~END>";
            }
            
            // The same wrapped text goes both to the field named by default_data_field and to
            // DEFAULT_DATA.
            current_data.setTextFieldValue(default_field, current, new_text);
            
            current_data.setTextFieldValue("DEFAULT_DATA", current, new_text);
            
            /**
             * add type for this object
             */
            current_data.setTextFieldValue("TYPE", current, "TEXT"); //SET_TEXT TYPE
            
            try {
                
                // Text objects pass null here, where images pass their image name.
                processStory(null);
                
            } catch (final Exception e) {
                
                // A failure is only logged, so addPdfText continues with its next element.
                LogWriter.writeLog(e + " with text ");
                
            }
        }
        
    }
    
}
