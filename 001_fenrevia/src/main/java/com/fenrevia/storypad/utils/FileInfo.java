package com.fenrevia.storypad.utils;

import com.fenrevia.utils.functions.IsWriteable;

import java.io.File;
import java.io.IOException;

import org.jpedal.utils.LogWriter;

/**
 * Returns various information about local files
 */
public class FileInfo{
    
    //file extensions treated as binary objects
    private static final String image_types=".jpg .jpeg .bmp .gif .tiff .pcx .ico";    
    
    /**return true if file exists and can be written (ie not a digital object)*/
    final public static boolean fileExists(String filename){

        //make sure still a file
        boolean file_exists=false;

        //never check the\? prefix - it always returns true
        if(!IsWriteable.writeable(filename))
            file_exists=true;
        else{
            // Reached only for names IsWriteable accepts; any other name is reported as existing
            // without touching the file system.
            try{
                //check on file existing
                File file=new File(filename);
                if(file.exists())
                    file_exists=true;
            }catch(Exception e){
                LogWriter.writeLog("Exception "+e.getMessage()+" checking "+filename+" exists");
            }
        }

        return file_exists;
    }

    //decide if is binary file (set true to exclude)
    final public static boolean isBinaryFile(String filename){
        
        boolean isBinary=false;
        String fMatch2="";
        int index=filename.lastIndexOf(".");

        // The suffix, dot included, is looked up as a substring of the list: "photo.JPG" gives
        // ".jpg", which is found, and ".tif" also matches inside ".tiff".
        if((index!=-1)&&(image_types.indexOf(filename.substring(index).toLowerCase())!=-1))
            isBinary=true;
            

        // A match deletes the file from disk before true is returned.
        if(isBinary){
            LogWriter.writeLog("File "+filename+" identified as local binary object and deleted");
            new File(filename).delete();
        }
        
        return isBinary;
    }

    /**
     * Drops the directories first, then the last extension: "c:\docs\report.v2.txt" gives
     * "report.v2".
     */
    final public static String extractFileNameWithoutExtension(String fullFileName){

        String filename=extractFileNameWithExtension(fullFileName);

        int index=filename.lastIndexOf(".");
        if(index!=-1)
            filename=filename.substring(0,index);

        return filename;
    }

    /**extract file suffix*/
    final public static String getFileType(String fullFileName){

        // Text after the last dot, without the dot: "a/b.tar.gz" gives "gz". No dot gives an empty
        // string, and a dot in a directory name counts too: "dir.x/file" gives "x/file".
        int index=fullFileName.lastIndexOf(".");
        String fileType="";

        if(index!=-1)
            fileType=fullFileName.substring(index+1,fullFileName.length());

        return fileType;
    }

    /**return first valid file available*/
    final public static String validateUserFile(String filePath, String reserved_folder) throws IOException{
        
        // Walks down from filePath until it reaches a file. A missing path gives an empty string,
        // and a directory with no entries is deleted before the walk restarts from filePath; one
        // that cannot be read or deleted ends the walk there.
        int j=0;

        boolean chosen=false;
        String path=filePath;
        while(chosen==false){

            if(path==null)
                break;

            File restore_file=new File(path);
            if(restore_file==null)
                break;

            // A path that does not exist becomes "", which also does not exist, so the next pass
            // ends the search and returns "".
            if(restore_file.exists()==false)
                path="";

            if((restore_file.exists())&&(!restore_file.isFile())){

                if(restore_file.list()==null)
                    break;

                //run thru backups
                int backups=restore_file.list().length;
                String[] backupFiles=restore_file.list();

                //check we have date
                if(backups>0){

                    for(j=0;j<backups;j++){

                        // Adds a separator once, so entry names can be appended to the directory
                        // path.
                        if((path.endsWith("/")==false)&(path.endsWith("\\")==false))
                            path=path+'/';

                        String tempPath=path+backupFiles[j];

                        File tempFile=null;
                        try{
                            tempFile=new File(tempPath);

                            if(tempFile.isFile()){
                                chosen=true;
                                path=tempPath;
                                // Pushing j past the entry count ends the for loop, and chosen
                                // ends the while loop.
                                j=restore_file.list().length+2;

                            }else{

                                // This entry is not a file, and list() returning null means it is
                                // not a readable directory either.
                                if(tempFile.list()==null){
                                    tempFile.delete();
                                    LogWriter.writeLog("empty directory is "+tempPath+" deleted");
                                    path=reserved_folder;
                                    // Ends the scan of this level, so the next pass starts from the
                                    // reserved folder.
                                    j=restore_file.list().length+2;
                                }else{
                                    path=tempPath;
                                    // Ends the scan of this level. Chosen stays false, so the
                                    // while loop goes on into this subdirectory.
                                    j=restore_file.list().length+2; //finish look here and take directorname
                                }
                            }

                        }catch(Exception e){
                            LogWriter.writeLog("Exception "+e+" accessing "+path);
                            System.exit(1);
                        }
                    }
                    
                }else{
                    // An empty directory is removed, then the search starts again from the
                    // original path.
                    if(!restore_file.delete())
                        break;
                    path=filePath;
                }
            }else
                chosen=true;
        }

        //return closest answer
        return path;
    }

    /**get extension, or pdf/default if option d is set*/
    final public static String getExtension(String fileName, String options){

        String type;
        // With option "d", only names ending ".pdf" (any case) give "pdf". Every other name gives
        // "default".
        if(options.indexOf("d")!=-1){
            if(!fileName.toLowerCase().endsWith(".pdf"))
            type="default";
            else
            type="pdf";
        }else
            type=FileInfo.getFileType(fileName);

        return type;
    }

    /**extract file name only*/
    final public static String extractFileNameWithExtension(String fileName){

        // Cuts up to each backslash or slash in turn, so mixed separators work: "a\b/c.txt" gives
        // "c.txt". A trailing separator gives "".
        String filename=fileName;
        //remove any path
        
        int index=filename.indexOf("\\");
        if(index==-1)
            index=filename.indexOf("/");

        while(index!=-1){
            filename=filename.substring(index+1,filename.length());

            index=filename.indexOf("\\");
            if(index==-1)
                index=filename.indexOf("/");
        }

        return filename;
    }

}
