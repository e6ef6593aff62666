/*
 * Holds a fixed catalogue of the settings the program reads, one String[] row per setting indexed
 * by the column constants, plus the rule rows of the internal default configuration and a static
 * map of extra settings met in files. Lookups by key go to the fixed rows first and then to the
 * map. Counts and flags per section are read from both sources. Rows are only ever added to the
 * map, so a key registered once stays for the life of the class and is seen by every
 * ConfigurationData built afterwards.
 */
package com.fenrevia.storypad.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * catalogue of every setting the program reads: section, default value, boolean flag,
 * enterprise flag, toolbar shortcut and comment. PopulatedTable uses it to split a settings
 * section into its four tables and ConfigurationData builds the internal default
 * configuration from it.
 */
public class ConfigurationDefault {

    /**
     * columns of the catalogue
     */
    static final int SECTION = 0, KEY = 1, VALUE = 2, IS_BOOLEAN = 3, IS_ENTERPRISE = 4, SHORTCUT = 5, COMMENT = 6;

    /**
     * every setting, one row each: section, key, default value, boolean, enterprise, shortcut, comment.
     * Keys are unique over all sections, as settings are looked up by key alone.
     */
    private static final String[][] settings = {

        {"General", "default_data_field", "BODY", "false", "false", "false", "Field which receives the text of each pdf object"},
        {"General", "token_file", "tokens.xml", "false", "false", "false", "Token map file (section Tag_map) in the config directory"},
        {"General", "current_backup", "0", "false", "false", "false", "Number of the last backup of this file (backup/name.backupN) - set by the program"},
        {"General", "max_backup", "3", "false", "false", "false", "Highest backup number before numbering starts again at 0"},

        {"client_parameters", "max_text_size", "0", "false", "false", "false", "Characters of a field shown in a pane (0 or less shows all)"},
        {"client_parameters", "forbidden_chars", "", "false", "false", "false", "Characters which may not be typed into a field (each character is one)"},

        {"Editing", "values_deliminator", ",", "false", "false", "false", "Separator between several values in one rule entry (ie Mandatory, Exclusion)"},
        {"Editing", "use_first_field", "false", "true", "false", "false", "When stories are merged keep the first story's value of the first Data_dictionary field"},
        {"Editing", "keep_tags", "false", "true", "false", "true", "Keep raw tokens in the data (true) or map them with the token map (false)"},

        {"Token_definition", "start_token_deliminator", "<", "false", "false", "false", "Characters which start a token (each character is one)"},
        {"Token_definition", "end_token_deliminator", ">", "false", "false", "false", "Characters which end a token (each character is one)"},

        {"Geometry", "algorithm_name", "single_newspage", "false", "false", "false", "Algorithm used to group pdf text into stories (a name ending in table extracts tables, HTML in the name gives HTML)"},
        {"Geometry", "minimum_chars", "10", "false", "false", "false", "Fewest characters an object needs to become a story on its own"},
        {"Geometry", "remove_furniture", "false", "true", "false", "false", "Remove repeating values listed in Remove_Furniture before merging"},
        {"Geometry", "drop_text_gap", "false", "true", "false", "false", "Ignore gaps between lines of text when merging"},

        {"Pdf", "image_scale", "1", "false", "false", "false", "Scaling applied to images extracted from the pdf"},
        {"Pdf", "space_thresh_hold", "0.5", "false", "false", "false", "Fraction of a space a gap must reach to become a space (per font in Font_space_thresholds)"},
        {"Pdf", "process_images", "true", "true", "false", "false", "Extract the images of each page"},
        {"Pdf", "process_shapes", "false", "true", "false", "false", "Extract the shapes of each page"},
        {"Pdf", "process_text", "false", "true", "false", "false", "Extract text as an image"},
        {"Pdf", "draw_screen_interactively", "false", "true", "false", "false", "Draw each page on screen while it is decoded"},

        {"table_extraction", "border_width", "0", "false", "false", "false", "Width of the border of extracted tables"},
        {"table_extraction", "keep_font_information", "true", "true", "false", "false", "Keep the font tokens in extracted tables"},
        {"table_extraction", "keep_width_information", "false", "true", "false", "false", "Keep the width of each column in extracted tables"},
        {"table_extraction", "keep_alignment_information", "false", "true", "false", "false", "Keep the alignment of each cell in extracted tables"},

        {"Link_items", "link_field", "HEADLINE", "false", "false", "false", "Field which links stories together"},
        {"Link_items", "link_token", "", "false", "false", "false", "Text in the link field which marks a linked story"},
        {"Link_items", "allowable_overlap", "", "false", "false", "false", "Other text in the link field accepted as a link"},
        {"Link_items", "significant_characters", "0", "false", "false", "false", "Characters of story names which must match (0 does not compare names)"},
        {"Link_items", "link_expiry", "7", "false", "false", "false", "Days linked stories are kept"},
        {"Link_items", "use_link", "false", "true", "false", "false", "Keep linked (jump) stories across files"},

        {"Incremental", "incremental_expiry", "30", "false", "false", "false", "Days the checksums of earlier versions are kept"},
        {"Incremental", "use_incremental", "false", "true", "false", "false", "Show stories which have changed since an earlier version of the file in a list of their own"},

        {"Sorting", "first_sort_field", "", "false", "false", "false", "First field to sort stories on (empty for no sorting)"},
        {"Sorting", "second_sort_field", "", "false", "false", "false", "Second field to sort stories on"},
        {"Sorting", "third_sort_field", "", "false", "false", "false", "Third field to sort stories on"},
        {"Sorting", "sort_type", "", "false", "false", "false", "length sorts on the length of the fields, anything else on their values"},
        {"Sorting", "first_sort_reverse", "false", "true", "false", "false", "Reverse order of first field"},
        {"Sorting", "second_sort_reverse", "false", "true", "false", "false", "Reverse order of second field"},
        {"Sorting", "third_sort_reverse", "false", "true", "false", "false", "Reverse order of third field"},
        {"Sorting", "sort_strip_tags", "true", "true", "false", "false", "Remove tokens from the fields before comparing"},

        {"Email_reports", "email_file_reports", "false", "true", "false", "false", "Send a report for each file processed to user_messages (configuration.xml)"},

        {"Database", "dbUrl", "jdbc:mysql://127.0.0.1:3306/test", "false", "false", "false", "Url of the database"},
        {"Database", "user", "root", "false", "false", "false", "Database user"},
        {"Database", "password", "", "false", "false", "false", "Database password"},
        {"Database", "driver_name", "org.gjt.mm.mysql.Driver", "false", "false", "false", "JDBC driver (org.gjt.mm.mysql.Driver or org.postgresql.Driver)"},
        {"Database", "text_table", "storypad_text", "false", "false", "false", "Table receiving text (columns name, text)"},
        {"Database", "image_table", "storypad_images", "false", "false", "false", "Table receiving images (columns name, image)"},
        {"Database", "MySQL_output", "false", "true", "false", "false", "Write stories to a MySQL database"},
        {"Database", "Postgre_output", "false", "true", "false", "false", "Write stories to a PostgreSQL database"},
        {"Database", "output_is_unicode", "false", "true", "false", "false", "Write text as unicode"},
        {"Database", "alt_dbUrl", "", "false", "true", "false", "Url of a second database used if the first fails"},
        {"Database", "escalator", "0", "false", "true", "false", "Seconds to wait between connection attempts (negative doubles each time)"},
        {"Database", "non_escalator_flags", "", "false", "true", "false", "Comma separated texts of errors which are not retried"},
        {"Database", "sql_prefix", "@@", "false", "true", "false", "Separator between the statements of one insert"}
    };

