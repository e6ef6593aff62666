/*
 * Drives a running client through its menu commands, story list and panes, via ClientHarness, to
 * check opening, field editing, merging, filters and sorting. setUp builds the configuration
 * variants only once, before the single client starts: flt (filters), srt (sorting), edt (editing
 * limits) and an in-place change to pdf. Each test then opens a file whose extension picks one of
 * those configurations. UI actions run on the event thread through ClientHarness.onEDT, which
 * takes the scripted dialog replies; dialog texts are read back from ClientHarness.dialogs by
 * index. All state is static and shared across tests, so each test opens a fresh file rather than
 * relying on a clean client.
 */
package com.fenrevia.storypad;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * jobs on the stories of an open file, run from the client's menu and panes under Xvfb
 * (ClientHarness): open a text and an HTML file, edit a field, merge, filters
 * and sorting. One client serves the class; each test opens its own file, whose extension
 * picks a configuration made for it in the copied config dir.
 */
public class EditingJobsTest extends TestCase {

    protected void setUp() throws Exception {
        // setUp runs before every test, but the configuration files are written and the client
        // started only on the first run, while ClientHarness.client is still null.
        if (ClientHarness.client == null) {
            File config = ClientHarness.makeConfig();

            //flt: one filter for each operator
            Document doc = new SAXBuilder().build(new File(config, "txt.xml"));
            // JDOM returns null from getChild when there is no Filters element, so txt.xml must
            // contain one.
            Element filters = doc.getRootElement().getChild("Filters");
            filters.addContent(filter("Ann", "BYLINE", "=", "Ann"));
            filters.addContent(filter("Not Ann", "BYLINE", "!=", "Ann"));
            filters.addContent(filter("Storm", "HEADLINE", "contains", "Storm"));
            filters.addContent(filter("No storm", "HEADLINE", "!contains", "Storm"));
            save(doc, new File(config, "flt.xml"));

            //srt: sorted on BYLINE, then BODY reversed
            File srt = copy(new File(config, "txt.xml"), new File(config, "srt.xml"));
            ClientHarness.setting(srt, "first_sort_field", "BYLINE");
            ClientHarness.setting(srt, "second_sort_field", "BODY");
            ClientHarness.setting(srt, "second_sort_reverse", "true");

            //edt: '#' forbidden, fields of more than 30 characters oversized, BYLINE without Always_Show and Editable
            File edt = copy(new File(config, "txt.xml"), new File(config, "edt.xml"));
            ClientHarness.setting(edt, "forbidden_chars", "#");
            ClientHarness.setting(edt, "max_text_size", "30");
            doc = new SAXBuilder().build(edt);
            // The second Display row is taken to be BYLINE; testEditField checks that its pane is
            // then read-only.
            Element byline = (Element) doc.getRootElement().getChild("Display").getChildren().get(1);
            byline.removeAttribute("Always_Show");
            byline.removeAttribute("Editable");
            save(doc, edt);

            //pdf: stories listed last page first, so the list order is not the page order
            ClientHarness.setting(new File(config, "pdf.xml"), "first_sort_field", "PAGE");
            ClientHarness.setting(new File(config, "pdf.xml"), "first_sort_reverse", "true");

            ClientHarness.start(new File(ClientHarness.dir, "input").getPath(), "");
        }
    }

    /** a text and an HTML file split by Data_dictionary into fields and stories, tokens mapped */
    public void testOpenTextAndHtml() throws Exception {
        // Each inner array is headline, byline and body. The asserts expect the "&amp;" entity
        // decoded to "&" and the stories named story1 and story2.
        open(ClientHarness.makeText(new File(ClientHarness.dir, "input/news.txt"),
                new String[][]{{"Storm hits", "Ann", "Rain &amp; wind."}, {"Markets rise", "Bob", "Shares rose."}}));
        assertEquals(Arrays.asList(new String[]{"story1", "story2"}), ClientHarness.stories(0));
        assertEquals("Storm hits", field(0, "HEADLINE"));
        assertEquals("Ann", field(0, "BYLINE"));
        assertEquals("Rain & wind.", field(0, "BODY"));
        assertEquals("Shares rose.", field(1, "BODY"));
        assertTrue(ClientStandard.main_frame.getTitle(), ClientStandard.main_frame.getTitle().indexOf("news.txt") != -1);

        File html = new File(ClientHarness.dir, "input/news.html");
        write(html, "<html><head><title>News</title></head><body>\n<h1>Storm hits</h1>\n<h2>Ann</h2>\n"
                + "<p>Rain &amp; wind.</p>\n<h1>Markets rise</h1><h2>Bob</h2><p>Shares&nbsp;rose.</p>\n</body></html>\n");
        open(html);
        assertEquals(Arrays.asList(new String[]{"story1", "story2"}), ClientHarness.stories(0));
        assertEquals("Storm hits", field(0, "HEADLINE"));
        assertEquals("Ann", field(0, "BYLINE"));
        assertEquals("Rain & wind.", field(0, "BODY"));
        assertEquals("Markets rise", field(1, "HEADLINE"));
        assertEquals("Shares rose.", field(1, "BODY"));
        // The title naming html.xml shows that the .html extension chose the HTML configuration.
        assertTrue(ClientStandard.main_frame.getTitle(), ClientStandard.main_frame.getTitle().indexOf("html.xml") != -1);
    }

