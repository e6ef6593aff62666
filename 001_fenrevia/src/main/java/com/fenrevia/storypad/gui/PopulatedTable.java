package com.fenrevia.storypad.gui;

import com.fenrevia.storypad.objects.ConfigurationDefault;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jpedal.gui.ShowGUIMessage;
import org.jpedal.utils.repositories.Vector_boolean;

/**
 * Handles display of data in the different tables,monitors mouse activity and 
 * returns updated objects to the main gui
 */
public class PopulatedTable extends JScrollPane {

    /**
     * row to show being edited
     */
    public static int highlight_row = -1;

    /**
     * current selected table
     */
    public static int active_table = 0;

    /**
     * boolean array to show if filtered by row
     */
    private Vector_boolean  line_is_hidden;

    /**
     * number of columns in tables
     */
    private int total_columns=0,

    /**
     * width in screen pixels of dialog
     */
    dialog_width,max_tables=4,license_level=3;

    /**
     * table showing column titles
     */
    private JTable title = new JTable(), current_table[] = new JTable[max_tables];

    /**
     * tooltips shown for rows
     */
    private String[] tooltips;

    /**
     * shortcut values for settings
     */
    private HashMap shortcuts;

    /**
     * minimum width of columns in table
     */
    private int[] min_widths;

    /**
     * number of data lines in underlying objects
     */
    private int data_lines;

    /**
     * flag if filter
     */
    private boolean values_hidden=false;

    private int last_row=0;

    /**
     * headings used in tables
     */
    private static String[] headings;

    /**
     * table fonts
     */
    private final Font tablefont = new Font("SansSerif", Font.PLAIN, 10),

    headerfont = new Font("SansSerif", Font.BOLD, 12);

    /**
     * tooltips for headings
     */
    private static String[] header_tooltips;

    /**
     * key for internal variables
     */
    private static String prefix;

    /**
     * This is static like headings and section so the static table model can read it; each new
     * PopulatedTable overwrites it for every instance.
     */
    private static boolean is_user_section=false;

    /**
     * name of panel displayed
     */
    private static String section;

    /**
     * shortcut values for internal variables
     */
    private HashMap new_shortcuts=new HashMap();

    /**
     * The ID column indexes this list; line_is_hidden and data_lines must stay aligned with it.
     */
    protected List config_values;

    /**
     * creates a table, works out number of columns required
     * and saves the variable indicator values
     * @param dialog_width       int
     * @param t_headings     String[]
     * @param section            String
     * @param config_values      List
     * @param shortcutsList
     */
    public PopulatedTable(int licenseLevel, boolean userSection,int dialog_width, String[] t_headings, String section, HashMap shortcutsList,List config_values)
    {

        license_level=licenseLevel;
        PopulatedTable.section=section;
        this.config_values=config_values;
        prefix =prefix;
        this.dialog_width=dialog_width;

        // Column 0 is always the ID column, so there is one more column than headings passed in.
        total_columns=1+t_headings.length;
        data_lines = config_values.size();
        shortcuts=shortcutsList;
        is_user_section=userSection;

        headings = new String[total_columns];

        header_tooltips=new String[total_columns];

        String t_header=null,ptr = "";

        //extract headings from config file
        for(int i=0;i<total_columns;i++){

            if(i==0)
                t_header = "ID";
            else
                t_header = t_headings[i-1];

        // Text after the first | and up to a second | or the end is the tooltip; "Value|new
        // value|x" gives heading "Value" and tooltip "new value".
        int pos=(t_header.indexOf("|")),pos2=t_header.indexOf("|",pos+1);
            if(pos2==-1)
                pos2=t_header.length();

        if(pos!=-1){
            header_tooltips[i]=t_header.substring(pos+1,pos2);

        headings[i]= t_header.substring(0,pos);
            }else{
                // Without a |, the whole text is the heading and the tooltip is empty.
                header_tooltips[i]="";
                headings[i]=t_header;
            }
        }

        // This holds one hidden flag per entry in config_values, at the same indexes.
        line_is_hidden=new Vector_boolean(data_lines);

        // A null view means no earlier scroll position is restored.
        populateTable(null);

    }

