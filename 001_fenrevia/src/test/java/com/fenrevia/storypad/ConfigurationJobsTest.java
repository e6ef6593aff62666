/*
 * Runs the client's configuration jobs from its menu and checks the results both in memory and in
 * the files under config/. The jobs are every configuration dialog, rule, setting, token and
 * client-parameter edits, save, profile and reload, showtokens and maptokens, and help. setUp
 * starts the one shared client only while ClientHarness.client is still null. open switches to
 * admin mode after each file so that the Admin entries exist. A dialog job runs on two threads:
 * configDialog issues the menu command with scripted replies on the test thread, while a helper
 * thread waits for the dialog and plays a Steps object against it, routing Swing work through edt.
 * Results are read back with JDOM from the saved XML, from colors.bin and from the client's
 * current data.
 */
package com.fenrevia.storypad;

import com.fenrevia.storypad.gui.CommandList;
import com.fenrevia.storypad.gui.PopulatedTable;
import com.fenrevia.storypad.objects.ConfigurationData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.help.JHelp;
import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import junit.framework.TestCase;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * configuration jobs of the client run from its menu under Xvfb (ClientHarness): the configuration
 * dialogs, save / profile / reload, showtokens / maptokens and help. One
 * client serves the class; after its first file it is put in admin mode, which shows the Admin_
 * entries these use.
 */
public class ConfigurationJobsTest extends TestCase {

    /** stories of the text file: headline, byline, body */
    private static final String[][] STORIES = {{"Storm hits", "Ann", "Rain &amp; wind<br>closed roads."},
            {"Markets rise", "Bob", "Shares rose."}};

    /**
     * TestCase has no class-level setup, so the null check lets the first test start the client
     * and later tests reuse it.
     */
    protected void setUp() throws Exception {
        if (ClientHarness.client == null) {
            ClientHarness.makeConfig();
            ClientHarness.start(new File(ClientHarness.dir, "input").getPath(), "");
        }
    }

    /** every configuration entry of menu.cfg opens its section in a ConfigDialog; Cancel leaves section and file alone */
    public void testEveryConfigurationEntry() throws Exception {
        // open writes the text file and switches to admin mode; txt.xml is kept as text to prove
        // at the end that no Cancel wrote it.
        open(text("entries.txt"));
        String file = read(new File(config(), "txt.xml"));
        List entries = new ArrayList();
        java.io.BufferedReader menu = new java.io.BufferedReader(new java.io.FileReader(new File(config(), "menu.cfg")));
        String line;
        // Each Admin_Configuration= or Admin_Processing= line yields the text after '=' up to the
        // first space; for example, "Admin_Processing=pdf more" gives "pdf".
        while ((line = menu.readLine()) != null) {
            if (line.startsWith("Admin_Configuration=") || line.startsWith("Admin_Processing="))
                entries.add(line.substring(line.indexOf('=') + 1, line.indexOf(' ') == -1 ? line.length() : line.indexOf(' ')).trim());
        }
        menu.close();
        // The menu must offer more than 30 such entries.
        assertTrue(entries.size() > 30);

        CommandList commands = new CommandList();
        for (int i = 0; i < entries.size(); i++) {
            final String entry = (String) entries.get(i);
            // Entries of "-" carry no command and are skipped.
            if (entry.equals("-"))
                continue;
            // Each entry must be known to CommandList; element 0 of its array is the dialog title
            // and element 2 is the section the dialog edits.
            Object[] command = (Object[]) commands.get(entry);
            assertNotNull("no CommandList entry " + entry, command);
            final String section = (String) command[2];
            // Tag_map rows come from the token list and every other section comes from the
            // configuration; the rows are serialized before the dialog opens so they can be
            // compared afterwards.
            final List rows = section.equals("Tag_map") ? ClientHarness.client.current_tokens.getTokenList()
                    : ClientHarness.client.current_configuration.getSection(section);
            final String before = xml(rows);
            // A one-element array lets the anonymous Steps add up the row counts of all data
            // tables, read on the event thread.
            final int[] shown = new int[1];
            configDialog(entry, (String) command[0], new Steps() {
                void run(final JDialog dialog) throws Exception {
                    edt(new Runnable() {
                        public void run() {
                            List tables = tables(dialog);
                            for (int t = 0; t < tables.size(); t++)
                                shown[0] += ((JTable) tables.get(t)).getRowCount();
                        }
                    });
                    click(dialog, "Cancel");
                }
            });
            // For a default user section with rows, the dialog must show exactly one table row per
            // section row; any other section must show at least one row, such as the placeholder
            // row of an empty section.
            if (ConfigurationData.isDefaultUserSection(section) && rows.size() > 0)
                assertEquals(entry, rows.size(), shown[0]);
            assertTrue(entry, shown[0] > 0);
            // Cancel must leave the in-memory rows as they were, compared as serialized XML.
            assertEquals(entry, before, xml(rows));
        }
        // After every entry has been cancelled, txt.xml on disk is unchanged byte for byte.
        assertEquals(file, read(new File(config(), "txt.xml")));
    }

