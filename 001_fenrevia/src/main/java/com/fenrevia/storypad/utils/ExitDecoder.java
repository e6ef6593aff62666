package com.fenrevia.storypad.utils;

import com.fenrevia.utils.functions.SendEmail;

import org.jpedal.gui.ShowGUIMessage;
import org.jpedal.io.ObjectStore;
import org.jpedal.utils.LogWriter;

/**
 * Post an optional message and exit
 */
public class ExitDecoder{
    //use client display also
    private static boolean use_client=false;

    /**
     * Logs the message, tries to email it and flush stored objects, then always ends the process
     * with status 1, even if the email or flush throws.
     */
    public static void exitWithMessage(String exit_message){

        //put up display if necessary
        if(use_client)
            ShowGUIMessage.showGUIMessage(exit_message, "Program exit message");

        //alert customer
        LogWriter.writeLog("Exiting program with message");
        LogWriter.writeLog(exit_message.toString());
        try{

            SendEmail.post(null, exit_message, null , "Program exit Message ", SendEmail.ERROR_MESSAGES);

            ObjectStore.flush(); //delete stored objects
        }catch(Exception e){
            LogWriter.writeLog("Exception shutting down "+e);
        }

        System.exit(1);
    }

    /** put up display also*/
    public static void setClientDisplay(){
        use_client=true;
    }

}
