package com.fenrevia.grouping;

import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jpedal.utils.LogWriter;

/**
 * Story level data and the story algorithms (hooks) which roll text blocks into the master
 * object (headline) above them, and removal of page furniture
 */
public class PdfComplexObjectGrouping extends PdfTableGrouping{

    /**number of stories*/
    protected int initial_item_count;

    /**flags of each story*/
    protected boolean[] isMaster,hasText,canBeStrap,hasContent,isSingleLine,isRectangleOrphan;

    /**name (first visible characters) and shape ("page x1 ytop x2 ybottom") of each story*/
    protected String[] names,shapes;

    /**centre and width of each story*/
    protected float[] mid_x,mid_y,col_width;

    /**
     * remove page furniture: each Remove_Furniture rule's Value_to_remove is taken out of the
     * fragments holding it, and a fragment left with no text is deleted. Mandatory values must all
     * be present and no Exclusion value may be present for a rule to apply.
     */
    protected void eliminateFurniture(List rules){

        for(int r=0;r<rules.size();r++){

            Element rule=(Element)rules.get(r);
            String value=rule.getAttributeValue("Value_to_remove");
            if(value==null || value.trim().length()==0)
                continue;
            value=value.trim();

            for(int i=0;i<contents.length;i++){
                if(contents[i]==null)
                    continue;

                String text=stripTokens(contents[i]);
                if(text.indexOf(value)==-1 || !containsAll(text,rule.getAttributeValue("Mandatory"))
                        || containsAny(text,rule.getAttributeValue("Exclusion")))
                    continue;

                int pos=contents[i].indexOf(value);
                if(pos!=-1)
                    contents[i]=contents[i].substring(0,pos)+contents[i].substring(pos+value.length());
                if(pos==-1 || stripTokens(contents[i]).trim().length()==0)
                    contents[i]=null;

                if(debug_level)
                    LogWriter.writeLog("Furniture "+value+" removed");
            }
        }
    }

    /**
     * the story slots the algorithms may use, in reading order
     */
    protected int[] getStoriesAvailable(){

        int[] available=new int[initial_item_count];
        for(int i=0;i<initial_item_count;i++)
            available[i]=i;
        return available;
    }

    /**
     * each text story joins the nearest master story above it which overlaps it; masters
     * directly above each other are rolled together if both allow it (straps)
     */
    protected void single_newspage(int[] available){
        rollIntoMasters(available,isMaster,false);
    }

    /**
     * as single_newspage, but a text story joins the nearest master above it anywhere across the page
     */
    protected void single_tabloid_newspage(int[] available){
        rollIntoMasters(available,isMaster,true);
    }

    /**
     * without rules: stories in a larger font than the body text (the story with most text) are
     * headings, and each text story joins the nearest heading above it which overlaps it
     */
    protected void multicolumn(){

        int[] available=getStoriesAvailable();
        int body=-1;
        for(int i=0;i<available.length;i++){
            if(body==-1 || stripTokens(contents[i]).length()>stripTokens(contents[body]).length())
                body=i;
        }

        boolean[] isHeading=new boolean[initial_item_count];
        for(int i=0;i<available.length;i++)
            isHeading[i]=heights[i]>1.2f*heights[body];

        rollIntoMasters(available,isHeading,false);
    }

    /**
     * join text stories into the nearest head story above them (over the page or within the head's
     * width); a head's text goes in column order, left to right and each column top to bottom
     */
    private void rollIntoMasters(int[] available,boolean[] isHead,boolean full_width){

        int count=available.length;
        int[] owner=new int[count];

        boolean textRulesOnly=current_MT_data!=null && current_MT_data.hasTextRules() && isHead==isMaster;

        for(int a=0;a<count;a++){
            int t=available[a];
            owner[a]=-1;
            if(isHead[t] || (textRulesOnly && !hasText[t]))
                continue;
            owner[a]=findHeadAbove(available,isHead,t,full_width);
        }

        //straps: masters directly above each other, bottom up; the text of the lower goes to the upper
        if(isHead==isMaster){
            for(int h=count-1;h>-1;h--){
                int head=available[h];
                if(!isHead[head] || !canBeStrap[head])
                    continue;
                int above=findHeadAbove(available,isHead,head,false);
                if(above!=-1 && canBeStrap[above] && f_y2[above]-f_y1[head]<Math.max(heights[above],heights[head])){
                    joinStory(above,head);
                    for(int a=0;a<count;a++){
                        if(owner[a]==head)
                            owner[a]=above;
                    }
                }
            }
        }

        //texts into their heads in column order
        for(int h=0;h<count;h++){
            int head=available[h];
            if(!isHead[head] || isUsed[head])
                continue;

            boolean added=true;
            while(added){
                added=false;
                int next=-1;
                for(int a=0;a<count;a++){
                    int t=available[a];
                    if(owner[a]==head && !isUsed[t] && (next==-1 || comesFirstInColumns(t,next)))
                        next=t;
                }
                if(next!=-1){
                    joinStory(head,next);
                    added=true;
                }
            }
        }
    }

