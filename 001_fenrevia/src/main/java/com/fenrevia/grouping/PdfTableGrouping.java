package com.fenrevia.grouping;

import org.jdom.Element;
import org.jpedal.fonts.Fonts;
import org.jpedal.io.StatusBar;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Sorts;
import org.jpedal.utils.repositories.Vector_Float;
import org.jpedal.utils.repositories.Vector_Int;
import org.jpedal.utils.repositories.Vector_Object;
import org.jpedal.utils.repositories.Vector_String;

/**
 * Turns fragments inside a rectangle into one table. Fragments are grouped into rows, rows are
 * ordered top to bottom, cells are assigned to columns, and the result is emitted as HTML or as
 * quoted comma-separated text.
 */
public class PdfTableGrouping extends PdfLineSpaceSeparator{

    /**
     * False only for format 23, which selects quoted comma-separated output.
     */
    private boolean is_HTML=true;


    //used in Tables algorithm
    private Vector_Object lines;//fragment indices for each row
    /**
     * One entry per row: the y2 of the row's first fragment, used only to order the rows.
     */
    private Vector_Int line_y2;//top of line for order
    /**
     * master is shared between methods. extractTextAsTable reads the index the last merge left
     * in it, or the first fragment when no rows were built.
     */
    private int max_rows=0,master=0;

    private int[] line_order;//could merge into alg to use less variables open
    private int[] line_y;

    private int table_type=0;//type determines what we do


    //start grouping functions

    private void initTableMerging() {
        //needed for lines algortihm
        lines = new Vector_Object(20);
        line_y2 = new Vector_Int(20);
        max_rows=0;
    }

    /**
     * Joins every row, in top-to-bottom order, into the first fragment of the topmost row. The
     * splitter closes one row and opens the next.
     */
    private void mergeRows(int table_format) {

        String splitter = "</tr>\n<tr>";

        if(is_HTML==false)
            splitter=",\n";

        //get master copy (row counter not being incremented as linked directly
        master= ((Vector_Int) lines.elementAt(line_order[0])).elementAt(0);

        for (int x = 1; x < max_rows; x++) {//join each row into master row

            int i= ((Vector_Int) lines.elementAt(line_order[x])).elementAt(0);

            merge_fragment(master, i,splitter,"",true,false,false);
        }

        if(is_HTML){
            // Format 0 gives a table with no border attribute. Any other value is written as the
            // border width.
            if(table_format==0){
                contents[master]="<TABLE>\n<tr>" + contents[master] + "</tr>\n</TABLE>\n";
            }else{
                contents[master]="<TABLE border='" + table_format + "'>\n<tr>" + contents[master] +  "</tr>\n</TABLE>\n";
            }
        }
    }

