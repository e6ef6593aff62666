package com.fenrevia.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.StringTokenizer;

import org.jpedal.utils.LogWriter;

public class DoctorContent {

    /**
     * Rebuilds each tag from "<", its text and ">". Tags starting "<~" or "<HR" are dropped,
     * "<~END>" becomes a newline, and all other text passes through.
     */
    final public static String formatForDisplay(String content){

        LogWriter.writeMethod("{formatForDisplay}", 0);

        StringBuffer displayValue=new StringBuffer();
        
        String lastToken="";

        //WORK ON tags
        StringTokenizer displayContent = new StringTokenizer(content,"<>",true);
        while(displayContent.hasMoreTokens()) {

            String token=displayContent.nextToken();

            if(token.equals("<")&displayContent.hasMoreTokens()){

                // A tag arrives as three tokens. A "<" with only one token after it, as in a
                // comparison at the end, passes through as text.
                token=token+displayContent.nextToken();
                if(displayContent.hasMoreTokens())
                    token=token+displayContent.nextToken();

                if(token.equals("<~START>"))
                    //do nothing
                    ;
                else if(token.equals("<~END>")){
                    displayValue.append('\n');

                }else if(token.startsWith("<HR")||token.startsWith("<~"))
                    ; //ignore
                else if(token.equals("</FONT>")){
                    // The closing tag goes before a trailing newline: "abc\n" becomes
                    // "abc</FONT>\n". In an empty buffer it goes at the start.
                    int insertPos=displayValue.length()-1;
                    if(insertPos==-1 || displayValue.charAt(insertPos)!='\n') //insert before a trailing newline
                        insertPos++;

                    displayValue.insert(insertPos,token);

                }else
                    displayValue.append(token);
            }else{
                displayValue.append(token);
            }

        }

        return (displayValue.toString());

    }

    /**
     * Masks each eligible token with a 40% chance (random above 0.6). Every character becomes '*'
     * except commas, quotes, apostrophes, spaces and newlines.
     */
    final public static String doctorText(String str){

		StringBuffer replacement=new StringBuffer();

		boolean inTag=false;

        String token;
        StringTokenizer tokens=new StringTokenizer(str,"\" <>.!",true);
        while(tokens.hasMoreTokens()){

            token=tokens.nextToken();
            double rand=Math.random();
            // inTag is set before the mask check and cleared after it, so both brackets and
            // everything between them stay unmasked.
            if(token.equals("<"))
                inTag=true;

            //dont mask short tokens, tags or spaces
            if(token.length()<2|inTag==true|token.equals("&nbsp;"))
                rand=0.0;

            if(rand>0.6){ //create random by setting to non zero

                StringBuffer tokenBuffer=new StringBuffer();
                for(int i=0;i<token.length();i++){

                    char c=token.charAt(i);

                    if((c==',')|(c=='\n')|(c=='"')|(c==' ')|(c=='\''))
                        tokenBuffer.append(c);
                    else
                        tokenBuffer.append("*");
                }

                token=tokenBuffer.toString();
            }

            if(token.equals(">"))
                inTag=false;

            replacement=replacement.append(token);
        }

        return replacement.toString();
    }

   /**
    * Returns a copy of img with "DEMO" filled in red over it, stretched across the width, with its
    * baseline at mid-height. An image of TYPE_CUSTOM makes the BufferedImage constructor throw.
    */
   final public static BufferedImage doctorImage(BufferedImage img) {

           //Create a graphics context for the buffered image
           BufferedImage a_bufImg = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
           Graphics2D g2d = a_bufImg.createGraphics ();

           //Draw the image in the buffered image's graphics
           g2d.drawImage(img, null, 0, 0);

           //Set the width and the height according to the buffered Image
           int a_width = a_bufImg.getWidth ();
           // Example: a 200x100 image and a 40x10 outline give an x scale of 200/40=5 and a y
           // scale of 100/(2*10)=5.
           int a_height = a_bufImg.getHeight ();

           //String to be added to the image
           String a_str = "DEMO";

           //Create a FontRenderContext
           FontRenderContext frc = new FontRenderContext (null, true, true);

           // This size only fixes the glyph proportions, because the transform below rescales the
           // outline to the image.
           int fontSize=12;

           //Create a Font for the above string
           Font a_font = new Font ("Lucida", Font.BOLD, fontSize);

           //Get the GlyphVector for the above string
           GlyphVector a_gv = a_font.createGlyphVector (frc, a_str);

           //Get the outline of the above glyphVector
           Shape a_shape = a_gv.getOutline ();

           //Create the transformation
           AffineTransform a_at =  new  AffineTransform ();

           //Translate by height/2
           a_at.translate (0,a_height/2);

           //Scale in x direction so that it is right across
           a_at.scale (a_width/a_shape.getBounds ().getWidth (),
           //Scale in y direction so that it occupies half the screen
                   a_height/(2.0*a_shape.getBounds ().getHeight ()));

           //Create a transformed shape for the font by the above transformation
           Shape a_newShape = a_at.createTransformedShape (a_shape);

           //Set the graphics color to red color
           g2d.setColor (Color.red);

           //Draw the text onto the copied image
           g2d.fill (a_newShape);

           //Return the new BufferedImg
           return a_bufImg.getSubimage (0, 0, a_width, a_height);
    }
}
