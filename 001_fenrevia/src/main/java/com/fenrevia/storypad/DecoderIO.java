package com.fenrevia.storypad;

import com.fenrevia.storypad.data.Content;
import com.fenrevia.storypad.data.Jump_Stories;
import com.fenrevia.storypad.objects.ConfigurationData;
import com.fenrevia.storypad.objects.License;
import com.fenrevia.storypad.objects.TokenData;
import com.fenrevia.storypad.utils.ExitDecoder;
import com.fenrevia.storypad.utils.FileInfo;
import com.fenrevia.storypad.utils.SQL;
import com.fenrevia.utils.DoctorContent;
import com.fenrevia.utils.StripTags;
import com.fenrevia.utils.functions.IsWriteable;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Verifier;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jpedal.PdfDecoder;
import org.jpedal.gui.PdfToolTips;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.StatusBar;
import org.jpedal.utils.LogWriter;

/**
 * file handling for the decoder - opens input and configuration files (local or url),
 * writes stories out and moves processed files on. Holds the state of the decoder.
 */
public abstract class DecoderIO extends DecoderPaths {

    /**current configuration values (null until first file opened)*/
    protected ConfigurationData current_configuration = null;

    /**stories decoded from current file*/
    protected Content current_data = new Content();

    /**linked (jump) stories kept across files*/
    protected Jump_Stories current_linked_items = null;

    /**token map (Tag_map)*/
    protected TokenData current_tokens = new TokenData();

    /**licence details - set before client display created*/
    protected License current_license = null;

    /**pdf decoder - null if no pdf open*/
    protected PdfDecoder decode_pdf = null;

    /**tooltips for pdf objects*/
    protected PdfToolTips current_tooltips = null;

    /**flag to show running as GUI client*/
    protected boolean use_client = false;

    /**separator for multiple values in one setting*/
    protected String values_deliminator = ",";

    /**files queued for decoding*/
    protected String[] files_to_use = null;

    /**information on pdf file*/
    protected String information_values = null;

    /**pages in pdf file*/
    protected int page_count = 0;

    /**files in last directory selected*/
    protected String[] user_files = null;

    /**last directory chosen*/
    protected String current_input_directory = null;

    /**flag if file selected is binary object*/
    protected boolean isBinaryFile = false;

    /**flag for first file opened*/
    protected boolean first_time = true;

    /**incremental processing on*/
    protected boolean use_incremental = false;

    /**linked stories on*/
    protected boolean use_link = false;

    /**merge keeps value of first field*/
    protected boolean use_first_field = false;

    /**name of configuration file in use (in config_dir)*/
    protected String config_file = "";

    /**full path of token file*/
    protected String token_file_name = "";

    /**deliminators for tokens (start and end characters)*/
    protected String token_deliminators = "<>";

    /**echo log to screen*/
    protected boolean echo_to_screen = false;

    /**flag if oversized fields found*/
    protected boolean fields_have_been_rejected = false;

    /**write output to database*/
    protected boolean output_use_sql = false;

    /**database output object (null if not used)*/
    protected SQL sql_output = null;

    /**database types selected*/
    protected boolean MySQL_output = false, Postgre_output = false;

    /**level of debugging (0 none, 1-3)*/
    public static int debug_level = 0;

    /**use default config (option d)*/
    protected static boolean use_default = false;

    /**characters which start a token*/
    public static String start_token_deliminator = "<";

    /**characters which end a token*/
    public static String end_token_deliminator = ">";

    /**file in config_dir holding linked items*/
    protected static final String linked_items_file = "linked_items.bin";

    /**fields holding page position or type, written out unaltered*/
    private static final String position_fields = "#TYPE#TABLE_TYPE#PAGE#OBJECT_X1#OBJECT_X2#OBJECT_Y1#OBJECT_Y2#SPACE#LINE_COUNT#LINE_HEIGHT#PLOT#SHAPE#IS_MASTER#OBJECT_FONTS#";

    /**sub-directory of processed_dir for files which failed*/
    private static final String failed_dir = "failed";

    /**
     * finish the story being built at current_data.getNextStoryID() (implemented by parser)
     */
    protected abstract void processStory(String image_name) throws Exception;

    /**
     * open a local file or url (http: or file:) as text.
     * @param file path or url
     * @param must_exist true for files which must be there (config, menu, data) - a missing
     * file throws FileNotFoundException; false (token file) returns null if missing
     */
    protected BufferedReader getInputStream(String file, boolean must_exist) throws IOException {

        if (debug_level > 1)
            LogWriter.writeLog("Opening " + file);

        InputStream stream = null;

        if (IsWriteable.writeable(file)) { //local file

            File local_file = new File(file);
            if (!local_file.isFile()) {
                if (must_exist)
                    throw new FileNotFoundException("File " + file + " not found");

                LogWriter.writeLog("File " + file + " not found");
                return null;
            }

            stream = new FileInputStream(local_file);

        } else { //url
            try {
                stream = new URL(file).openStream();
            } catch (FileNotFoundException e) {
                if (must_exist)
                    throw e;

                LogWriter.writeLog("Url " + file + " not found");
                return null;
            }
        }

        return new BufferedReader(new InputStreamReader(stream, "UTF-8"));
    }

