package com.fenrevia.storypad.objects;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Verifier;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * configuration of one file type, read from and saved to an xml file
 * (root element holding one element per section). Settings sections hold
 * &lt;Setting key="value" Comment=".." Shortcut="true|false"/&gt; rows, rule
 * sections &lt;Rule Column=".." .../&gt; rows.
 */
public class ConfigurationData {

    /**
     * column headings of a settings section
     */
    public static final String[] default_system_headers = {"Type|System Flag|TYPE-Name of the setting",
            "Field|Value|TYPE-Value of the setting", "Shortcut|Tick to add to toolbar",
            "Comment|User Comment|TYPE-%%comment"};

    /**
     * column headings of a rule section which has none of its own
     */
    public static final String[] default_user_headers = {"Field|Value|TYPE-Value of the rule",
            "Comment|User Comment|TYPE-%%comment"};

    /**
     * section names by number
     */
    private static final String[] section_names = {"General", "client_parameters", "Editing", "Token_definition",
            "Aliases", "Substitution", "Rules", "Decomposition", "Iteration", "Encapsulation", "Markup",
            "TextOnlyFields", "Default_field_value", "Mandatory", "Overwrite", "Maximum_Font_Size",
            "Remove_Furniture", "Geometry_data", "Font_space_thresholds", "Geometry", "Display", "Filters", "Pdf",
            "table_extraction", "Page_Pairing", "Orphan_objects", "Keywords", "Data_dictionary", "Mapping",
            "Link_items", "Incremental", "Sorting", "Email_reports", "Database", "Custom"};

    /**
     * sections holding settings (name, value, shortcut, comment) rather than rules
     */
    private static final String settings_sections = "#General#client_parameters#Editing#Token_definition#Geometry#Pdf#"
            + "table_extraction#Page_Pairing#Orphan_objects#Keywords#Mapping#Link_items#Incremental#Sorting#"
            + "Email_reports#Database#Custom#";

    /**
     * name of root element of a new file
     */
    private static final String root_name = "Configuration";

    /**
     * the configuration
     */
    private Document doc;

    /**
     * fields registered after edits
     */
    private List added_fields = new ArrayList();

    /**
     * internal default configuration
     */
    public ConfigurationData() {

        doc = new Document(new Element(root_name));

        for (int i = 0; i < section_names.length; i++)
            getSectionElement(section_names[i]);

        addMissingSettings();

        String[][] rules = ConfigurationDefault.getDefaultRules();
        for (int i = 0; i < rules.length; i++) {
            Element rule = new Element("Rule");
            for (int j = 1; j < rules[i].length; j = j + 2)
                rule.setAttribute(rules[i][j], rules[i][j + 1]);
            getSectionElement(rules[i][0]).addContent(rule);
        }
    }

    /**
     * read configuration from xml
     */
    public ConfigurationData(BufferedReader xml) throws Exception {

        SAXBuilder parser = new SAXBuilder();
        doc = parser.build(xml);

        //note settings not in catalogue so they can be displayed
        List sections = doc.getRootElement().getChildren();
        for (int i = 0; i < sections.size(); i++) {
            Element section = (Element) sections.get(i);
            registerSettings(section.getName(), section.getChildren());
        }

        addMissingSettings();
    }

    /**
     * name of section with number n ("" if none)
     */
    public static String getSectionName(int n) {
        String name = "";
        if (n >= 0 && n < section_names.length)
            name = section_names[n];
        return name;
    }

    /**
     * true for sections holding rules (one column for each heading), false for sections of settings
     */
    public static boolean isDefaultUserSection(String section) {
        return section == null || settings_sections.indexOf("#" + section + "#") == -1;
    }

    /**
     * rows of section n (live list of Elements)
     */
    public List getSection(int n) {
        return getSection(getSectionName(n));
    }

    /**
     * rows of a section (live list of Elements, empty if no such section)
     */
    public List getSection(String name) {
        Element section = getSectionElement(name);
        if (section == null)
            return new ArrayList();
        else
            return section.getChildren();
    }