    /**
     * add a value to the table
     */
    public final void addValue(Element ele)
    {
        // The tables are not rebuilt here; the value shows after the next populateTable.
        config_values.add(ele);
        data_lines++;
    }

    /**
     * return number of rows in tables
     * @return int
     */
    public final int getRowCount()
    {
        // These accessors act on the table last clicked, tracked in the shared static
        // active_table.
        return current_table[active_table].getRowCount();
    }

    /**
     * return selected row
     * @return int
     */
    public final int getSelectedRow()
    {
        return current_table[active_table].getSelectedRow();
    }

    /**
     * shortcuts must be loaded before this
     * @return HashMap of new shortcuts
     */
    public final HashMap returnShortcuts()
    {
        return new_shortcuts;
    }

    /**
     * resizes columns to make table fill screen
     */
    public final void redraw()
    {
        resizeColumns(dialog_width-10);
    }

    /**
     * return selected column
     * @return int
     */
    public final int getSelectedColumn()
    {
        return current_table[active_table].getSelectedColumn();
    }

    /**
     * number of visible lines, or 6 blank lines if none in a settings section
     */
    protected final int getRowsNeeded()
    {
        // Settings sections report 6 rows when nothing is visible, matching the 6 placeholder rows
        // from getDataAsTables; user sections can report 0.
        int items = 0;
        for(int i=0;i<data_lines;i++)
            if(line_is_hidden.elementAt(i)==false)
                items++;

        if(items == 0 & is_user_section==false)
        {
            items = 6;
        }

        return items;
    }

    /**
     * sets the value specified
     * @param o Object
     * @param row    int
     * @param column int
     */
    protected final void setValueAt(Object o, int row, int column)
    {
        current_table[active_table].setValueAt(o, row, column);
    }

    /**
     * store current lines and hide others to leave only
     * the specified lines visible
     * @param lines int[]
     */
    protected final void filterByRow(int[] lines)
    {

        // showNone hides every line first, then the listed lines are marked visible; each index
        // must be below the size of line_is_hidden.
        showNone();

        for(int i=0;i<lines.length;i++)
        {
            line_is_hidden.setElementAt(false,lines[i]);
        }
        values_hidden=true;
    }

    /**
     * remove values associated with cell and refresh
     * table
     *
     */
    protected final void remove()
    {
        int row = current_table[active_table].getSelectedRow();
        if(row != -1)
        {

            // Column 0 holds the index into config_values; getValueAt trims its trailing space so
            // it parses.
            String s = getValueAt(row, 0);
            int line_id = Integer.parseInt(s);
            // The value, its hidden flag and the count are removed together so indexes stay
            // aligned. The placeholder rows of an empty section hold no value to remove.
            if(line_id < data_lines)
            {
                config_values.remove(line_id);
                line_is_hidden.removeElementAt(line_id);
                data_lines--;
            }

            // The table is rebuilt with the current visible rectangle so the view keeps its scroll
            // position.
            populateTable(current_table[active_table].getVisibleRect());
        }
        else
        {
            ShowGUIMessage.showGUIMessage("Please select a row","No row selected");
        }
    }

    /**
     * select cell in table
     * @param row    int
     * @param column int
     */
    protected final void selectCell(int row, int column)
    {
        current_table[active_table].setRowSelectionInterval(row, row);
        current_table[active_table].setColumnSelectionInterval(column, column);
    }

    /**
     * hide all lines
     */
    protected final void showNone()
    {
        for(int i=0;i<data_lines;i++)
            line_is_hidden.setElementAt(true,i);
        values_hidden=true;
    }

    /**
     * table model holding the values shown in one table
     */

    private static class NewTableModel extends AbstractTableModel {
        private int column_count = 0;
        private Object[][] table_data;
        private int row_count = 0;
        private String[] table_headers;

