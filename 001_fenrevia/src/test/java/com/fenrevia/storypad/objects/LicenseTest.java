/*
 * Tests License at the demo level: level 1, no PDF decoding, image access allowed, version text
 * DEMO and placeholder licence values. checkFile is expected to return its argument unchanged for
 * an existing file given as a path or a file URI, and to return null for a missing file, a
 * directory, null, or an http URL that cannot be opened.
 */
package com.fenrevia.storypad.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * the licence stays at DEMO and only lets existing, readable files through
 */
public class LicenseTest {

    @Test
    public void demoLevel() {
        License license = new License();
        assertEquals(1, License.getLevel());
        assertFalse(License.decode_pdf);
        assertTrue(License.canAccessImages());
        assertEquals("DEMO", license.version_text[License.getLevel()]);
        assertEquals("Unlicensed", license.getLicenseValue("licensee"));
        assertEquals("DEMO", license.getLicenseValue("serial"));
    }

    @Test
    public void checkFile() throws Exception {
        License license = new License();
        File file = File.createTempFile("demo", ".pdf");
        file.deleteOnExit();
        assertEquals(file.getPath(), license.checkFile(file.getPath()));
        assertNull(license.checkFile(file.getPath() + ".missing"));
        assertNull(license.checkFile(file.getParent()));
        assertNull(license.checkFile(null));
        assertEquals(file.toURI().toString(), license.checkFile(file.toURI().toString()));
        // Port 1 on the loopback address is expected to refuse the connection, so the URL cannot
        // be read.
        assertNull(license.checkFile("http://127.0.0.1:1/none.pdf"));
    }
}
