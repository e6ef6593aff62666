/*
 * Tests that submitting stories writes output files and database rows. Setup creates the tables in
 * local MariaDB and PostgreSQL from the config's shipped SQL scripts, then starts the client on
 * the input folder. Each test first rewrites the database settings in the copied pdf.xml with
 * database(), which takes effect when the next PDF is opened. Each test then opens a new
 * time-stamped PDF, so output files and rows from earlier runs never match its name. Helpers query
 * the databases directly over JDBC to count rows and open connections. One test calls
 * SQL.insertSQL without the client.
 */
package com.fenrevia.storypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;

import com.fenrevia.storypad.utils.SQL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * submit, submitAll, SQL tabs and the rows SQL output writes to MariaDB and PostgreSQL
 * (the Database section of the copied pdf.xml switched per test)
 */
public class ClientOutputTest {

    /**
     * Both URLs name a database called test on loopback at the default ports. Every helper
     * connects as root with an empty password.
     */
    private static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/test", POSTGRES = "jdbc:postgresql://127.0.0.1:5432/test";

    @BeforeClass
    public static void startClient() throws Exception {
        File config = ClientHarness.makeConfig();
        // Tables are created before the client starts, so they already exist when submit writes to
        // them.
        createTables(MARIADB, new File(config, "sql/mysql.sql"));
        createTables(POSTGRES, new File(config, "sql/postgresql.sql"));
        ClientHarness.start(new File(ClientHarness.dir, "input").getPath(), "wd");
    }

    /** run the CREATE TABLE IF NOT EXISTS statements of a shipped script */
    private static void createTables(String url, File script) throws Exception {
        // Removes "--" comments up to the end of each line before splitting on ";", so a semicolon
        // inside a comment cannot produce a fragment. The empty piece after the last ";" is
        // skipped by the trim check.
        String[] statements = new String(Files.readAllBytes(script.toPath()), "UTF-8").replaceAll("--[^\n]*", "").split(";");
        Connection connection = DriverManager.getConnection(url, "root", "");
        Statement statement = connection.createStatement();
        for (int i = 0; i < statements.length; i++)
            if (statements[i].trim().length() > 0)
                statement.execute(statements[i]);
        connection.close();
    }

    /** SQL output to MariaDB, PostgreSQL (statements separated by ## there) or neither in the copied pdf.xml (read at the next open) */
    private static void database(String url) throws Exception {
        File pdf = new File(ClientHarness.dir, "config/pdf.xml");
        // "" + boolean gives "true" or "false". A null url sets both flags to false, which turns
        // SQL output off.
        ClientHarness.setting(pdf, "MySQL_output", "" + MARIADB.equals(url));
        ClientHarness.setting(pdf, "Postgre_output", "" + POSTGRES.equals(url));
        // The PostgreSQL setup separates statements with "##"; any other url, or null, uses "@@".
        ClientHarness.setting(pdf, "sql_prefix", POSTGRES.equals(url) ? "##" : "@@");
        // With null, dbUrl and driver_name keep their previous values.
        if (url != null) {
            ClientHarness.setting(pdf, "dbUrl", url);
            // Any url other than MariaDB gets the PostgreSQL driver class.
            ClientHarness.setting(pdf, "driver_name", MARIADB.equals(url) ? "org.gjt.mm.mysql.Driver" : "org.postgresql.Driver");
        }
    }

