/*
 * Limits a Swing file chooser to directories and to files whose names end with one of the given
 * extensions, compared case-insensitively.
 */
package com.fenrevia.storypad.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileFilterer extends FileFilter{
    
    String[] extensions;
    String description;
    int items=0;

    public FileFilterer(String[] extensionList, String description){
        items=extensionList.length;
        
        extensions=new String[items];
        
        for(int i=0; i<items; i++){
            // Lower-cased once here so that accept can compare them against the lower-cased file
            // name; for example, ".TXT" matches "Notes.txt".
            extensions[i]=extensionList[i].toLowerCase();
        }
        this.description=description;
    }
    
    public final String getDescription(){
        return description;
    }

    public final boolean accept(File file){
    	
    	boolean accepted = false;
    	
        // Directories are always accepted so the user can still browse into folders.
        if (!file.isDirectory()){
            String fileName = file.getName().toLowerCase();
            
            for (int i = 0; i < items; i++){
            	
                // This is a plain suffix test, so an extension given without a dot, such as "txt",
                // also matches "notetxt".
                if (fileName.endsWith(extensions[i])){
                	accepted = true;
                }
            }
        }else
        	accepted = true;
        
        return accepted;
    }
}