    /**
     * value of a setting in any section ("" if not set)
     */
    public String getSystemValue(String key) {
        String value = "";
        Element setting = findSetting(null, key);
        if (setting != null)
            value = setting.getAttributeValue(key);
        return value;
    }

    /**
     * setting is true (false if not set)
     */
    public boolean getBooleanValue(String key) {
        return getSystemValue(key).trim().equalsIgnoreCase("true");
    }

    /**
     * setting as a number (0 if not set or not a number)
     */
    public int getIntValue(String key) {
        int value = 0;
        try {
            value = Integer.parseInt(getSystemValue(key).trim());
        } catch (NumberFormatException e) {
            value = 0;
        }
        return value;
    }

    /**
     * set a setting. If section does not hold the key, the section which does is used; a key held
     * nowhere is added to section or, if that is no settings section, to the section the catalogue gives.
     */
    public void setSystemValue(String section, String key, String value) {

        if (key == null)
            return;
        key = key.trim();
        if (value == null)
            value = "";

        Element setting = findSetting(section, key);
        if (setting == null)
            setting = findSetting(null, key);

        if (setting != null) {
            setting.setAttribute(key, value);
        } else if (Verifier.checkAttributeName(key) == null) {

            String target = section;
            if (target == null || isDefaultUserSection(target)) {
                String[] row = ConfigurationDefault.getSetting(key);
                if (row != null)
                    target = row[ConfigurationDefault.SECTION];
                else
                    target = "Custom";
            }

            setting = new Element("Setting");
            setting.setAttribute(key, value);
            setting.setAttribute("Comment", "");
            setting.setAttribute("Shortcut", "false");
            getSectionElement(target).addContent(setting);
            ConfigurationDefault.addSetting(target, key, value);
        }
    }

    /**
     * replace the rows of a section with new rows. In a settings section a row without a
     * Shortcut attribute keeps the old one, and a setting of the catalogue left out comes back
     * with its default value.
     */
    public void updateSection(boolean userSection, String section, List rows) {

        Element section_element = getSectionElement(section);
        if (section_element == null || rows == null)
            return;

        //old shortcuts
        HashMap old_shortcuts = new HashMap();
        List old_rows = section_element.getChildren();
        for (int i = 0; i < old_rows.size(); i++) {
            Element row = (Element) old_rows.get(i);
            String shortcut = row.getAttributeValue("Shortcut");
            if (shortcut != null && row.getAttributes().size() > 0)
                old_shortcuts.put(((Attribute) row.getAttributes().get(0)).getName(), shortcut);
        }

        //copy first as rows may be the live list
        List new_rows = new ArrayList(rows);
        section_element.removeContent();

        for (int i = 0; i < new_rows.size(); i++) {
            Object next = new_rows.get(i);
            if (!(next instanceof Element))
                continue;
            Element row = (Element) next;
            if (row.getParent() != null)
                row = (Element) row.clone();

            if (!userSection && row.getAttributes().size() > 0 && row.getAttribute("Shortcut") == null) {
                String key = ((Attribute) row.getAttributes().get(0)).getName();
                String shortcut = (String) old_shortcuts.get(key);
                if (shortcut != null)
                    row.setAttribute("Shortcut", shortcut);
            }
            section_element.addContent(row);
        }

        //settings the program reads cannot be lost
        if (!userSection) {
            registerSettings(section, section_element.getChildren());
            addMissingSettings();
        }
    }

    /**
     * save configuration as xml file
     */
    public void saveConfigAsXML(String path) throws IOException {
        saveXML(doc, path);
    }

    /**
     * write an xml document to a file (also used for the token file)
     */
    static void saveXML(Document document, String path) throws IOException {

        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        OutputStream out = new FileOutputStream(path);
        try {
            outputter.output(document, out);
        } finally {
            out.close();
        }
    }