    /** Aliases rows added, edited, removed and cancelled in the dialog; OK saves txt.xml, a reparse applies them */
    public void testRuleSectionDialog() throws Exception {
        open(text("aliases.txt"));

        configDialog("aliases", "Rules for alias substitution", new Steps() {
            void run(JDialog dialog) throws Exception {
                select(dialog, "2", 1); //a placeholder row of the empty section: nothing to remove
                click(dialog, "Remove");
                // Add creates the row with ID 0, whose columns 1 to 3 become Source_Field,
                // Source_Value and Maps_to in the saved file.
                click(dialog, "Add");
                setCell(dialog, "0", 1, "BYLINE");
                setCell(dialog, "0", 2, "Ann");
                setCell(dialog, "0", 3, "Ann Smith (staff)");
                click(dialog, "OK");
            }
        });
        Element rule = (Element) savedRows("txt.xml", "Aliases").get(0);
        assertEquals("BYLINE", rule.getAttributeValue("Source_Field"));
        assertEquals("Ann", rule.getAttributeValue("Source_Value"));
        assertEquals("Ann Smith (staff)", rule.getAttributeValue("Maps_to"));
        // OK saves the rule, yet the loaded data keeps the old byline until a reparse; after it,
        // only the story whose byline is Ann changes.
        assertEquals("Ann", byline(0));
        reparse();
        assertEquals("Ann Smith (staff)", byline(0));
        assertEquals("Bob", byline(1));

        configDialog("aliases", "Rules for alias substitution", new Steps() {
            void run(JDialog dialog) throws Exception {
                select(dialog, "0", 0); //filter on the ID column keeps that row
                click(dialog, "Filter");
                // The filtered row is still found by its ID 0, and its replacement value is
                // edited.
                setCell(dialog, "0", 3, "A. Smith");
                click(dialog, "OK");
            }
        });
        assertEquals("A. Smith", ((Element) savedRows("txt.xml", "Aliases").get(0)).getAttributeValue("Maps_to"));
        reparse();
        assertEquals("A. Smith", byline(0));

        String saved = read(new File(config(), "txt.xml"));
        configDialog("aliases", "Rules for alias substitution", new Steps() {
            void run(JDialog dialog) throws Exception {
                // An edit dropped by Cancel leaves both txt.xml and the in-memory rule unchanged.
                setCell(dialog, "0", 3, "Nobody");
                click(dialog, "Cancel");
            }
        });
        assertEquals(saved, read(new File(config(), "txt.xml")));
        assertEquals("A. Smith", ((Element) ClientHarness.client.current_configuration.getSection("Aliases").get(0))
                .getAttributeValue("Maps_to"));

        configDialog("aliases", "Rules for alias substitution", new Steps() {
            void run(JDialog dialog) throws Exception {
                // Removing the only rule and pressing OK saves an empty Aliases section, and after
                // a reparse the byline is back to Ann.
                select(dialog, "0", 1);
                click(dialog, "Remove");
                click(dialog, "OK");
            }
        });
        assertEquals(0, savedRows("txt.xml", "Aliases").size());
        reparse();
        assertEquals("Ann", byline(0));
    }

