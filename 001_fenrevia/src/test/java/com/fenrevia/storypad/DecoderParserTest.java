/*
 * Runs the rule sections of the story decoder against a Decoder that setUp rebuilds before every
 * test: a default configuration with keep_tags set, an empty Content and a two-rule token map.
 * Each test first appends rows to a configuration section with row(), then feeds text through
 * addTextData or builds PDF-style stories with pdfStory, and reads fields back by story index.
 * Rows must be added before the data is decoded, because the asserts expect the rules to act while
 * each story is finished. Merge, validation, oversize checks and sorting are then called directly
 * on the decoded stories.
 */
package com.fenrevia.storypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrevia.storypad.data.Content;
import com.fenrevia.storypad.objects.ConfigurationData;
import com.fenrevia.storypad.objects.TokenData;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * the processing rules of DecoderParser, run through addTextData and processStory on a Decoder
 * holding the internal default configuration (Data_dictionary HEADLINE:, BYLINE:, BODY:)
 */
public class DecoderParserTest {

    /**
     * Three stories follow the headline-less preamble some tests add. Story 0 has a two-line BODY
     * with <b> tags, story 1 is complete, and story 2 has no BYLINE, which the default, mandatory
     * and IfEmpty tests depend on.
     */
    private static final String TEXT = "HEADLINE: Storm hits\nBYLINE: By Ann Smith\nBODY: Rain fell.\nRoads closed in <b>three</b> towns.\n"
            + "HEADLINE: Markets rise\nBYLINE: By Bob Jones\nBODY: Shares rose.\nHEADLINE: X\nBODY: tiny\n";

    private Decoder decoder;

    @Before
    public void setUp() throws Exception {
        decoder = new Decoder();
        // keep_tags is set before setConfigValues. tagMapFollowsKeepTags shows that a later change
        // still takes effect at the next addTextData without calling setConfigValues again.
        decoder.current_configuration = new ConfigurationData();
        decoder.current_configuration.setSystemValue("Editing", "keep_tags", "true");
        decoder.setConfigValues();
        decoder.current_data = new Content();
        decoder.current_tokens = new TokenData();
        // The <b> rule has an empty filter and mapping, and the </b> rule is limited to BODY and
        // maps to "!". With keep_tags false, "<b>three</b>" in BODY becomes "three!", while a
        // HEADLINE keeps its "</b>".
        decoder.current_tokens.loadTokens(new BufferedReader(new StringReader("<Tag_map>"
                + "<Rule Token=\"&lt;b&gt;\" Filter=\"\" Mapping=\"\" Comment=\"\"/>"
                + "<Rule Token=\"&lt;/b&gt;\" Filter=\"BODY\" Mapping=\"!\" Comment=\"\"/></Tag_map>")), false, "<>");
    }

    /** add a rule row to a section */
    private void row(String section, String[] pairs) {
        // Pairs are read as attribute name then value, so an odd-length array fails on the last
        // name.
        Element rule = new Element("Rule");
        for (int i = 0; i < pairs.length; i += 2)
            rule.setAttribute(pairs[i], pairs[i + 1]);
        // The row is appended after the section's existing rows, so it is tried after them.
        decoder.current_configuration.getSection(section).add(rule);
    }

    private String field(int story, String name) {
        return decoder.current_data.getField(name, story);
    }

    private int stories() {
        // IDs start at 0 and are handed out in sequence, so the next free ID doubles as the story
        // count; rejected stories do not use one up.
        return decoder.current_data.getNextStoryID();
    }

    /** fill a story as DecoderParserPdf does for a text object and finish it */
    private void pdfStory(int page, float y, String text) throws Exception {
        int id = decoder.current_data.getNextStoryID();
        // Each value is wrapped in <~START>/<~END> markers as the PDF decoder does; TYPE is left
        // bare. The markup and font-size asserts expect the markers to survive processing.
        decoder.current_data.setTextFieldValue("PAGE", id, "<~START>" + page + "<~END>");
        decoder.current_data.setTextFieldValue("OBJECT_Y1", id, "<~START>" + y + "<~END>");
        decoder.current_data.setTextFieldValue("OBJECT_X1", id, "<~START>72<~END>");
        decoder.current_data.setTextFieldValue("BODY", id, "<~START>" + text + "<~END>");
        decoder.current_data.setTextFieldValue("TYPE", id, "TEXT");
        // Passing null leaves naming to the decoder, which gives page1_story1 for the first story
        // on page 1.
        decoder.processStory(null);
    }