        /**
         * The class of the row 0 value picks the renderer, so a column holding a Boolean in row 0
         * shows check boxes.
         */
        public Class getColumnClass(int c) {

            return getValueAt(0, c).getClass();
        }

        public void setValueAt(Object toSet, int row, int column) {

            // Any edit clears the shared highlighted row.
            highlight_row = -1;

            // Null is stored as an empty string so readers of the cell never get null.
            if (toSet == null)
                toSet = "";
            table_data[row][column] = toSet;
            fireTableCellUpdated(row, column);
        }

        public int getRowCount() {
            return row_count;
        }

        ;

        public boolean isCellEditable(int row, int column) {

            boolean is_editable = true;

            // Column 0, the ID, is never editable; column 1 is also locked outside user sections.
            if (is_user_section == false & (column == 1) | column == 0)
                is_editable = false;

            return is_editable;
        }

        public String getToolTip() {
            return "no tip";
        }

        public int getColumnCount() {
            return column_count;
        }

        ;

        public Object getValueAt(int row, int column) {

            return table_data[row][column];
        }

        public String getColumnName(int column) {
            // Column 0 is always titled ID; other titles drop any text from the first |.
            String s = "ID";

            if (column > 0) {
                s = headings[column];
                int ptr = s.indexOf("|");
                if (ptr != -1)
                    s = s.substring(0, ptr);
            }

            return s;
        }

        NewTableModel(int rows, int columns, Object[][] data, String[] headings) {

            table_data = data;
            table_headers = headings;
            row_count = rows;
            column_count = columns;

        }

    }

    /**
     * populate tables to display correct values
     */
    protected final void populateTable(Rectangle lastview)
    {

        // Tooltip slots are indexed by row within a table, so one array sized to the visible row
        // count serves all four.
        tooltips=new String[getRowsNeeded()];

        int ruleCount=0;

        boolean include_comment=true;

        // Minimum widths come from the heading text and must exist before resizeColumns calls
        // widestCellInCol.
        min_widths = createHeaders(total_columns, headings);

        /**
         * setup table
         */
        JPanel panel = new JPanel();

        //box layout is same as you getData on a browser page
        BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);

        panel.setLayout(layout);

        // A new panel becomes the viewport view on every call, replacing the previous set of
        // tables.
        getViewport().add(panel);

        setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // This one-row table holds the headings, so its columns can be sized together with the
        // data tables.
        title = new JTable(1, total_columns);

        title.setBackground(Color.lightGray);

        title.setFont(headerfont);

        for (int i = 0; i < total_columns; i++)
            title.setValueAt(headings[i], 0, i);

        panel.add(title);

        // Rows per table: 0 user non-boolean, 1 user boolean, 2 enterprise non-boolean, 3
        // enterprise boolean, matching the routing in getDataAsTables. User sections put every
        // line in table 0.
        int[] item_count = new int[max_tables + 1];

        // work out split needed - needs updating if new panel added
        if(is_user_section==false)
        {
            //count number of user rules needed for this section
            item_count[0] = ConfigurationDefault.getUserNonBooleanCount(section);
            item_count[1] = ConfigurationDefault.getUserBooleanCount(section);
            //count number of enterprise rules needed for this section
            item_count[2] = ConfigurationDefault.getEnterpriseNonBooleanCount(section);
            item_count[3] = ConfigurationDefault.getEnterpriseBooleanCount(section);
        }
        else
        {
            item_count[0] = data_lines;
            item_count[1] = 0;
            item_count[2] = 0;
            item_count[3] = 0;
        }

        int items = item_count[0] + item_count[1] + item_count[2] + item_count[3];

        Object[][][] data = getDataAsTables(items,total_columns,include_comment);