    /** Pdf setting process_images edited to false: saved in pdf.xml, the image story gone after reparse; Cancel keeps it */
    public void testSettingsSectionDialog() throws Exception {
        // The PDF gives at least one image story while process_images is on.
        File pdf = ClientHarness.makePdf(new File(ClientHarness.dir, "input/settings.pdf"));
        open(pdf);
        assertTrue("image story after open", imageStories() > 0);

        configDialog("pdf", "Pdf specific settings", new Steps() {
            void run(JDialog dialog) throws Exception {
                // setSetting finds process_images in column 1 and writes Boolean.FALSE into column
                // 2; OK saves it as the text false in pdf.xml.
                setSetting(dialog, "process_images", Boolean.FALSE);
                click(dialog, "OK");
            }
        });
        assertEquals("false", savedSetting("pdf.xml", "Pdf", "process_images"));
        reparse();
        // After the reparse no listed story has TYPE IMAGE, while the other stories remain.
        assertEquals(0, imageStories());
        assertTrue(ClientHarness.client.available_stories.getStorySize() > 0);

        configDialog("pdf", "Pdf specific settings", new Steps() {
            void run(JDialog dialog) throws Exception {
                // Setting the value to true and then cancelling leaves both pdf.xml and the
                // in-memory value at false.
                setSetting(dialog, "process_images", Boolean.TRUE);
                click(dialog, "Cancel");
            }
        });
        assertEquals("false", savedSetting("pdf.xml", "Pdf", "process_images"));
        assertFalse(ClientHarness.client.current_configuration.getBooleanValue("process_images"));
    }

    /** Tag_map row added: written to the token file (old rows kept as they were), mapped after reparse */
    public void testTagMapDialog() throws Exception {
        open(text("tokens.txt"));
        // Number of rows before Add; the new row is addressed by an ID equal to this count.
        final int rows = ClientHarness.client.current_tokens.getTokenList().size();

        configDialog("tokens", "Token Mapping Menu", new Steps() {
            void run(JDialog dialog) throws Exception {
                click(dialog, "Add");
                setCell(dialog, "" + rows, 1, "Storm");
                setCell(dialog, "" + rows, 3, "Gale");
                click(dialog, "OK");
            }
        });
        // tokens.xml keeps its rows directly under the root, so section is null; the new rule
        // comes last, after the old rows.
        List saved = savedRows("tokens.xml", null);
        assertEquals(rows + 1, saved.size());
        Element added = (Element) saved.get(rows);
        assertEquals("Storm", added.getAttributeValue("Token"));
        assertEquals("Gale", added.getAttributeValue("Mapping"));
        assertEquals(" ", ((Element) saved.get(3)).getAttributeValue("Mapping")); //&nbsp; maps to a space
        // The headline keeps Storm until a reparse applies the new mapping to Gale.
        assertEquals("Storm hits", headline(0));
        reparse();
        assertEquals("Gale hits", headline(0));
    }