    @Test
    public void dataDictionarySplitsTextAndHtml() {
        // Text before the first HEADLINE: has no marker, and the assert expects it to be joined to
        // story 0's BODY with a comma. "HEADLINE: X" still opens a third story.
        decoder.addTextData("Preamble\n" + TEXT, false);
        assertEquals(3, stories());
        assertEquals("Storm hits", field(0, "HEADLINE"));
        assertEquals("Preamble,Rain fell.\nRoads closed in <b>three</b> towns.", field(0, "BODY"));
        assertEquals("story1", field(0, "STORYNAME"));
        assertEquals("TEXT", field(1, "TYPE"));

        decoder.current_data = new Content();
        row("Data_dictionary", new String[]{"Field", "SUB", "Line_value", "<h2>", "Type", "text"});
        // Moves the entry at index 4 to the front of Data_dictionary, so each <h2> opens a story.
        // SUB takes the heading text, a following paragraph without a marker is kept as markup
        // ("Two\n<p>b</p>"), and "HEADLINE:" inside <p> leaves "<p> A</p>".
        decoder.current_configuration.getSection("Data_dictionary").add(0, decoder.current_configuration.getSection("Data_dictionary").remove(4));
        decoder.addTextData("<html><head><title>t</title></head><body><h2>One</h2><p>HEADLINE: A</p><h2>Two</h2><p>b</p></body></html>", true);
        assertEquals(2, stories());
        assertEquals("One", field(0, "SUB"));
        assertEquals("<p> A</p>", field(0, "HEADLINE"));
        assertEquals("Two\n<p>b</p>", field(1, "SUB"));
    }

    @Test
    public void aliases() {
        row("Aliases", new String[]{"Source_Field", "HEADLINE", "Source_Value", "Markets rise", "Maps_to", "Stocks"});
        row("Aliases", new String[]{"Source_Field", "BYLINE", "Source_Value", "Bob", "Maps_to", "Robert"});
        // The added story 3 tests that the comma-separated BYLINE "Ann,Bob" is aliased item by
        // item to "Ann,Robert". "Storm hits" has no matching row and stays unchanged.
        decoder.addTextData(TEXT + "HEADLINE: Y\nBYLINE: Ann,Bob\n", false);
        assertEquals("Storm hits", field(0, "HEADLINE"));
        assertEquals("Stocks", field(1, "HEADLINE"));
        assertEquals("Ann,Robert", field(3, "BYLINE"));
    }

    @Test
    public void substitution() {
        // With TreatAsArray false, BYLINE is appended to HEADLINE after a comma and then emptied.
        // With it true (next row), BODY goes to the numbered field PART1.
        row("Substitution", new String[]{"Source_Field", "BYLINE", "DestField", "HEADLINE", "TreatAsArray", "false"});
        row("Substitution", new String[]{"Source_Field", "BODY", "DestField", "PART", "TreatAsArray", "true"});
        decoder.addTextData(TEXT, false);
        assertEquals("Storm hits,By Ann Smith", field(0, "HEADLINE"));
        assertEquals("", field(0, "BYLINE"));
        assertEquals("Shares rose.", field(1, "PART1"));
        assertEquals("", field(1, "BODY"));
    }

    @Test
    public void rules() {
        // For each <b>…</b> span in BODY, the tags are dropped, the text is bracketed and
        // uppercased into EMPH ("[THREE]"), and, because of Move, the span is replaced by "3" in
        // BODY.
        row("Rules", new String[]{"Source_Field", "BODY", "DestField", "EMPH", "Start_Tag", "<b>", "End_Tag", "</b>", "Remove_tokens", "true",
                "Prefix", "[", "Suffix", "]", "Move", "true", "Replacement", "3", "Capitalisation", "uppercase"});
        // The start tag "By " is kept in the value. Story 1's byline contains Bob, so this row
        // skips it, and the IfEmpty row below is expected to supply "By Bob Jones".
        row("Rules", new String[]{"Source_Field", "BYLINE", "DestField", "WRITER", "Start_Tag", "By ", "Exclusion", "Bob,Carl"});
        row("Rules", new String[]{"Source_Field", "BYLINE", "DestField", "WRITER", "Start_Tag", "By ", "IfEmpty", "true"});
        // "Storm hits" is not all capitals, so CAPS stays empty; "X" is, so it is copied.
        row("Rules", new String[]{"Source_Field", "HEADLINE", "DestField", "CAPS", "DataMustBeCaps", "true"});
        // GlobalWrite means that one match, in story 1, writes DESK into every story, including
        // stories 0 and 2.
        row("Rules", new String[]{"Source_Field", "HEADLINE", "DestField", "DESK", "Start_Tag", "Markets", "GlobalWrite", "true"});
        decoder.addTextData(TEXT, false);
        assertEquals("[THREE]", field(0, "EMPH"));
        assertEquals("Rain fell.\nRoads closed in 3 towns.", field(0, "BODY"));
        assertEquals("By Ann Smith", field(0, "WRITER"));
        assertEquals("By Bob Jones", field(1, "WRITER"));
        assertEquals("", field(0, "CAPS"));
        assertEquals("X", field(2, "CAPS"));
        assertEquals("Markets rise", field(0, "DESK"));
        assertEquals("Markets rise", field(2, "DESK"));
    }