    /**
     * move the current input file (user_file) to processed_dir, or to its failed
     * sub-directory if failed is true. Urls and files already in processed_dir are left.
     */
    protected void archiveDataFile(boolean failed) {

        LogWriter.writeMethod("{archiveDataFile}", 0);

        if (user_file == null || !IsWriteable.writeable(user_file) || !IsWriteable.writeable(processed_dir)) {
            LogWriter.writeLog("Not archived (not a local file) " + user_file);
            return;
        }

        try {
            File source = new File(user_file);
            if (!source.isFile()) {
                LogWriter.writeLog("No file to archive " + user_file);
                return;
            }

            File processed = new File(processed_dir);
            String source_path = source.getCanonicalPath();
            if (processed.exists() && source_path.startsWith(processed.getCanonicalPath() + File.separator)) {
                LogWriter.writeLog("File already archived " + user_file);
                return;
            }

            String target_dir = processed_dir;
            if (failed)
                target_dir = target_dir + failed_dir + separator;

            File dir = new File(target_dir);
            if (!dir.exists())
                dir.mkdirs();

            File target = new File(target_dir + source.getName());
            if (target.exists())
                target.delete();

            if (!source.renameTo(target)) { //copy if on another disk
                copyStream(new FileInputStream(source), new FileOutputStream(target));
                source.delete();
            }

            //point at new place so file can still be reparsed
            user_file = target.getPath();

            if (failed)
                LogWriter.writeLog("File failed - moved to " + user_file);
            else
                LogWriter.writeLog("File archived to " + user_file);

        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " archiving " + user_file);
        }
    }

    /**
     * rebuild current_configuration from the xml file of this type.
     * @param in reader for config_dir+extension+".xml" or null if no such file
     * @param file input file (gives file type)
     * @param opts option letters (d default.xml, e existing file only)
     * @param useDefault use default.xml if no file for this type
     */
    protected void readConfigurationFile(BufferedReader in, String file, String opts, boolean useDefault) throws Exception {

        LogWriter.writeMethod("{readConfigurationFile}", 0);

        config_file = FileInfo.getExtension(file, opts) + ".xml";

        if (in != null) {

            current_configuration = new ConfigurationData(in);
            in.close();
            LogWriter.writeLog("Configuration read from " + config_file);

        } else if (useDefault || opts.indexOf("d") != -1) {

            BufferedReader default_file = getInputStream(config_dir + "default.xml", false);
            if (default_file != null) {
                config_file = "default.xml";
                current_configuration = new ConfigurationData(default_file);
                default_file.close();
                LogWriter.writeLog("Configuration read from default.xml");
            } else {
                current_configuration = new ConfigurationData();
                LogWriter.writeLog("Internal default configuration used for " + config_file);
            }

        } else if (opts.indexOf("e") != -1) {

            ExitDecoder.exitWithMessage("No configuration file " + config_dir + config_file + " (option e)");

        } else {

            //create new file from internal values
            current_configuration = new ConfigurationData();
            LogWriter.writeLog("Internal default configuration used for " + config_file);

            String new_file = config_dir + config_file;
            if (IsWriteable.writeable(new_file)) {
                try {
                    current_configuration.saveConfigAsXML(new_file);
                    LogWriter.writeLog("New configuration file " + new_file + " created");
                } catch (Exception e) {
                    LogWriter.writeLog("Exception " + e + " creating " + new_file);
                }
            }
        }

        /**
         * token settings
         */
        String start = current_configuration.getSystemValue("start_token_deliminator");
        String end = current_configuration.getSystemValue("end_token_deliminator");
        if (start.length() > 0)
            start_token_deliminator = start;
        if (end.length() > 0)
            end_token_deliminator = end;
        token_deliminators = start_token_deliminator + end_token_deliminator;

        token_file_name = config_dir + current_configuration.getSystemValue("token_file");
    }

    /**
     * write one story to output_dir (and the database if set). The story leaves the list of
     * stories (its name is blanked).
     * @return false if not fully written
     */
    protected boolean writeStory(int id, String story_name) throws Exception {

        LogWriter.writeMethod("{writeStory}", 0);

        boolean written = false;

        if (id < 0 || id >= current_data.getStoryCount()) {
            LogWriter.writeLog("No story to write " + story_name);
        } else {
            if (story_name == null || story_name.length() == 0)
                story_name = current_data.getField("STORYNAME", id);

            written = writeStoryData(id, story_name);

            //remove from stories
            current_data.setTextFieldValue("STORYNAME", id, "");

            if (written)
                StatusBar.updateStatus("Written " + story_name, 4);
            else
                StatusBar.updateStatus("Story " + story_name + " not fully written", 4);
        }

        return written;
    }

    /**
     * write out every story still listed
     */
    protected void writeAllStories() throws Exception {

        LogWriter.writeMethod("{writeAllStories}", 0);

        int count = current_data.getStoryCount(), written = 0, failed = 0;

        for (int i = 0; i < count; i++) {

            String name = current_data.getField("STORYNAME", i);
            if (name.length() > 0) {
                if (writeStoryData(i, name))
                    written++;
                else
                    failed++;

                current_data.setTextFieldValue("STORYNAME", i, "");
            }
        }

        LogWriter.writeLog(written + " stories written, " + failed + " not fully written");
        StatusBar.updateStatus(written + " stories written" + (failed > 0 ? (" " + failed + " not fully written") : ""), 4);
    }

    /**
     * save linked items to config_dir
     */
    protected void saveLinkedItems() {

        LogWriter.writeMethod("{saveLinkedItems}", 0);

        if (current_linked_items != null && IsWriteable.writeable(config_dir)) {
            try {
                ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(config_dir + linked_items_file));
                output.writeObject(current_linked_items);
                output.close();

                LogWriter.writeLog("Linked items saved " + current_linked_items.getJumpStoryKeyCount());
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " saving linked items");
            }
        }
    }

    /**
     * write story as xml file and to database
     */
    private boolean writeStoryData(int id, String story_name) {

        boolean all_written = true;

        final boolean is_demo = (License.getLevel() == 1);

        final String file_base = FileInfo.extractFileNameWithoutExtension(user_file);
        final String out_name = safeName(file_base) + "_" + safeName(story_name);

        final boolean write_file = IsWriteable.writeable(output_dir);
        if (write_file) {
            File dir = new File(output_dir);
            if (!dir.exists())
                dir.mkdirs();
        }

        /**
         * output rules
         */
        HashMap text_only = new HashMap();
        List rows = current_configuration.getSection("TextOnlyFields");
        for (int i = 0; i < rows.size(); i++) {
            String field = ((Element) rows.get(i)).getAttributeValue("Field_name");
            if (field != null && field.trim().length() > 0)
                text_only.put(field.trim(), "x");
        }

        HashMap prefixes = new HashMap(), suffixes = new HashMap();
        rows = current_configuration.getSection("Encapsulation");
        for (int i = 0; i < rows.size(); i++) {
            Element rule = (Element) rows.get(i);
            String field = rule.getAttributeValue("Source_Field");
            if (field != null && field.trim().length() > 0) {
                prefixes.put(field.trim(), notNull(rule.getAttributeValue("Prefix")));
                suffixes.put(field.trim(), notNull(rule.getAttributeValue("Suffix")));
            }
        }

        /**
         * build xml for story
         */
        Element root = new Element("story");
        root.setAttribute("name", cleanXML(story_name));
        root.setAttribute("file", cleanXML(FileInfo.extractFileNameWithExtension(user_file)));
        root.setAttribute("group", cleanXML(notNull(group_id)));
        if (is_demo)
            root.setAttribute("licence", "DEMO");

        Vector image_names = new Vector(), image_data = new Vector();

        List fields = current_data.getStory(id).getAttributes();
        for (int i = 0; i < fields.size(); i++) {

            Attribute field = (Attribute) fields.get(i);
            String name = field.getName();

            if (name.equals("STORYNAME") || name.equals("CHANGED"))
                continue;

            Element field_element = new Element("field");
            field_element.setAttribute("name", name);

            String value = current_data.getField(name, id);

            if (name.startsWith("IMAGE_")) {

                //write out image
                if (value.length() > 0) {
                    BufferedImage image = ObjectStore.loadStoredImage(value);
                    if (image == null) {
                        LogWriter.writeLog("Image " + value + " not found for " + story_name);
                        all_written = false;
                    } else {
                        if (is_demo)
                            image = DoctorContent.doctorImage(toRGB(image));

                        byte[] png = getPNG(image);
                        String image_file = out_name + "_" + safeName(value) + ".png";
                        if (write_file && !writeBytes(output_dir + image_file, png))
                            all_written = false;

                        field_element.setAttribute("image_file", image_file);
                        image_names.addElement(value);
                        image_data.addElement(png);
                    }
                }

            } else {

                value = removeMarkers(value);

                if (text_only.get(name) != null)
                    value = StripTags.strip(value, false);

                if (prefixes.get(name) != null)
                    value = prefixes.get(name) + value + suffixes.get(name);

                if (is_demo && position_fields.indexOf("#" + name + "#") == -1)
                    value = DoctorContent.doctorText(value);
            }

            field_element.setText(cleanXML(value));
            root.addContent(field_element);
        }

        XMLOutputter output = new XMLOutputter(Format.getPrettyFormat());
        String xml = output.outputString(new Document(root));

        if (write_file) {
            try {
                if (!writeBytes(output_dir + out_name + ".xml", xml.getBytes("UTF-8")))
                    all_written = false;
                else
                    LogWriter.writeLog("Story " + story_name + " written to " + output_dir + out_name + ".xml");
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " writing " + story_name);
                all_written = false;
            }
        }

        /**
         * database
         */
        if (output_use_sql && sql_output != null) {

            String prefix = current_configuration.getSystemValue("sql_prefix");
            if (prefix.length() == 0)
                prefix = "@@";

            if (!insertRow(prefix, current_configuration.getSystemValue("text_table"), "text", story_name, xml))
                all_written = false;

            for (int i = 0; i < image_names.size(); i++) {
                if (!insertRow(prefix, current_configuration.getSystemValue("image_table"), "BINARY_image",
                        (String) image_names.elementAt(i), image_data.elementAt(i)))
                    all_written = false;
            }
        }

        return all_written;
    }

    /**
     * insert name and value into table (columns name and text/image) and commit
     */
    private boolean insertRow(String prefix, String table, String value_field, String name, Object value) {

        Vector field_names = new Vector(), field_values = new Vector();
        field_names.addElement("name");
        field_values.addElement(name);
        field_names.addElement(value_field);
        field_values.addElement(value);

        String column = value_field;
        if (column.startsWith("BINARY_"))
            column = column.substring(7);

        String sql = prefix + "INSERT INTO " + table + " (name, " + column + ") VALUES (?, ?)" + prefix + "commit";

        boolean worked = false;
        try {
            worked = sql_output.insertSQL(field_names, field_values, field_names, sql, 1, 1);
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " writing " + name + " to database");
        }

        if (!worked)
            LogWriter.writeLog("Story " + name + " not written to " + table);

        return worked;
    }

    /**
     * remove the <~START> <~END> markers round values
     */
    private static String removeMarkers(String value) {

        if (value.indexOf("<~") == -1)
            return value;

        StringBuffer clean = new StringBuffer();
        int start = 0;
        while (true) {
            int marker = value.indexOf("<~", start);
            if (marker == -1) {
                clean.append(value.substring(start));
                break;
            }
            clean.append(value.substring(start, marker));

            int end = value.indexOf(">", marker);
            if (end == -1) {
                clean.append(value.substring(marker));
                break;
            }

            //line break between values
            if (value.startsWith("<~END>", marker) && value.indexOf("<~START>", end) != -1)
                clean.append('\n');

            start = end + 1;
        }

        return clean.toString().trim();
    }

    /**
     * copy image into an RGB image (doctorImage cannot copy custom types)
     */
    private static BufferedImage toRGB(BufferedImage image) {

        if (image.getType() != BufferedImage.TYPE_CUSTOM)
            return image;

        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.createGraphics().drawImage(image, 0, 0, null);
        return rgb;
    }

    /**
     * image as png bytes
     */
    private static byte[] getPNG(BufferedImage image) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            LogWriter.writeLog("Exception " + e + " converting image");
        }
        return bytes.toByteArray();
    }

    /**
     * write bytes to file
     */
    private static boolean writeBytes(String file_name, byte[] data) {
        try {
            OutputStream out = new FileOutputStream(file_name);
            out.write(data);
            out.close();
            return true;
        } catch (IOException e) {
            LogWriter.writeLog("Exception " + e + " writing " + file_name);
            return false;
        }
    }

    /**
     * copy a stream to another and close both
     */
    protected static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        in.close();
        out.close();
    }

    /**
     * characters allowed in a file name
     */
    private static String safeName(String name) {

        StringBuffer safe = new StringBuffer();
        int length = name.length();
        if (length > 60)
            length = 60;

        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_')
                safe.append(c);
            else
                safe.append('_');
        }

        if (safe.length() == 0)
            safe.append("story");

        return safe.toString();
    }

    /**
     * drop characters xml cannot hold
     */
    private static String cleanXML(String value) {

        StringBuffer clean = new StringBuffer();
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            if (Verifier.isXMLCharacter(c) || (c >= '\uD800' && c <= '\uDFFF'))
                clean.append(c);
        }
        return clean.toString();
    }

    private static String notNull(String value) {
        if (value == null)
            return "";
        return value;
    }
}
