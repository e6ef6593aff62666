/*
 * Drives a decoding run from startup values to stored stories. readArgs turns the command line (or
 * a file holding those values one per line) and configuration.xml into config_dir, the input,
 * group_id and option flags. initStandardDecoder settles the temp path, creates the working
 * directories and loads the licence. setup then prepares each file: it loads the configuration for
 * its type (a saved profile of the same name first), its tokens, an empty Content store and the
 * output flags. processFile sends .pdf files page by page through the pdf grouping and every other
 * file through the text/HTML path, then sorts the stories and, when configured, checks them
 * against stored checksums and keeps linked items; both stores persist in config_dir as serialized
 * objects.
 */
package com.fenrevia.storypad;

import com.fenrevia.storypad.data.Checksums;
import com.fenrevia.storypad.data.Content;
import com.fenrevia.storypad.data.Jump_Stories;
import com.fenrevia.storypad.gui.ShowOptions;
import com.fenrevia.storypad.objects.License;
import com.fenrevia.storypad.objects.TokenData;
import com.fenrevia.storypad.utils.ExitDecoder;
import com.fenrevia.storypad.utils.FileInfo;
import com.fenrevia.storypad.utils.SQL;
import com.fenrevia.utils.StripTags;
import com.fenrevia.utils.functions.DayOfCentury;
import com.fenrevia.utils.functions.IsWriteable;
import com.fenrevia.utils.functions.SendEmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jpedal.gui.PdfToolTips;
import org.jpedal.io.StatusBar;
import org.jpedal.utils.LogWriter;

/**
 * sets up the decoder from the command line and configuration and decodes each file
 * (pdf, text or HTML) into stories
 */
public class Decoder extends DecoderParserPdf {

    /**file in config_dir holding checksums for incremental processing*/
    private static final String checksums_file = "checksums.bin";

    /**checksums of earlier versions as they were before this file was decoded*/
    private Checksums previous_checksums = null;

    /**
     * Does nothing itself; the decoder is prepared by readArgs, initStandardDecoder and setup.
     */
    public Decoder() {
    }

    /**
     * read values passed in: config dir, input dir or file, group, [polling delay,] options -
     * or a single file holding these values one per line. Reads configuration.xml.
     */
    protected void readArgs(String[] args) {

        // The arguments are used directly unless a single argument names an existing file, in
        // which case that file's lines take their place.
        String[] values = args;

        //values in a file
        if (args != null && args.length == 1 && new File(args[0]).isFile())
            values = readArgsFile(args[0]);

        // With no values at all there is no config dir to read, so the run stops here before
        // values[0] is used.
        if (values == null || values.length == 0)
            ShowOptions.displayCommandOptions(); //exits

        // Taken as given here; unlike an extra config dir in initStandardDecoder, no separator is
        // added.
        config_dir = values[0];

        String input = null;
        if (values.length > 1)
            input = values[1];

        // An empty group value leaves group_id as it was.
        if (values.length > 2 && values[2].length() > 0)
            group_id = values[2];

        // Position 3 is the polling delay only when five or more values are given; with exactly
        // four it holds the options. For example {"cfg","in","g","30","v"} gives delay 30 and
        // options "v", while {"cfg","in","g","v"} gives options "v". A delay that is not a number
        // is logged, polling_delay keeps its value and the options are still read.
        if (values.length > 4) {
            try {
                polling_delay = Integer.parseInt(values[3]);
            } catch (Exception e) {
                LogWriter.writeLog("Incorrect value for polling delay " + values[3]);
            }
            command_line_values = values[4];
        } else if (values.length > 3)
            command_line_values = values[3];

        // Runs before configuration.xml is read so that debug and echo flags already apply while
        // it is read, and again afterwards for options the configuration supplies.
        setOptions();

        /**
         * read configuration.xml
         */
        try {
            // A configuration that cannot be read is fatal: the message goes to standard error and
            // to ExitDecoder.
            getConfigurationDataFromFile();
        } catch (IOException e) {
            String message = "Unable to read configuration.xml in " + config_dir + " (" + e.getMessage() + ")";
            System.err.println(message);
            ExitDecoder.exitWithMessage(message);
        }

        //configuration.xml may hold startup options
        setOptions();

        /**
         * input passed in replaces input_dir in configuration.xml
         */
        if (input != null && input.length() > 0) {

            // Input that IsWriteable rejects is kept unchanged as user_file and input_dir stays as
            // configured.
            if (!IsWriteable.writeable(input)) { //url
                user_file = input;
            } else {
                File input_file = new File(input);
                // For an existing file, user_file becomes its absolute path and input_dir its
                // folder. Working in /work, "in/a.pdf" gives user_file "/work/in/a.pdf" and
                // input_dir "/work/in/". Any other path is treated as a directory and serves as
                // both input_dir and user_file.
                if (input_file.isFile()) {
                    user_file = input_file.getAbsolutePath();
                    input_dir = endWithSeparator(input_file.getAbsoluteFile().getParent());
                } else {
                    input_dir = endWithSeparator(input_file.getAbsolutePath());
                    user_file = input_dir;
                }
            }
        }

        LogWriter.writeLog("Config " + config_dir + " group " + group_id + " input " + user_file + " options " + command_line_values);
    }