    @Test
    public void decomposition() {
        // Every <…> pair in BODY is numbered into TAG1, TAG2 with its markers removed and wrapped
        // in parentheses. The RAW row keeps its markers and takes the first match, and BODY itself
        // keeps its tags.
        row("Decomposition", new String[]{"Source_Field", "BODY", "DestField", "TAG", "Start_Value", "<", "End_Value", ">", "Remove_markers", "true", "TreatAsArray", "true", "Prefix", "(", "Suffix", ")"});
        row("Decomposition", new String[]{"Source_Field", "BODY", "DestField", "RAW", "Start_Value", "<b", "End_Value", ">", "IfEmpty", "true"});
        decoder.addTextData(TEXT, false);
        assertEquals("(b)", field(0, "TAG1"));
        assertEquals("(/b)", field(0, "TAG2"));
        assertEquals("<b>", field(0, "RAW"));
        assertTrue(field(0, "BODY").indexOf("<b>three</b>") != -1);
    }

    @Test
    public void iteration() {
        // The space-separated DestField names receive the pieces after each space in turn: "By Ann
        // Smith" gives FIRST "ann" and LAST "smith", and the text before the first space is
        // dropped.
        row("Iteration", new String[]{"Source_Field", "BYLINE", "DestField", "FIRST LAST", "Start_Tag", " ", "Capitalisation", "lowercase"});
        // Move with Replacement cuts " hits" out of "Storm hits" into WORD1 (without the space)
        // and leaves "Storm_".
        row("Iteration", new String[]{"Source_Field", "HEADLINE", "DestField", "WORD", "Start_Tag", " ", "TreatAsArray", "true", "Move", "true", "Replacement", "_"});
        decoder.addTextData(TEXT, false);
        assertEquals("ann", field(0, "FIRST"));
        assertEquals("smith", field(0, "LAST"));
        assertEquals("hits", field(0, "WORD1"));
        assertEquals("Storm_", field(0, "HEADLINE"));
    }

    @Test
    public void markup() throws Exception {
        row("Markup", new String[]{"Source_Field", "BODY", "Field_Prefix", "{", "Line_Prefix", "- ", "Line_Suffix", ";", "Field_Suffix", "}"});
        decoder.addTextData("BODY: one\ntwo\n", false);
        // Line prefix and suffix wrap each line; field prefix and suffix wrap the whole value
        // once.
        assertEquals("{- one;\n- two;}", field(0, "BODY"));
        pdfStory(1, 700, "pdf line");
        // In a PDF story, the line markup goes inside the <~START>/<~END> markers and the field
        // markup goes outside them.
        assertEquals("{<~START>- pdf line;<~END>}", field(1, "BODY"));
    }

    @Test
    public void defaultFieldValue() {
        // "By Ann Smith" is exactly 12 characters and is kept, so a value is only replaced when it
        // is longer than Maximum_size. Story 3's tagged byline is longer and becomes "Staff";
        // story 2 has no BYLINE and gets the default.
        row("Default_field_value", new String[]{"Source_Field", "BYLINE", "Default_value", "Staff", "Maximum_size", "12"});
        row("Default_field_value", new String[]{"Source_Field", "SECTION", "Default_value", "News", "Maximum_size", "-1"});
        decoder.addTextData(TEXT + "HEADLINE: Y\nBYLINE: By <b>Jo</b> Longername\n", false);
        assertEquals("By Ann Smith", field(0, "BYLINE"));
        assertEquals("Staff", field(2, "BYLINE"));
        assertEquals("Staff", field(3, "BYLINE"));
        assertEquals("News", field(1, "SECTION"));
    }

