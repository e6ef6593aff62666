package com.fenrevia.storypad.pdf;

import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * The Geometry_data rules: fonts which make master objects (Master_font), text objects
 * (Text_font) or start a new block (break_font). A rule is known by its row number.
 */
public class PdfMasterTextFonts {

    /**rule types*/
    private static final int MASTER=1,TEXT=2,BREAK=3;

    /**type of each rule (0 if not recognised)*/
    private int[] type;

    /**Family, Sizes, Mandatory and Exclusion of each rule*/
    private String[] family,sizes,mandatory,exclusion;

    /**Allow_as_strap, IsExclusive and Must_be_caps of each rule*/
    private boolean[] strap,exclusive,caps;

    /**MinTextLength, MaxTextLength, MinLineLength, MaxLineLength of each rule (-1 if not set)*/
    private int[] min_text,max_text,min_lines,max_lines;

    /**any Text_font rule*/
    private boolean has_text_rules=false;

    /**
     * read the rules from the Geometry_data rows
     */
    public PdfMasterTextFonts(List rows){

        int count=rows==null ? 0 : rows.size();

        type=new int[count];
        family=new String[count];
        sizes=new String[count];
        mandatory=new String[count];
        exclusion=new String[count];
        strap=new boolean[count];
        exclusive=new boolean[count];
        caps=new boolean[count];
        min_text=new int[count];
        max_text=new int[count];
        min_lines=new int[count];
        max_lines=new int[count];

        for(int i=0;i<count;i++){
            Element row=(Element)rows.get(i);

            String t=getValue(row,"Type");
            if(t.equalsIgnoreCase("Master_font"))
                type[i]=MASTER;
            else if(t.equalsIgnoreCase("Text_font")){
                type[i]=TEXT;
                has_text_rules=true;
            }else if(t.equalsIgnoreCase("break_font"))
                type[i]=BREAK;

            family[i]=getValue(row,"Family");
            sizes[i]=getValue(row,"Sizes");
            mandatory[i]=getValue(row,"Mandatory");
            exclusion[i]=getValue(row,"Exclusion");
            strap[i]=getValue(row,"Allow_as_strap").equalsIgnoreCase("true");
            exclusive[i]=getValue(row,"IsExclusive").equalsIgnoreCase("true");
            caps[i]=getValue(row,"Must_be_caps").equalsIgnoreCase("true");
            min_text[i]=getNumber(row,"MinTextLength");
            max_text[i]=getNumber(row,"MaxTextLength");
            min_lines[i]=getNumber(row,"MinLineLength");
            max_lines[i]=getNumber(row,"MaxLineLength");
        }
    }

    /**
     * whether master rule may be rolled together with a master above or below it
     */
    public boolean getStrapFlag(int rule){
        return rule>-1 && rule<strap.length && strap[rule];
    }

    /**
     * whether any Text_font rule is set
     */
    public boolean hasTextRules(){
        return has_text_rules;
    }