        for (int table_id = 0; table_id < max_tables; table_id++)
        {

            // Counts are capped at getRowsNeeded, since the data arrays have only that many rows
            // and a filter can leave fewer visible.
            int rows_count = item_count[table_id];

            //see if need to return a blank line
            boolean is_blankline = (items == 0 & values_hidden == false & table_id == 0);

            if (is_blankline)
            {
                items = 6;
                item_count[0] = 6;
                // With nothing to show and no filter active, table 0 shows the 6 placeholder rows
                // built by getDataAsTables.
                rows_count = 6;
            }
            else
                if(rows_count>getRowsNeeded())
                    rows_count=getRowsNeeded();

            Object[][] results = new Object[rows_count][total_columns];

            for (int i = 0; i < rows_count; i++)
            {
                for (int j = 0; j < total_columns; j++)
                {
                    Object str = data[table_id][i][j];

                    if (str == null)
                        str = "";
                    // Cells reading exactly true or false, ignoring case and outer spaces, become
                    // Boolean and show as check boxes; "True " becomes Boolean.TRUE. Every
                    // non-null cell must be a String here.
                    String str2 = ((String) str).toLowerCase().trim();
                    if (str2.length() == 4 && str2.indexOf("true") != -1)
                        str = Boolean.TRUE;
                    else if (str2.length() == 5 && str2.indexOf("false") != -1)
                        str = Boolean.FALSE;
                    results[i][j] = str;
                }
            }

            current_table[table_id] = new JTable(
                           new NewTableModel(
                               rows_count,
                               total_columns,
                   results,
                           headings)
                        );

            current_table[table_id].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            current_table[table_id].setFont(tablefont);

            current_table[table_id].setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            // Enterprise tables 2 and 3 are built at every licence level but only shown above
            // level 2, so loops over all four tables still work.
            if(license_level>2 | table_id<2)
                panel.add(current_table[table_id]);
        }

        // Sizing needs all four tables built, since widestCellInCol measures cells across every
        // table.
        resizeColumns(dialog_width - 20);

        for (int table_id = 0; table_id < max_tables; table_id++)
        {
            // Each rebuild makes new tables, so each gets exactly one listener.
            current_table[table_id].addMouseListener(new MyTableListener(this,current_table,table_id));
        }

        if(lastview!=null)
            panel.scrollRectToVisible(lastview);

