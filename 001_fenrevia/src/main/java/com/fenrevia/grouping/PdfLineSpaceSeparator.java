package com.fenrevia.grouping;

import com.fenrevia.storypad.pdf.PdfMasterTextFonts;

import org.jpedal.grouping.PdfGenericGrouping;
import org.jpedal.objects.PdfData;
import org.jpedal.objects.PdfPageData;
import org.jpedal.text.PdfThreshold;

/**
 * Per page settings of the grouping (algorithm, master/text font rules, line separators) and the
 * page merging used by the master/text algorithms
 */
public class PdfLineSpaceSeparator extends PdfGenericGrouping{

    /**characters which, ending a line, join it to the next line without a separator*/
    protected String hyphens="";

    /**separator for multi-valued rule fields*/
    protected String values_deliminator=",";

    /**lines of a block joined with a space instead of a line break*/
    protected boolean drop_text_gap=false;

    /**master and text font rules (Geometry_data)*/
    protected PdfMasterTextFonts current_MT_data;

    /**merging level of the algorithm: 8 standard, 20/21 page merging, 24 standard then multicolumn*/
    protected int algorithm_merging_level=8;

    /**minimum characters for text (minimum_chars)*/
    protected int generic_minumum_size=0;

    /**master rule of each fragment or -1*/
    protected int[] f_is_master;

    /**fragment starts a new block (break_font rule)*/
    private boolean[] is_break;

    /**
     * set the values for the page to be grouped
     */
    public void setValues(String hyphens,String values_deliminator,String algorithm_name,boolean drop_text_gap,
                          PdfThreshold current_thresholds,PdfPageData page_data,PdfData pdf_data,PdfMasterTextFonts current_MT_data){

        this.hyphens=hyphens;
        this.values_deliminator=values_deliminator;
        this.drop_text_gap=drop_text_gap;
        this.current_thresholds=current_thresholds;
        this.page_data=page_data;
        this.pdf_data=pdf_data;
        this.current_MT_data=current_MT_data;

        resetAlgorithm(algorithm_name);
    }

    /**
     * change the algorithm used
     */
    public void resetAlgorithm(String algorithm_name){
        algorithm_merging_level=PdfAlgorithm.getMergingLevel(algorithm_name);
    }

    /**
     * no fragment is a master until setMasterAndTextFlags has looked at it
     */
    protected void copyDataToFragmentArrays(){

        super.copyDataToFragmentArrays();

        f_is_master=new int[contents.length];
        for(int i=0;i<f_is_master.length;i++)
            f_is_master[i]=-1;
        is_break=new boolean[contents.length];
    }

    /**
     * mark each fragment with the master rule its font matches (or -1) and whether its font
     * breaks a block
     */
    protected void setMasterAndTextFlags(){

        for(int i=0;i<contents.length;i++){
            if(contents[i]==null || current_MT_data==null)
                continue;

            String font=getFirstFontToken(contents[i]);
            f_is_master[i]=current_MT_data.isMasterFont(values_deliminator,font,contents[i]);
            is_break[i]=current_MT_data.isBreakFont(values_deliminator,font,contents[i]);
        }
    }

    /**
     * page merging: fragments into lines and blocks, where masters only join fragments of the same
     * master rule and a break font starts a new block. The caller passes the page's x extent
     * (start_page, end_page); the whole page is merged.
     */
    protected void standard_pages(int start_page,int end_page){
        mergeTextFragments(8);
    }

    /**
     * masters only merge with the same master rule, text only with text; nothing joins a break font
     */
    protected boolean canMerge(int target,int src){
        return f_is_master[target]==f_is_master[src] && !is_break[src];
    }

    /**
     * a line ending in a hyphen joins the next directly, else a line break (a space with
     * drop_text_gap)
     */
    protected String lineSeparator(int target,int src){

        String text=stripTokens(contents[target]);
        if(text.length()>0 && hyphens.indexOf(text.charAt(text.length()-1))!=-1)
            return "";
        else if(drop_text_gap)
            return " ";
        else
            return "\n";
    }

    /**
     * keep the master flags in step with the compacted fragments
     */
    protected void garbageCollectFragments(){

        int count=0;
        for(int i=0;i<contents.length;i++){
            if(contents[i]!=null)
                f_is_master[count++]=f_is_master[i];
        }
        int[] masters=new int[count];
        System.arraycopy(f_is_master,0,masters,0,count);
        f_is_master=masters;

        super.garbageCollectFragments();
    }

    /**
     * first font token (&lt;FONT ...&gt;) in content, or ""
     */
    private static String getFirstFontToken(String content){

        int start=content.indexOf("<FONT");
        int end=content.indexOf('>',start);
        if(start==-1 || end==-1)
            return "";
        return content.substring(start,end+1);
    }
}