    /** an edit is stored when the pane is left; forbidden characters ask to revert; an oversized value is flagged */
    public void testEditField() throws Exception {
        open(ClientHarness.makeText(new File(ClientHarness.dir, "input/edit.edt"),
                new String[][]{{"Storm hits", "Ann", "Rain fell."}, {"Markets rise", "Bob", "Shares rose."}}));
        // After this click the panes show story 0, as the next assert reads.
        ClientHarness.click(0, 0);
        JTextArea headline = pane("HEADLINE");
        assertEquals("Storm hits", headline.getText());
        assertTrue(headline.isEditable());
        assertFalse(pane("BYLINE").isEditable()); //Editable missing reads as false

        edit(headline, "Storm hits hard", new String[0]);
        assertEquals("Storm hits hard", field(0, "HEADLINE"));

        // The dialog count is taken before the edit, so the new message is found at that index.
        int before = ClientHarness.dialogs.size();
        // Answering Yes reverts both the stored field and the pane text to the last accepted
        // value; answering No below keeps "Storm # hits".
        edit(headline, "Storm # hits", new String[]{"Yes"});
        assertTrue(((String) ClientHarness.dialogs.get(before)).startsWith("Forbidden Characters: This data contains characters"));
        assertEquals("Storm hits hard", field(0, "HEADLINE"));
        assertEquals("Storm hits hard", headline.getText());
        edit(headline, "Storm # hits", new String[]{"No"});
        assertEquals("Storm # hits", field(0, "HEADLINE"));

        assertFalse(ClientHarness.client.fields_have_been_rejected);
        // 39 characters, over the 30-character max_text_size: the value is still stored, but the
        // rejection flag is set.
        String longer = "Storm hits the coast as the rivers rise";
        edit(headline, longer, new String[0]);
        assertEquals(longer, field(0, "HEADLINE"));
        assertTrue(ClientHarness.client.fields_have_been_rejected);
        assertEquals("Markets rise", field(1, "HEADLINE"));
    }