        //show altered table
        validate();

    }

    /**
     * A click makes its table the active one and clears selection in the other three, so only one
     * table holds a selection.
     */
    static class MyTableListener extends MouseAdapter {

    private PopulatedTable owner;
        private int table_id=0;
        private JTable[] current_table;

    public void mouseClicked(MouseEvent e) {

        for(int i=0;i<4;i++){
            if(table_id!=i)
                current_table[i].clearSelection();
        }

        active_table=table_id;

    }

    public MyTableListener(PopulatedTable owner,JTable[] current_table,int table_id) {
        this.owner = owner;
        this.table_id = 0;
        this.current_table = current_table;
        this.table_id=table_id;
    }
}

    /**
     * highlight row
     * @param row  int
     */
    protected final void highlightRow(int row)
    {
        highlight_row = row;
    }

    /**
     * return string value of current selection
     * @param row    int
     * @param column int
     * @return String
     */
    protected final String getValueAt(int row, int column)
    {
        String t = "";
        // The result is trimmed text, true or false for Boolean cells, and an empty string for
        // anything else.
        Object obj = current_table[active_table].getValueAt(row, column);
        if (obj instanceof String)
            t = ((String) obj).trim();
        else if (obj instanceof Boolean)
        {
            if (obj.equals(Boolean.TRUE))
                t = "true";
            else
                t = "false";
        }
        return t;
    }

    /**
     * return table being used to display file
     * @return JTable
     */
    protected final JTable getTable()
    {
        return current_table[active_table];
    }

    /**
     * remove all hidden lines from display
     */
    protected final void showAll()
    {
        for(int i=0;i<line_is_hidden.size();i++)
            line_is_hidden.setElementAt(false,i);
        values_hidden=false;
    }

    /**
     * filter for selected cell in selected column
     * filters in ALL tables
     */
    protected final boolean filterOnSelectedCell()
    {

        boolean valid=false;

        // The selected table is remembered because filtering sets active_table for each table in
        // turn.
        int row=current_table[active_table].getSelectedRow(),column=current_table[active_table].getSelectedColumn(),last_table=active_table;

        if(row==-1 | column == -1)
            ShowGUIMessage.showGUIMessage("A cell must be selected for filter","No cell selected");
        else
        {
            valid=true;
            Object obj=current_table[active_table].getValueAt(row,column);
            // Only text cells filter; a Boolean cell still returns true without changing any
            // flags.
            if(obj instanceof String)
            {
                String t=(String)obj;

                for(int i=0;i<max_tables;i++)
                {
                    active_table=i;
                    filterOnValue(t.trim(),column);
                }

                active_table=last_table;
            }
        }

        return valid;
    }

    /**
     * clear selection in current table
     */
    protected final void clearSelection()
    {
        current_table[active_table].clearSelection();
    }

    /**
     * resize columns for table specified
     */
    protected final void resizeColumns(int width,JTable table)
    {
        int width_used = 0;

        /**
         * wrap row table so we can work on it
         */
        TableColumnModel tm = table.getColumnModel();

        /**
         * keep the id column as small as possible
         */
        int[] tables_widths = new int[total_columns];

        tm.getColumn(0).setPreferredWidth(10);

        for(int i=0;i<total_columns;i++){
            // Widths come from the widest cell across all four data tables plus 2, so the title
            // table and every data table get the same widths and line up.
            tables_widths[i]=widestCellInCol(tm.getColumn(i))+2;
            width_used+=tables_widths[i];
        }

        int remaining_space=width-width_used;

        // Spare room goes to the last column less 1 pixel; width 600 with 450 used widens it by
        // 149, and no horizontal scroll bar is needed.
        if(width>width_used)
        {
            /**
             * spare room so widen last column to fill it
             */
            tables_widths[total_columns-1]=tables_widths[total_columns-1]+remaining_space-1;

            // The policy is set on this scroll pane once per table; the call for the title table,
            // made last, decides it.
            setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        }
        else
                setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        //set widths in table object based on
        //how much room to the right of the data
        for (int i = 0; i < total_columns; i++)
            tm.getColumn(i).setPreferredWidth(tables_widths[i]);
    }

    /**
     * save any changes back to the list of values
     */
    protected final void updateValues()
    {

        int row_count=getRowCount();

        int column_count=headings.length;

        String ruletype="";

        String idtxt="";

        // Shortcuts are rebuilt from the tables on each save, not merged with earlier values.
        new_shortcuts=new HashMap();

        String original_type="",value="";

        Object obj = null;

        int no_of_config_lines=config_values.size();

        int i=0,line_id=0;

        //rebuild an element from each row with an id
        for(int id=0;id<max_tables;id++)
        {

            // getValueAt reads the active table, so each table is made active while its rows are
            // read.
            active_table=id;
            for(i=0;i<current_table[id].getRowCount();i++)
            {
                value = getValueAt(i,0);
                // Rows with an empty ID, or an empty column 1, are skipped.
                if(value.length()>0)
                {
                    line_id = Integer.parseInt(value);

                    // Column 1 must hold a String here; a Boolean would fail the cast.
                    String keyText =(String) current_table[id].getValueAt(i,1);
                    if(keyText.length()>0)
                    {
                        Element row_ele=null;

                        if(is_user_section)
                            row_ele = new Element("Rule");
                        else{
                            // Settings columns are 0 ID, 1 name, 2 value, 3 shortcut and 4
                            // comment.
                            row_ele = new Element("Setting");
                            //save shortcuts
                            new_shortcuts.put(keyText.trim(),getValueAt(i,3));
                        }

                        //populate it with row values
                        if(is_user_section)
                        {
                            for(int ii=1;ii<column_count;ii++)
                            {
                                value = getValueAt(i,ii);
                                // Each heading becomes an attribute of the same name.
                                row_ele.setAttribute(headings[ii],value);
                            }
                        }
                        else{
                            row_ele.setAttribute(getValueAt(i,1),getValueAt(i,2));
                            row_ele.setAttribute("Comment",getValueAt(i,4));
                        }

                        //if value exists replace it or append row
                        if(no_of_config_lines == 0 | line_id> config_values.size())
                            config_values.add(row_ele);
                        else
                            config_values.set(line_id,row_ele);
                    }
                }

            }
        }

        // Whatever table was active before, table 0 is active afterwards.
        active_table=0; //reset
    }

    /**
     * insert a row before the selected row
     *
     * @param copy_row copy values of selected row, otherwise use defaults
     */
    protected final void insert(boolean copy_row)
    {
        int row=current_table[active_table].getSelectedRow();

        Rectangle rect = current_table[active_table].getVisibleRect();

        if(row!=-1){

            // Table edits are saved first so they are not lost when the tables are rebuilt.
            updateValues();

            int line_id=Integer.parseInt(getValueAt(row,0));

            Element element=(Element) config_values.get(line_id);

            Element row_ele=new Element("Rule");

            for(int i=1;i<headings.length;i++){
                String txt = null;

                if(copy_row) {
                    txt = element.getAttributeValue(headings[i]);
                } else {
                    txt = ConfigurationDefault.getDefaultCellValue(headings[i]);
                }
                row_ele.setAttribute(headings[i], txt);
            }
            // The new element goes before the selected one, and its hidden flag goes at the same
            // index so both lists stay aligned.
            config_values.add(line_id,row_ele);

            line_is_hidden.insertElementAt(false,line_id);

            data_lines++;

            populateTable(rect);

        }else{
            ShowGUIMessage.showGUIMessage("Please select a row","No row selected");
        }
    }

    /**
     * show only lines whose value in the column contains the text
     * (user sections only)
     */
    protected final void filterOnValue(String text,int column)
    {
        // This does nothing outside user sections.
        if(is_user_section)
        {
            showNone();

            for(int i=0;i<data_lines;i++)
            {
                // Matching is a case-sensitive substring test on the attribute named by the column
                // heading, or on the line's index in the ID column; empty text shows every line.
                String value=(column==0) ? i+"" : ((Element) config_values.get(i)).getAttributeValue(headings[column]);
                if(value!=null && value.indexOf(text)!=-1)
                    line_is_hidden.setElementAt(false,i);
            }
            values_hidden=true;
            return;
        }
    }

    /**
     * return the widest column based on the contents
     * @param tableColumn
     * @return width in pixels
     */
    private final int widestCellInCol(TableColumn tableColumn)
    {
        int cell_width = 0;
        int col = tableColumn.getModelIndex();
        // Scanning changes active_table and leaves it at 0.
        int width = min_widths[col];

        for(int id=0;id<max_tables;id++)
        {
            active_table=id;
            for (int row = 0; row < current_table[id].getRowCount(); row++) {
                TableCellRenderer renderer = current_table[id].getCellRenderer(row, col);
                // Only cells drawn by a DefaultTableCellRenderer are measured, so check box cells
                // keep the heading minimum.
                if (renderer instanceof DefaultTableCellRenderer) {
                    Component comp = renderer.getTableCellRendererComponent(
                            current_table[id], current_table[id].getValueAt(row, col),
                            false, false, row, col);

                    cell_width = comp.getPreferredSize().width;

                    //keep width to width of widest cell
                    width = (cell_width > width ? cell_width : width);
                }
            }
        }

        active_table=0;
        if (width < min_widths[col])
            width = min_widths[col];

        return width;
    }

    /**
     * work out minimum column widths from headings
     *
     * @return int[]
     */
    private final int[] createHeaders(int header_count,String[] titles)
    {
        int width = 0;
        String t="";

        String ptr="";

        // The array has one slot more than there are headings; each width is the heading text
        // width plus 10 pixels.
        min_widths = new int[header_count + 1];

        for (int i = 0; i < header_count; i++)
        {
            JLabel label = new JLabel(titles[i]);
            width = (int) label.getPreferredSize().getWidth() + 10;
            min_widths[i] = width;
        }

        return min_widths;
    }

    /**
     * return JTable data as objects to add into table
     * @param items
     * @param table_headings
     * @return data for each table
     */
    private final Object[][][] getDataAsTables(int items,int table_headings,boolean include_comment)
    {

        // Each table gets as many rows as are visible in total, enough even if every line lands in
        // one table.
        Object[][][] results = new Object[max_tables][getRowsNeeded()][table_headings];

        String id_txt,field_txt;

        /**
         * return blank line if nothing to show
         */
        if(items==0){

            // With nothing to show, table 0 gets 6 placeholder rows with IDs 0 to 5 and default
            // cell values.
            results = new Object[max_tables][6][table_headings];

            for(int i=0;i<6;i++)
                results[0][i][0]=i+" ";

            for(int i=1;i<table_headings;i++){
                String def=ConfigurationDefault.getDefaultCellValue(headings[i]);
                for(int ii=0;ii<6;ii++)
                    results[0][ii][i]= def;
            }

        }else
        {

            int[] next_line = new int[max_tables + 1];

            int row = 0, table = 0;

            // Only visible lines are placed; each line's index becomes its ID so edits map back to
            // config_values.
            for(int i=0;i<data_lines;i++){

                if(line_is_hidden.elementAt(i)==false){

                    table = 0;

                    /**
                     * get name and value
                     */
                    Element ruleEle = (Element) config_values.get(i);
                    // The first attribute is taken as the setting name and value.
                    Attribute first_attribute = (Attribute)(ruleEle.getAttributes().get(0));
                    List attrs = ruleEle.getAttributes();
                    Iterator ii= attrs.iterator();
                    field_txt=first_attribute.getName();

                    //various setups for the two tables
                    if(is_user_section)
                        {
                            row=next_line[0];
                        int jj = 1;
                            for(int j=1;j<table_headings;j++){
                                results[table][row][jj] = ruleEle.getAttributeValue(headings[jj]);
                                jj++;
                            }
                        }else{ //normal table
                            // Boolean adds 1 and enterprise adds 2, so an enterprise boolean lands
                            // in table 3.
                            if(ConfigurationDefault.isVariableBoolean(field_txt))
                            table++;

                            if(ConfigurationDefault.isVariableEnterprise(field_txt))
                                table+=2;

                            row=next_line[table];
                            // A trailing space is appended here and removed by the trim in
                            // getValueAt.
                            results[table][row][1] = field_txt+" ";
                              results[table][row][2] = first_attribute.getValue()+" ";

                            //read shortcuts from file & put values into table data
                            String shortcut = (String) shortcuts.get(field_txt);

                            // A setting with no shortcut entry shows false.
                            if(shortcut==null)
                                results[table][row][3] = "false";
                            else
                                results[table][row][3] = shortcut.toLowerCase();

                            if(include_comment)
                            results[table][row][4] = ruleEle.getAttributeValue("Comment");
                    }

                    //add tooltips
                    tooltips[next_line[table]]=ruleEle.getAttributeValue("Comment");

                    // The ID is the index in config_values plus a space; remove, insert and
                    // updateValues parse it back.
                    results[table][row][0] = i+" ";

                    // next_line holds the next free row in each table.
                    next_line[table]++;
                }
            }
        }

        return results;

    }

    protected final List getValues()
    {
        return config_values;
    }

    /**
     * All four data tables and then the title table are sized with the same width.
     */
    protected final void resizeColumns(int newLeft)
    {
        for(int i=0;i<max_tables;i++)
        {
            resizeColumns(newLeft, current_table[i]);
        }
        resizeColumns(newLeft,title);
    }
}
