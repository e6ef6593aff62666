/*
 * Drives one running Storypad client through story jobs on a two-page PDF: opening, viewing,
 * deleting, reparsing, the admin and user menus, toolbars, the information dialogs and
 * demo-licence output. The client is started once for the class. Every test makes and opens its
 * own PDF copy through openPdf, then acts through ClientHarness commands and clicks. Each test
 * then checks the story list, the panes, the dialogs the harness records, the frame title and
 * files on disk. The tests share that client, so state such as unsaved configuration changes
 * carries from one test to the next, and openPdf answers the confirmation this brings.
 */
package com.fenrevia.storypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * client jobs on a PDF: one client started as main() does, each
 * test opening its own copy of the 2-page PDF through File > open
 */
public class ClientStoryTest {

    /**
     * The configuration is made before the client starts, and the client comes up on the input
     * folder under ClientHarness.dir.
     */
    @BeforeClass
    public static void startClient() throws Exception {
        ClientHarness.makeConfig();
        ClientHarness.start(new File(ClientHarness.dir, "input").getPath(), "wd");
    }

    /** make and open input/name (confirming first that unsaved configuration changes may be lost) */
    private static File openPdf(String name) throws Exception {
        // makePdf writes the PDF under the given name and returns its File; each test uses a
        // different name, so no test opens another's copy.
        File pdf = ClientHarness.makePdf(new File(ClientHarness.dir, "input/" + name));
        // With unsaved configuration changes the open asks for confirmation first, so the replies
        // are "Yes" then the path; a null result from command means the command raised nothing.
        if (ClientStandard.options_unsaved)
            assertNull(ClientHarness.command("open", new String[]{"Yes", pdf.getPath()}));
        else
            ClientHarness.open(pdf);
        return pdf;
    }

    /** index of the story in the available list whose BODY shows text (click each until found) */
    private static int showStoryWith(String text) throws Exception {
        // Clicks each story in list order and returns the first index whose joined pane text
        // contains text; the matching story stays selected, so callers can read its panes
        // afterwards, and no match fails the test.
        List names = ClientHarness.stories(0);
        for (int i = 0; i < names.size(); i++) {
            ClientHarness.click(0, i);
            if (ClientHarness.panes().toString().indexOf(text) != -1)
                return i;
        }
        throw new AssertionError("no story shows " + text);
    }

    @Test
    public void openPdfListsItsStories() throws Exception {
        File pdf = openPdf("open.pdf");

        List stories = ClientHarness.stories(0);
        // The two-page PDF yields five stories, among them the image story image_2_1; the story
        // list's parent carries a titled border that repeats the count.
        assertEquals(stories.toString(), 5, stories.size());
        assertTrue(stories.toString(), stories.contains("page1_story1") && stories.contains("page2_story4"));
        assertTrue(stories.toString(), stories.contains("image_2_1"));
        String border = ((TitledBorder) ((JComponent) ClientHarness.client.available_stories.getParent()).getBorder()).getTitle();
        assertEquals("Stories: 5", border);
        // The frame title names the opened PDF's path and ends with the configuration file in use,
        // pdf.xml.
        String title = ClientStandard.main_frame.getTitle();
        assertTrue(title, title.startsWith("Storypad DEMO ( 3.1.0b14 )"));
        assertTrue(title, title.indexOf(pdf.getPath()) != -1 && title.endsWith("pdf.xml"));
    }

    @Test
    public void cancelledOpenKeepsCurrentFile() throws Exception {
        openPdf("kept.pdf");
        String title = ClientStandard.main_frame.getTitle();

        // A null reply leaves the file chooser with nothing chosen and "OK" answers the message
        // that follows; the open is dropped, so title, story count and file stay as they were.
        assertNull(ClientHarness.command("open", new String[]{null, "OK"}));

        assertEquals("Message: Nothing selected", ClientHarness.dialogs.get(ClientHarness.dialogs.size() - 1));
        assertEquals(title, ClientStandard.main_frame.getTitle());
        assertEquals(5, ClientHarness.stories(0).size());
        assertTrue(new File(ClientHarness.dir, "input/kept.pdf").isFile());
    }