    /** client_parameters: a setting, a colour and the look and feel changed and kept by OK; Cancel puts the colour back */
    public void testClientParametersDialog() throws Exception {
        open(text("params.txt"));
        // The target colour and the current look and feel name are fixed before the dialog so the
        // changes can be checked afterwards.
        final Color chosen = new Color(12, 34, 56);
        final String feel = UIManager.getLookAndFeel().getName();

        // After "Use field", the extra reply "Reset" answers a dialog that one of the steps opens
        // from the parameters dialog.
        configDialog("client_parameters", "client_parameters", new Steps() {
            void run(JDialog dialog) throws Exception {
                setSetting(dialog, "forbidden_chars", "#");
                chooseColour(dialog, "client_background", chosen);
                clickFeel(dialog);
                click(dialog, "OK");
            }
        }, new String[]{"Reset"});
        // OK applies all three changes: forbidden_chars in the system settings, the
        // client_background colour and a different look and feel.
        assertEquals("#", ClientHarness.client.current_configuration.getSystemValue("forbidden_chars"));
        assertEquals(chosen, ClientData.getClientColor("client_background"));
        assertFalse(feel.equals(UIManager.getLookAndFeel().getName()));
        // colors.bin holds a Vector; element 0 maps colour names to colours, and element 1 is a
        // string index into the installed look and feels.
        Vector values = savedClientData();
        assertEquals(chosen, ((HashMap) values.elementAt(0)).get("client_background"));
        assertEquals(UIManager.getLookAndFeel().getName(),
                UIManager.getInstalledLookAndFeels()[Integer.parseInt((String) values.elementAt(1))].getName());

        configDialog("client_parameters", "client_parameters", new Steps() {
            void run(JDialog dialog) throws Exception {
                // Choosing orange and then Cancel leaves the earlier colour both in memory and in
                // colors.bin.
                chooseColour(dialog, "client_background", Color.orange);
                click(dialog, "Cancel");
            }
        }, new String[]{"Reset"});
        assertEquals(chosen, ClientData.getClientColor("client_background"));
        assertEquals(chosen, ((HashMap) savedClientData().elementAt(0)).get("client_background"));
    }

    /** save_configuration backs up and rewrites txt.xml, save_profile writes profiles/, reload_configuration reads the files again, a text file opened then reads profiles/txt.xml */
    public void testSaveProfileReload() throws Exception {
        open(text("save.txt"));
        File file = new File(config(), "txt.xml");
        String before = read(file);
        assertNull(ClientHarness.command("showtokens", new String[]{"No"})); //keep_tags true in memory only
        assertTrue(ClientHarness.client.current_configuration.getBooleanValue("keep_tags"));

        // The save uses the next backup slot and wraps to 0 once current_backup reaches
        // max_backup; with a max of 3, a current value of 3 gives backup 0 and a current value of
        // 1 gives 2.
        int backup = ClientHarness.client.current_configuration.getIntValue("current_backup");
        backup = backup >= ClientHarness.client.current_configuration.getIntValue("max_backup") ? 0 : backup + 1;
        assertNull(ClientHarness.command("save_configuration", new String[0]));
        // The backup holds txt.xml as it was before the save, the rewritten file has keep_tags
        // true and the new current_backup, and options_unsaved is cleared.
        assertEquals(before, read(new File(config(), "backup/txt.xml.backup" + backup)));
        assertEquals("true", savedSetting("txt.xml", "Editing", "keep_tags"));
        assertEquals("" + backup, savedSetting("txt.xml", "General", "current_backup"));
        assertFalse(ClientStandard.options_unsaved);

        // The profile path is given without .xml, and the file written is profiles/txt.xml.
        assertNull(ClientHarness.command("save_profile", new String[]{new File(config(), "profiles/txt").getPath()}));
        assertEquals("true", savedSetting("profiles/txt.xml", "Editing", "keep_tags"));
        // The existing profile file gets known contents first, so a cancelled save can be shown to
        // leave it untouched.
        File other = new File(config(), "profiles/other.xml");
        write(other, "kept");
        assertNull(ClientHarness.command("save_profile", new String[]{"cancel:" + other.getPath()})); //highlighted, then Cancel
        assertEquals("kept", read(other));

        // Both files are changed on disk behind the client: keep_tags goes back to false in
        // txt.xml, and a Markets rule is appended at the end of Tag_map in tokens.xml.
        ClientHarness.setting(file, "keep_tags", "false");
        File tokens = new File(config(), "tokens.xml");
        String map = read(tokens);
        write(tokens, map.substring(0, map.indexOf("</Tag_map>"))
                + "<Rule Token=\"Markets\" Filter=\"\" Mapping=\"Stocks\" Comment=\"\"/></Tag_map>");
        // Reloading reads both files again, so memory shows keep_tags false and Markets as the
        // last token rule.
        assertNull(ClientHarness.command("reload_configuration", new String[0]));
        assertFalse(ClientHarness.client.current_configuration.getBooleanValue("keep_tags"));
        List rows = ClientHarness.client.current_tokens.getTokenList();
        assertEquals("Markets", ((Element) rows.get(rows.size() - 1)).getAttributeValue("Token"));

        // Opening another text file reads profiles/txt.xml, whose keep_tags true keeps the body's
        // tokens raw; the profile is deleted once the open has read it.
        open(text("profile.txt"));
        new File(config(), "profiles/txt.xml").delete();
        assertEquals("Rain &amp; wind<br>closed roads.", body(0));
    }

