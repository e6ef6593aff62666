/*
 * Tests ConfigurationData against the XML files in the shipped config directory: reading a file
 * into numbered, named sections, looking up and setting system values, replacing whole sections,
 * saving to XML and reading the result back, and building the no-file default. Each test gets a
 * fresh instance from read(), so edits never leak between tests through the data object itself.
 * rule() builds the Element rows that the section lists hold and that updateSection takes. The
 * catalogue test checks each shipped file's settings against the per-section counts that
 * ConfigurationDefault reports.
 */
package com.fenrevia.storypad.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.junit.Test;

/**
 * reading, updating and saving of configuration sections, against the shipped config dir
 */
public class ConfigurationDataTest {

    /**
     * shipped config dir (tests run from the module or the project root)
     */
    static File configDir() {
        // configuration.xml is the marker file; when it is not under ./config, the module-relative
        // path is returned without being checked.
        File dir = new File("config");
        if (!new File(dir, "configuration.xml").exists())
            dir = new File("001_fenrevia", "config");
        return dir;
    }

    /**
     * The reader is closed in finally, so it is released even when the constructor throws on a bad
     * file.
     */
    static ConfigurationData read(File file) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            return new ConfigurationData(in);
        } finally {
            in.close();
        }
    }

    /**
     * pairs[0] is the element name and the rest are name/value pairs, so the array length must be
     * odd, or pairs[i + 1] runs past the end; e.g. {"Setting", "keep_tags", "true", "Comment", ""}
     * gives <Setting keep_tags="true" Comment=""/>.
     */
    static Element rule(String[] pairs) {
        Element row = new Element(pairs[0]);
        for (int i = 1; i < pairs.length; i = i + 2)
            row.setAttribute(pairs[i], pairs[i + 1]);
        return row;
    }

    @Test
    public void shippedFilesMatchCatalogue() throws Exception {
        String[] types = {"pdf", "txt", "htm", "html", "default"};
        for (int t = 0; t < types.length; t++) {
            ConfigurationData cfg = read(new File(configDir(), types[t] + ".xml"));
            // Section indices 0 to 39 are probed; an empty name means no section at that index,
            // and default user sections such as Display and Tag_map hold rules rather than
            // settings, so both are skipped.
            for (int n = 0; n < 40; n++) {
                String section = ConfigurationData.getSectionName(n);
                if (section.length() == 0 || ConfigurationData.isDefaultUserSection(section))
                    continue;
                // The bucket index adds 1 for boolean and 2 for enterprise, so an enterprise
                // non-boolean setting counts in kinds[2] and an enterprise boolean in kinds[3].
                int[] kinds = new int[4];
                List rows = cfg.getSection(section);
                for (int i = 0; i < rows.size(); i++) {
                    // The setting is read as the first attribute of each row: its name is the key
                    // and its value is the setting.
                    Attribute setting = (Attribute) ((Element) rows.get(i)).getAttributes().get(0);
                    String value = setting.getValue().trim().toLowerCase();
                    boolean isBoolean = ConfigurationDefault.isVariableBoolean(setting.getName());
                    // A value that looks like true or false, ignoring case and surrounding spaces,
                    // must be exactly the kind of key that ConfigurationDefault calls boolean.
                    assertEquals(types[t] + " " + setting.getName(), value.equals("true") || value.equals("false"), isBoolean);
                    kinds[(isBoolean ? 1 : 0) + (ConfigurationDefault.isVariableEnterprise(setting.getName()) ? 2 : 0)]++;
                }
                String where = types[t] + " " + section;
                assertEquals(where, ConfigurationDefault.getUserNonBooleanCount(section), kinds[0]);
                assertEquals(where, ConfigurationDefault.getUserBooleanCount(section), kinds[1]);
                assertEquals(where, ConfigurationDefault.getEnterpriseNonBooleanCount(section), kinds[2]);
                assertEquals(where, ConfigurationDefault.getEnterpriseBooleanCount(section), kinds[3]);
            }
            // Fails the test with NumberFormatException unless space_thresh_hold parses as a
            // float.
            Float.parseFloat(cfg.getSystemValue("space_thresh_hold"));
            assertTrue(types[t], cfg.getFields().contains(cfg.getSystemValue("default_data_field")));
        }
    }

    @Test
    public void sectionsAndValues() throws Exception {
        ConfigurationData cfg = read(new File(configDir(), "pdf.xml"));

        assertEquals("Remove_Furniture", ConfigurationData.getSectionName(16));
        assertEquals("Geometry_data", ConfigurationData.getSectionName(17));
        assertEquals("Font_space_thresholds", ConfigurationData.getSectionName(18));
        assertEquals("Display", ConfigurationData.getSectionName(20));
        assertEquals("Filters", ConfigurationData.getSectionName(21));
        assertEquals("Data_dictionary", ConfigurationData.getSectionName(27));
        // An index with no section is expected to give an empty list, not an exception or null.
        assertEquals(0, cfg.getSection(999).size());
        assertTrue(ConfigurationData.isDefaultUserSection("Display"));
        assertTrue(ConfigurationData.isDefaultUserSection("Tag_map"));
        assertFalse(ConfigurationData.isDefaultUserSection("General"));

        //live list
        cfg.getSection(21).add(rule(new String[]{"Rule", "Name", "Long", "Field", "BODY", "Operator", "contains", "Value", "a", "Comment", ""}));
        // The row added through index 21 shows up when the list is fetched by the name Filters, so
        // both lookups reach the same list, which is empty in pdf.xml.
        assertEquals(1, cfg.getSection("Filters").size());

        //missing values
        assertEquals("single_newspage", cfg.getSystemValue("algorithm_name"));
        // A missing key reads as "", as false and as 0; a value that is not numeric, such as
        // algorithm_name, also reads as 0.
        assertEquals("", cfg.getSystemValue("no_such_key"));
        assertFalse(cfg.getBooleanValue("no_such_key"));
        assertEquals(0, cfg.getIntValue("no_such_key"));
        assertEquals(0, cfg.getIntValue("algorithm_name"));
        assertEquals(3, cfg.getIntValue("max_backup"));
        assertTrue(cfg.getBooleanValue("process_images"));
    }

    @Test
    public void setValueFindsSectionOfKey() throws Exception {
        ConfigurationData cfg = read(new File(configDir(), "pdf.xml"));
        int editing = cfg.getSection("Editing").size();

        // The value reaches the existing keep_tags row whether the section is named correctly,
        // left empty or named wrongly.
        cfg.setSystemValue("Editing", "keep_tags", "true");
        assertTrue(cfg.getBooleanValue("keep_tags"));
        cfg.setSystemValue("", "keep_tags", "false");
        assertFalse(cfg.getBooleanValue("keep_tags"));
        cfg.setSystemValue("Display", "keep_tags", "true");
        assertTrue(cfg.getBooleanValue("keep_tags"));
        // The section sizes are unchanged, so setting a known key rewrites its row and adds none
        // to Editing or Display.
        assertEquals(editing, cfg.getSection("Editing").size());
        assertEquals(4, cfg.getSection("Display").size());

        // A key found in no section is still stored, and the static ConfigurationDefault counts
        // then list it as a user boolean under Custom.
        cfg.setSystemValue("", "my_flag", "true");
        assertTrue(cfg.getBooleanValue("my_flag"));
        assertEquals(1, ConfigurationDefault.getUserBooleanCount("Custom"));
    }

    @Test
    public void updateSaveAndReread() throws Exception {
        ConfigurationData cfg = read(new File(configDir(), "pdf.xml"));

        //rule section: dialog copies, edits and returns rows
        List rows = new ArrayList();
        // The rows are cloned so that the edit list shares no Elements with cfg until
        // updateSection hands them back.
        List display = cfg.getSection(20);
        for (int i = 0; i < display.size(); i++)
            rows.add(((Element) display.get(i)).clone());
        // Dropping index 1 moves the old third row to index 1; it is checked after the reread as
        // the BODY row.
        rows.remove(1);
        rows.add(rule(new String[]{"Rule", "Field", "NOTES", "Font_Name", "", "Font_Size", "", "Always_Show", "true", "Editable", "true", "Comment", ""}));
        // The first argument is true for a rule section such as Display and false for a settings
        // section such as Editing.
        cfg.updateSection(true, "Display", rows);

        //settings section: rows as PopulatedTable makes them, without Shortcut, one left out
        List settings = new ArrayList();
        // Only keep_tags is given, yet Editing keeps 3 rows and values_deliminator stays ",", so
        // rows that are left out keep their old values.
        settings.add(rule(new String[]{"Setting", "keep_tags", "true", "Comment", ""}));
        cfg.updateSection(false, "Editing", settings);
        assertEquals(3, cfg.getSection("Editing").size());
        assertEquals(",", cfg.getSystemValue("values_deliminator"));
        // The Shortcut entry for keep_tags is expected to be "true" even though the row carries no
        // Shortcut attribute.
        assertEquals("true", cfg.getDefaultShortcutList().get("keep_tags"));

        cfg.setSystemValue("General", "current_backup", "2");
        File saved = File.createTempFile("cfg", ".xml");
        saved.deleteOnExit();
        // The saved file is read back through the same constructor, so the values and the Display
        // row order below reach it only through saveConfigAsXML.
        cfg.saveConfigAsXML(saved.getPath());

        ConfigurationData again = read(saved);
        assertEquals(2, again.getIntValue("current_backup"));
        assertTrue(again.getBooleanValue("keep_tags"));
        List shown = again.getSection(20);
        // One row was removed and one added, so there are still 4 rows, and the NOTES rule added
        // last sits at index 3.
        assertEquals(4, shown.size());
        assertEquals("NOTES", ((Element) shown.get(3)).getAttributeValue("Field"));
        assertEquals("BODY", ((Element) shown.get(1)).getAttributeValue("Field"));
    }

    @Test
    public void internalDefault() {
        // The no-argument constructor builds a built-in configuration without reading a file,
        // including a four-row Data_dictionary whose fields include IMAGE.
        ConfigurationData cfg = new ConfigurationData();
        assertEquals("BODY", cfg.getSystemValue("default_data_field"));
        assertEquals("tokens.xml", cfg.getSystemValue("token_file"));
        assertEquals(4, cfg.getSection(27).size());
        assertTrue(cfg.getFields().contains("IMAGE"));
        cfg.addField("EXTRA");
        assertTrue(cfg.getFields().contains("EXTRA"));
        assertEquals("false", ConfigurationDefault.getDefaultCellValue("Shortcut"));
        assertEquals("", ConfigurationDefault.getDefaultCellValue("Type"));
    }
}