    /**
     * Each pass of the do loop builds one column. It starts at the leftmost x1 among each row's
     * next cell, and a cell belongs to the column when its x1 lies between that start and the
     * widest end found. Passes repeat while any row still has cells to place.
     */
    private void createRows(boolean align, boolean width) {

        int sets=0;
        int placed=0;
        boolean finished;
        int[] vx;
        Vector_Int[] vy;
        int i,column_start;
        Vector_String col_formats = new Vector_String();//alignment of each column
        Vector_Float col_widths = new Vector_Float();//width of each column
        Vector_Float col_starts = new Vector_Float();//start of each column
        String end_tag="&nbsp;";
        String splitter="";

        if(is_HTML==false){
            splitter="\",\"";
            end_tag="";
        }

        //count lines using counter set above and have x and y location ready
        vx=new int[max_rows];
        vy=new Vector_Int[max_rows];

        int[] items_to_add = new int[max_rows];

        for (i = 0; i < max_rows; i++) {//loop over list
            items_to_add[i]= ((Vector_Int) lines.elementAt(i)).size();
            sets+=items_to_add[i];
            //reset values
            vx[i]=0;
            vy[i]=new Vector_Int(20);
        }

        //now loop over items on each row and see if
        //item in that row starts between start col and the next col
        do{
            // 9999 means "nothing found yet", so coordinates are assumed to stay below it.
            float start_col_width=9999,end_col_width=9999,next_start=9999;
            float start_total=0,end_total=0,matched=0;
            float x_initial=0;
            float start_c,end_c;
            String line_format="center";
            finished=true;

            if(placed<sets){//still values to get

                //find leftmost start and nearest end of current column
                for (i = 0; i < max_rows; i++) {//check each row

                    if(items_to_add[i]>vx[i]){//some items in this row to do

                        //get value for current column
                        column_start= ((Vector_Int) lines.elementAt(i)).elementAt(vx[i]);
                        start_c= f_x1[column_start];
                        end_c= f_x2[column_start];

                        if(start_c<start_col_width)
                            start_col_width=start_c;
                        if(end_c<end_col_width)
                            end_col_width=end_c;
                    }
                }

                col_starts.addElement(start_col_width);

                float widest_end=end_col_width;

                for (i = 0; i < max_rows; i++) {//check each row

                    column_start= ((Vector_Int) lines.elementAt(i)).elementAt(vx[i]);
                    start_c= f_x1[column_start];
                    end_c= f_x2[column_start];

                    //find widest column in current column
                    if(start_c>=start_col_width & start_c<end_col_width & end_c>widest_end)
                        widest_end=end_c;

                    //see if start of next col on item
                    if(vx[i]<items_to_add[i]){
                        int column_end= ((Vector_Int) lines.elementAt(i)).elementAt(vx[i]+1);
                        float start_second= f_x1[column_end];
                        if(start_second>end_col_width & start_second<next_start)
                            next_start=start_second;
                    }
                }

                // With no following cell, the next column is taken to start at the widest end, so
                // the padding becomes zero.
                if(next_start==9999)
                    next_start=widest_end;

                //total up the items which fit in this column
                for (i = 0; i < max_rows; i++) {

                    column_start= ((Vector_Int) lines.elementAt(i)).elementAt(vx[i]);
                    start_c= f_x1[column_start];
                    end_c= f_x2[column_start];

                    if(start_c>=start_col_width & start_c<end_col_width & end_c<=next_start){
                        start_total+=start_c;
                        end_total+=end_c;
                        matched++;
                    }
                }

                if(i==0)
                    x_initial=start_col_width;

                //half the gap to the next column
                float padding;
                if(next_start==-1)
                    padding=0;
                else
                    padding=(int) ((next_start-widest_end)/2);

                // For example, start 100, widest end 120, padding 15 and x_initial 0 give a column
                // width of 35.
                col_widths.addElement((int)(widest_end-start_col_width+padding+x_initial));

                // Average offsets of the matched cells from the column edges. Under 1 on the left
                // means left-aligned, otherwise under 1 on the right means right-aligned. If
                // nothing matched, the float division gives NaN and the format stays center.
                float start_margin=start_total/matched-start_col_width;
                float end_margin=widest_end-end_total/matched;

                if(start_margin<1)
                    line_format="left";
                else if(end_margin<1)
                    line_format="right";

                col_formats.addElement(line_format);

                //create all the table data for the rows
                for (int xx = 0; xx < max_rows; xx++) {//check each row

                    //check on both ends to see if expected
                    master= ((Vector_Int) lines.elementAt(xx)).elementAt(0);
                    float cell_x1;
                    if(items_to_add[xx]>vx[xx]){
                        column_start= ((Vector_Int) lines.elementAt(xx)).elementAt(vx[xx]);
                        cell_x1= f_x1[column_start];
                        finished=false;
                    }else{
                        column_start=-1;
                        cell_x1=-1;
                    }

                    //no value
                    if(column_start==-1 & placed <=sets){
                        vy[xx].addElement(-1);
                        //value start aligned with column
                    }else if(cell_x1>=start_col_width & cell_x1<widest_end){
                        vy[xx].addElement(column_start);
                        //keep track
                        vx[xx]=vx[xx]+1;
                        placed=placed+1;
                    }else if(cell_x1>widest_end){//adjust as start of next value
                        vy[xx].addElement(-1);
                    }

                }

            }
        }while(finished==false);


        for (int x=0; x<max_rows;x++) {//join each row into second row

            StringBuffer tableData = new StringBuffer();
            String valueToAdd;
            int item_count = vy[x].size();
            master= ((Vector_Int) lines.elementAt(x)).elementAt(0);

            for (int jj = 0; jj < item_count; jj++) {
                //add in content - if -1 then add blank value
                column_start = vy[x].elementAt(jj);

                if (column_start == -1) {
                        valueToAdd = end_tag;
                } else {
                    valueToAdd = contents[column_start];
                }

                if (is_HTML) {
                    //change initial values
                    float cell_width = col_widths.elementAt(jj);

                    String cell_format = col_formats.elementAt(jj);

                    int columnsto_transpose = 1;
                    int next = jj + 1;

                    //absorb following empty cells into a colspan
                    if (column_start != -1) {
                        // Following blank cells are absorbed into this cell's colspan, and their
                        // widths are added. This stops at the last entry, or when the row has more
                        // than one item and the next column starts beyond this cell's right edge.
                        while (vy[x].elementAt(jj + 1) == -1 & item_count != jj + 1
                                && !(items_to_add[x] > 1 & col_starts.elementAt(jj + 1) > f_x2[column_start])) {
                            item_count--;
                            vy[x].removeElementAt(jj + 1);
                            columnsto_transpose++;
                            cell_width += col_widths.elementAt(next);
                            next++;
                        }
                    }

                    tableData.append("<td");

                    if (align) {

                        tableData.append(" align='");
                        tableData.append(cell_format);
                        tableData.append("'");

                        if (columnsto_transpose > 1) {
                            tableData.append(" colspan='" + columnsto_transpose + "'");
                        }
                    }

                    if (width) {
                        tableData.append(" width='" + (int) cell_width + "'");
                    }

                    tableData.append(" nowrap>");
                    tableData.append(valueToAdd);
                    tableData.append("</td>");
                } else {
                    tableData.append("\"");
                    tableData.append(valueToAdd);
                    tableData.append("\",");
                }

                // Merges the cell's fragment into the row's first fragment so its data is
                // combined. The row's content is then replaced by the assembled cells below.
                if (column_start != -1 & master != column_start)
                    merge_fragment(master, column_start, splitter, "", true, false, false);

            }

            contents[master]=tableData.toString();
        }
    }


