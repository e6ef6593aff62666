/*
 * Tests start-up. Setup fills the temp directory with 31 empty PNG files, then starts the client
 * as main() would with options "wdv", giving "Yes" as a dialog answer. Two tests then check the
 * visible window, the log file, the created folders and the temp purge that this start triggered.
 * The other two tests start child JVMs through ClientHarness.runChild, passing the config folder,
 * the input path, "fenrevia" and an options string. Element 0 of runChild's result holds the exit
 * code and element 1 holds the output, which is checked for the expected message.
 */
package com.fenrevia.storypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * start: the client started as main() does with options "wdv" (log on screen) over a temp dir
 * holding 31 files, and the options and configuration errors that end the program, each in a child JVM
 */
public class ClientStartTest {

    /**
     * The config folder made by setup, reused as the first argument of the child runs.
     */
    private static File config;

    @BeforeClass
    public static void startClient() throws Exception {
        config = ClientHarness.makeConfig();
        File temp = new File(ClientHarness.dir, "temp");
        temp.mkdirs();
        // The 31 files give the count that the purge warning reports.
        for (int i = 0; i < 31; i++)
            new File(temp, "left" + i + ".png").createNewFile();
        // The "Yes" answer lets the purge run, and fullTempDirOfferedForPurgeAtStart then expects
        // an empty temp directory.
        ClientHarness.start(new File(ClientHarness.dir, "input").getPath(), "wdv", new String[]{"Yes"});
    }

    @Test
    public void startShowsWindowMenuToolbarsAndLog() throws Exception {
        assertEquals("Storypad ( version  3.1.0b14 )", ClientStandard.main_frame.getTitle());
        assertTrue(ClientStandard.main_frame.isShowing());

        JMenuBar menu = (JMenuBar) ClientHarness.find(ClientStandard.main_frame.getContentPane(), JMenuBar.class);
        StringBuffer menus = new StringBuffer();
        for (int i = 0; i < menu.getMenuCount(); i++)
            menus.append(menu.getMenu(i).getText()).append(' ');
        // Exactly four menus, each followed by a space from the loop.
        assertEquals("File Edit Format Help ", menus.toString()); //Admin_ menus hidden
        assertNotNull(ClientHarness.menuItem("open"));
        assertNotNull(ClientHarness.menuItem("submitAll"));
        assertNull(ClientHarness.menuItem("save_configuration"));

        // Component 1 of the upper panel is the icon bar, and its first button is expected to be
        // the open button.
        JToolBar icons = (JToolBar) ClientStandard.upper.getComponent(1);
        assertTrue(ClientHarness.find(icons, JButton.class) != null);
        assertEquals("Open a file", ((JButton) ClientHarness.find(icons, JButton.class)).getToolTipText());
        // The upper panel holds exactly three components.
        assertEquals(3, ClientStandard.upper.getComponentCount()); //menu, icon bar, filter bar

        // The first JScrollPane in the content pane is taken as the log and must carry a titled
        // border reading "Log".
        Component log = ClientHarness.find(ClientStandard.main_frame.getContentPane(), JScrollPane.class);
        assertEquals("Log", ((TitledBorder) ((JComponent) log).getBorder()).getTitle());
        // The log file records the version and the option string "wdv" used at start.
        String text = new String(Files.readAllBytes(new File(ClientHarness.dir, "storypad.log").toPath()), "UTF-8");
        assertTrue(text, text.indexOf("version 3.1.0b14 options wdv") != -1);
        assertTrue(text, text.indexOf("Licence level 1 DEMO") != -1);
        assertTrue(new File(ClientHarness.dir, "output").isDirectory() && new File(ClientHarness.dir, "temp").isDirectory());
    }

    @Test
    public void fullTempDirOfferedForPurgeAtStart() throws Exception {
        // The purge warning must be the first dialog recorded since start.
        String dialog = (String) ClientHarness.dialogs.get(0);
        assertTrue(dialog, dialog.startsWith("Files in Storypad temp directory warning: There are 31 files in the temp directory."));
        // The warning was answered "Yes", so all 31 files are gone.
        assertEquals(0, new File(ClientHarness.dir, "temp").list().length);
    }

    @Test
    public void optionsIAndHPrintAndExit() throws Exception {
        String[] version = ClientHarness.runChild(new String[]{config.getPath(), ClientHarness.dir + "/input", "fenrevia", "wi"});
        // Option i must exit with code 1; the output is the assertion message if it fails.
        assertEquals(version[1], "1", version[0]);
        assertTrue(version[1], version[1].indexOf("Version - 3.1.0b14") != -1);

        String[] help = ClientHarness.runChild(new String[]{config.getPath(), ClientHarness.dir + "/input", "fenrevia", "wh"});
        // Option h must exit with code 0 and print the option list.
        assertEquals(help[1], "0", help[0]);
        assertTrue(help[1], help[1].indexOf("Storypad Options") != -1);
        assertTrue(help[1], help[1].indexOf("i - display version and quit") != -1);
    }

    @Test
    public void missingConfigurationOrPathEndsWithMessage() throws Exception {
        File empty = new File(ClientHarness.dir, "empty");
        empty.mkdirs();
        // An empty config folder has no configuration.xml, so the run must exit with code 1. Its
        // output must also show the exit message as a dialog.
        String[] missing = ClientHarness.runChild(new String[]{empty.getPath(), ClientHarness.dir + "/input", "fenrevia", "wd"});
        assertEquals(missing[1], "1", missing[0]);
        assertTrue(missing[1], missing[1].indexOf("Unable to read configuration.xml in " + empty.getPath()) != -1);
        assertTrue(missing[1], missing[1].indexOf("dialog Program exit message: Unable to read configuration.xml") != -1);

        FileOutputStream paths = new FileOutputStream(new File(empty, "configuration.xml"));
        // A configuration with a fenrevia section holding only an input_dir path, so reading the
        // file succeeds but the user message path is absent.
        paths.write("<configuration><fenrevia><path input_dir=\"in\"/></fenrevia></configuration>".getBytes("UTF-8"));
        paths.close();
        String[] path = ClientHarness.runChild(new String[]{empty.getPath(), ClientHarness.dir + "/input", "fenrevia", "wd"});
        assertEquals(path[1], "1", path[0]);
        // The second run must also exit with code 1 and name the missing fenrevia_user_message
        // path.
        assertTrue(path[1], path[1].indexOf("dialog Program exit message: Path fenrevia_user_message does not exist in file configuration.xml") != -1);
    }
}
