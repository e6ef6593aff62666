/*
 * Removes delimited blocks from text, including the delimiters themselves. strip uses the start
 * and end character sets from Decoder, stripUserTags uses braces, and stripPunctuation drops any
 * character found in the shared punctuation string. Each scan is a single pass with one
 * inside-block flag, so blocks do not nest and an unclosed block removes everything after its
 * opener.
 */
package com.fenrevia.utils;

import com.fenrevia.storypad.Decoder;

/**
 * Remove tagged blocks from strings
 */
public class StripTags
{

    /**
     * Characters removed by stripPunctuation. Being public and static, a value set by one caller
     * applies to all callers, and the empty default keeps every character.
     */
    public static String punctuation="";

    /** takes string and replaces punctuation*/
    final public static String stripPunctuation(String value)
    {
        StringBuffer input = new StringBuffer(value);
        StringBuffer output = new StringBuffer();

        int i=0, iPos=input.length();
        char c;

        for(;i<iPos;i++)
        {
            c=input.charAt(i);
            if(punctuation.indexOf(c)==-1)
                output.append(c);
        }

        return output.toString();
    }

    //strip tags out
    final public static String strip(String value, boolean insidePartOfCaption)
    {

        if(value==null)
            return "";

        StringBuffer output = new StringBuffer();

        char c='x', oldC=120;
        boolean insideBlock=false;

        String start_token_deliminator = Decoder.start_token_deliminator;
        String end_token_deliminator = Decoder.end_token_deliminator;

        if(insidePartOfCaption) //add optional extras
        {
            // In captions '&' also opens a block and ';' closes one, so entities such as "&amp;"
            // are removed as well.
            start_token_deliminator = Decoder.start_token_deliminator + '&';
            end_token_deliminator = Decoder.end_token_deliminator + ';';
        }

        StringBuffer input = new StringBuffer(value);

        int i=0, iPos=input.length();
        for(;i<iPos;i++)
        {
            oldC=c;
            c=input.charAt(i);

            // The flag is raised before the append and lowered after it, so both delimiters are
            // dropped along with the block's contents.
            if(start_token_deliminator.indexOf(c)!=-1)
                insideBlock=true;

            if(!insideBlock)
                output.append(c);

            if(end_token_deliminator.indexOf(c)!=-1)
                insideBlock=false;
        }

        return output.toString();
    }

    //strip tags out
    final public static String stripUserTags(String value)
    {

        // Unlike strip, a null value is not turned into an empty string here.
        StringBuffer output = new StringBuffer();

        char c='x', oldC=120;
        boolean insideBlock=false;

        String start_token_deliminator = "{";
        String end_token_deliminator = "}";

        StringBuffer input = new StringBuffer(value);

        int i=0, iPos=input.length();
        for(;i<iPos;i++)
        {
            oldC=c;
            c=input.charAt(i);

            // Braces do not nest: "a{b{c}d}e" becomes "ad}e", because the first closing brace ends
            // the block and the second is kept as text.
            if(start_token_deliminator.indexOf(c)!=-1)
                insideBlock=true;

            if(!insideBlock)
                output.append(c);

            if(end_token_deliminator.indexOf(c)!=-1)
                insideBlock=false;
        }

        return output.toString();
    }

    /** strip using optional sets of tokens */
    final public static String strip(String value)
    {
        // Gives the same result as strip(value, false): null gives an empty string and only
        // Decoder's delimiter sets are used.
        if(value==null)
            return "";

        StringBuffer output = new StringBuffer();

        char c='x', oldC=120, spaceChar= 32;
        boolean insideBlock=false;

        String start_token_deliminator = Decoder.start_token_deliminator;
        String end_token_deliminator = Decoder.end_token_deliminator;

        StringBuffer input = new StringBuffer(value);

        int i=0, iPos=input.length();
        for(;i<iPos;i++)
        {
            oldC=c;
            c=input.charAt(i);

            if(start_token_deliminator.indexOf(c)!=-1)
            {
                insideBlock=true;
                oldC=c;
            }

            if(!insideBlock)
                output.append(c);

            if(end_token_deliminator.indexOf(c)!=-1)
                insideBlock=false;
        }
        return output.toString();
    }
}
