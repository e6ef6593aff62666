package com.fenrevia.grouping;

import com.fenrevia.storypad.utils.sleep;
import com.fenrevia.utils.StripTags;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jpedal.fonts.Fonts;
import org.jpedal.gui.PdfToolTips;
import org.jpedal.io.StatusBar;
import org.jpedal.utils.LogWriter;

/**
 * Top level source - take fragments, merge them into Text Blocks, merge them into objects and return as HTML/Plain string
 */
public class PdfStoryGrouping extends PdfComplexObjectGrouping{

    /**
     * core algorithms - assess all the fragments and return as a delimeted list
     * steps
     * cleanup fragments (csamove invisble data, move invisible data and other tidying up
     * rebuild text fragments (main step of what we do)
     * create kept strings of text fragments (collecting key data)
     * drop data if requested
     * apply chosen bespoke processing
     * return as a series of objects (for reporting)
     * this algorithm remains static, we add in bespoke chunks of code
     */
    
    
    public final void applyGrouping(PdfToolTips tips, List panel_display, int page_number, boolean ignore_furniture, String hook, int generic_minumum_size,int start_page,int end_page ) throws CloneNotSupportedException {

        // Stored on the instance because createStoriesFromData reads this field when it passes the
        // threshold to isTextFont.
        this.generic_minumum_size=generic_minumum_size;
        
    	//remove data marked as not visible
        removeHiddenTextandShapes();
                
        page_data.workoutPageFurniture();
        
        copyDataToFragmentArrays();

        cleanupFragments();
        
        StatusBar.updateStatus("Composing text objects",1);

        // Levels 20 and 21 use the page-merging path. Every other level goes to
        // mergeTextFragments, and level 24 is mapped onto the standard level 8.
        if ((algorithm_merging_level==20 | algorithm_merging_level==21)){

            // Any exception from page merging is logged, and processing carries on with the
            // fragments in whatever state they were left.
            try {//catch exceptions
                setMasterAndTextFlags();
                standard_pages(start_page,end_page);
                StatusBar.updateStatus("Page merging algoritm completed",0);
            } catch (Exception e) {
                LogWriter.writeLog("Exception "+e+" in merging algorithm");
                new sleep(5);
            }

        }else{
        	
            if(algorithm_merging_level==24)
    	        mergeTextFragments(8);//standard algorithm
    	    else
    	    	mergeTextFragments(algorithm_merging_level);

        }

        if(ignore_furniture)
            eliminateFurniture(panel_display);

        if(debug_level){
            LogWriter.writeLog("====================================");
            LogWriter.writeLog("===Calculating key objects ");
        }
        
        //recreate new set of stories for testing more algortihms
        createStoriesFromData(page_number,tips);
        
        // The stories are rebuilt in sorted order, so this array's length lines up with the new
        // story slots indexed by isUsed below.
        int available[] = getStoriesAvailable();

        if(debug_level)
            LogWriter.writeLog("====================================");

        // Hook names of length 0 or 1 skip all bespoke processing. An unrecognised name runs no
        // algorithm, but the stories are still written back and used slots cleared.
        if((hook.length()>1)){
            if(debug_level)
                LogWriter.writeLog("===Executing "+hook);

            try {// process fragments with algorithm requested and write back if changed

                if(hook.equals("single_newspage")){
                    single_newspage(available);
                }else if(hook.equals("single_tabloid_page"))
                    single_tabloid_newspage(available);
                else if(hook.equals("Multi-column text"))
                    multicolumn();

            } catch (Exception ee) {
                LogWriter.writeLog("Algorithm " +hook+" failed in execution with exception "+ee);
            }

            // isUsed refers to the rebuilt story slots rather than the original fragments. Each
            // slot a hook consumed has its content dropped before flushing.
            for (int i = available.length-1; i >-1 ; i--) {//delete all fragments marked used
                if(isUsed[i])
                	contents[i]=null;
            }

            // Runs even when the hook threw, so the stories are written back as the algorithm left
            // them.
            writeStoriesToData();
        }else
            LogWriter.writeLog("No algorithm used");

        flushFragments();
        
    }

