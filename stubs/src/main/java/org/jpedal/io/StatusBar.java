/*
 * Stand-in for the old JPedal API (org.jpedal.io.StatusBar), written from this project's
 * callers. Not JPedal code.
 */
package org.jpedal.io;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.jpedal.utils.LogWriter;

/**
 * static status line of the program: a message label and a progress bar. Every call is safe
 * without a screen; the component is only made when initialiseStatus or getStatusObject runs.
 */
public class StatusBar {

    /**true once the program runs with its own windows (setClientDisplay)*/
    private static boolean use_client = false;

    /**debug level: messages are also logged when it is above 0*/
    private static int debug_level = 0;

    /**the status component (null until made)*/
    private static JPanel status_panel = null;

    /**message shown*/
    private static JLabel status_message = null;

    /**progress shown*/
    private static JProgressBar progress_bar = null;

    /**last message and progress (kept so a component made later starts with them)*/
    private static String current_message = "";

    /**last progress in percent*/
    private static int current_progress = 0;

    /**
     * the program shows its own windows
     */
    public static void setClientDisplay() {
        use_client = true;
    }

    /**
     * make the status component, its title shown as the first message
     */
    public static synchronized void initialiseStatus(String title, int debugLevel) {

        debug_level = debugLevel;
        current_message = title == null ? "" : title;
        current_progress = 0;
        createStatus();
        showValues();
    }

    /**
     * the status component (message on the left, progress bar on the right)
     */
    public static synchronized Component getStatusObject() {
        createStatus();
        return status_panel;
    }

    /**
     * new message with the progress back at 0
     */
    public static synchronized void resetStatus(String message) {
        current_message = message == null ? "" : message;
        current_progress = 0;
        logMessage(current_message);
        showValues();
    }

    /**
     * show a message. level is its weight as the callers use it (0/1 progress detail,
     * 3 commands, 4 prompts to the user); every message is shown, and logged when debugging
     */
    public static synchronized void updateStatus(String message, int level) {
        current_message = message == null ? "" : message;
        if (current_message.length() > 0)
            logMessage(current_message + " (" + level + ')');
        showValues();
    }

    /**
     * show progress in percent (clamped to 0..100)
     */
    public static synchronized void setProgress(int percent) {
        if (percent < 0)
            percent = 0;
        if (percent > 100)
            percent = 100;
        current_progress = percent;
        showValues();
    }

    /**
     * make the component once
     */
    private static void createStatus() {

        if (status_panel == null) {
            status_panel = new JPanel(new BorderLayout());
            status_message = new JLabel(" ");
            status_message.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
            progress_bar = new JProgressBar(0, 100);
            progress_bar.setStringPainted(true);
            progress_bar.setPreferredSize(new Dimension(150, 18));
            status_panel.add(status_message, BorderLayout.CENTER);
            status_panel.add(progress_bar, BorderLayout.EAST);
            status_panel.setBorder(BorderFactory.createEtchedBorder());
        }
    }

    /**
     * copy message and progress into the component on the event thread
     */
    private static void showValues() {

        if (status_panel == null)
            return;

        final String message = current_message.length() == 0 ? " " : current_message;
        final int progress = current_progress;
        final JLabel label = status_message;
        final JProgressBar bar = progress_bar;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                label.setText(message);
                bar.setValue(progress);
            }
        });
    }

    /**
     * log a message when debugging
     */
    private static void logMessage(String message) {
        if (debug_level > 0 || LogWriter.debug)
            LogWriter.writeLog("Status: " + message);
    }
}
