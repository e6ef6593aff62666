/*
 * Stand-in for the old JPedal API (org.jpedal.gui.PdfToolTips), written from this project's
 * callers. Not JPedal code.
 */
package org.jpedal.gui;

import java.util.ArrayList;
import java.util.List;

import org.jpedal.utils.LogWriter;

/**
 * tooltips registered for regions of a page by the grouping code (master objects and text
 * objects found)
 */
public class PdfToolTips {

    /**regions registered: each entry is String[]{plot, shape, text, type}*/
    private final List tips = new ArrayList();

    /**
     * debug report of the master rule found for an object (rule -1 = none)
     */
    public void master_message(int rule, String name) {
        if (rule > -1)
            LogWriter.writeLog("Master object " + name + " matches rule " + rule);
        else
            LogWriter.writeLog("Object " + name + " is not a master object");
    }

    /**
     * debug report of the text rule found for an object (rule -1 = none)
     */
    public void text_message(int rule, String name) {
        if (rule > -1)
            LogWriter.writeLog("Text object " + name + " matches rule " + rule);
        else
            LogWriter.writeLog("Object " + name + " matches no text rule");
    }

    /**
     * register a tooltip for a master object. shape is "page x1 ytop x2 ybottom"
     */
    public void addMasterToolTip(String plot, String shape, String text) {
        tips.add(new String[]{plot, shape, text, "master"});
    }

    /**
     * register a tooltip for a text object. shape is "page x1 ytop x2 ybottom"
     */
    public void addTextToolTip(String plot, String shape, String text) {
        tips.add(new String[]{plot, shape, text, "text"});
    }
}
