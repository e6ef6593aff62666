/*
 * Converts between text and backslash-u escapes, and keeps no state. remapUnicodeEscapes and
 * toUnicode decode escapes; toUnicode also decodes backslash-n, -r, -t and a doubled backslash,
 * then trims and unquotes the result. insertUnicodeEscapes goes the other way and escapes every
 * character outside printable ASCII except newline.
 */
package com.fenrevia.utils;

import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Strip;

public class ToUnicode{

    final public static String remapUnicodeEscapes(String txt){
        
        StringBuffer buf=new StringBuffer();
        
        StringBuffer in=new StringBuffer(txt);
        
        char c, space=' ';
            
        for(int ii=0;ii<in.length();ii++){

            c=in.charAt(ii);
            
            if(c=='\\'){
                // A backslash not followed by 'u' is copied unchanged.
                if(ii+1<in.length() && in.charAt(ii+1)=='u'){
                    
                    // If fewer than four characters follow, charAt throws before ii moves, so a
                    // space is written and the characters after the backslash are copied as text.
                    // If four are present but are not hex, ii has already moved, and the whole
                    // escape becomes one space.
                    try{
                        String byte1=""+in.charAt(ii+2);
                        byte1=byte1+in.charAt(ii+3);
                        byte1=byte1+in.charAt(ii+4);
                        byte1=byte1+in.charAt(ii+5);
                        
                        // Skips the 'u' and the four digits; the loop's increment then moves past
                        // the last digit.
                        ii=ii+5;
                        c=(char)Integer.parseInt(byte1,16);    
                    }catch(Exception e){
                        c=space;
                        LogWriter.writeLog("Problem with unicode in "+txt);
                    }
                        
                }
            }
            
            buf.append(c);
        }
        
        return buf.toString();
    }
    
    /**
     * convert string of form \\u1234 into unicode
     * (string can include normal chars)
     */

    final public static String toUnicode(String remWord)
    {	
    	String leadingText="";
    	
    	StringBuffer str=new StringBuffer();

    	//keep any text before the first escape
    	int ii=remWord.indexOf("\\");
    	if(ii>0){
    		leadingText=remWord.substring(0, ii);
    		remWord=remWord.substring(ii, remWord.length());
    		ii=0;
    	}
    	       	
        while(ii!=-1)
        {        			
        	String before=remWord;
        	if(remWord.startsWith("\\u")){
        	       	   
        		try{
        	   	// Needs at least six characters. On a short or non-hex escape the exception leaves
        	   	// remWord unchanged, so the fallback below keeps the backslash and scanning
        	   	// continues.
        	   	int intVal=Integer.valueOf(remWord.substring(2, 6), 16).intValue();
        		str.append((char)intVal);
        		
        		remWord=remWord.substring(6,remWord.length());
        		}catch(Exception e){
        			LogWriter.writeLog("Exception "+e+" converting "+ remWord +" into unicode");
        		}
        	}
        	
        	if(remWord.startsWith("\\n")){
        	    str.append("\n");
        	    remWord=remWord.substring(2,remWord.length());
        	}
        	
        	if(remWord.startsWith("\\r")){
        	    str.append("\r");
        	    remWord=remWord.substring(2,remWord.length());
        	}
        	
           	if(remWord.startsWith("\\t")){
        	    str.append("\t");
        	    remWord=remWord.substring(2,remWord.length());
        	}
           	
           	  
        	if(remWord.startsWith("\\\\")){
        	    str.append("\\");
        	    remWord=remWord.substring(2,remWord.length());
        	}
        	
        	// Text that is not a known escape (plain text, another escape or bad hex) is kept a
        	// character at a time.
        	if(remWord.equals(before)){
        	    // Copying one character guarantees progress, so the loop ends even on text it
        	    // cannot decode.
        	    str.append(remWord.charAt(0));
        	    remWord=remWord.substring(1,remWord.length());
        	}
        	
        	ii=remWord.indexOf("\\");
        }

        remWord=leadingText+str+remWord;
        
        //trim trailing space
        remWord=Strip.stripSpaces(remWord);
        if(remWord.equals(" "))
        	remWord="";
        
    	/**
    	 * strip off leading quote and anything from the next quote
    	 */
    	if(remWord.startsWith("\"")){
    		// The leading quote is dropped and the text is cut at the next quote, so "abc" def
    		// gives abc. With no further quote, or one straight after the first, everything after
    		// the opening quote is kept.
    		remWord=remWord.substring(1, remWord.length());
        	ii=remWord.indexOf("\"");
        	if(ii>0)
        		remWord=remWord.substring(0,ii);
    	}
    	
        return remWord;
    }

    /**
     * escape non-ascii and control characters (except newline)
     * in unicode escape form
     */
    final public static String insertUnicodeEscapes(String string)
    {
    	StringBuffer unicodeStr=new StringBuffer();
    	
    	StringBuffer str=new StringBuffer(string);
        String nextValue;

        char ch, space=' ';
            
        for(int ii=0;ii<str.length();ii++){
            ch=str.charAt(ii);
            
    	    // Keeps 0x20 to 0x7F and newline; tab, carriage return and non-ASCII characters become
    	    // escapes. For example, 0xE9 gives hex e9, padded to 00e9, with letters in lowercase.
    	    if(!(((ch<0x80)&(ch>0x1f))|(ch=='\n'))){
    	
                nextValue=Integer.toHexString(ch);
                
                while(nextValue.length()<4)
                    nextValue="0"+nextValue;

                nextValue="\\u"+nextValue;
                
                unicodeStr.append(nextValue);
            }else
                unicodeStr.append(ch);    
        }

        return unicodeStr.toString();
    }
}