    @Test
    public void viewStoryFillsPanesAndShowsImage() throws Exception {
        openPdf("view.pdf");

        // The storm story shows a HEADLINE pane and both BODY paragraphs but no IMAGE pane.
        showStoryWith("Storm Hits The Coast As Rivers Rise");
        String panes = ClientHarness.panes().toString();
        assertTrue(panes, panes.indexOf("HEADLINE=") != -1); //Always_Show
        assertTrue(panes, panes.indexOf("Heavy rain fell") != -1 && panes.indexOf("Rescue teams worked") != -1);
        assertTrue(panes, panes.indexOf("IMAGE=") == -1);

        // Selecting the image story adds an IMAGE pane describing a 120 by 80 image.
        ClientHarness.click(0, ClientHarness.stories(0).indexOf("image_2_1"));
        assertTrue(ClientHarness.panes().toString(), ClientHarness.panes().contains("IMAGE=[image 120x80]"));

        //clicking a pane title shows that pane alone, a second click all again
        final JLabel title = (JLabel) findLabel("IMAGE");
        // A single MOUSE_CLICKED at (2,2) on the pane's title label, dispatched on the event
        // thread by onEDT with no dialog replies.
        Runnable click = new Runnable() {
            public void run() {
                title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false));
            }
        };
        ClientHarness.onEDT(click, new String[0]);
        // The first click narrows the panes to IMAGE alone; the second brings the others back.
        assertEquals(1, ClientHarness.panes().size());
        ClientHarness.onEDT(click, new String[0]);
        assertTrue(ClientHarness.panes().size() > 1);
    }

    @Test
    public void deleteRemovesStoryAndSelectsNext() throws Exception {
        openPdf("delete.pdf");
        List before = ClientHarness.stories(0);
        // Selects the second story, so the deleted one has neighbours on both sides.
        ClientHarness.click(0, 1);

        assertNull(ClientHarness.command("delete", new String[0]));

        List after = ClientHarness.stories(0);
        assertEquals(before.size() - 1, after.size());
        assertFalse(after.contains(before.get(1)));
        // After the delete the selection moves to the story that followed the deleted one, here
        // before.get(2), and its panes show the page 2 header.
        assertEquals(before.get(2), ClientHarness.client.available_stories.getSelectedStory());
        assertTrue(ClientHarness.panes().toString().indexOf("DAILY PLANET") != -1); //page 2 header shown
        // returnID gives -1 once the name is gone from the data.
        assertEquals(-1, ClientHarness.client.current_data.returnID((String) before.get(1))); //gone from the data too

        //after the image story goes too, a story added (as a jump story moved in is) takes the next free slot
        ClientHarness.click(0, after.indexOf("image_2_1"));
        assertNull(ClientHarness.command("delete", new String[0]));
        ClientHarness.client.current_data.createStory("moved", new Element("story"));
        assertEquals("moved", ClientHarness.client.current_data.getField("STORYNAME", ClientHarness.client.current_data.returnID("moved")));
    }

    @Test
    public void reparseUsesConfigurationInMemory() throws Exception {
        openPdf("reparse.pdf");
        showStoryWith("worst storm");
        // Before any change the token map turns the quote tokens around worst storm into plain
        // quotes.
        assertTrue(ClientHarness.panes().toString().indexOf("'worst storm'") != -1); //token map applied

        //keep_tags set in memory only; the reparse button is highlighted until reparse runs
        assertNull(ClientHarness.command("showtokens", new String[]{"No"}));
        JButton reparse = toolbarButton("Reprocess the data using the configuration in memory");
        assertEquals(ClientData.getClientColor("highlight_reparse_icon"), reparse.getBackground());

        // Reparse keeps the same five stories and puts the button back to the client background
        // colour.
        assertNull(ClientHarness.command("reparse", new String[0]));

        assertEquals(5, ClientHarness.stories(0).size());
        reparse = toolbarButton("Reprocess the data using the configuration in memory");
        assertEquals(ClientData.getClientColor("client_background"), reparse.getBackground());
        showStoryWith("worst storm");
        // With keep_tags now set, the quotes show as raw escape sequences instead of mapped
        // quotes.
        assertTrue(ClientHarness.panes().toString(), ClientHarness.panes().toString().indexOf("\\u2018worst storm\\u2019") != -1);
        // pdf.xml on disk still holds false, so the showtokens change was never saved.
        assertEquals("false", setting("pdf.xml", "keep_tags")); //file unchanged
    }

    @Test
    public void adminShowsAdminEntriesAndUserHidesThem() throws Exception {
        openPdf("admin.pdf");
        // menuItem returns null for entries absent from the current menu; before admin mode
        // neither save_configuration nor general is there.
        assertNull(ClientHarness.menuItem("save_configuration"));
        assertNull(ClientHarness.menuItem("general"));

        // Admin mode adds the admin entries and drops its own admin item; user mode reverses both.
        assertNull(ClientHarness.command("admin", new String[0]));
        assertNotNull(ClientHarness.menuItem("save_configuration"));
        assertNotNull(ClientHarness.menuItem("general"));
        assertNotNull(ClientHarness.menuItem("incremental"));
        assertNull(ClientHarness.menuItem("admin"));

        assertNull(ClientHarness.command("user", new String[0]));
        assertNull(ClientHarness.menuItem("save_configuration"));
        assertNull(ClientHarness.menuItem("general"));
        assertNotNull(ClientHarness.menuItem("admin"));
    }

    @Test
    public void hideAndShowToolbars() throws Exception {
        openPdf("toolbars.pdf");

        // Hiding leaves no JToolBar visible in the upper panel and takes the hide entry out of the
        // menu; showing brings back both toolbars and the entry.
        assertNull(ClientHarness.command("hide_toolbars", new String[0]));
        assertEquals(0, visibleToolbars());
        assertNull(ClientHarness.menuItem("hide_toolbars"));

        assertNull(ClientHarness.command("show_toolbars", new String[0]));
        assertEquals(2, visibleToolbars());
        assertNotNull(ClientHarness.menuItem("hide_toolbars"));
    }

    @Test
    public void fileInformationShowsFileName() throws Exception {
        openPdf("fileinfo.pdf");
        // The count taken before the command is the index of the first dialog the command records.
        int shown = ClientHarness.dialogs.size();

        assertNull(ClientHarness.command("file_information", new String[]{"OK"}));

        String dialog = (String) ClientHarness.dialogs.get(shown);
        // The file information dialog names the opened file and has no licence line, unlike the
        // info dialog checked below.
        assertTrue(dialog, dialog.startsWith("File Information: Current file : fileinfo.pdf"));
        assertTrue(dialog, dialog.indexOf("Licensed to") == -1);
    }

    @Test
    public void infoShowsDemoLicence() throws Exception {
        // No file is opened here; info is answered with OK and reports the unlicensed DEMO version
        // and serial number.
        int shown = ClientHarness.dialogs.size();

        assertNull(ClientHarness.command("info", new String[]{"OK"}));

        String dialog = (String) ClientHarness.dialogs.get(shown);
        assertTrue(dialog, dialog.startsWith("Storypad: StoryPad 3.1.0b14"));
        assertTrue(dialog, dialog.indexOf("Licensed to: Unlicensed") != -1);
        assertTrue(dialog, dialog.indexOf("Version:   DEMO") != -1 && dialog.indexOf("Serial number: DEMO") != -1);
    }

    @Test
    public void demoLicenceDoctorsWrittenStories() throws Exception {
        openPdf("licence.pdf");
        showStoryWith("Heavy rain fell");
        // The story selected by showStoryWith names the output file of the first submit.
        String story = (String) ClientHarness.client.available_stories.getSelectedStory();
        // Each submit writes the selected story to the output folder; the second one writes the
        // image story together with its PNG.
        assertNull(ClientHarness.command("submit", new String[0]));
        ClientHarness.click(0, ClientHarness.stories(0).indexOf("image_2_1"));
        assertNull(ClientHarness.command("submit", new String[0]));

        File out = new File(ClientHarness.dir, "output");
        Element text = new SAXBuilder().build(new File(out, "licence_" + story + ".xml")).getRootElement();
        // The DEMO licence shows up as a licence attribute on the root and as asterisks in BODY,
        // while PAGE still reads 1.
        assertEquals("DEMO", text.getAttributeValue("licence"));
        String body = field(text, "BODY");
        assertTrue(body, body.indexOf('*') != -1);
        assertEquals("1", field(text, "PAGE"));

        Document image = new SAXBuilder().build(new File(out, "licence_image_2_1.xml"));
        assertEquals("DEMO", image.getRootElement().getAttributeValue("licence"));
        BufferedImage png = ImageIO.read(new File(out, "licence_image_2_1_image_2_1.png"));
        assertEquals(120, png.getWidth());
        // Counts pixels exactly equal to pure red; more than 100 of them in the 120-pixel-wide PNG
        // count as the DEMO stamp.
        int red = 0;
        for (int x = 0; x < png.getWidth(); x++)
            for (int y = 0; y < png.getHeight(); y++)
                if (new Color(png.getRGB(x, y)).equals(Color.red))
                    red++;
        assertTrue("DEMO stamp pixels " + red, red > 100);
    }

    private static String field(Element story, String name) {
        // Returns the text of the first field child whose name attribute matches; a missing field
        // fails the test instead of returning null.
        List fields = story.getChildren("field");
        for (int i = 0; i < fields.size(); i++)
            if (name.equals(((Element) fields.get(i)).getAttributeValue("name")))
                return ((Element) fields.get(i)).getText();
        throw new AssertionError("no field " + name);
    }

    private static String setting(String file, String key) throws Exception {
        // Reads the saved file from config/ on disk, not the client's memory, and walks every
        // descendant element in document order; the first one carrying key gives the value, or
        // null if none does.
        Element root = new SAXBuilder().build(new File(ClientHarness.dir, "config/" + file)).getRootElement();
        java.util.Iterator rows = root.getDescendants(new org.jdom.filter.ElementFilter());
        while (rows.hasNext()) {
            Element row = (Element) rows.next();
            if (row.getAttributeValue(key) != null)
                return row.getAttributeValue(key);
        }
        return null;
    }

    private static Component findLabel(String text) {
        // Searches two levels down: each child of text_data is a pane container, and its direct
        // children include the pane's title JLabel.
        Component[] panes = ClientHarness.client.text_data.getComponents();
        for (int i = 0; i < panes.length; i++) {
            Component[] parts = ((java.awt.Container) panes[i]).getComponents();
            for (int j = 0; j < parts.length; j++)
                if (parts[j] instanceof JLabel && text.equals(((JLabel) parts[j]).getText()))
                    return parts[j];
        }
        throw new AssertionError("no pane " + text);
    }

    private static JButton toolbarButton(String tooltip) {
        // Only JToolBar children of the upper panel are searched, matching the tooltip exactly.
        Component[] bars = ClientStandard.upper.getComponents();
        for (int i = 0; i < bars.length; i++) {
            if (!(bars[i] instanceof JToolBar))
                continue;
            Component[] buttons = ((JToolBar) bars[i]).getComponents();
            for (int j = 0; j < buttons.length; j++)
                if (buttons[j] instanceof JButton && tooltip.equals(((JButton) buttons[j]).getToolTipText()))
                    return (JButton) buttons[j];
        }
        throw new AssertionError("no toolbar button " + tooltip);
    }

    private static int visibleToolbars() {
        // Counts the visible JToolBar children of the upper panel; other components there are
        // ignored.
        int visible = 0;
        Component[] bars = ClientStandard.upper.getComponents();
        for (int i = 0; i < bars.length; i++)
            if (bars[i] instanceof JToolBar && bars[i].isVisible())
                visible++;
        return visible;
    }
}
