package com.fenrevia.storypad.gui;

import com.fenrevia.storypad.ClientData;
import com.fenrevia.storypad.data.Content;
import com.fenrevia.storypad.objects.ConfigurationData;
import com.fenrevia.storypad.objects.ConfigurationDefault;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * modal dialog showing one section of the configuration (or the token map) in a
 * PopulatedTable so rows can be added, edited and removed. The table works on a
 * copy of the rows, so nothing changes unless OK is pressed
 */
public class ConfigDialog implements ActionListener {

    /**
     * window holding table and buttons
     */
    private JDialog dialog;

    /**
     * table of values being edited
     */
    private PopulatedTable table;

    /**
     * values returned on OK (null if cancelled)
     */
    private List return_values = null;

    /**
     * shortcuts returned on OK (empty if cancelled)
     */
    private HashMap return_shortcuts = new HashMap();

    /**
     * field names the user can pick from
     */
    private List fields = new ArrayList();

    /**
     * description of section shown at top of dialog
     */
    private String window_title = "";

    /**
     * stories and index of current story (-1 if none) used for DATA- columns
     */
    private Content data;

    private int story_index = -1;

    /**
     * section being edited and its column headers (Name|tooltip|KIND-help)
     */
    private String section = "";

    private String[] headers = new String[0];

    /**
     * flags to show if output goes to databases (shown in Database section)
     */
    private boolean mysql, postgre;

    /**
     * rows are rules (one attribute per column) rather than settings
     */
    private boolean is_user_section = false;

    /**
     * rows as they were when the dialog opened
     */
    private List original_rows = new ArrayList();

    /**
     * colours when dialog opened so cancel on client_parameters can restore them
     */
    private HashMap saved_colors = null;

    /**
     * buttons
     */
    private JButton add_button = new JButton("Add"), copy_button = new JButton("Copy"),
    remove_button = new JButton("Remove"), filter_button = new JButton("Filter"),
    show_all_button = new JButton("Show all"), ok_button = new JButton("OK"),
    cancel_button = new JButton("Cancel"), use_field_button = new JButton("Use field"),
    use_text_button = new JButton("Use selected text");

    /**
     * help for column selected
     */
    private JLabel column_help = new JLabel(" ");

    /**
     * panel showing chooser for selected column type
     */
    private JPanel chooser_panel = new JPanel(new CardLayout());

    /**
     * field names for FIELD- columns
     */
    private JComboBox field_chooser = new JComboBox();

    /**
     * field of current story shown in DATA- chooser and its text
     */
    private JComboBox data_field_chooser = new JComboBox();

    private JTextArea story_text = new JTextArea(4, 40);

    /**
     * table and cell currently selected
     */
    private JTable selected_table = null;

    private int selected_row = -1, selected_column = -1;

    /**
     * set to stop updates while choosers are refilled
     */
    private boolean updating = false;

    /**
     * @param temp_dir temporary directory of client (not needed by the dialog)
     * @param mysql true if output is written to MySQL
     * @param postgre true if output is written to PostgreSQL
     */
    public ConfigDialog(String temp_dir, boolean mysql, boolean postgre)
    {
        this.mysql = mysql;
        this.postgre = postgre;
    }

    /**
     * set values used by dialog
     * @param fields field names (String) offered for FIELD- columns
     * @param window_title description of section
     * @param data stories (may be null)
     * @param story_index current story or -1
     * @param section name of section edited
     * @param headers column headers Name|tooltip|KIND-help
     * @param cfg configuration (fields read from it if none passed)
     */
    public final void init(List fields, String window_title, Content data, int story_index, String section, String[] headers, ConfigurationData cfg)
    {
        if (fields == null && cfg != null)
            fields = cfg.getFields();
        if (fields != null)
            this.fields = fields;
        if (window_title != null)
            this.window_title = window_title;
        this.data = data;
        this.story_index = story_index;
        if (section != null)
            this.section = section;
        if (headers != null)
            this.headers = headers;

        is_user_section = (this.section.indexOf("Tag_map") != -1) || ConfigurationData.isDefaultUserSection(this.section);
    }