    /**
     * rule rows of the internal default: section, then attribute name and value pairs
     */
    private static final String[][] rules = {
        {"Data_dictionary", "Field", "HEADLINE", "Line_value", "HEADLINE:", "Type", "text", "Comment", "First field - starts a new story"},
        {"Data_dictionary", "Field", "BYLINE", "Line_value", "BYLINE:", "Type", "text", "Comment", ""},
        {"Data_dictionary", "Field", "BODY", "Line_value", "BODY:", "Type", "text", "Comment", ""},
        {"Data_dictionary", "Field", "IMAGE", "Line_value", "", "Type", "image", "Comment", "Images of a pdf"},
        {"Display", "Field", "HEADLINE", "Font_Name", "SansSerif", "Font_Size", "14", "Always_Show", "true", "Editable", "true", "Comment", "Headline"},
        {"Display", "Field", "BYLINE", "Font_Name", "", "Font_Size", "12", "Always_Show", "false", "Editable", "true", "Comment", "Byline"},
        {"Display", "Field", "BODY", "Font_Name", "", "Font_Size", "12", "Always_Show", "true", "Editable", "true", "Comment", "Text"},
        {"Display", "Field", "IMAGE", "Font_Name", "", "Font_Size", "", "Always_Show", "false", "Editable", "false", "Comment", "Image"}
    };