    /**
     * store as a series of objects for later reporting and access
     */
    private final void createStoriesFromData(int page_number,PdfToolTips PDF_toolTip) throws CloneNotSupportedException {


        //we rebuild in later functions so make sure excess removed
        garbageCollectFragments();
        
        // Taken after garbage collection, so every array below is sized to the live fragments
        // only.
        initial_item_count=contents.length;
        
        final int[] sorted_lines=sortedOrder();
        
        // The old arrays are kept in locals before the fields are replaced. Reads use the old
        // index i and writes go to the new sorted slot line.
        final String[] fragments=contents,plotting_strings=plotting,raw_data_strings=raw_data;
        
        final float[] fx1=f_x1,fx2=f_x2,fy1=f_y1,fy2=f_y2,line_heights=heights,spaces=scaled_space;
        
        final int[] line_counts=line_count,master=f_is_master;
        
        // Each array has one slot more than the fragment count. The extra last slot is never
        // filled by this loop.
        col_width=new float[initial_item_count+1];
        names=new String[initial_item_count+1];
        contents=new String[initial_item_count+1];
        shapes=new String[initial_item_count+1];
        plotting=new String[initial_item_count+1];
        raw_data=new String[initial_item_count+1];
        font_data=new String[initial_item_count+1];
        f_x1=new float[initial_item_count+1];
        mid_x=new float[initial_item_count+1];
        f_x2=new float[initial_item_count+1];
        f_y1=new float[initial_item_count+1];
        mid_y=new float[initial_item_count+1];
        f_y2=new float[initial_item_count+1];
        heights=new float[initial_item_count+1];
        scaled_space=new float[initial_item_count+1];
        isMaster=new boolean[initial_item_count+1];
        isSingleLine=new boolean[initial_item_count+1];
        hasText=new boolean[initial_item_count+1];
        isUsed=new boolean[initial_item_count+1];
        isRectangleOrphan=new boolean[initial_item_count+1];
        hasContent=new boolean[initial_item_count+1];
        canBeStrap=new boolean[initial_item_count+1];
        line_count=new int[initial_item_count+1];
        
        /**
         * create stories by tag - we could use any feature, this seems like reasonable test data
         */
        String font_names;
        String token_sets,token;
        StringTokenizer sets,fonts;
        int count;

        //link directly to fragments and use from there
        for (int line=0; line < initial_item_count; line++) {
			
        	//order from top to bottom
			int i=sorted_lines[line];

			// Markers are added before stripping, so the name is at most the first 10 characters
			// of visible text, e.g. "Hello World" gives "Hello Worl".
			fragments[i] = "<~START>" + Fonts.cleanupTokens(fragments[i]) + "<~END>";

			String str = StripTags.strip(fragments[i], true);
			if (str.length() > 10)
				str = str.substring(0, 10);

			names[line] = str;
			
            contents[line]=fragments[i];
            
            plotting[line]=plotting_strings[i];
            raw_data[line]=raw_data_strings[i];
            line_count[line]=line_counts[i];
            heights[line]=line_heights[i];
            scaled_space[line]=spaces[i];
            
            int m= master[i];
            
            //make string
            font_names="[";

			font_names += Fonts.extractFontsList(contents[line]);
            
            font_data[line]=font_names+"]";

            f_x1[line]=fx1[i];
			f_x2[line] = fx2[i];
			f_y1[line] = fy1[i];
			f_y2[line] = fy2[i];
            //only used in align and not swapped temp
            col_width[line]=f_x2[line] - f_x1[line];
            mid_x[line]=(f_x1[line] + f_x2[line]) / 2;
            mid_y[line]=(f_y1[line] + f_y2[line]) / 2;

            //make sure in correct order i.e. box
            if(f_y1[line]<f_y2[line]){
                shapes[line]= page_number + " " + (int)f_x1[line] + " " + (int)f_y2[line] + " " + (int)f_x2[line] + " " + (int)f_y1[line];
            }else{
                shapes[line]= page_number + " " + (int)f_x1[line] + " " + (int)f_y1[line] + " " + (int)f_x2[line] + " " + (int)f_y2[line];
            }

            //create an initial set of stats for quick iterations
            isMaster[line]=false;
            hasText[line]=false;
            isUsed[line]=false;
            hasContent[line]=false;
            canBeStrap[line]=true;
            
			//operations as strap, text block etc. - stores
			int ruleMatch = -1;

			// process font to see if master object exists
			String font_name = font_data[line];
			// Both brackets are added just above, so this test holds. The substring below takes
			// the text between the first "[" and the first "]".
			int open_bracket = font_name.indexOf("[");
			int close_bracket = font_name.indexOf("]");
			// is one object found on this page
			if (open_bracket != -1 & close_bracket != -1) {
				
				if (debug_level)
					PDF_toolTip.master_message(m, str);

				// A non-negative m marks a master object, which is not matched against text fonts.
				if (m > -1) {
					isMaster[line] = true;

					if (current_MT_data.getStrapFlag(m) == false)
						canBeStrap[line] = false;

					PDF_toolTip.addMasterToolTip(plotting[line], shapes[line], "Master object Rule " + m);
				}

				// see if tags on this page
				font_name = font_name.substring(open_bracket + 1, close_bracket);

			
				//cycle over each value
				sets=new StringTokenizer(font_name,"\n");
                while(sets.hasMoreTokens()){
                	
                	// Counts the font sets after this one. The number of ">" pieces in this set is
                	// then added before the count goes to isTextFont.
                	count=sets.countTokens()-1;
                	token_sets=sets.nextToken().trim();
					// process for text
					if (m < 0) {// ignore for master item as is not text
						
						fonts = new StringTokenizer(token_sets, ">");
						count=count+fonts.countTokens();
						while (fonts.hasMoreTokens()) {
							
							// The tokenizer drops the ">" delimiter, so it is appended again for
							// the lookup.
							token=fonts.nextToken();

							//lookup to see if exists in table, if yes return rule
							ruleMatch=current_MT_data.isTextFont(values_deliminator,line_count[line],generic_minumum_size,count,false,token+">",contents[line]);
							
							// The first matching font in a set decides the rule. A later set can
							// still overwrite ruleMatch, but hasText stays true once set.
							if(ruleMatch!=-1)
								break;
								
						}

						if (debug_level)
							PDF_toolTip.text_message(ruleMatch,str);

						// add a tooltip top screen
						if (ruleMatch > -1) {
							hasText[line] = true;
							PDF_toolTip.addTextToolTip(plotting[line], shapes[line], "Text object Rule " + ruleMatch);
						}
					}
				}
			}

        }

    }


