/*
 * Runs the client through ClientHarness on text files under a copied config with link_token set to
 * "continued", and checks jump stories and incremental loading. Each test writes use_link and
 * use_incremental into the copied default.xml, then opens files through the File > open command
 * with the file chooser answered. The client starts once for the class, so both tests share its
 * story lists and jump model.
 */
package com.fenrevia.storypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrevia.storypad.data.Jump_Stories;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.border.TitledBorder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * stories across files, on text files (default.xml, Data_dictionary HEADLINE:/BYLINE:/BODY:):
 * linked (jump) stories and incremental, each switched on in the copied default.xml
 */
public class ClientAcrossFilesTest {

    private static File defaults;

    @BeforeClass
    public static void startClient() throws Exception {
        // makeConfig returns the copied config dir, which holds default.xml.
        defaults = new File(ClientHarness.makeConfig(), "default.xml");
        // Written before the client starts; the headline suffix "(continued)" used below carries
        // this token.
        ClientHarness.setting(defaults, "link_token", "continued");
        ClientHarness.start(new File(ClientHarness.dir, "input").getPath(), "wd");
    }

    private static File text(String name, String[][] stories) throws Exception {
        return ClientHarness.makeText(new File(ClientHarness.dir, "input/" + name), stories);
    }

    @Test
    public void linkedStoryIsKeptListedMergedAndSaved() throws Exception {
        ClientHarness.setting(defaults, "use_link", "true");
        ClientHarness.setting(defaults, "use_incremental", "false");
        // The second story's headline ends in "(continued)", and only that story, story2, ends up
        // in the jump model.
        ClientHarness.open(text("monday.txt", new String[][]{{"Storm hits coast", "By Ann Smith", "Rain fell all night."},
                {"Bridge closed (continued)", "By Bob Jones", "The old bridge shut."}}));
        assertEquals(Arrays.asList(new Object[]{"story2"}), Arrays.asList(ClientHarness.client.jump_model.toArray()));

        //tuesday's own story2 is named apart from the jump story2
        ClientHarness.open(text("tuesday.txt", new String[][]{{"Bridge reopens", "By Bob Jones", "Traffic moved again."},
                {"Fair opens", "By Ed Fox", "Crowds came."}}));
        // Tuesday's second story becomes story2_2 because the name story2 is already held by the
        // jump story.
        assertEquals(Arrays.asList(new Object[]{"story1", "story2_2"}), ClientHarness.stories(0));
        assertEquals(Arrays.asList(new Object[]{"story2"}), Arrays.asList(ClientHarness.client.jump_model.toArray()));

        // Selects the first available story and the first jump story on the event thread, as the
        // merge command needs both chosen.
        ClientHarness.onEDT(new Runnable() {
            public void run() {
                ClientHarness.client.available_stories.story_list.setSelectedIndex(0);
                ClientHarness.client.jump_stories.setSelectedIndex(0);
            }
        }, new String[0]);
        // A null result means the click threw nothing.
        assertNull(ClientHarness.command("merge", new String[0]));

        assertEquals(Arrays.asList(new Object[]{"story1", "story2_2"}), ClientHarness.stories(0));
        // After the merge the jump list is empty, and the selected story's panes show tuesday's
        // body before the jump story's body.
        assertEquals(0, ClientHarness.client.jump_model.getSize());
        String panes = ClientHarness.panes().toString();
        assertTrue(panes, panes.indexOf("Traffic moved again.") < panes.indexOf("The old bridge shut."));
        // Clicking the second available story (story2_2) shows the other tuesday story.
        ClientHarness.click(0, 1);
        panes = ClientHarness.panes().toString();
        assertTrue(panes, panes.indexOf("BODY=Crowds came.") != -1);
        // The saved Jump_Stories object must have no keys left after the merge.
        ObjectInputStream saved = new ObjectInputStream(new FileInputStream(new File(ClientHarness.dir, "config/linked_items.bin")));
        assertEquals(0, ((Jump_Stories) saved.readObject()).getJumpStoryKeyCount());
        saved.close();
    }

    @Test
    public void incrementalTellsUnchangedFromChanged() throws Exception {
        ClientHarness.setting(defaults, "use_link", "false");
        ClientHarness.setting(defaults, "use_incremental", "true");
        String[][] stories = {{"Markets rise", "By Cy Lee", "Shares rose."}, {"Port busy", "By Di Ray", "Ships queued."},
                {"Fair opens", "By Ed Fox", "Crowds came."}};
        // On a first open all three stories are listed and the border title reads "Stories: 3".
        ClientHarness.open(text("edition.txt", stories));
        assertEquals(3, ClientHarness.stories(0).size());
        assertEquals("Stories: 3", count());

        //a later version with one story changed: the changed one is listed apart, the others left out
        stories[1][2] = "Ships queued all day.";
        ClientHarness.open(text("edition2.txt", stories));
        assertEquals(0, ClientHarness.stories(0).size());
        assertEquals(Arrays.asList(new Object[]{"story2"}), ClientHarness.stories(1));
        // The title then reads "Stories: 0/1": none in the available list, one in the changed
        // list.
        assertEquals("Stories: 0/1", count());

        //the same file opened again unchanged: every story is unchanged
        File same = new File(ClientHarness.dir, "input/edition2.txt");
        ClientHarness.open(same);
        String log = new String(Files.readAllBytes(new File(ClientHarness.dir, "storypad.log").toPath()), "UTF-8");
        // Only the log from the last "Configuration read from" on is searched, that is, the lines
        // of this latest open.
        String reopened = log.substring(log.lastIndexOf("Configuration read from"));
        assertTrue(reopened, reopened.indexOf("Incremental: 3 stories unchanged, 0 changed") != -1);
        assertEquals(0, ClientHarness.stories(0).size() + ClientHarness.stories(1).size());
    }

    private static String count() {
        // The story count is read from the TitledBorder of the list's parent.
        return ((TitledBorder) ((JComponent) ClientHarness.client.available_stories.getParent()).getBorder()).getTitle();
    }
}