    private void calculateLineOrder() {
        line_order=new int[max_rows];
        line_y =new int[max_rows];

        for (int i = 0; i < max_rows; i++) {
            line_y[i]=-line_y2.elementAt(i);//negated so rows sort top to bottom in PDF coordinates
            line_order[i]=i;
        }

        // Sorting the negated y values puts the highest row first.
        line_order=Sorts.quicksort(line_y, line_order);
    }

    /**
     * For each unused fragment in sorted order, a row is started. The method then repeatedly takes
     * the unused fragment to its right whose vertical middle lies strictly between the row start's
     * y1 and y2, picking the one with the smallest gap from the row start's right edge.
     */
    private Vector_Object calculateTableLines(int sets, int[] actual_sorted_elements) {
        /*get table
         look through each row until there is none left
         store in order of rows
         record row positions
         */
        boolean row_open;
        float gap,gap1,gap2;
        float font_spacing;
        float y;
        int x;
        int row_start;
        int best_fit_so_far;
        int actual_location;

        Vector_Int items_to_table;

        float smallest_gap;

        for (int size = 0; size < sets; size++) {

            best_fit_so_far=-1;
            smallest_gap=-1;

            row_start=actual_sorted_elements[size];
            actual_location=row_start;

            if (!isUsed[row_start]) {

                row_open=true;//loop till end of row
                items_to_table = new Vector_Int(20);

                items_to_table.addElement(row_start);

                line_y2.addElement((int)f_y2[row_start]);

                do { //find best table fragment on line

                    for (int aa = 0; aa < sets; aa++) {
                        x = actual_sorted_elements[aa];
                        if (size!=aa & !isUsed[x]){

                            //measured from the first fragment in the row
                            gap = f_x1[x]-f_x2[row_start];
                            // An overlap of less than 2 units counts as touching.
                            if( gap<0 & gap>-2)
                                gap = 0;//see if any bigger gaps

                            if (f_x1[x]> f_x1[row_start]){

                                y=(f_y1[x]+f_y2[x])/2;

                                if ((y < f_y1[row_start] & y > f_y2[row_start])){//on row
                                    if((smallest_gap<0 | gap<smallest_gap)){
                                        smallest_gap=gap;
                                        best_fit_so_far=x;
                                    }
                                }
                            }
                        }
                    }

                    // No fragment left on this line, so the row is complete and counted.
                    if (best_fit_so_far==-1){//no match
                        row_open=false;
                        this.lines.addElement(items_to_table);
                        max_rows++;
                    }else if (best_fit_so_far!=-1){//has match
                        
                        //see if add to same row
                        gap = f_x1[best_fit_so_far]-f_x2[actual_location];
                        // Each threshold is 1.5 times a fragment's average character width. For
                        // example, width 60 over 10 characters gives 9.
                        gap1 = 1.5f*((f_x2[best_fit_so_far]-f_x1[best_fit_so_far])/text_length[best_fit_so_far]);
                        gap2 = 1.5f*((f_x2[actual_location]-f_x1[actual_location])/text_length[actual_location]);
                       
                        font_spacing=current_thresholds.get_threshold(font_data[actual_location]);
                        
                        //add to same row
                        if(gap<gap1 & gap<gap2){
                            merge_fragment(actual_location, best_fit_so_far, isGapASpace(best_fit_so_far,actual_location,gap,font_spacing), "", true, true, true);
                        }else{//in different row or gap too big

                            items_to_table.addElement(best_fit_so_far);
                            actual_location=best_fit_so_far;

                        }
                        // The candidate is marked used whichever way it went, so it is not found
                        // again. The next search then accepts any gap below 1,000,000.
                        isUsed[best_fit_so_far]=true;
                        smallest_gap=10e5f;
                        best_fit_so_far=-1;

                    }
                } while (row_open);
            }
        }
        return this.lines;
    }