    /**
     * write data created above back to pdf_data for future access as strings
     */
    private final void writeStoriesToData() {

        int length = initial_item_count;

        List sorted = new ArrayList(length);

        Element kk= null;

        for (int jj = 0; jj < length; jj++) {
            try {
                // Empty stories are skipped. A null entry throws, and the exception is logged so
                // that slot is left out. Elements keep sorted story order.
                if(contents[jj].length()>0){
                    kk = new Element("Value");
                    kk.setAttribute("content", "" + contents[jj]);
                    kk.setAttribute("is_master", "" + isMaster[jj]);
                    kk.setAttribute("plot_string", "" + plotting[jj]);
                    kk.setAttribute("raw_data", "" + raw_data[jj]);
                    kk.setAttribute("scaled_space_width", "" + scaled_space[jj]);
                    kk.setAttribute("shape_data", "" + shapes[jj]);
                    kk.setAttribute("line_count", "" + line_count[jj]);
                    kk.setAttribute("line_height", "" + heights[jj]);
                    kk.setAttribute("x1", "" + f_x1[jj]);
                    kk.setAttribute("x2", "" + f_x2[jj]);
                    kk.setAttribute("y1", "" + f_y1[jj]);
                    kk.setAttribute("y2", "" + f_y2[jj]);
                    kk.setAttribute("fonts_used", "" + font_data[jj]);
                    sorted.add(kk);
                }
            } catch (Exception e) {
                LogWriter.writeLog("Exception "+e+" in writing data >"+
                        contents[jj]+"<");
            }
        }

        // Replaces the whole text list with the rebuilt stories.
        pdf_data.resetTextList(sorted);
    }
}