    /**
     * nearest unused head story above story t (unless full_width, overlapping it by at least half
     * the narrower width), or -1
     */
    private int findHeadAbove(int[] available,boolean[] isHead,int t,boolean full_width){

        int best=-1;
        for(int a=0;a<available.length;a++){
            int h=available[a];
            if(h==t || !isHead[h] || isUsed[h] || f_y2[h]+heights[t]/2<f_y1[t])
                continue;
            float overlap=Math.min(f_x2[h],f_x2[t])-Math.max(f_x1[h],f_x1[t]);
            if(!full_width && overlap<Math.min(col_width[h],col_width[t])/2)
                continue;
            if(best==-1 || f_y2[h]<f_y2[best])
                best=h;
        }
        return best;
    }

    /**
     * story a comes before story b in column order
     */
    private boolean comesFirstInColumns(int a,int b){
        if(Math.abs(f_x1[a]-f_x1[b])>Math.min(heights[a],heights[b]))
            return f_x1[a]<f_x1[b];
        return f_y1[a]>f_y1[b];
    }

    /**
     * add story src to story target and mark src used
     */
    private void joinStory(int target,int src){

        String text=contents[target];
        String added=contents[src];
        if(text.endsWith("<~END>"))
            text=text.substring(0,text.length()-6);
        if(added.startsWith("<~START>"))
            added=added.substring(8);
        contents[target]=text+"\n"+added;

        raw_data[target]=raw_data[target]+"\n"+raw_data[src];
        if(plotting[src]!=null && !plotting[src].equals(plotting[target]))
            plotting[target]=plotting[target]+" "+plotting[src];
        font_data[target]=joinFonts(font_data[target],font_data[src]);
        line_count[target]=line_count[target]+line_count[src];
        hasText[target]=hasText[target] | hasText[src];

        f_x1[target]=Math.min(f_x1[target],f_x1[src]);
        f_x2[target]=Math.max(f_x2[target],f_x2[src]);
        f_y1[target]=Math.max(f_y1[target],f_y1[src]);
        f_y2[target]=Math.min(f_y2[target],f_y2[src]);
        col_width[target]=f_x2[target]-f_x1[target];
        mid_x[target]=(f_x1[target]+f_x2[target])/2;
        mid_y[target]=(f_y1[target]+f_y2[target])/2;

        String page=shapes[target].substring(0,shapes[target].indexOf(' '));
        shapes[target]=page+" "+(int)f_x1[target]+" "+(int)f_y1[target]+" "+(int)f_x2[target]+" "+(int)f_y2[target];

        isUsed[src]=true;
    }

    /**
     * "[fonts a]" and "[fonts b]" as one list
     */
    private static String joinFonts(String a,String b){
        String inner=b.substring(1,b.length()-1);
        if(inner.length()==0 || a.indexOf(inner)!=-1)
            return a;
        return a.substring(0,a.length()-1)+"\n"+inner+"]";
    }

    /**
     * text holds every value in values (separated by values_deliminator); true if none given
     */
    private boolean containsAll(String text,String values){
        if(values==null || values.length()==0)
            return true;
        StringTokenizer t=new StringTokenizer(values,values_deliminator);
        while(t.hasMoreTokens()){
            if(text.indexOf(t.nextToken())==-1)
                return false;
        }
        return true;
    }

    /**
     * text holds any value in values (separated by values_deliminator); false if none given
     */
    private boolean containsAny(String text,String values){
        if(values==null || values.length()==0)
            return false;
        StringTokenizer t=new StringTokenizer(values,values_deliminator);
        while(t.hasMoreTokens()){
            if(text.indexOf(t.nextToken())!=-1)
                return true;
        }
        return false;
    }
}