    /** merge joins the selected stories into the first in page order; images are refused; the other merge entries join too */
    public void testMerge() throws Exception {
        open(ClientHarness.makePdf(new File(ClientHarness.dir, "input/merge.pdf")));
        // Because of the reversed PAGE sort, page-2 rows come before page-1 rows in the list.
        List names = ClientHarness.stories(0); //page 2 listed first
        int image = -1, late = -1, early = -1;
        // Finds the image row, the first page-2 row and a page-1 row whose body holds "Storm".
        // PAGE values carry markers, so indexOf is used rather than equals.
        for (int i = 0; i < names.size(); i++) {
            int id = id((String) names.get(i));
            if (field(id, "TYPE").equals("IMAGE"))
                image = i;
            else if (late == -1 && field(id, "PAGE").indexOf("2") != -1)
                late = i;
            else if (field(id, "PAGE").indexOf("1") != -1 && field(id, "BODY").indexOf("Storm") != -1)
                early = i;
        }
        // early > late holds only because the list is in reversed page order.
        assertTrue(names.toString(), image != -1 && late != -1 && early > late);
        String late_name = (String) names.get(late), early_name = (String) names.get(early);
        String late_body = field(id(late_name), "BODY"), early_body = field(id(early_name), "BODY");

        int before = ClientHarness.dialogs.size();
        // Any image in the selection makes merge refuse with a dialog and leave the list and
        // bodies unchanged.
        select(new int[]{image, late});
        assertNull(ClientHarness.command("merge", new String[0]));
        assertEquals("Image in selection: Images cannot be merged - only text items", ClientHarness.dialogs.get(before));
        assertEquals(names, ClientHarness.stories(0));
        assertEquals(late_body, field(id(late_name), "BODY"));

        select(new int[]{late, early});
        assertNull(ClientHarness.command("merge", new String[0]));
        // The result stays under the name listed first (late) but is in page order: the page-1
        // body, a space, then the page-2 body.
        assertEquals(early_body + " " + late_body, field(id(late_name), "BODY"));
        assertFalse(ClientHarness.stories(0).contains(early_name));
        assertEquals(names.size() - 1, ClientHarness.stories(0).size());

        // Worked case: entry 0 merges rows 0 and 1 into "One. Two." and leaves 3 stories. Each
        // later entry appends the next body and removes one more story.
        String[] bodies = {"One.", "Two.", "Three.", "Four."};
        String[][] stories = new String[bodies.length][];
        for (int i = 0; i < bodies.length; i++)
            stories[i] = new String[]{"Story " + i, "Ann", bodies[i]};
        open(ClientHarness.makeText(new File(ClientHarness.dir, "input/merge.txt"), stories));
        String[] entries = {"structured_merge", "table_merge(CSV)", "table_merge(HTML)"};
        String joined = bodies[0];
        for (int i = 0; i < entries.length; i++) {
            select(new int[]{0, 1});
            assertNull(ClientHarness.command(entries[i], new String[0]));
            joined = joined + " " + bodies[i + 1];
            assertEquals(entries[i], joined, field(0, "BODY"));
            assertEquals(entries[i], bodies.length - 1 - i, ClientHarness.stories(0).size());
        }
    }

    /** each Filters row is a tick box; ticking narrows the list (=, !=, contains, !contains, together), unticking restores it */
    public void testFilters() throws Exception {
        open(ClientHarness.makeText(new File(ClientHarness.dir, "input/filters.flt"), new String[][]{
                {"Storm hits", "Ann", "a"}, {"Markets rise", "Bob", "b"}, {"Storm clears", "Cy", "c"},
                {"Rain returns", "Ann", "d"}, {"Sun", "Bob", "e"}}));
        List all = ClientHarness.stories(0);
        assertEquals(5, all.size());

        // Each filter is ticked on and then off again, since a second click restores the full
        // list. Ticking Ann and Storm together keeps only the stories that match both, which is
        // story1.
        String[] names = {"Ann", "Not Ann", "Storm", "No storm"};
        String[] shown = {"[story1, story4]", "[story2, story3, story5]", "[story1, story3]", "[story2, story4, story5]"};
        for (int i = 0; i < names.length; i++) {
            tick(names[i]);
            assertEquals(names[i], shown[i], ClientHarness.stories(0).toString());
            tick(names[i]);
            assertEquals(names[i], all, ClientHarness.stories(0));
        }
        tick("Ann");
        tick("Storm");
        assertEquals("[story1]", ClientHarness.stories(0).toString());
        tick("Ann");
        tick("Storm");
        assertEquals(all, ClientHarness.stories(0));
    }

    /** the Sorting section orders the list on BYLINE, then BODY reversed */
    public void testSorting() throws Exception {
        open(ClientHarness.makeText(new File(ClientHarness.dir, "input/sorting.srt"), new String[][]{
                {"One", "2", "10"}, {"Two", "1", "5"}, {"Three", "2", "30"}, {"Four", "1", "7"}}));
        // Sorting on BYLINE puts "1" before "2", and within each byline BODY is reversed: Four(7),
        // Two(5), then Three(30), One(10).
        assertEquals("[story4, story2, story3, story1]", ClientHarness.stories(0).toString());
        // ID 0 now holds Four, so the sort renumbered the stories to the list order.
        assertEquals("Four", field(0, "HEADLINE"));
    }

    // ---------------------------------------------------------------- helpers

    /** text area of the Display pane of field */
    private static JTextArea pane(String field) {
        // Only the direct JPanel children of text_data are searched. A panel matches when its
        // label reads the field name and its scroll pane's view is a JTextArea.
        Component[] shown = ClientHarness.client.text_data.getComponents();
        for (int i = 0; i < shown.length; i++) {
            if (!(shown[i] instanceof JPanel))
                continue;
            JLabel title = (JLabel) ClientHarness.find((Container) shown[i], JLabel.class);
            JScrollPane scroll = (JScrollPane) ClientHarness.find((Container) shown[i], JScrollPane.class);
            if (title != null && field.equals(title.getText()) && scroll.getViewport().getView() instanceof JTextArea)
                return (JTextArea) scroll.getViewport().getView();
        }
        // The failure message lists the panes that are shown, to show which fields the current
        // configuration displays.
        throw new AssertionError("no pane " + field + " shown: " + ClientHarness.panes());
    }