    /**
     * create paths and default settings - files and dirs
     * @param allow_extra_config true allows an extra config dir to be used
     * @param file input file or dir
     * @param extra_config_dir config dir to use instead (if allowed and not null)
     * @param temp temp dir to use (null for temp under user dir)
     */
    protected void initStandardDecoder(boolean allow_extra_config, String file, String extra_config_dir, String temp) throws Exception {

        LogWriter.writeMethod("{initStandardDecoder}", 0);

        // The extra directory replaces config_dir and its configuration is read in place of the
        // one read by readArgs; the separator is needed because paths below are built as
        // config_dir plus a name.
        if (allow_extra_config && extra_config_dir != null) {
            config_dir = endWithSeparator(extra_config_dir);
            getConfigurationDataFromFile();
        }

        /**
         * temp dir
         */
        if (temp != null)
            temp_dir = temp;
        else if (!new File(temp_dir).isAbsolute())
            temp_dir = user_dir + temp_dir;
        // An explicit temp argument wins. A relative temp_dir is prefixed with user_dir, so "temp"
        // becomes user_dir+"temp", and a separator is then ensured.
        temp_dir = endWithSeparator(temp_dir);

        /**
         * create directories
         */
        createDir(temp_dir);
        // createDir skips null, empty and rejected paths and only logs a failure, so these
        // directories may still be missing afterwards.
        createDir(input_dir);
        createDir(output_dir);
        createDir(processed_dir);
        createDir(config_dir + "backup");
        createDir(config_dir + "profiles");

        // Only the temp directory is checked, and its absence aborts initialisation with an
        // IOException.
        if (!new File(temp_dir).isDirectory())
            throw new IOException("Unable to create temp directory " + temp_dir);

        /**
         * licence
         */
        current_license = new License();
        // version_text is indexed by the licence level.
        LogWriter.writeLog("Licence level " + License.getLevel() + " " + current_license.version_text[License.getLevel()]);

        current_tooltips = new PdfToolTips();

        // Starts the decoder in its first-file state.
        first_time = true;
        isBinaryFile = false;

        if (file != null && file.length() > 0)
            LogWriter.writeLog("Input " + file);
    }

    /**
     * setup for a new file (user_file): configuration, tokens, data store, linked items
     */
    protected void setup() throws Exception {

        LogWriter.writeMethod("{setup}", 0);

        // Cleared for every new file, so a later checkIncremental on a reparse cannot reuse
        // checksums loaded for a different file.
        fields_have_been_rejected = false;
        previous_checksums = null;

        /**
         * configuration for this type of file
         */
        config_file = FileInfo.getExtension(user_file, command_line_values) + ".xml";

        //a profile saved under the same name is loaded in preference
        String config_path = config_dir + config_file;
        // A file of the same name under profiles/ takes precedence. For example, an extension of
        // "pdf" gives "pdf.xml", read from profiles/pdf.xml when present, else from config_dir.
        if (new File(config_dir + "profiles/" + config_file).isFile()) {
            config_path = config_dir + "profiles/" + config_file;
            LogWriter.writeLog("Profile " + config_path + " used for " + config_file);
        }

        BufferedReader config = null;
        try {
            config = getInputStream(config_path, true);
        } catch (FileNotFoundException e) {
            // A missing configuration is only logged; readConfigurationFile then gets a null
            // reader together with use_default.
            LogWriter.writeLog("No configuration file " + config_path);
        }

        readConfigurationFile(config, user_file, command_line_values, use_default);

        /**
         * tokens
         */
        BufferedReader tokens = null;
        // The token file is opened only when the configuration names one; otherwise a null reader
        // is passed to loadTokens.
        if (current_configuration.getSystemValue("token_file").length() > 0)
            tokens = getInputStream(token_file_name, false);

        // A fresh TokenData for each file, so tokens of the previous file are not carried over.
        current_tokens = new TokenData();
        current_tokens.loadTokens(tokens, false, token_deliminators); //empty map if no file

        /**
         * new data store
         */
        current_data = new Content();

        // Reads its flags from the configuration just loaded for this file.
        setConfigValues();

        /**
         * linked items
         */
        if (use_link && current_linked_items == null)
            current_linked_items = loadLinkedItems();

        // Tooltips are kept across files and only created if missing.
        if (current_tooltips == null)
            current_tooltips = new PdfToolTips();
    }

