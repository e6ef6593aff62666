/*
 * Tests TokenData: loading the shipped tokens.xml, mapping text field by field through the token
 * rules, replacing the token list, and saving it and loading it again. load() reads a token file
 * with the same boolean and "<>" arguments in each call here; a null reader gives a token list
 * with no file behind it.
 */
package com.fenrevia.storypad.objects;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/**
 * loading, mapping and saving of the token map
 */
public class TokenDataTest {

    static Element token(String token, String filter, String mapping) {
        Element row = new Element("Rule");
        row.setAttribute("Token", token);
        row.setAttribute("Filter", filter);
        row.setAttribute("Mapping", mapping);
        row.setAttribute("Comment", "");
        return row;
    }

    static TokenData load(File file) throws Exception {
        TokenData tokens = new TokenData();
        tokens.loadTokens(new BufferedReader(new FileReader(file)), false, "<>");
        return tokens;
    }

    @Test
    public void mapsShippedTokens() throws Exception {
        TokenData tokens = load(new File(ConfigurationDataTest.configDir(), "tokens.xml"));
        String raw = "Tom&amp;Jerry&quot;s \u2018tale\u2019<br>";
        // With the third argument true the text comes back unchanged; with false, entities, curly
        // quotes and <br> are mapped.
        assertEquals(raw, tokens.mapTokens(raw, "BODY", true));
        assertEquals("Tom&Jerry\"s 'tale' ", tokens.mapTokens(raw, "BODY", false));
    }

    @Test
    public void filtersUpdateAndSave() throws Exception {
        TokenData tokens = new TokenData();
        // A null reader gives an empty token list; getTokenList returns the list that
        // updateSection then stores.
        tokens.loadTokens(null, false, "<>");
        List rows = tokens.getTokenList();
        rows.add(token("*", "HEADLINE", "-"));
        rows.add(token("l", "SunLogo", "\\u2022"));
        tokens.updateSection(rows);
        // Reloading with a null reader and true is expected to rebuild the mapping from the rows
        // just stored, since the checks below rely on it.
        tokens.loadTokens(null, true, "<>");

        // The Filter value limits a token to one field, so "*" becomes "-" in HEADLINE text but
        // stays in BODY text.
        assertEquals("a-b", tokens.mapTokens("a*b", "HEADLINE", false));
        assertEquals("a*b", tokens.mapTokens("a*b", "BODY", false));
        assertEquals("l<FONT name=\"SunLogo\" size=\"8\">\u2022</FONT>l",
                tokens.mapTokens("l<FONT name=\"SunLogo\" size=\"8\">l</FONT>l", "BODY", false));

        File saved = File.createTempFile("tokens", ".xml");
        saved.deleteOnExit();
        tokens.saveTokensAsXML(saved.getPath());
        TokenData again = load(saved);
        // Both added rows come back after the reread, and the HEADLINE rule still applies.
        assertEquals(2, again.getTokenList().size());
        assertEquals("a-b", again.mapTokens("a*b", "HEADLINE", false));
    }
}