    /**
     * first Text_font rule matched by the font token (&lt;FONT name=".." size=".."&gt;) and the
     * content, or -1. lineCount is checked against Min/MaxLineLength, the text length against
     * MinTextLength (min_chars if not set) and MaxTextLength unless ignore_length; an IsExclusive
     * rule needs the content to hold one font only (fontCount).
     */
    public int isTextFont(String values_deliminator,int lineCount,int min_chars,int fontCount,boolean ignore_length,String font,String content){

        String text=stripTokens(content).trim();

        for(int i=0;i<type.length;i++){
            if(type[i]!=TEXT || !matches(i,values_deliminator,font,text))
                continue;
            if(min_lines[i]!=-1 && lineCount<min_lines[i])
                continue;
            if(max_lines[i]!=-1 && lineCount>max_lines[i])
                continue;
            if(exclusive[i] && fontCount>1)
                continue;
            if(!ignore_length){
                int min=min_text[i]==-1 ? min_chars : min_text[i];
                if(text.length()<min || (max_text[i]!=-1 && text.length()>max_text[i]))
                    continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * first Master_font rule matched by the font token and the content, or -1
     */
    public int isMasterFont(String values_deliminator,String font,String content){

        String text=stripTokens(content).trim();

        for(int i=0;i<type.length;i++){
            if(type[i]==MASTER && matches(i,values_deliminator,font,text)
                    && (max_text[i]==-1 || text.length()<=max_text[i]))
                return i;
        }
        return -1;
    }

    /**
     * whether a break_font rule is matched by the font token and the content
     */
    public boolean isBreakFont(String values_deliminator,String font,String content){

        String text=stripTokens(content).trim();

        for(int i=0;i<type.length;i++){
            if(type[i]==BREAK && matches(i,values_deliminator,font,text))
                return true;
        }
        return false;
    }

    /**
     * font family and size, capitals, Mandatory and Exclusion of rule i
     */
    private boolean matches(int i,String values_deliminator,String font,String text){

        String name=getTokenValue(font,"name");
        if(family[i].length()>0 && normalise(name).indexOf(normalise(family[i]))==-1)
            return false;

        if(sizes[i].length()>0 && !sizeMatches(sizes[i],getTokenValue(font,"size")))
            return false;

        if(caps[i] && !text.equals(text.toUpperCase()))
            return false;

        if(mandatory[i].length()>0){
            StringTokenizer values=new StringTokenizer(mandatory[i],values_deliminator);
            while(values.hasMoreTokens()){
                if(text.indexOf(values.nextToken())==-1)
                    return false;
            }
        }

        if(exclusion[i].length()>0){
            StringTokenizer values=new StringTokenizer(exclusion[i],values_deliminator);
            while(values.hasMoreTokens()){
                if(text.indexOf(values.nextToken())!=-1)
                    return false;
            }
        }

        return true;
    }

    /**
     * size against a list of sizes such as "12", "12-20", ">12", "<12" or "3+"
     */
    private static boolean sizeMatches(String allowed,String size){

        float value;
        try{
            value=Float.parseFloat(size);
        }catch(Exception e){
            return false;
        }

        StringTokenizer values=new StringTokenizer(allowed," ,;");
        while(values.hasMoreTokens()){
            String s=values.nextToken();
            try{
                int range=s.indexOf('-',1);
                if(s.startsWith(">")){
                    if(value>Float.parseFloat(s.substring(1)))
                        return true;
                }else if(s.startsWith("<")){
                    if(value<Float.parseFloat(s.substring(1)))
                        return true;
                }else if(s.endsWith("+")){
                    if(value>=Float.parseFloat(s.substring(0,s.length()-1)))
                        return true;
                }else if(range!=-1){
                    if(value>=Float.parseFloat(s.substring(0,range)) && value<=Float.parseFloat(s.substring(range+1)))
                        return true;
                }else if(value==Float.parseFloat(s))
                    return true;
            }catch(Exception e){
                //not a size so ignore
            }
        }
        return false;
    }

    /**
     * value of attribute key="value" in a font token, or ""
     */
    private static String getTokenValue(String font,String key){

        if(font==null)
            return "";
        int start=font.indexOf(key+"=\"");
        if(start==-1)
            return "";
        start=start+key.length()+2;
        int end=font.indexOf('"',start);
        if(end==-1)
            return "";
        return font.substring(start,end);
    }

    /**
     * font name in lower case without spaces, hyphens and commas ("Times Roman" = "Times-Roman")
     */
    private static String normalise(String name){
        StringBuffer value=new StringBuffer();
        for(int i=0;i<name.length();i++){
            char c=name.charAt(i);
            if(c!=' ' && c!='-' && c!=',' && c!='_')
                value.append(Character.toLowerCase(c));
        }
        return value.toString();
    }

    /**
     * content without its tokens
     */
    private static String stripTokens(String content){
        StringBuffer text=new StringBuffer();
        boolean inToken=false;
        for(int i=0;content!=null && i<content.length();i++){
            char c=content.charAt(i);
            if(c=='<')
                inToken=true;
            else if(c=='>')
                inToken=false;
            else if(!inToken)
                text.append(c);
        }
        return text.toString();
    }

    /**
     * attribute value trimmed, "" if missing
     */
    private static String getValue(Element row,String name){
        String value=row.getAttributeValue(name);
        if(value==null)
            return "";
        return value.trim();
    }

    /**
     * attribute as a whole number, -1 if missing or not a number
     */
    private static int getNumber(Element row,String name){
        try{
            return Integer.parseInt(getValue(row,name));
        }catch(Exception e){
            return -1;
        }
    }
}
