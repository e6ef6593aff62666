/*
 * Stand-in for the old JPedal API (org.jpedal.utils.LogWriter), written from this project's
 * callers. Not JPedal code.
 */
package org.jpedal.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * static log of the program. Lines go to the file log_name; until a log file is named they are
 * held in memory and written out when setupLogFile runs, so writeLog works at any time.
 */
public class LogWriter {

    /**path of the log file (set by the caller before setupLogFile)*/
    public static String log_name = null;

    /**true when the debug level is above 0; callers guard extra tracing with it*/
    public static boolean debug = false;

    /**debug level set in setupLogFile: writeMethod traces calls whose level is below it*/
    private static int debug_level = 0;

    /**copy each line to standard output*/
    private static boolean echo_to_screen = false;

    /**lines written before any log file was named*/
    private static final List pending_lines = new ArrayList();

    /**most lines held in memory before a log file is named*/
    private static final int MAX_PENDING = 5000;

    /**lines of the on-screen view of the log (created by showLog); a list model takes no
     * document lock, so lines can be added while another thread lays out the frame*/
    private static DefaultListModel log_display = null;

    /**
     * append a line to the log
     */
    public static synchronized void writeLog(String message) {

        final String line = "" + message;

        if (echo_to_screen)
            System.out.println(line);

        if (log_name == null || log_name.length() == 0) {
            if (pending_lines.size() < MAX_PENDING)
                pending_lines.add(line);
        } else {
            if (!pending_lines.isEmpty())
                writeLines(pending_lines);
            final List lines = new ArrayList(1);
            lines.add(line);
            writeLines(lines);
        }

        showLine(line);
    }

    /**
     * trace a method call such as "{merge}" when level is below the debug level
     */
    public static void writeMethod(String method, int level) {
        if (level < debug_level)
            writeLog("Method " + method);
    }

    /**
     * trace a method call (callers test debug first)
     */
    public static void writeMethod(String method) {
        writeLog("Method " + method);
    }

    /**
     * true if the log can NOT be used: log_name (or home_dir when log_name is unset) cannot be
     * created or appended to. Missing parent folders are made.
     */
    public static boolean testLogFileWriteable(String home_dir, boolean use_client) {

        String name = log_name;
        if (name == null || name.length() == 0)
            name = home_dir;
        if (name == null || name.length() == 0)
            return true;

        final File log_file = new File(name);
        if (log_file.isDirectory())
            return true;

        final File parent = log_file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();

        try {
            final FileWriter test = new FileWriter(log_file, true);
            test.close();
        } catch (IOException e) {
            if (!use_client)
                System.err.println("Unable to write to log file " + name + " " + e);
            return true;
        }

        return false;
    }

    /**
     * start logging: sets echo and debug level, writes a header with the version and command line
     * values, then any lines held since startup
     */
    public static synchronized void setupLogFile(boolean echo, int debugLevel, String version, String command_line_values, boolean use_client) {

        echo_to_screen = echo;
        debug_level = debugLevel;
        debug = debugLevel > 0;

        final List lines = new ArrayList();
        lines.add("=====================================================");
        lines.add("Log started " + TimeNow.getTimeNow() + " version " + version + " options " + command_line_values
                + " debug level " + debugLevel + (use_client ? " (client)" : ""));

        //lines logged before the setup follow the header, in the file and on screen
        lines.addAll(pending_lines);
        pending_lines.clear();

        for (int i = 0; i < lines.size(); i++)
            showLine((String) lines.get(i));

        if (log_name != null && log_name.length() > 0)
            writeLines(lines);
        pending_lines.addAll(lines); //none once written
    }

    /**
     * empty the log file and the on-screen view
     */
    public static synchronized void resetLogFile() {

        pending_lines.clear();

        if (log_name != null && log_name.length() > 0) {
            try {
                final FileWriter empty = new FileWriter(log_name, false);
                empty.close();
            } catch (IOException e) {
                System.err.println("Unable to reset log file " + log_name + " " + e);
            }
        }

        if (log_display != null) {
            final DefaultListModel display = log_display;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    display.removeAllElements();
                }
            });
        }
    }

    /**
     * component showing the log (the file's lines so far, then every new line from setupLogFile on)
     */
    public static synchronized Component showLog() {

        if (log_display == null) {
            log_display = new DefaultListModel();

            //show what is already in the log
            final DefaultListModel existing = log_display;
            if (log_name != null && log_name.length() > 0 && new File(log_name).isFile()) {
                try {
                    final java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(log_name));
                    String line;
                    while ((line = reader.readLine()) != null)
                        existing.addElement(line);
                    reader.close();
                } catch (IOException e) {
                    existing.addElement("Unable to read log " + e);
                }
            }
        }

        final JScrollPane scroll = new JScrollPane(new JList(log_display));
        scroll.setBorder(BorderFactory.createTitledBorder("Log"));
        scroll.setPreferredSize(new Dimension(300, 200));
        return scroll;
    }

    /**
     * append lines to the log file; the list is emptied when they are written
     */
    private static void writeLines(List lines) {

        try {
            final PrintWriter out = new PrintWriter(new FileWriter(log_name, true));
            for (int i = 0; i < lines.size(); i++)
                out.println(lines.get(i));
            out.close();
            lines.clear();
        } catch (IOException e) {
            //keep the lines for a later try
            if (echo_to_screen)
                System.err.println("Unable to write log " + log_name + " " + e);
        }
    }

    /**
     * add a line to the on-screen view if there is one
     */
    private static void showLine(final String line) {

        if (log_display != null) {
            final DefaultListModel display = log_display;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    display.addElement(line);
                }
            });
        }
    }
}