    /**
     * read flags from configuration
     */
    protected void setConfigValues() {

        LogWriter.writeMethod("{setConfigValues}", 0);

        // Without a configuration every flag below keeps its previous value.
        if (current_configuration == null)
            return;

        values_deliminator = current_configuration.getSystemValue("values_deliminator");
        // An empty setting falls back to the comma.
        if (values_deliminator.length() == 0)
            values_deliminator = ",";

        use_link = current_configuration.getBooleanValue("use_link");
        use_incremental = current_configuration.getBooleanValue("use_incremental");
        use_first_field = current_configuration.getBooleanValue("use_first_field");

        /**
         * database output
         */
        MySQL_output = current_configuration.getBooleanValue("MySQL_output");
        Postgre_output = current_configuration.getBooleanValue("Postgre_output");
        // Either database flag turns on SQL output.
        output_use_sql = MySQL_output | Postgre_output;

        if (output_use_sql) {

            String driver = current_configuration.getSystemValue("driver_name");
            // With no driver_name, the driver class follows the database flag, and MySQL takes
            // priority when both flags are set.
            if (driver.length() == 0) {
                if (MySQL_output)
                    driver = "org.gjt.mm.mysql.Driver";
                else
                    driver = "org.postgresql.Driver";
            }

            // All connection details come from the configuration; when neither database flag is
            // set, sql_output is left null.
            sql_output = new SQL(current_configuration.getBooleanValue("output_is_unicode"), command_line_values,
                    current_configuration.getSystemValue("dbUrl"), current_configuration.getSystemValue("alt_dbUrl"),
                    current_configuration.getIntValue("escalator"),
                    current_configuration.getSystemValue("non_escalator_flags"),
                    current_configuration.getSystemValue("user"), current_configuration.getSystemValue("password"),
                    driver, current_configuration.getSystemValue("sql_prefix"), use_client);

        } else
            sql_output = null;
    }

    /**
     * decode a file into current_data - pdf page by page, or text/HTML through the data
     * dictionary. Failures are logged, reported by email and the file archived as failed.
     * @param file file or url
     * @param new_data start with an empty data store
     * @param is_reparse file decoded again with the configuration in memory
     */
    protected void processFile(String file, boolean new_data, boolean is_reparse) {

        LogWriter.writeMethod("{processFile}", 0);

        try {

            // With new_data false, this file's stories are added to those already in current_data.
            if (new_data)
                current_data = new Content();

            fields_have_been_rejected = false;

            StatusBar.updateStatus("Decoding " + file, 1);

            // The check ignores case; every other file, including HTML, goes through decodeText.
            if (file.toLowerCase().endsWith(".pdf"))
                decodePdf(file);
            else
                decodeText(file);

            /**
             * after all stories read
             */
            sortStories();

            // Runs after sorting. Unchanged stories come out with an empty STORYNAME.
            if (use_incremental)
                checkIncremental(is_reparse);

            // storeLinkedItems skips stories whose STORYNAME is empty, so stories blanked by
            // checkIncremental are not stored again, and a reparse stores nothing.
            if (use_link && !is_reparse)
                storeLinkedItems();

            StatusBar.setProgress(100);
            StatusBar.updateStatus("Decoded " + FileInfo.extractFileNameWithExtension(file), 4);

            // A success report is sent only when email_file_reports is set.
            if (current_configuration.getBooleanValue("email_file_reports"))
                SendEmail.post(file, "File " + file + " processed", null, "File processed", SendEmail.USER_MESSAGES);

        } catch (Exception e) {

            LogWriter.writeLog("Exception " + e + " decoding " + file);

            // Only a local file that exists is attached; for a url the report goes out without an
            // attachment.
            String attachment = null;
            if (IsWriteable.writeable(file) && new File(file).isFile())
                attachment = file;

            SendEmail.post(file, "Exception " + e + " decoding file", attachment, "File failed decoding", SendEmail.ERROR_MESSAGES);

            StatusBar.updateStatus("Failed to decode " + file + " " + e, 3);

            archiveDataFile(true);
        }
    }