    @Test
    public void mandatory() throws Exception {
        // The listed fields are alternatives: a text story stays if any one of them has at least 3
        // characters. Story 0 (BYLINE) and story 1 stay; X (neither field) and Y (SUBHEAD "ab", 2
        // characters) are dropped, which leaves 2 stories.
        row("Mandatory", new String[]{"Type", "text", "Field", "BYLINE,SUBHEAD", "Minimum_size", "3"});
        row("Data_dictionary", new String[]{"Field", "SUBHEAD", "Line_value", "SUBHEAD:", "Type", "text"});
        decoder.addTextData(TEXT + "HEADLINE: Y\nSUBHEAD: ab\n", false);
        assertEquals(2, stories());
        assertEquals("Markets rise", field(1, "HEADLINE"));
        // "abc" meets the 3-character minimum without any BYLINE, so the story count rises to 3.
        decoder.addTextData("HEADLINE: Z\nSUBHEAD: abc\n", false);
        assertEquals(3, stories());

        int id = decoder.current_data.getNextStoryID();
        decoder.current_data.setTextFieldValue("IMAGE_IMAGE", id, "image_1_1");
        decoder.current_data.setTextFieldValue("TYPE", id, "IMAGE");
        // The rule applies to Type text only, so an IMAGE story is kept and named after the
        // argument.
        decoder.processStory("image_1_1");
        assertEquals("image_1_1", field(3, "STORYNAME"));
    }

    @Test
    public void overwrite() {
        // "*" matches any current BYLINE, so only story 0, whose headline contains "Storm", gets
        // "Weather desk".
        row("Overwrite", new String[]{"Source_Field", "HEADLINE", "Source_Value", "Storm", "Target_Field", "BYLINE", "Current_Value", "*", "New_Value", "Weather desk"});
        // Global_overwite is spelled as the configuration reads it. Story 1's match writes DESK
        // into every story.
        row("Overwrite", new String[]{"Source_Field", "HEADLINE", "Source_Value", "Markets", "Target_Field", "DESK", "Current_Value", "", "New_Value", "Business", "Global_overwite", "true"});
        decoder.addTextData(TEXT, false);
        assertEquals("Weather desk", field(0, "BYLINE"));
        assertEquals("By Bob Jones", field(1, "BYLINE"));
        assertEquals("Business", field(0, "DESK"));
        assertEquals("Business", field(2, "DESK"));
    }

    @Test
    public void tagMapFollowsKeepTags() {
        decoder.current_configuration.setSystemValue("Editing", "keep_tags", "true");
        decoder.addTextData(TEXT, false);
        assertEquals("Rain fell.\nRoads closed in <b>three</b> towns.", field(0, "BODY"));

        // Turning keep_tags off applies the token map to the next data loaded without reloading
        // the configuration.
        decoder.current_configuration.setSystemValue("Editing", "keep_tags", "false");
        decoder.current_data = new Content();
        decoder.addTextData(TEXT + "HEADLINE: <b>Y</b>\n", false);
        assertEquals("Rain fell.\nRoads closed in three! towns.", field(0, "BODY"));
        assertEquals("Y</b>", field(3, "HEADLINE"));
    }

    @Test
    public void maximumFontSize() throws Exception {
        row("Maximum_Font_Size", new String[]{"Source_Field", "BODY", "Destination_Field", "HEADLINE", "Maximum_Font_size", "12", "Minimum_Content_size", "2"});
        // The 18pt first line is above the 12pt limit and moves to HEADLINE. The second line has a
        // 24pt run, but "D" is only 1 character, below Minimum_Content_size 2, so that line stays
        // in BODY.
        pdfStory(1, 700, "<FONT name=\"Helvetica-Bold\" size=\"18\">Big news</FONT>\n<FONT name=\"Times\" size=\"24\">D</FONT><FONT name=\"Times\" size=\"10\">rop cap</FONT>");
        assertEquals("<~START><FONT name=\"Helvetica-Bold\" size=\"18\">Big news</FONT><~END>", field(0, "HEADLINE"));
        assertEquals("<~START><FONT name=\"Times\" size=\"24\">D</FONT><FONT name=\"Times\" size=\"10\">rop cap</FONT><~END>", field(0, "BODY"));
        assertEquals("page1_story1", field(0, "STORYNAME"));
    }