    /**
     * shortcut flag ("true" or "false") of every setting
     */
    public HashMap getDefaultShortcutList() {

        HashMap shortcuts = new HashMap();
        List sections = doc.getRootElement().getChildren();
        for (int i = 0; i < sections.size(); i++) {
            List rows = ((Element) sections.get(i)).getChildren("Setting");
            for (int j = 0; j < rows.size(); j++) {
                Element row = (Element) rows.get(j);
                if (row.getAttributes().size() > 0) {
                    String key = ((Attribute) row.getAttributes().get(0)).getName();
                    String shortcut = row.getAttributeValue("Shortcut");
                    if (shortcut != null && shortcut.trim().equalsIgnoreCase("true"))
                        shortcuts.put(key, "true");
                    else
                        shortcuts.put(key, "false");
                }
            }
        }
        return shortcuts;
    }

    /**
     * names of fields: Data_dictionary fields, default_data_field and fields added
     */
    public List getFields() {

        List fields = new ArrayList();

        List rows = getSection(27);
        for (int i = 0; i < rows.size(); i++)
            addName(fields, ((Element) rows.get(i)).getAttributeValue("Field"));

        addName(fields, getSystemValue("default_data_field"));

        for (int i = 0; i < added_fields.size(); i++)
            addName(fields, (String) added_fields.get(i));

        return fields;
    }

    /**
     * register a field
     */
    public void addField(String field) {
        if (field != null && field.trim().length() > 0 && !added_fields.contains(field.trim()))
            added_fields.add(field.trim());
    }

    /**
     * add name to list once
     */
    private static void addName(List names, String name) {
        if (name != null) {
            name = name.trim();
            if (name.length() > 0 && !names.contains(name))
                names.add(name);
        }
    }

    /**
     * element of a section, created if missing (null for a name which cannot be an element)
     */
    private Element getSectionElement(String name) {

        if (name == null)
            return null;
        name = name.trim();
        if (name.length() == 0 || Verifier.checkElementName(name) != null)
            return null;

        Element root = doc.getRootElement();
        Element section = root.getChild(name);
        if (section == null) {
            section = new Element(name);
            root.addContent(section);
        }
        return section;
    }

    /**
     * setting with key in section, or in any section if section is null
     */
    private Element findSetting(String section, String key) {

        if (key == null)
            return null;

        List sections;
        if (section == null) {
            sections = doc.getRootElement().getChildren();
        } else {
            sections = new ArrayList();
            Element section_element = doc.getRootElement().getChild(section.trim());
            if (section_element != null && section.trim().length() > 0)
                sections.add(section_element);
        }

        for (int i = 0; i < sections.size(); i++) {
            List rows = ((Element) sections.get(i)).getChildren("Setting");
            for (int j = 0; j < rows.size(); j++) {
                Element row = (Element) rows.get(j);
                List attributes = row.getAttributes();
                if (attributes.size() > 0 && ((Attribute) attributes.get(0)).getName().equals(key))
                    return row;
            }
        }
        return null;
    }

    /**
     * add any setting of the catalogue the configuration lacks, with its default value
     */
    private void addMissingSettings() {

        for (int i = 0; i < section_names.length; i++) {
            List settings = ConfigurationDefault.getSettings(section_names[i]);
            for (int j = 0; j < settings.size(); j++) {
                String[] values = (String[]) settings.get(j);
                String key = values[ConfigurationDefault.KEY];
                if (findSetting(null, key) == null) {
                    Element setting = new Element("Setting");
                    setting.setAttribute(key, values[ConfigurationDefault.VALUE]);
                    setting.setAttribute("Comment", values[ConfigurationDefault.COMMENT]);
                    setting.setAttribute("Shortcut", values[ConfigurationDefault.SHORTCUT]);
                    getSectionElement(section_names[i]).addContent(setting);
                }
            }
        }
    }

    /**
     * tell catalogue about settings it does not know
     */
    private static void registerSettings(String section, List rows) {
        for (int i = 0; i < rows.size(); i++) {
            Element row = (Element) rows.get(i);
            if (row.getName().equals("Setting") && row.getAttributes().size() > 0) {
                Attribute setting = (Attribute) row.getAttributes().get(0);
                ConfigurationDefault.addSetting(section, setting.getName(), setting.getValue());
            }
        }
    }
}