    /**
     * decode each page of pdf
     */
    private void decodePdf(String file) throws Exception {

        String local_file = file;
        // A pdf given as a url must be copied into temp_dir before it can be cached and opened.
        if (!IsWriteable.writeable(file)) //url so copy to temp
            local_file = copyToTemp(file);

        // decode_pdf is cleared so no half-opened decoder is left, and the exception ends the file
        // in processFile's handler.
        if (!cachePdfData(local_file)) {
            decode_pdf = null;
            throw new IOException("Unable to open pdf file " + file);
        }

        // Names ending in "table" are the CSV and HTML table algorithms, whose output is written
        // by extractDataAsContent itself, so they skip addPdfText.
        final boolean is_table = algorithm_name.endsWith("table");

        for (int page = 1; page <= page_count; page++) {

            StatusBar.updateStatus("Decoding page " + page + " of " + page_count, 1);
            // Progress runs from 20 towards 95 using integer division: with 4 pages, page 1 shows
            // 20 and page 4 shows 20+225/4 = 76. The full 100 is set by processFile.
            StatusBar.setProgress(20 + ((page - 1) * 75) / page_count);

            // A failing page is logged and reported, and the loop moves on, so one bad page does
            // not lose the others.
            try {

                decode_pdf.decodePage(false, page);

                //group text into stories (table extraction writes the table itself)
                extractDataAsContent();

                if (!is_table)
                    addPdfText();

                addPdfImages(page);

            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " decoding page " + page + " of " + file);
                SendEmail.post(file, "Exception " + e + " decoding page " + page, null, "Page failed decoding", SendEmail.ERROR_MESSAGES);
            }
        }

        // Reached after all pages, because page errors are caught inside the loop.
        decode_pdf.closePdfFile();