    /** rows of table whose name is name and (if like is not null) text is like like */
    private static int rows(String url, String table, String name, String like) throws Exception {
        Connection connection = DriverManager.getConnection(url, "root", "");
        // The table name is concatenated into the query, while name and the optional pattern are
        // bound as parameters. For example, like "%file=\"x.pdf\"%" counts only rows whose text
        // holds that file attribute.
        PreparedStatement query = connection.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE name = ?"
                + (like == null ? "" : " AND text LIKE ?"));
        query.setString(1, name);
        if (like != null)
            query.setString(2, like);
        ResultSet result = query.executeQuery();
        // COUNT(*) always returns exactly one row, so next() is not checked.
        result.next();
        int count = result.getInt(1);
        connection.close();
        return count;
    }

    /** connections open on the MariaDB server */
    private static int connections() throws Exception {
        Connection connection = DriverManager.getConnection(MARIADB, "root", "");
        // SHOW STATUS returns rows of (Variable_name, Value), so column 2 holds the count.
        ResultSet result = connection.createStatement().executeQuery("SHOW STATUS LIKE 'Threads_connected'");
        result.next();
        int count = result.getInt(2);
        connection.close();
        return count;
    }

    /** open a new PDF and select its headline story; returns the PDF */
    private static File openAndSelectHeadline(String prefix) throws Exception {
        // A millisecond timestamp in the name makes each opened PDF new to the client, the output
        // folder and the databases.
        File pdf = ClientHarness.makePdf(new File(ClientHarness.dir, "input/" + prefix + System.currentTimeMillis() + ".pdf"));
        ClientHarness.open(pdf);
        // Selects entry 1 of list 0, which the assertion below requires to be the headline story.
        ClientHarness.click(0, 1);
        assertTrue(ClientHarness.panes().toString().indexOf("Storm Hits The Coast") != -1);
        return pdf;
    }

    @Test
    public void submitWritesFileAndMariadbRowsAndSqlTabShowsThem() throws Exception {
        database(MARIADB);
        // Rows named image_2_1 are written on every run, so the test takes a baseline and later
        // checks the count rose by exactly one.
        int images = rows(MARIADB, "storypad_images", "image_2_1", null);
        File pdf = openAndSelectHeadline("maria");
        // Output file names start with this base, for example base + "_page1_story2.xml".
        String base = pdf.getName().replace(".pdf", "");
        List before = ClientHarness.stories(0);
        assertEquals(2, ClientHarness.client.tabbed_pane.getTabCount());
        assertEquals("Stored text", ClientHarness.client.tabbed_pane.getTitleAt(1));

        assertNull(ClientHarness.command("submit", new String[0]));

        // A submitted story leaves the list, so the list shrinks by one.
        assertEquals(before.size() - 1, ClientHarness.stories(0).size());
        assertFalse(ClientHarness.stories(0).contains("page1_story2"));
        // After the entry at index 1 is submitted, the selection moves to the entry that was at
        // index 2 before.
        assertEquals(before.get(2), ClientHarness.client.available_stories.getSelectedStory());
        String xml = new String(Files.readAllBytes(new File(ClientHarness.dir, "output/" + base + "_page1_story2.xml").toPath()), "UTF-8");
        assertTrue(xml, xml.indexOf("<story name=\"page1_story2\" file=\"" + pdf.getName() + "\" group=\"fenrevia\"") != -1);
        assertEquals(1, rows(MARIADB, "storypad_text", "page1_story2", "%file=\"" + pdf.getName() + "\"%"));

        ClientHarness.click(0, ClientHarness.stories(0).indexOf("image_2_1"));
        assertNull(ClientHarness.command("submit", new String[0]));
        assertTrue(new File(ClientHarness.dir, "output/" + base + "_image_2_1_image_2_1.png").isFile());
        assertEquals(images + 1, rows(MARIADB, "storypad_images", "image_2_1", null));

        //the SQL tab shows its query result when chosen, each time on one connection
        Runnable dataThenSql = new Runnable() {
            public void run() {
                ClientHarness.client.tabbed_pane.setSelectedIndex(0);
                ClientHarness.client.tabbed_pane.setSelectedIndex(1);
            }
        };
        // One run happens before the connection count is measured, so a connection the tab holds
        // open is already in the baseline.
        ClientHarness.onEDT(dataThenSql, new String[0]);
        int open = connections();
        for (int i = 0; i < 3; i++)
            ClientHarness.onEDT(dataThenSql, new String[0]);
        // Three further runs must add fewer than three connections, so the tab cannot be leaving
        // one connection open per showing.
        assertTrue("connections left open by the tab", connections() < open + 3);
        // Column 1 of the SQL tab's table is "name" and column 2 holds the text, which is searched
        // for this PDF's file attribute.
        JTable table = (JTable) ClientHarness.find(ClientHarness.client.tab_panel[1], JTable.class);
        assertEquals("name", table.getColumnModel().getColumn(1).getHeaderValue());
        boolean shown = false;
        for (int row = 0; row < table.getRowCount(); row++)
            shown |= String.valueOf(table.getValueAt(row, 2)).indexOf("file=\"" + pdf.getName() + "\"") != -1;
        assertTrue("row of " + pdf.getName() + " in the tab", shown);
    }

    /** insertSQL with no retry: each statement of the sequence binds its own values, and success is reported */
    @Test
    public void insertSqlBindsEachStatementItsOwnValues() throws Exception {
        SQL sql = new SQL(false, "", MARIADB, "", 0, "", "root", "", "org.gjt.mm.mysql.Driver", "@@", false);
        String name = "direct" + System.currentTimeMillis(), insert = "INSERT INTO storypad_text (name, text) VALUES (?, ?)";
        // Names and values pair up by position: name and text get name+"a" and "first", then name
        // and text again get name+"b" and "second".
        Vector names = new Vector(Arrays.asList(new String[]{"name", "text", "name", "text"}));
        Vector values = new Vector(Arrays.asList(new String[]{name + "a", "first", name + "b", "second"}));

        // The "@@"-prefixed sequence holds insert, commit, insert, commit. The row checks below
        // require the first insert to bind the first pair and the second insert the next pair.
        assertTrue(sql.insertSQL(names, values, names, "@@" + insert + "@@commit@@" + insert + "@@commit", 0, 0));

        assertEquals(1, rows(MARIADB, "storypad_text", name + "a", "first"));
        assertEquals(1, rows(MARIADB, "storypad_text", name + "b", "second"));
    }

    @Test
    public void submitWritesPostgresqlRow() throws Exception {
        database(POSTGRES);
        File pdf = openAndSelectHeadline("postgres");

        assertNull(ClientHarness.command("submit", new String[0]));

        assertEquals(1, rows(POSTGRES, "storypad_text", "page1_story2", "%file=\"" + pdf.getName() + "\"%"));
    }

    @Test
    public void submitAllWritesEveryStory() throws Exception {
        // Turns off both database outputs, so submitAll is checked only through the files it
        // writes.
        database(null);
        File pdf = openAndSelectHeadline("all");
        final String base = pdf.getName().replace(".pdf", "");

        assertNull(ClientHarness.command("submitAll", new String[0]));

        // Every story leaves list 0, including the ones not selected.
        assertEquals(0, ClientHarness.stories(0).size());
        String[] written = new File(ClientHarness.dir, "output").list(new java.io.FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(base + "_") && name.endsWith(".xml");
            }
        });
        // Five XML files carry this PDF's base, one for each story, and the image story also
        // writes its PNG.
        assertEquals(5, written.length);
        assertTrue(new File(ClientHarness.dir, "output/" + base + "_image_2_1_image_2_1.png").isFile());
    }
}
