package com.fenrevia.storypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * exit: System.exit is trapped (a SecurityManager, which Java 17 still allows) so the exits the
 * client asks for can be seen in this JVM
 */
public class ClientExitTest {

    @BeforeClass
    public static void startClient() throws Exception {
        ClientHarness.makeConfig();
        ClientHarness.start(new File(ClientHarness.dir, "input").getPath(), "wd");
        ClientHarness.trapExit();
    }

    @AfterClass
    public static void release() {
        System.setSecurityManager(null);
    }

    @Test
    public void exitConfirmsAndAsksToSaveUnsavedConfiguration() throws Exception {
        File text = ClientHarness.makeText(new File(ClientHarness.dir, "input/exit.txt"),
                new String[][]{{"Storm hits coast", "By Ann Smith", "Rain fell all night."}});
        ClientHarness.open(text);

        //confirm, answered No: still running
        assertNull(ClientHarness.command("exit", new String[]{"No"}));
        assertEquals(-1, ClientHarness.exitStatus);
        assertEquals("Confirm: Are you sure?", last());

        //configuration changed in memory: the loss is confirmed first
        assertNull(ClientHarness.command("showtokens", new String[]{"No"}));
        assertNull(ClientHarness.command("exit", new String[]{"No"}));
        assertEquals(-1, ClientHarness.exitStatus);
        assertEquals("Confirm: Config changes will be lost - Are you sure?", last());

        //closing the window asks to save; Yes saves (with a backup) and exits
        Throwable closed = ClientHarness.onEDT(new Runnable() {
            public void run() {
                ClientStandard.main_frame.dispatchEvent(new WindowEvent(ClientStandard.main_frame, WindowEvent.WINDOW_CLOSING));
            }
        }, new String[]{"Yes", "OK"});
        assertTrue("" + closed, closed instanceof SecurityException);
        assertEquals(1, ClientHarness.exitStatus);
        assertEquals("Program exit message: Exiting client and saving configuration", last());
        String saved = new String(Files.readAllBytes(new File(ClientHarness.dir, "config/default.xml").toPath()), "UTF-8");
        assertTrue(saved, saved.indexOf("keep_tags=\"true\"") != -1);
        assertTrue(new File(ClientHarness.dir, "config/backup/default.xml.backup1").isFile());

        //saved now: exit confirmed with Yes ends the program
        ClientHarness.exitStatus = -1;
        Throwable exited = ClientHarness.command("exit", new String[]{"Yes", "OK"});
        assertTrue("" + exited, exited instanceof SecurityException);
        assertEquals(1, ClientHarness.exitStatus);
        assertEquals("Program exit message: User requested program exit", last());
    }

    private static String last() {
        return (String) ClientHarness.dialogs.get(ClientHarness.dialogs.size() - 1);
    }
}