    /**
     * build display
     * @param license_level level passed to PopulatedTable
     * @param shortcuts current shortcut values
     * @param dialog_title title of window
     * @param values rows of section (not altered - a copy is edited)
     */
    public final void initDisplay(int license_level, HashMap shortcuts, String dialog_title, List values)
    {
        if (dialog_title == null || dialog_title.length() == 0)
            dialog_title = section;

        //work on copies so cancel leaves section untouched
        List copy = new ArrayList();
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                Object row = values.get(i);
                if (row instanceof Element) {
                    copy.add(((Element) row).clone());
                    original_rows.add(row);
                } else
                    copy.add(row);
            }
        }
        if (copy.size() > 0 && ((Element) copy.get(0)).getName().equals("Rule"))
            is_user_section = true;

        HashMap shortcut_copy = new HashMap();
        if (shortcuts != null)
            shortcut_copy.putAll(shortcuts);

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int width = screen.width * 4 / 5;
        if (width > 900)
            width = 900;
        if (width < 500)
            width = 500;
        int height = screen.height * 3 / 5;
        if (height < 400)
            height = 400;

        dialog = new JDialog((Frame) null, dialog_title, true);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        //description and help for current column
        JPanel top = new JPanel(new BorderLayout());
        String description = window_title;
        if (section.equals("Database"))
            description = description + "\nOutput to MySQL is " + (mysql ? "on" : "off")
                    + ", output to PostgreSQL is " + (postgre ? "on" : "off") + ".";
        if (description.trim().length() > 0) {
            JTextArea text = new JTextArea(description.trim());
            text.setEditable(false);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setOpaque(false);
            top.add(text, BorderLayout.CENTER);
        }
        content.add(top, BorderLayout.NORTH);

        boolean is_params = section.indexOf("client_parameters") != -1;
        boolean show_table = !is_params || copy.size() > 0;

        if (show_table) {
            table = new PopulatedTable(license_level, is_user_section, width, headers, section, shortcut_copy, copy);
            watchTables();
        } else
            return_values = copy;

        if (is_params) {
            //colours and look and feel are edited in panels from ClientData
            saved_colors = new HashMap(ClientData.color_values);
            JTabbedPane tabs = new JTabbedPane();
            if (show_table)
                tabs.addTab("Settings", table);
            JPanel colors = new JPanel(new BorderLayout());
            colors.add(ClientData.getColorPanel(false), BorderLayout.CENTER);
            colors.add(ClientData.getFeelPanel(), BorderLayout.SOUTH);
            tabs.addTab("Client colours", colors);
            tabs.addTab("Pdf colours", ClientData.getColorPanel(true));
            content.add(tabs, BorderLayout.CENTER);
        } else
            content.add(table, BorderLayout.CENTER);

        //choosers and buttons
        JPanel bottom = new JPanel(new BorderLayout());
        if (show_table) {
            setupChoosers();
            JPanel cell_panel = new JPanel(new BorderLayout());
            cell_panel.setBorder(BorderFactory.createTitledBorder("Selected column"));
            cell_panel.add(column_help, BorderLayout.NORTH);
            cell_panel.add(chooser_panel, BorderLayout.CENTER);
            bottom.add(cell_panel, BorderLayout.CENTER);
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (show_table && is_user_section) {
            addButton(buttons, add_button, "Add a new row before the selected row (or at the end)");
            addButton(buttons, copy_button, "Add a copy of the selected row before it");
            addButton(buttons, remove_button, "Remove the selected row");
            addButton(buttons, filter_button, "Show only rows with the value of the selected cell in that column");
            addButton(buttons, show_all_button, "Show all rows");
        }
        addButton(buttons, ok_button, "Keep the changes");
        addButton(buttons, cancel_button, "Close without changing anything");
        bottom.add(buttons, BorderLayout.SOUTH);
        content.add(bottom, BorderLayout.SOUTH);

        dialog.getContentPane().add(content);
        dialog.getRootPane().setDefaultButton(ok_button);
        dialog.setSize(width, height);
        dialog.setLocation((screen.width - width) / 2, (screen.height - height) / 2);

        if (table != null)
            table.redraw();
    }

    /**
     * show dialog and wait until OK or Cancel pressed
     */
    public final void showDialog()
    {
        if (dialog != null)
            dialog.setVisible(true);
    }

    /**
     * @return edited rows or null if cancelled
     */
    public final List returnValues()
    {
        return return_values;
    }

    /**
     * @return shortcuts set in dialog (empty if cancelled)
     */
    public final HashMap returnShortcuts()
    {
        return return_shortcuts;
    }

    /**
     * release window
     */
    public final void cleanupDialog()
    {
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
        }
        dialog = null;
        table = null;
        selected_table = null;
        data = null;
    }

    /**
     * handle buttons
     */
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

        if (source == ok_button) {
            if (table != null) {
                stopEditing();
                table.updateValues();
                return_values = table.getValues();
                keepSpaces(return_values);
                HashMap shortcuts = table.returnShortcuts();
                if (shortcuts != null)
                    return_shortcuts = shortcuts;
            }
            saved_colors = null;
            dialog.setVisible(false);
        } else if (source == cancel_button) {
            cancel();
        } else if (source == add_button) {
            add(false);
        } else if (source == copy_button) {
            add(true);
        } else if (source == remove_button) {
            int id = selectTable();
            if (id != -1) {
                stopEditing();
                table.updateValues();
                PopulatedTable.active_table = id;
            }
            table.remove();
            watchTables();
        } else if (source == filter_button) {
            int id = selectTable();
            stopEditing();
            table.updateValues();
            if (id != -1)
                PopulatedTable.active_table = id;
            if (table.filterOnSelectedCell())
                table.populateTable(null);
            watchTables();
        } else if (source == show_all_button) {
            stopEditing();
            table.updateValues();
            table.showAll();
            table.populateTable(null);
            watchTables();
        } else if (source == use_field_button) {
            Object field = field_chooser.getSelectedItem();
            if (field != null)
                setSelectedCell(field.toString());
        } else if (source == use_text_button) {
            String text = story_text.getSelectedText();
            if (text == null)
                text = story_text.getText();
            setSelectedCell(text.trim());
        } else if (source == data_field_chooser) {
            if (!updating)
                showStoryText();
        }
    }

    /**
     * close without returning anything
     */
    private void cancel()
    {
        return_values = null;
        return_shortcuts = new HashMap();
        //colour choices are saved as they are made, so put them back
        if (saved_colors != null) {
            ClientData.color_values = saved_colors;
            ClientData.saveValues();
            saved_colors = null;
        }
        if (dialog != null)
            dialog.setVisible(false);
    }

    /**
     * the table trims every value it returns, so a row which differs from a row
     * of the section only by spaces at the ends of values (a token mapped to a
     * space, a deliminator) gets the untrimmed values back
     */
    private void keepSpaces(List rows)
    {
        for (int i = 0; i < rows.size(); i++) {
            Element row = (Element) rows.get(i);
            List attributes = row.getAttributes();
            for (int j = 0; j < original_rows.size(); j++) {
                Element original = (Element) original_rows.get(j);
                boolean same = original.getName().equals(row.getName());
                boolean trimmed = false;
                for (int a = 0; a < attributes.size() && same; a++) {
                    Attribute att = (Attribute) attributes.get(a);
                    String value = original.getAttributeValue(att.getName());
                    if (value == null || !value.trim().equals(att.getValue().trim()))
                        same = false;
                    else if (!value.equals(att.getValue()))
                        trimmed = true;
                }
                if (same) {
                    if (trimmed) {
                        for (int a = 0; a < attributes.size(); a++) {
                            Attribute att = (Attribute) attributes.get(a);
                            att.setValue(original.getAttributeValue(att.getName()));
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * add a row with default values (or a copy of the selected one) before the
     * selected row, or at the end if no row is selected
     */
    private void add(boolean copy_row)
    {
        int id = selectTable();
        stopEditing();
        int row = -1;
        if (selected_table != null)
            row = selected_table.getSelectedRow();

        //row must be a real value (not one of the blank lines shown for an empty section)
        boolean real_row = false;
        if (row != -1) {
            try {
                int line = Integer.parseInt(selected_table.getValueAt(row, 0).toString().trim());
                real_row = line < table.getValues().size();
            } catch (Exception e) {
                real_row = false;
            }
        }

        if (real_row) {
            PopulatedTable.active_table = id;
            table.insert(copy_row);
        } else if (copy_row) {
            table.insert(true); //shows message asking for a row
        } else {
            table.updateValues();
            Element row_ele = new Element("Rule");
            for (int i = 0; i < headers.length; i++) {
                String name = getColumnName(i + 1);
                String value = ConfigurationDefault.getDefaultCellValue(name);
                if (value == null)
                    value = "";
                row_ele.setAttribute(name, value);
            }
            table.addValue(row_ele);
            table.populateTable(null);
        }
        watchTables();
    }

    /**
     * make the table holding the selected cell the active one in PopulatedTable
     * @return index of that table or -1
     */
    private int selectTable()
    {
        int id = -1;
        if (selected_table != null) {
            List tables = getTables();
            id = tables.indexOf(selected_table);
            if (id != -1)
                PopulatedTable.active_table = id;
        }
        return id;
    }

    /**
     * commit any cell being edited
     */
    private void stopEditing()
    {
        List tables = getTables();
        for (int i = 0; i < tables.size(); i++) {
            JTable t = (JTable) tables.get(i);
            if (t.isEditing() && t.getCellEditor() != null)
                t.getCellEditor().stopCellEditing();
        }
    }

    /**
     * data tables shown in PopulatedTable (its first table holds the titles)
     */
    private List getTables()
    {
        List tables = new ArrayList();
        if (table != null) {
            Component view = table.getViewport().getView();
            if (view instanceof JPanel) {
                Component[] comps = ((JPanel) view).getComponents();
                boolean title = true;
                for (int i = 0; i < comps.length; i++) {
                    if (comps[i] instanceof JTable) {
                        if (title)
                            title = false;
                        else
                            tables.add(comps[i]);
                    }
                }
            }
        }
        return tables;
    }

    /**
     * listen to the tables (rebuilt after each add/remove/filter) for the selected
     * cell and give FIELD- columns a chooser of fields
     */
    private void watchTables()
    {
        selected_table = null;
        selected_row = -1;
        selected_column = -1;

        List tables = getTables();
        for (int i = 0; i < tables.size(); i++) {
            final JTable t = (JTable) tables.get(i);
            ListSelectionListener listener = new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting())
                        cellSelected(t);
                }
            };
            t.getSelectionModel().addListSelectionListener(listener);
            t.getColumnModel().getSelectionModel().addListSelectionListener(listener);

            TableColumnModel columns = t.getColumnModel();
            for (int c = 1; c < columns.getColumnCount() && c <= headers.length; c++) {
                if (getKind(c).equals("FIELD")) {
                    JComboBox editor = new JComboBox(fields.toArray());
                    editor.setEditable(true);
                    columns.getColumn(c).setCellEditor(new DefaultCellEditor(editor));
                }
            }
        }
        showChooser();
    }

    /**
     * update help and chooser for newly selected cell
     */
    private void cellSelected(JTable t)
    {
        int row = t.getSelectedRow(), column = t.getSelectedColumn();
        if (row == -1)
            return;
        selected_table = t;
        selected_row = row;
        selected_column = column;

        //only one table holds a selection
        List tables = getTables();
        for (int i = 0; i < tables.size(); i++) {
            JTable other = (JTable) tables.get(i);
            if (other != t && other.getSelectedRow() != -1)
                other.clearSelection();
        }
        showChooser();
    }

    /**
     * show help text and chooser for type of selected column
     */
    private void showChooser()
    {
        String kind = "";
        String help = "Select a cell to see what its column holds";
        if (selected_table != null && selected_column > 0 && selected_column <= headers.length) {
            kind = getKind(selected_column);
            help = getColumnName(selected_column) + ": " + getHelp(selected_column);
        }
        column_help.setText(help);

        CardLayout cards = (CardLayout) chooser_panel.getLayout();
        if (kind.equals("FIELD"))
            cards.show(chooser_panel, "FIELD");
        else if (kind.equals("DATA")) {
            //default to the field the rule reads from
            String source = getRowValue("Source_Field");
            if (source.length() > 0 && fields.contains(source)) {
                updating = true;
                data_field_chooser.setSelectedItem(source);
                updating = false;
            }
            showStoryText();
            cards.show(chooser_panel, "DATA");
        } else
            cards.show(chooser_panel, "NONE");
    }

    /**
     * fill chooser panels
     */
    private void setupChoosers()
    {
        chooser_panel.add(new JPanel(), "NONE");

        JPanel field_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (int i = 0; i < fields.size(); i++) {
            field_chooser.addItem(fields.get(i));
            data_field_chooser.addItem(fields.get(i));
        }
        field_panel.add(new JLabel("Field"));
        field_panel.add(field_chooser);
        field_panel.add(use_field_button);
        use_field_button.addActionListener(this);
        use_field_button.setToolTipText("Put the chosen field name into the selected cell");
        chooser_panel.add(field_panel, "FIELD");

        JPanel data_panel = new JPanel(new BorderLayout());
        JPanel data_top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        data_top.add(new JLabel("Text of current story in field"));
        data_top.add(data_field_chooser);
        data_top.add(use_text_button);
        data_field_chooser.addActionListener(this);
        use_text_button.addActionListener(this);
        use_text_button.setToolTipText("Put the highlighted text (or all of it) into the selected cell");
        data_panel.add(data_top, BorderLayout.NORTH);
        story_text.setEditable(false);
        story_text.setLineWrap(true);
        data_panel.add(new JScrollPane(story_text), BorderLayout.CENTER);
        chooser_panel.add(data_panel, "DATA");
    }

    /**
     * show text of chosen field of the current story
     */
    private void showStoryText()
    {
        String text = "";
        boolean has_story = data != null && story_index >= 0 && story_index < data.getStoryCount();
        Object field = data_field_chooser.getSelectedItem();
        if (!has_story)
            text = "No story selected";
        else if (field != null) {
            try {
                text = data.getField(field.toString(), story_index);
            } catch (Exception e) {
                text = "";
            }
        }
        story_text.setText(text);
        story_text.setCaretPosition(0);
        use_text_button.setEnabled(has_story);
    }

    /**
     * put value in selected cell
     */
    private void setSelectedCell(String value)
    {
        if (selected_table == null || selected_row == -1 || selected_column < 1
                || selected_row >= selected_table.getRowCount()) {
            column_help.setText("Please select a cell first");
            return;
        }
        if (selected_table.isEditing())
            selected_table.getCellEditor().cancelCellEditing();
        if (selected_table.isCellEditable(selected_row, selected_column))
            selected_table.setValueAt(value, selected_row, selected_column);
    }

    /**
     * value in selected row of the column with this name ("" if none)
     */
    private String getRowValue(String name)
    {
        String value = "";
        if (selected_table != null && selected_row != -1) {
            for (int c = 1; c <= headers.length && c < selected_table.getColumnCount(); c++) {
                if (getColumnName(c).equalsIgnoreCase(name)) {
                    Object obj = selected_table.getValueAt(selected_row, c);
                    if (obj instanceof String)
                        value = ((String) obj).trim();
                }
            }
        }
        return value;
    }

    /**
     * name of table column (1 is first header)
     */
    private String getColumnName(int column)
    {
        String header = headers[column - 1];
        int pos = header.indexOf("|");
        if (pos != -1)
            header = header.substring(0, pos);
        return header;
    }

    /**
     * last part of header for column (KIND-help)
     */
    private String getLastPart(int column)
    {
        String header = headers[column - 1];
        int pos = header.lastIndexOf("|");
        if (pos == -1)
            return "";
        return header.substring(pos + 1).trim();
    }

    /**
     * FIELD, DATA, TYPE or "" for column
     */
    private String getKind(int column)
    {
        String part = getLastPart(column);
        int pos = part.indexOf("-");
        String kind = "";
        if (pos != -1) {
            kind = part.substring(0, pos).trim().toUpperCase();
            if (!kind.equals("FIELD") && !kind.equals("DATA") && !kind.equals("TYPE"))
                kind = "";
        }
        return kind;
    }

    /**
     * help text for column with %% placeholders written out
     */
    private String getHelp(int column)
    {
        String part = getLastPart(column);
        if (getKind(column).length() > 0)
            part = part.substring(part.indexOf("-") + 1).trim();
        if (part.length() == 0 || part.equals("description")) {
            //use tooltip
            String header = headers[column - 1];
            int pos = header.indexOf("|"), pos2 = header.indexOf("|", pos + 1);
            if (pos != -1)
                part = (pos2 == -1) ? header.substring(pos + 1) : header.substring(pos + 1, pos2);
        }
        if (part.startsWith("%%")) {
            String key = part.substring(2).toLowerCase();
            if (key.equals("comment"))
                part = "Your own note on this row";
            else if (key.equals("source_field"))
                part = "Field the rule reads from";
            else if (key.equals("destination_field"))
                part = "Field the rule writes into";
            else if (key.equals("prefix"))
                part = "Text added before the data";
            else if (key.equals("suffix"))
                part = "Text added after the data";
            else
                part = key.replace('_', ' ');
        }
        return part;
    }

    /**
     * add button to panel
     */
    private void addButton(JPanel panel, JButton button, String tip)
    {
        button.setToolTipText(tip);
        button.addActionListener(this);
        panel.add(button);
    }
}