    /** showtokens and maptokens flip keep_tags and offer a reparse, after which the tokens show raw or mapped */
    public void testShowAndMapTokens() throws Exception {
        open(text("show.txt"));
        // With keep_tags false, the &amp; and <br> tokens of STORIES come out as & and a space.
        assertEquals("Rain & wind closed roads.", body(0));

        // Marks the index of the first dialog showtokens records; "Yes" accepts the reparse it
        // offers, so the body shows its tokens raw at once.
        int shown = ClientHarness.dialogs.size();
        assertNull(ClientHarness.command("showtokens", new String[]{"Yes"}));
        assertEquals("Reparse now: Do you wish to reprocess the data now?", ClientHarness.dialogs.get(shown));
        assertTrue(ClientHarness.client.current_configuration.getBooleanValue("keep_tags"));
        assertEquals("Rain &amp; wind<br>closed roads.", body(0));

        // maptokens with "Yes" turns keep_tags off and reparses, so the tokens are mapped again.
        assertNull(ClientHarness.command("maptokens", new String[]{"Yes"}));
        assertFalse(ClientHarness.client.current_configuration.getBooleanValue("keep_tags"));
        assertEquals("Rain & wind closed roads.", body(0));
    }

    /** help opens a JavaHelp window on the shipped page */
    public void testHelp() throws Exception {
        assertNull(ClientHarness.command("help", new String[0]));
        JHelp help = null;
        // Polls every 200 ms for up to 20 seconds until a showing JFrame holds a JHelp whose
        // content viewer has a current URL.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Frame[] frames = Frame.getFrames();
            // The help == null test ends the frame scan at the first JHelp found.
            for (int i = 0; i < frames.length && help == null; i++) {
                if (frames[i].isShowing() && frames[i] instanceof JFrame)
                    help = (JHelp) ClientHarness.find(((JFrame) frames[i]).getContentPane(), JHelp.class);
            }
            if (help != null && help.getContentViewer().getCurrentURL() != null)
                break;
            Thread.sleep(200);
        }
        // The help set title and the page shown at start are checked.
        assertNotNull("no help window", help);
        assertEquals("Storypad online help", help.getModel().getHelpSet().getTitle());
        assertTrue(help.getContentViewer().getCurrentURL().toString().endsWith("com/res/javahelp/html/index.htm"));
    }

    // ---------------------------------------------------------------- helpers

    /** what a user does in an open ConfigDialog (run from a background thread) */
    private abstract static class Steps {
        /**
         * Runs on the helper thread, not the event thread, so Swing access inside must go through
         * edt, click and the other helpers.
         */
        abstract void run(JDialog dialog) throws Exception;
    }

    private static void configDialog(String command, String title, Steps steps) throws Exception {
        // Only "Use field" is passed as a reply.
        configDialog(command, title, steps, new String[0]);
    }

    /**
     * choose the menu entry command; the ConfigDialog it opens (title) is driven by steps from a
     * background thread once the harness has clicked its harmless "Use field" button; more answers
     * go to dialogs opened from it
     */
    private static void configDialog(String command, final String title, final Steps steps, String[] more) throws Exception {
        // Dialogs recorded from here on belong to this command, and waitForDialog scans only
        // those.
        final int before = ClientHarness.dialogs.size();
        // The helper thread stores its failure here, and the test thread rethrows it after join.
        final Throwable[] failed = new Throwable[1];
        Thread user = new Thread("config dialog user") {
            public void run() {
                JDialog dialog = null;
                try {
                    dialog = waitForDialog(title, before);
                    steps.run(dialog);
                } catch (Throwable t) {
                    failed[0] = t;
                    // On failure the open dialog is hidden on the event thread, so the command
                    // issued below is not left with the dialog still showing.
                    if (dialog != null) {
                        final JDialog open = dialog;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                open.setVisible(false);
                            }
                        });
                    }
                }
            }
        };
        user.start();
        // The command's replies start with "Use field", followed by the extra replies in order.
        String[] replies = new String[more.length + 1];
        replies[0] = "Use field";
        System.arraycopy(more, 0, replies, 1, more.length);
        Throwable thrown = ClientHarness.command(command, replies);
        // The helper gets at most 30 seconds after the command returns.
        user.join(30000);
        if (failed[0] != null)
            throw (AssertionError) new AssertionError("in dialog " + title + ": " + failed[0]).initCause(failed[0]);
        // A failure in the steps is reported before anything the command itself raised.
        assertNull(thrown);
    }

    /** dialog with this title once the harness has answered it (after dialog number before) */
    private static JDialog waitForDialog(String title, int before) throws Exception {
        // Polls every 50 ms for up to 30 seconds. A recorded "title: ..." entry at or after index
        // before shows that the harness has reached the dialog, and the showing JDialog with
        // exactly that title is then taken, newest window first.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // The recorded list is read under its own lock.
            synchronized (ClientHarness.dialogs) {
                for (int i = before; i < ClientHarness.dialogs.size(); i++) {
                    if (((String) ClientHarness.dialogs.get(i)).startsWith(title + ":")) {
                        Window[] windows = Window.getWindows();
                        for (int w = windows.length - 1; w >= 0; w--) {
                            if (windows[w] instanceof JDialog && windows[w].isShowing()
                                    && title.equals(((JDialog) windows[w]).getTitle()))
                                return (JDialog) windows[w];
                        }
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("dialog " + title + " not shown; dialogs " + ClientHarness.dialogs);
    }

    /** run on the event thread and wait */
    private static void edt(Runnable action) throws Exception {
        try {
            SwingUtilities.invokeAndWait(action);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Errors such as AssertionError are rethrown unchanged; any other cause is cast to
            // Exception and rethrown.
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw (Exception) e.getCause();
        }
    }

    /** click the button with this text in the dialog */
    private static void click(final JDialog dialog, final String text) throws Exception {
        edt(new Runnable() {
            public void run() {
                AbstractButton button = button(dialog.getContentPane(), text);
                if (button == null)
                    throw new AssertionError("no button " + text + " in " + dialog.getTitle());
                // doClick fires the button's action as a user press would.
                button.doClick();
            }
        });
    }

    /** data tables of the dialog's PopulatedTable (the first table there holds the titles) */
    private static List tables(JDialog dialog) {
        PopulatedTable table = (PopulatedTable) ClientHarness.find(dialog.getContentPane(), PopulatedTable.class);
        Component[] parts = ((Container) table.getViewport().getView()).getComponents();
        List tables = new ArrayList();
        // Starting at index 1 skips the title table, and only JTable parts are kept.
        for (int i = 1; i < parts.length; i++)
            if (parts[i] instanceof JTable)
                tables.add(parts[i]);
        return tables;
    }

    /** table and row whose column holds text (trimmed), or null */
    private static Object[] row(JDialog dialog, int column, String text) {
        List tables = tables(dialog);
        for (int t = 0; t < tables.size(); t++) {
            JTable table = (JTable) tables.get(t);
            // Cells are compared as trimmed strings, so a numeric ID matches text such as "0" and
            // a null cell reads "null"; the result holds the table and the boxed row index, and no
            // match fails the test.
            for (int r = 0; r < table.getRowCount(); r++)
                if (text.equals(("" + table.getValueAt(r, column)).trim()))
                    return new Object[]{table, new Integer(r)};
        }
        throw new AssertionError("no row with " + text + " in column " + column);
    }

    /** type value into column of the row with this ID */
    private static void setCell(final JDialog dialog, final String id, final int column, final Object value) throws Exception {
        edt(new Runnable() {
            public void run() {
                // Column 0 holds the row ID.
                Object[] found = row(dialog, 0, id);
                ((JTable) found[0]).setValueAt(value, ((Integer) found[1]).intValue(), column);
            }
        });
    }

    /** set the value of a setting (column 2 of the row naming it) */
    private static void setSetting(final JDialog dialog, final String name, final Object value) throws Exception {
        edt(new Runnable() {
            public void run() {
                // Settings tables name each setting in column 1 and hold its value in column 2.
                Object[] found = row(dialog, 1, name);
                ((JTable) found[0]).setValueAt(value, ((Integer) found[1]).intValue(), 2);
            }
        });
    }

    /** select the cell in column of the row with this ID */
    private static void select(final JDialog dialog, final String id, final int column) throws Exception {
        edt(new Runnable() {
            public void run() {
                // changeSelection with both flags false selects just that cell, as a plain click
                // would.
                Object[] found = row(dialog, 0, id);
                ((JTable) found[0]).changeSelection(((Integer) found[1]).intValue(), column, false, false);
            }
        });
    }

    /** click the colour of name in the colour table and choose colour in the chooser it opens */
    private static void chooseColour(final JDialog dialog, final String name, final Color colour) throws Exception {
        final int before = ClientHarness.dialogs.size();
        // invokeLater lets this thread go on to wait for the chooser, which is titled with the
        // colour name, while the click is handled on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JTable colours = colourTable(dialog.getContentPane(), name);
                int row = 0;
                // Walks down column 0 to the row holding name.
                while (!name.equals(colours.getValueAt(row, 0)))
                    row++;
                colours.changeSelection(row, 1, false, false);
                // The click lands 2 pixels inside the colour cell in column 1, with a click count
                // of 1.
                java.awt.Rectangle cell = colours.getCellRect(row, 1, true);
                colours.dispatchEvent(new MouseEvent(colours, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        cell.x + 2, cell.y + 2, 1, false));
            }
        });
        final JDialog chooser = waitForDialog(name, before);
        edt(new Runnable() {
            public void run() {
                ((JColorChooser) ClientHarness.find(chooser.getContentPane(), JColorChooser.class)).setColor(colour);
                button(chooser.getContentPane(), "OK").doClick();
            }
        });
    }

    /** click the look and feel button of the client colours */
    private static void clickFeel(final JDialog dialog) throws Exception {
        edt(new Runnable() {
            public void run() {
                // The button's text carries the current look and feel name. A MOUSE_CLICKED event
                // is dispatched because doClick fires action listeners only, not mouse listeners.
                AbstractButton feel = button(dialog.getContentPane(), "Look and Feel : " + UIManager.getLookAndFeel().getName());
                feel.dispatchEvent(new MouseEvent(feel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false));
            }
        });
    }

    /** table of colour names holding name */
    private static JTable colourTable(Container container, String name) {
        Component[] parts = container.getComponents();
        for (int i = 0; i < parts.length; i++) {
            // Depth first: a two-column JTable with name in column 0 is returned; otherwise the
            // children of that and every other container are searched in order.
            if (parts[i] instanceof JTable && ((JTable) parts[i]).getColumnCount() == 2) {
                JTable table = (JTable) parts[i];
                for (int r = 0; r < table.getRowCount(); r++)
                    if (name.equals(table.getValueAt(r, 0)))
                        return table;
            }
            if (parts[i] instanceof Container) {
                JTable found = colourTable((Container) parts[i], name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** button whose text is text, or null */
    private static AbstractButton button(Container container, String text) {
        Component[] parts = container.getComponents();
        for (int i = 0; i < parts.length; i++) {
            // Depth first; returns the first button in component order whose text matches exactly.
            if (parts[i] instanceof AbstractButton && text.equals(((AbstractButton) parts[i]).getText()))
                return (AbstractButton) parts[i];
            if (parts[i] instanceof Container) {
                AbstractButton found = button((Container) parts[i], text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** File > open the file, confirming the loss of unsaved configuration changes */
    private static void open(File file) throws Exception {
        // The replies depend on options_unsaved; when it is set, a "Yes" to the loss warning comes
        // before the path.
        String[] replies = ClientStandard.options_unsaved ? new String[]{"Yes", file.getPath()} : new String[]{file.getPath()};
        assertNull(ClientHarness.command("open", replies));
        if (ClientHarness.menuItem("admin") != null) //admin mode once a file is open
            assertNull(ClientHarness.command("admin", new String[0]));
    }

    private static void reparse() throws Exception {
        assertNull(ClientHarness.command("reparse", new String[0]));
    }

    /** text file of STORIES in the input folder */
    private static File text(String name) throws Exception {
        // makeText writes STORIES into the input folder under this name and returns the file.
        return ClientHarness.makeText(new File(ClientHarness.dir, "input/" + name), STORIES);
    }

    private static File config() {
        return new File(ClientHarness.dir, "config");
    }

    private static String headline(int story) {
        return ClientHarness.client.current_data.getField("HEADLINE", story);
    }

    private static String byline(int story) {
        return ClientHarness.client.current_data.getField("BYLINE", story);
    }

    private static String body(int story) {
        return ClientHarness.client.current_data.getField("BODY", story);
    }

    /** stories of the list whose TYPE is IMAGE */
    private static int imageStories() {
        List names = ClientHarness.stories(0);
        int images = 0;
        for (int i = 0; i < names.size(); i++) {
            // Each listed name is mapped to its data ID with returnID before TYPE is read.
            int id = ClientHarness.client.current_data.returnID((String) names.get(i));
            if (ClientHarness.client.current_data.getField("TYPE", id).equals("IMAGE"))
                images++;
        }
        return images;
    }

    /** rows of a section of a saved config file (the root's rows if section is null) */
    private static List savedRows(String file, String section) throws Exception {
        Element root = new SAXBuilder().build(new File(config(), file)).getRootElement();
        return section == null ? root.getChildren() : root.getChild(section).getChildren();
    }

    /** value of a setting in a saved config file */
    private static String savedSetting(String file, String section, String key) throws Exception {
        // The first row of the section that carries key gives the value, or null if none does.
        List rows = savedRows(file, section);
        for (int i = 0; i < rows.size(); i++) {
            String value = ((Element) rows.get(i)).getAttributeValue(key);
            if (value != null)
                return value;
        }
        return null;
    }

    /** rows written out as xml */
    private static String xml(List rows) {
        // XMLOutputter turns the element list into one string, so two snapshots can be compared
        // with equals.
        return new org.jdom.output.XMLOutputter().outputString(rows);
    }

    /** colours, look and feel and shortcuts saved by ClientData */
    private static Vector savedClientData() throws Exception {
        // colors.bin is a Java-serialized Vector that is read back whole.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(config(), "colors.bin")));
        Vector values = (Vector) in.readObject();
        in.close();
        return values;
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8 text for exact before-and-after comparisons.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void write(File file, String text) throws Exception {
        // Replaces the file's contents with text encoded as UTF-8.
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