    /**
     * column headings whose cells hold true or false
     */
    private static final String flag_columns = "#Shortcut#Always_Show#Editable#GlobalWrite#IfEmpty#TreatAsArray#DataMustBeCaps#"
            + "Remove_tokens#Move#Remove_markers#Allow_as_strap#IsExclusive#Must_be_caps#Global_overwite#";

    /**
     * settings met in a file but missing from the catalogue (key to String[] row)
     */
    private static HashMap added_settings = new HashMap();

    /**
     * number of user settings in a section which are not true/false
     */
    public static final int getUserNonBooleanCount(String section) {
        // For example, for "Pdf" this counts image_scale and space_thresh_hold, giving 2.
        return count(section, false, false);
    }

    /**
     * number of user settings in a section which are true/false
     */
    public static final int getUserBooleanCount(String section) {
        // For example, for "Pdf" this counts process_images, process_shapes, process_text and
        // draw_screen_interactively, giving 4.
        return count(section, true, false);
    }

    /**
     * number of enterprise settings in a section which are not true/false
     */
    public static final int getEnterpriseNonBooleanCount(String section) {
        // For example, for "Database" this counts alt_dbUrl, escalator, non_escalator_flags and
        // sql_prefix, giving 4.
        return count(section, false, true);
    }

    /**
     * number of enterprise settings in a section which are true/false
     */
    public static final int getEnterpriseBooleanCount(String section) {
        // Settings added through addSetting are always stored with enterprise "false", so only the
        // fixed catalogue can add to this count.
        return count(section, true, true);
    }

    /**
     * setting takes true or false
     */
    public static final boolean isVariableBoolean(String name) {
        // The lookup covers both the fixed rows and settings registered from files; a name known
        // to neither gives null and so false.
        String[] row = getSetting(name);
        // The flag is compared as the lowercase text "true", which is how both the fixed rows and
        // addSetting write it.
        return row != null && row[IS_BOOLEAN].equals("true");
    }

    /**
     * setting is only shown above licence level 2
     */
    public static final boolean isVariableEnterprise(String name) {
        // Registered settings always carry "false" here, so only fixed catalogue rows can be
        // enterprise settings.
        String[] row = getSetting(name);
        return row != null && row[IS_ENTERPRISE].equals("true");
    }

    /**
     * value of a new cell in a column
     */
    public static final String getDefaultCellValue(String columnHeading) {
        // Flag columns start as "false" and every other column starts empty.
        String value = "";
        // The heading is wrapped in '#' on both sides so only whole names match: "Editable" gives
        // "false", while "Edit" or "Font_Size" give "".
        if (columnHeading != null && flag_columns.indexOf("#" + columnHeading.trim() + "#") != -1)
            value = "false";
        return value;
    }