        LogWriter.writeLog(page_count + " pages decoded from " + file);
    }

    /**
     * read text or HTML file and split into stories
     */
    private void decodeText(String file) throws Exception {

        // Clears decode_pdf so no pdf decoder is held for a text file.
        decode_pdf = null;

        BufferedReader in = getInputStream(file, true);
        StringBuffer data = new StringBuffer();
        String line;
        // readLine drops each line ending, and every line is joined back with '\n'.
        while ((line = in.readLine()) != null)
            data.append(line).append('\n');
        in.close();

        String type = FileInfo.getFileType(file).toLowerCase();
        // A file counts as HTML if its type starts with "htm" or is "shtml", or if "<html" appears
        // anywhere in it in any case.
        boolean is_html = type.startsWith("htm") || type.equals("shtml")
                || data.toString().toLowerCase().indexOf("<html") != -1;

        StatusBar.setProgress(20);

        addTextData(data.toString(), is_html);

        LogWriter.writeLog("Text data read from " + file);
    }

    /**
     * copy a url to temp dir so it can be opened as a file
     */
    private String copyToTemp(String url) throws IOException {

        // Named after the last part of the url, so two urls with the same file name share one temp
        // file.
        String local_file = temp_dir + FileInfo.extractFileNameWithExtension(url);

        copyStream(new URL(url).openStream(), new FileOutputStream(local_file));

        return local_file;
    }

    /**
     * sort stories on fields in Sorting section
     */
    private void sortStories() {

        // Stories are sorted only when a first sort field is configured; a failed sort is logged
        // and the stories keep their order.
        String first = current_configuration.getSystemValue("first_sort_field");

        if (first.length() > 0) {
            try {
                current_data.sort(0, first, current_configuration.getBooleanValue("first_sort_reverse"),
                        current_configuration.getSystemValue("second_sort_field"),
                        current_configuration.getBooleanValue("second_sort_reverse"),
                        current_configuration.getSystemValue("third_sort_field"),
                        current_configuration.getBooleanValue("third_sort_reverse"),
                        current_configuration.getSystemValue("sort_type"),
                        current_configuration.getBooleanValue("sort_strip_tags"));
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " sorting stories");
            }
        }
    }

    /**
     * compare stories with checksums of earlier versions: identical stories are dropped,
     * changed ones flagged (shown in their own list). New values are stored unless a reparse.
     */
    private void checkIncremental(boolean is_reparse) {

        // A reparse reuses the checksums held from the first pass of this file. It therefore
        // compares against the values from before that pass, not against those the first pass just
        // stored.
        if (!is_reparse || previous_checksums == null)
            previous_checksums = loadChecksums();

        int count = current_data.getStoryCount(), unchanged = 0, changed = 0;

        String[] names = new String[count];
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {

            names[i] = current_data.getField("STORYNAME", i);
            // Stories without a name cannot be matched and are skipped; their checksum slot stays
            // 0.
            if (names[i].length() == 0)
                continue;

            values[i] = getStoryChecksum(i);

            int previous = previous_checksums.getChecksum(names[i]);
            // -1 marks a name with no stored checksum, so the story is new and left untouched.
            if (previous == -1) {
                //new story
            } else if (previous == values[i]) {
                // An identical story is counted and its name emptied, which also keeps it out of
                // the store step below.
                current_data.setTextFieldValue("STORYNAME", i, ""); //ignore
                unchanged++;
            } else {
                current_data.setStoryAsChanged(i);
                changed++;
            }
        }

        LogWriter.writeLog("Incremental: " + unchanged + " stories unchanged, " + changed + " changed");

        /**
         * store values of this version
         */
        if (!is_reparse) {

            // Reloaded from disk rather than reusing previous_checksums, then stamped for today
            // and cleared of values older than incremental_expiry before this version's values go
            // in.
            Checksums checksums = loadChecksums();
            checksums.resetToday();
            checksums.expireValues(current_configuration.getIntValue("incremental_expiry"));

            for (int i = 0; i < count; i++) {
                if (names[i].length() > 0) {
                    // Unknown names are added and known ones get their new value.
                    int index = checksums.returnKey(names[i]);
                    if (index == -1)
                        checksums.addChecksum(index, values[i], names[i]);
                    else
                        checksums.resetChecksum(index, values[i]);
                }
            }

            saveChecksums(checksums);
        }
    }

    /**
     * checksum of the content fields of a story
     */
    private int getStoryChecksum(int index) {

        // Builds one "name=value" line per configured field, plus TYPE, and hashes the text. With
        // fields HEAD and BODY it hashes "HEAD=x\nBODY=y\n" followed by the TYPE value, so a
        // change in any of these changes the checksum.
        StringBuffer content = new StringBuffer();

        List fields = current_configuration.getFields();
        if (fields.size() > 0) {
            for (int i = 0; i < fields.size(); i++) {
                String name = (String) fields.get(i);
                content.append(name).append('=').append(current_data.getField(name, index)).append('\n');
            }
            content.append(current_data.getField("TYPE", index));
        } else {
            // With no fields configured, every attribute is used except STORYNAME, which is the
            // lookup key, and CHANGED; values are trimmed.
            List attributes = current_data.getStory(index).getAttributes();
            for (int i = 0; i < attributes.size(); i++) {
                Attribute field = (Attribute) attributes.get(i);
                if (!field.getName().equals("STORYNAME") && !field.getName().equals("CHANGED"))
                    content.append(field.getName()).append('=').append(field.getValue().trim()).append('\n');
            }
        }

        return content.toString().hashCode();
    }

    /**
     * keep stories holding the link token in the link field as linked items
     */
    private void storeLinkedItems() {

        // Loaded from disk on first use if setup did not already load it.
        if (current_linked_items == null)
            current_linked_items = loadLinkedItems();

        // Stamped with today's day number, and entries older than link_expiry are dropped before
        // this file's items are added.
        int today = DayOfCentury.getDayOfCentury();
        current_linked_items.resetDate(today);
        current_linked_items.expireValues(current_configuration.getIntValue("significant_characters"), today,
                current_configuration.getIntValue("link_expiry"));

        String link_field = current_configuration.getSystemValue("link_field");
        // The token, the overlap and the link field (tags stripped) are all lowercased, so
        // matching ignores case.
        String token = current_configuration.getSystemValue("link_token").toLowerCase();
        String overlap = current_configuration.getSystemValue("allowable_overlap").toLowerCase();

        int stored = 0;
        // Nothing is stored without a link field and at least one of the token or the overlap
        // value.
        if (link_field.length() > 0 && (token.length() > 0 || overlap.length() > 0)) {

            int count = current_data.getStoryCount();
            for (int i = 0; i < count; i++) {

                String name = current_data.getField("STORYNAME", i);
                if (name.length() == 0)
                    continue;

                String link = StripTags.strip(current_data.getField(link_field, i), false).toLowerCase();
                if ((token.length() > 0 && link.indexOf(token) != -1) || (overlap.length() > 0 && link.indexOf(overlap) != -1)) {
                    // The story is cloned so later changes to current_data do not alter the stored
                    // item.
                    current_linked_items.setStory(name, (Element) current_data.getStory(i).clone(), 0);
                    stored++;
                }
            }
        }

        LogWriter.writeLog(stored + " linked items stored from " + user_file);

        // Saved even when nothing was stored, so the expiry done above is kept.
        saveLinkedItems();
    }

    /**
     * read linked items from config dir or create new store
     */
    private Jump_Stories loadLinkedItems() {

        Jump_Stories items = null;
        File store = new File(config_dir + linked_items_file);

        // Read only when config_dir is writeable and the store exists; any read failure is logged
        // and an empty store is created below.
        if (IsWriteable.writeable(config_dir) && store.exists()) {
            try {
                ObjectInputStream input = new ObjectInputStream(new FileInputStream(store));
                items = (Jump_Stories) input.readObject();
                input.close();
                LogWriter.writeLog("Linked items reloaded " + items.getJumpStoryKeyCount());
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " reading linked items");
            }
        }

        if (items == null)
            items = new Jump_Stories(current_configuration.getIntValue("significant_characters"),
                    start_token_deliminator, end_token_deliminator);

        return items;
    }

    /**
     * read checksums from config dir or create new
     */
    private Checksums loadChecksums() {

        Checksums checksums = null;
        File store = new File(config_dir + checksums_file);

        // Same pattern as loadLinkedItems: a missing or unreadable file gives a new, empty
        // Checksums.
        if (IsWriteable.writeable(config_dir) && store.exists()) {
            try {
                ObjectInputStream input = new ObjectInputStream(new FileInputStream(store));
                checksums = (Checksums) input.readObject();
                input.close();
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " reading checksums");
            }
        }

        if (checksums == null)
            checksums = new Checksums();

        return checksums;
    }

    /**
     * save checksums to config dir
     */
    private void saveChecksums(Checksums checksums) {

        // When config_dir is not writeable, nothing is saved and no error is logged.
        if (IsWriteable.writeable(config_dir)) {
            try {
                ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(config_dir + checksums_file));
                output.writeObject(checksums);
                output.close();
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " saving checksums");
            }
        }
    }

    /**
     * set flags from option letters
     */
    private void setOptions() {

        // Each letter is found anywhere in the options, so "v2d" and "d2v" both turn on echo, set
        // debug level 2 and set use_default. The highest of 3, 2 or 1 wins, and with no digit
        // debug_level keeps its value.
        echo_to_screen = (command_line_values.indexOf("v") != -1) | (command_line_values.indexOf("s") != -1);

        if (command_line_values.indexOf("3") != -1)
            debug_level = 3;
        else if (command_line_values.indexOf("2") != -1)
            debug_level = 2;
        else if (command_line_values.indexOf("1") != -1)
            debug_level = 1;

        use_default = (command_line_values.indexOf("d") != -1);
    }

    /**
     * read values from file, one a line
     */
    private static String[] readArgsFile(String file_name) {

        // Lines are trimmed and blank ones dropped, so each remaining line's position decides what
        // it means in readArgs.
        List lines = new ArrayList();
        try {
            BufferedReader in = new BufferedReader(new FileReader(file_name));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0)
                    lines.add(line);
            }
            in.close();
        } catch (IOException e) {
            // An unreadable values file ends the run.
            ExitDecoder.exitWithMessage("Unable to read values from " + file_name + " " + e);
        }

        String[] values = new String[lines.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = (String) lines.get(i);

        return values;
    }

    /**
     * create a local directory if missing
     */
    private static void createDir(String dir) {
        // Only paths IsWriteable accepts are created; an existing directory is left alone, and a
        // failed mkdirs is logged, not thrown.
        if (dir != null && dir.length() > 0 && IsWriteable.writeable(dir)) {
            File directory = new File(dir);
            if (!directory.exists() && !directory.mkdirs())
                LogWriter.writeLog("Unable to create directory " + dir);
        }
    }

    /**
     * make path end with a separator
     */
    private static String endWithSeparator(String path) {
        // Either slash counts as an ending separator; otherwise the platform separator is
        // appended.
        if (!path.endsWith("/") && !path.endsWith("\\"))
            path = path + separator;
        return path;
    }
}
