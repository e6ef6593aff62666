/*
 * Lets the user pick a file from a web server's listing through a Swing tree dialog. getHttpFile
 * fetches the listing for a URL, and getValue builds a tree with createNodes, which calls
 * getHttpData again for each entry flagged as a directory. getValue then returns the chosen leaf
 * as a slash-joined URL. A failed connection or pressing Cancel ends the whole program, and the
 * applet lifecycle methods do nothing.
 */
package com.fenrevia.utils.gui;

import com.fenrevia.storypad.utils.sleep;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import org.jpedal.utils.LogWriter;

public class HttpFiler extends JApplet {

    /**
     * Holds the last result from getHttpFile, which is null when no leaf was picked.
     */
    private String user_file = null;

    private boolean playWithLineStyle = false;

    private String lineStyle = "Angled";

    public void start() {
    }

    public void init() {
    }

    public void run() {
    }

    public void destroy() {
    }

    public final String getHttpFile(String http) {

        // Items alternate name then flag string, as getHttpData builds them.
        Vector httpItems = getHttpData(http);

        user_file = getValue(http, httpItems);

        return user_file;
    }

    /**
     * open dialog to get user values to be returned
     */
    private String getValue(final String http, Vector data) {

        String dirName = null;

        //create sub nodes if needed
        DefaultMutableTreeNode top = new DefaultMutableTreeNode(http);
        createNodes(http, top, data);

        //create tree
        JTree tree = new JTree(top);

        JPanel panel = new JPanel();

        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
            }
        });

        if (playWithLineStyle) {
            // Set the line style of the tree
            tree.putClientProperty("JTree.lineStyle", lineStyle);
        }

        //allow scrolling
        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setPreferredSize(new Dimension(500, 300));
        // Add the scroll pane to this panel.
        panel.add(scrollPane, BorderLayout.CENTER);

        Object[] options = {"Open", "Cancel"};

        // n is 1 for Cancel, 0 for Open and -1 when the dialog is closed.
        int n = JOptionPane.showOptionDialog(null, panel, "Http Filer", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, "Ok");

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        String selected_path = "";
        // Nothing selected (or the dialog closed) gives an empty path and so null.
        String currentSelection = (tree.getSelectionPath() == null) ? "" : tree.getSelectionPath().toString();

        StringTokenizer ptr = new StringTokenizer(currentSelection, ",[]");
        while (ptr.hasMoreTokens()) {
            if ((selected_path.length() > 1) && (!selected_path.endsWith("/")))
                selected_path = selected_path + "/";

            selected_path = selected_path + ptr.nextToken().trim();
        }

        // Cancel exits before the selection is used; a closed dialog still returns the selection
        // if it is a leaf.
        if (n == 1)
            System.exit(1);
        else if ((node != null) && (node.isLeaf()))
            dirName = selected_path;

        return dirName;
    }

    private void createNodes(String start, DefaultMutableTreeNode top, Vector items) {
        DefaultMutableTreeNode category = null;

        int items_count = items.size();

        // Steps by two through the name and flag pairs, so items must have even size.
        for (int ii = 0; ii < items_count; ii = ii + 2) {
            category = null;
            String token = (String) items.elementAt(ii);
            String isDir = (String) items.elementAt(ii + 1);
            category = new DefaultMutableTreeNode(token);

            // The flag is "false" for tags that mention directory, so only those entries are
            // fetched and expanded recursively, each through a new HTTP request.
            if (isDir.indexOf("false") != -1)
                createNodes(start + "/" + token, category, getHttpData(start + "/" + token));

            top.add(category);
        }
    }

    private Vector getHttpData(String httpString) {
        BufferedReader httpConnection;

        Vector data = new Vector();
        String lastline = "";

        URL newURL;

        URLConnection urlConn;

        StringBuffer content = new StringBuffer();

        try {
            newURL = new URL(httpString);
            urlConn = newURL.openConnection();

            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.setAllowUserInteraction(false);

            httpConnection = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
        } catch (Exception e) {
            httpConnection = null;
            LogWriter.writeLog("Exception " + e + " getting http connection for menu");
            LogWriter.writeLog("Check valid http address");
            LogWriter.writeLog("Program terminating");
            snooze(3);
            // The program exits here, so the read loop below never sees a null reader.
            System.exit(1);
        }

        // Lines are joined with no separator, so tags split across lines are still found, but text
        // on adjacent lines runs together.
        while (true) {
            try {
                lastline = httpConnection.readLine();
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " reading from http connection " + httpString);
                //safety catch so a user can read the error message
                snooze(3);
                // The listing ends at the failure.
                lastline = null;

            }

            if (lastline != null)
                content.append(lastline);
            else
                break;
        }

        try {
            httpConnection.close();
        } catch (Exception e) {
            LogWriter.writeLog("Error " + e + " closing http connection");
        }

        lastline = content.toString();
        String file = "dir";
        String previous_line = "";
        boolean isDir = true;
        String name = "";

        int target = 1;
        int end = 0, start = 0, endImage = 0, startImage = 0;

        while (true) {
            // Each pass searches from the end of the previous image tag, so every "<img" in the
            // page is visited once.
            startImage = lastline.toLowerCase().indexOf("<img", endImage);

            if (startImage == -1)
                break;
            else {
                endImage = lastline.indexOf(">", startImage) + 1;

                // The stored flag is true for tags without "directory" and false for those with
                // it.
                if (lastline.substring(startImage, endImage).toLowerCase().indexOf("directory") == -1)
                    isDir = true;
                else
                    isDir = false;

                //extract name and add
                start = lastline.indexOf("\"", endImage) + 1;
                // The name is the text between the first pair of double quotes after the image
                // tag, lowercased before it is stored.
                end = lastline.indexOf("\"", start);

                name = lastline.substring(start, end).toLowerCase();
                data.addElement(name);
                data.addElement(isDir + "");
            }

        }

        return data;
    }

    private void snooze(int secs) {
        new sleep(secs);
    }
}