    /**
     * single routine to extract data as a table so can used from different sources - get a Vector of the tables
     */
    public final Element extractTextAsTable(float startx, float starty, float endx, float endy,int current_page,
                               int format,boolean page_break,boolean width,boolean align,int table_format) {

        Element kk = new Element("Value");

        StatusBar.updateStatus("extracting Text As Table",0);
        table_type=format;
        if(format==23)
            is_HTML=false;
        else
            is_HTML=true;

        //needed for lines algortihm
        initTableMerging();

        //copy data from plot format to array format so can manipulate
        copyBrokenDataToFragmentArrays(startx, starty, endx, endy,page_break);

        //remove items which are not actually used or duped
        cleanupFragments();

        int[] actual_sorted_elements = getsortedUnusedFragments(true,false);

        int sets=actual_sorted_elements.length;

        //extract lines of text to string
        String message="Table Merging algorithm being applied "+sets + " items";

        if(debug_level)
            LogWriter.writeLog(message);

        StatusBar.updateStatus(message,1);
        
        // With one fragment, no rows are built and the result reads that fragment. With none, the
        // element is returned without content.
        if(sets==0) return kk;
        master=actual_sorted_elements[0];
        if (sets>1){//more than one content or form data so handle

            //order
            calculateTableLines(sets, actual_sorted_elements);

            calculateLineOrder();

            createRows( align, width);

            mergeRows(table_format);

        }

        if(debug_level)
            LogWriter.writeLog("============================================");

        StatusBar.updateStatus("Merging table completed",0);

        // Wrapped in the same start and end markers used for stories before the tokens are cleaned
        // up.
        String tag="<~START>" + contents[master] + "<~END>";

        tag= Fonts.cleanupTokens(tag);

        int left=(int)startx;
        int bot=(int)starty;
        int right=(int)endx;
        int top=(int)endy;

        // The shape and coordinates are taken from the requested rectangle, not from the merged
        // fragments.
        String str_shape= current_page + " " +left+" " +top+" " +right+" " + bot;

        kk.setAttribute("content",tag);
        kk.setAttribute("is_master","false");
        kk.setAttribute("plot_string", ""+ plotting[master]);
        kk.setAttribute("raw_data", ""+ raw_data[master]);
        kk.setAttribute("scaled_space_width", "1");
        kk.setAttribute("shape_data", ""+str_shape);
        kk.setAttribute("line_count", ""+line_count[master]);
        kk.setAttribute("line_height", ""+heights[master]);
        kk.setAttribute("x1", ""+startx);
        kk.setAttribute("x2", ""+endx);
        kk.setAttribute("y1", ""+endy);
        kk.setAttribute("y2", ""+starty);
        kk.setAttribute("fonts_used", ""+font_data[master]);

        return kk;

    }
}
