/*
 * Stand-in for the old JPedal API (org.jpedal.gui.ShowGUIMessage), written from this project's
 * callers. Not JPedal code.
 */
package org.jpedal.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

/**
 * static messages to the user: a dialog over the parent frame when the program shows windows,
 * otherwise (or when there is no screen) a line on standard error
 */
public class ShowGUIMessage {

    /**frame the dialogs sit over*/
    private static JFrame parent_frame = null;

    /**true once the program runs with its own windows*/
    private static boolean use_client = false;

    /**
     * the program shows its own windows
     */
    public static void setClientDisplay() {
        use_client = true;
    }

    /**
     * frame new messages are shown over
     */
    public static void setParentFrame(JFrame frame) {
        parent_frame = frame;
    }

    /**
     * show a message with a title
     */
    public static void showGUIMessage(String message, String title) {

        if (canShowDialog()) {
            JOptionPane.showMessageDialog(parent_frame, message, title, JOptionPane.INFORMATION_MESSAGE);
        } else {
            System.err.println(title + ": " + message);
        }
    }

    /**
     * show a message with extra detail (such as a text pane of messages) below it
     */
    public static void showGUIMessage(String message, Component details, String title) {

        if (canShowDialog()) {
            final JPanel display = new JPanel(new BorderLayout());
            display.add(new JLabel(message == null ? "" : message), BorderLayout.NORTH);
            if (details != null) {
                final JScrollPane scroll = new JScrollPane(details);
                scroll.setPreferredSize(new Dimension(400, 150));
                display.add(scroll, BorderLayout.CENTER);
            }
            JOptionPane.showMessageDialog(parent_frame, display, title, JOptionPane.INFORMATION_MESSAGE);
        } else {
            String text = "";
            if (details instanceof JTextComponent)
                text = " " + ((JTextComponent) details).getText();
            System.err.println(title + ": " + message + text);
        }
    }

    /**
     * a dialog can be shown: windows in use (client display or a parent frame) and a screen
     */
    private static boolean canShowDialog() {
        return (use_client || parent_frame != null) && !GraphicsEnvironment.isHeadless();
    }
}