    /**
     * click into the pane (robot), type text and leave the pane, answering the dialogs with
     * replies. Leaving is the permanent focus loss the focus manager sends when another component
     * is clicked, dispatched here so its handling ends before the answers are checked.
     */
    private static void edit(final JTextArea pane, final String text, String[] replies) throws Exception {
        java.awt.Point corner = pane.getLocationOnScreen();
        Robot robot = new Robot();
        // The click lands 5 pixels inside the pane's top-left corner, so it hits the text area
        // itself.
        robot.mouseMove(corner.x + 5, corner.y + 5);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Waits up to 10 seconds, checking every 50 ms, for the click to give the pane focus.
        long end = System.currentTimeMillis() + 10000;
        while (!pane.isFocusOwner() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue("pane has no focus", pane.isFocusOwner());
        assertNull(ClientHarness.onEDT(new Runnable() {
            public void run() {
                pane.setText(text);
                // The third argument false marks the focus loss as permanent, and the story list
                // is given as the opposite component, as when the list is clicked. Dispatching on
                // the event thread completes the handling, including the dialogs, before onEDT
                // returns.
                pane.dispatchEvent(new FocusEvent(pane, FocusEvent.FOCUS_LOST, false,
                        ClientHarness.client.available_stories.story_list));
            }
        }, replies));
    }

    /** select these rows of the available list */
    private static void select(final int[] rows) throws Exception {
        assertNull(ClientHarness.onEDT(new Runnable() {
            public void run() {
                // Indices are list rows, not story IDs; the list order can differ from ID order,
                // as the PDF test shows.
                ClientHarness.client.available_stories.story_list.setSelectedIndices(rows);
            }
        }, new String[0]));
    }

    /** click the filter tick box with this name */
    private static void tick(final String name) throws Exception {
        assertNull(ClientHarness.onEDT(new Runnable() {
            public void run() {
                // If no box has this text, checkBox returns null and doClick throws inside the
                // runnable.
                checkBox(ClientStandard.main_frame.getContentPane(), name).doClick();
            }
        }, new String[0]));
    }

    /** tick box with this text */
    private static JCheckBox checkBox(Container container, String text) {
        // Depth-first search; a JCheckBox is itself a Container, so it is tested for a match
        // before its own children are searched.
        Component[] parts = container.getComponents();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] instanceof JCheckBox && text.equals(((JCheckBox) parts[i]).getText()))
                return (JCheckBox) parts[i];
            if (parts[i] instanceof Container) {
                JCheckBox found = checkBox((Container) parts[i], text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static int id(String story) {
        // Maps a story name to its current ID, which can change after merges and sorts.
        return ClientHarness.client.current_data.returnID(story);
    }

    /** File > open the file, confirming the loss of unsaved configuration changes */
    private static void open(File file) throws Exception {
        // With unsaved option changes, a confirmation comes first, so "Yes" must come before the
        // path in the replies.
        String[] replies = ClientStandard.options_unsaved ? new String[]{"Yes", file.getPath()} : new String[]{file.getPath()};
        assertNull(ClientHarness.command("open", replies));
    }

    private static String field(int id, String name) {
        return ClientHarness.client.current_data.getField(name, id);
    }

    /** a Filters row */
    private static Element filter(String name, String field, String operator, String value) {
        // Fills the attributes a Filters row is read with; Operator is one of the four forms added
        // in setUp.
        Element row = new Element("Rule");
        row.setAttribute("Name", name);
        row.setAttribute("Field", field);
        row.setAttribute("Operator", operator);
        row.setAttribute("Value", value);
        row.setAttribute("Comment", "");
        return row;
    }

    private static void save(Document doc, File file) throws Exception {
        OutputStream out = new FileOutputStream(file);
        new XMLOutputter().output(doc, out);
        out.close();
    }

    private static void write(File file, String text) throws Exception {
        // Writes the HTML bytes as UTF-8.
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static File copy(File from, File to) throws Exception {
        // Throws if the target exists rather than overwriting it.
        java.nio.file.Files.copy(from.toPath(), to.toPath());
        return to;
    }
}