    /**
     * row of the catalogue for a setting, or null
     */
    static final String[] getSetting(String name) {
        // A null name is treated as unknown instead of being trimmed.
        if (name == null)
            return null;
        // Names are trimmed before lookup, so " max_backup " finds the same row as "max_backup".
        name = name.trim();
        // The fixed rows are searched before the registered ones, so a fixed row is returned for
        // its key even if a row for the same key is in the map.
        for (int i = 0; i < settings.length; i++) {
            // The first row with a matching key is returned, because the search relies on keys
            // being unique across sections.
            if (settings[i][KEY].equals(name))
                return settings[i];
        }
        // If no fixed row matches, the map of settings registered from files is checked; if the
        // name is there too, the result is null.
        return (String[]) added_settings.get(name);
    }

    /**
     * all catalogue rows of a section (String[] each), in catalogue order
     */
    static final List getSettings(String section) {
        // A new list is built on each call, so callers may change it without touching the
        // catalogue.
        List rows = new ArrayList();
        // Only fixed rows are returned here, not registered ones, so
        // ConfigurationData.addMissingSettings restores only settings of the fixed catalogue.
        for (int i = 0; i < settings.length; i++) {
            // Sections are matched exactly, with no trimming or case folding, and an unknown
            // section gives an empty list.
            if (settings[i][SECTION].equals(section))
                rows.add(settings[i]);
        }
        // Rows keep the order of the settings table, which sets the order in which missing
        // settings are appended to a section.
        return rows;
    }

    /**
     * rule rows of the internal default (String[] each: section, then name, value pairs)
     */
    static final String[][] getDefaultRules() {
        // The array itself is returned, not a copy. ConfigurationData reads each row as a section
        // name followed by attribute name/value pairs from index 1 in steps of 2.
        return rules;
    }

    /**
     * record a setting found in a file but not in the catalogue, so the tables show it
     */
    static final void addSetting(String section, String key, String value) {
        // Keys already known, whether fixed or registered earlier, are left alone, so the fixed
        // catalogue and the map never share a key and count cannot count a setting twice.
        if (getSetting(key) == null) {
            // The value is trimmed directly, so callers pass a non-null string, which
            // ConfigurationData's callers do.
            String flag = value.trim().toLowerCase();
            // A value such as " TRUE " becomes "true" and marks the setting as boolean; any other
            // value, including an empty one, marks it as not boolean.
            boolean is_boolean = flag.equals("true") || flag.equals("false");
            // New rows follow the catalogue column order: the original value is kept untrimmed as
            // the default, enterprise and shortcut are "false", and the comment is empty.
            added_settings.put(key, new String[]{section, key, value, is_boolean + "", "false", "false", ""});
        }
    }

    /**
     * count settings of a kind in a section
     */
    private static final int count(String section, boolean is_boolean, boolean is_enterprise) {
        // Results of this method feed the four public count methods, one for each pair of flags.
        int total = 0;
        // The booleans are turned into "true" or "false" so they can be compared with the text
        // flags held in each row.
        String flag = is_boolean + "", enterprise = is_enterprise + "";
        // First pass over the fixed rows. A row counts only when its section and both flags match
        // exactly.
        for (int i = 0; i < settings.length; i++) {
            if (settings[i][SECTION].equals(section) && settings[i][IS_BOOLEAN].equals(flag)
                    && settings[i][IS_ENTERPRISE].equals(enterprise))
                total++;
        }
        // Second pass over registered settings. Since their keys are disjoint from the fixed ones,
        // this adds file-only settings without repeating any setting.
        Iterator added_rows = added_settings.values().iterator();
        while (added_rows.hasNext()) {
            String[] row = (String[]) added_rows.next();
            // The same three tests as the first pass, applied to a registered row.
            if (row[SECTION].equals(section) && row[IS_BOOLEAN].equals(flag) && row[IS_ENTERPRISE].equals(enterprise))
                total++;
        }
        // A section with no matching rows in either source, or an unknown section, gives 0.
        return total;
    }
}