    @Test
    public void mergeAndPageOrder() throws Exception {
        // IDs 0, 1 and 2 get the names page2_story1, page1_story2 and page1_story3. Within a page,
        // the higher y (600) is expected to come before the lower (300), and page 1 before page 2.
        pdfStory(2, 700, "second page");
        pdfStory(1, 300, "first page low");
        pdfStory(1, 600, "first page high");
        assertFalse(decoder.isOrderCorrect("page2_story1", "page1_story2", 0));
        assertTrue(decoder.isOrderCorrect("page1_story3", "page1_story2", 2));
        assertTrue(decoder.isOrderCorrect("page1_story3", "page2_story1", 2));

        // Merging story 0 into story 2 puts the page-1 text first and empties story 0's name.
        decoder.merge(false, 2, 0, "", true, true, false, true);
        assertEquals("<~START>first page high<~END> <~START>second page<~END>", field(2, "BODY"));
        assertEquals("", field(0, "STORYNAME"));
        // With the fifth argument false, story 1's body is placed first, even though it sits lower
        // on page 1.
        decoder.merge(false, 2, 1, "", false, true, false, true);
        assertEquals("<~START>first page low<~END> <~START>first page high<~END> <~START>second page<~END>", field(2, "BODY"));

        int id = decoder.current_data.getNextStoryID();
        decoder.current_data.setTextFieldValue("IMAGE_IMAGE", id, "image_1_1");
        decoder.processStory("image_1_1");
        // The image story keeps its name, and no IMAGE_IMAGE is carried into text story 2.
        decoder.merge(false, 2, 3, "", true, true, false, true);
        assertEquals("image_1_1", field(3, "STORYNAME"));
        assertEquals("", field(2, "IMAGE_IMAGE"));
    }

    @Test
    public void mergeKeepsFirstField() {
        decoder.addTextData(TEXT, false);
        // HEADLINE keeps story 0's value, while BYLINE values are joined with the given separator.
        decoder.merge(true, 0, 1, " / ", true, true, false, false);
        assertEquals("Storm hits", field(0, "HEADLINE"));
        assertEquals("By Ann Smith / By Bob Jones", field(0, "BYLINE"));
    }

    @Test
    public void validateAndOverSize() {
        row("Default_field_value", new String[]{"Source_Field", "BYLINE", "Default_value", "Staff"});
        decoder.addTextData(TEXT, false);
        assertFalse(decoder.fields_have_been_rejected);

        // Removing the attribute and calling validateStory restores the configured default.
        decoder.current_data.getStory(1).removeAttribute("BYLINE");
        decoder.validateStory(1);
        assertEquals("Staff", field(1, "BYLINE"));

        decoder.current_configuration.setSystemValue("client_parameters", "max_text_size", "20");
        // Every field of story 1 is 12 characters, within the 20 limit, so nothing is flagged.
        decoder.testFieldForOverSize(true, "Current story", 1, true, true);
        assertFalse(decoder.fields_have_been_rejected);
        // Story 0's BODY is over 20 characters, but it is only flagged when the last argument is
        // true. Once set, fields_have_been_rejected stays true.
        decoder.testFieldForOverSize(true, "Current story", 0, true, false);
        assertFalse(decoder.fields_have_been_rejected);
        decoder.testFieldForOverSize(true, "Current story", 0, true, true);
        assertTrue(decoder.fields_have_been_rejected);
    }

    @Test
    public void sortReordersStories() throws Exception {
        decoder.addTextData("HEADLINE: bb\nBODY: 2\nHEADLINE: a\nBODY: 3\nHEADLINE: cccc\nBODY: 1\n", false);
        // An ascending sort on BODY ("1" < "2" < "3") gives cccc, bb, a. Stories are renumbered to
        // their new positions, so the name at index 0 resolves to ID 0.
        decoder.current_data.sort(0, "BODY", false, "BODY", false, "BODY", false, "", true);
        assertEquals("cccc", field(0, "HEADLINE"));
        assertEquals("a", field(2, "HEADLINE"));
        assertEquals(0, decoder.current_data.returnID(field(0, "STORYNAME")));
        // A reversed sort with "length" orders by HEADLINE length: cccc (4), bb (2), a (1).
        decoder.current_data.sort(0, "HEADLINE", true, "BODY", false, "BODY", false, "length", true);
        assertEquals("cccc", field(0, "HEADLINE"));
        assertEquals("a", field(2, "HEADLINE"));
        List names = new java.util.ArrayList();
        for (int i = 0; i < 3; i++)
            names.add(field(i, "STORYNAME"));
        assertEquals(2, decoder.current_data.returnID((String) names.get(2)));
    }
}
