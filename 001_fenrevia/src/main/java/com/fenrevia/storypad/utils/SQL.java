/*
 * Wraps one JDBC connection to a Postgres or MySQL database and uses it to store extracted images
 * and text, run batches of insert statements with retries, record which host and user ran the
 * program, and show query results in a Swing table. Every database call shares the sql_connection
 * field. createSQLConnection opens it on demand with auto-commit off, so changes stay pending
 * until a commit and rollBack can discard a failed attempt. insertSQL splits a prefixed batch into
 * statements and binds values from parallel vectors in order. trackUsers and genTable go through
 * executeSQL, which leaves query statements open for the caller to close. In client mode, failures
 * are also shown in dialogs through the messages pane, which several methods recreate before use.
 */
package com.fenrevia.storypad.utils;

import com.fenrevia.storypad.Decoder;
import com.fenrevia.storypad.DecoderPaths;
import com.fenrevia.utils.ToUnicode;
import com.fenrevia.utils.functions.SendEmail;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;

import org.jpedal.gui.ShowGUIMessage;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.TimeNow;

/**
 * The two configuring constructors serve different callers. The first sets the table names used by
 * writeImage and writeText. The second sets the statement prefix, alternate URL, escalator and
 * debug flag used by insertSQL and createSQLConnection.
 */
public class SQL {

    // driver string (org.gjt.mm.mysql.Driver or org.postgresql.Driver)
    private String driver_name = "";
    // boolean defines if running client or server
    private boolean use_client = false;
    // database url and the username/password for SQL access
    private String dbUrl = "";
    private String user = "";
    private String password = "";
    /**
     * Target tables for writeImage and writeText; only the first configuring constructor sets
     * them.
     */
    private String image_table = "";
    private String text_table = "";
    /**
     * Title and text passed to the GUI error dialogs; createSQLDisplay sets it, so it stays null
     * until a display has been built.
     */
    private String user_message = null;
    // for escalator function
    private String alt_dbUrl = "";
    /**
     * Seconds to pause between failed connection attempts; zero means no pause, and a negative
     * value doubles after each pause, so -5 gives waits of 5, 10, 20 seconds.
     */
    private int escalator = 0;
    /**
     * Comma-separated substrings; if any appears in the error report of a failed insert, insertSQL
     * stops without retrying.
     */
    private String non_escalator_flags = "";
    // flag to show additional messages in log file (set with SQL flag)
    private boolean sql_debug = false;
    // prefix separating the statements in an insert
    private String SQL_prefix = "";
    private boolean output_is_unicode = false;
    // output message (id from use_client=true)
    private JTextPane messages = null;
    // flag to stop opening too many views of text
    private boolean text_displayed = false;
    // bind values already consumed by earlier statements of an insert
    private int number_of_bind_values_used_so_far = 0;
    // connection
    private Connection sql_connection = null;

    public SQL() {}

    /**
     * setup the connection for exporting images
     * @param dbUrl
     * @param image_table
     * @param driver_name
     * @param use_client
     */
    public SQL(String dbUrl, String user, String password, String driver_name, boolean use_client, String text_table,
            String image_table) {

        // Only the driver name and URL are checked here; the connection itself is opened later, on
        // first use.
        if (LogWriter.debug) {
            LogWriter.writeMethod("{setupSQL}");
        }

        this.dbUrl = dbUrl;

        this.text_table = text_table;
        this.image_table = image_table;

        this.user = user;
        this.password = password;
        this.driver_name = driver_name;
        this.use_client = use_client;

        //we only use postgre or mysql so request change if not
        boolean notPostGre = (driver_name.toLowerCase().indexOf("postgre") == -1);
        boolean notMySql = (driver_name.toLowerCase().indexOf("mysql") == -1);

        // The non-short-circuit & makes all four tests apply, so the exit happens only when
        // neither the driver class nor the URL mentions postgre or mysql; for example, driver
        // org.postgresql.Driver passes whatever the URL says.
        if (notPostGre & notMySql & (dbUrl.toLowerCase().indexOf("postgre") == -1)
                & (dbUrl.toLowerCase().indexOf("mysql") == -1)) {
            ExitDecoder.exitWithMessage("Postgres or MySQL must be used");
        }
    }

    /**
     * setup the connection settings
     * @param debugOptions
     * @param dbUrl
     * @param alt_dbUrl
     * @param escalator
     * @param non_escalator_flags
     * @param user
     * @param password
     * @param driver_name
     * @param sql_prefix
     */
    public SQL(boolean output_is_unicode, String debugOptions, String dbUrl, String alt_dbUrl, int escalator,
            String non_escalator_flags, String user, String password, String driver_name, String sql_prefix,
            boolean use_client) {

        this.output_is_unicode = output_is_unicode;

        /** SQL debug logging? */
        if (debugOptions.indexOf("SQL") != -1) {
            LogWriter.writeLog("SQL debugging will display additional information");
            sql_debug = true;
        }

        // Table names are not set by this constructor, so writeImage and writeText would build
        // their insert with empty table names if used after it.
        this.dbUrl = dbUrl;
        this.alt_dbUrl = alt_dbUrl;
        this.escalator = escalator;
        this.non_escalator_flags = non_escalator_flags;
        this.user = user;
        this.password = password;
        this.driver_name = driver_name;
        SQL_prefix = sql_prefix;
        this.use_client = use_client;
    }

    /**
     * write image (obj) to sql database
     * @param name - name of object
     * @param obj - object data
     */
    public final boolean writeImage(String name, byte[] obj) {
        PreparedStatement stm = null;

        boolean worked = false;
        // Lazy connect with zero retries, so createSQLConnection makes a single attempt on each
        // URL before giving up.
        if (sql_connection == null) {
            createSQLConnection(0);
        }

        try {
            // Only the name and the bytes are bound parameters; the table name is joined into the
            // text as configured.
            String sql = "INSERT INTO " + image_table + " (name, image) " + "VALUES (?, ?)";

            stm = sql_connection.prepareStatement(sql);
            stm.setString(1, name);
            stm.setBytes(2, obj);
            stm.execute();
            stm.close();
            worked = true;
        } catch (SQLException e) {
            if (use_client) {
                messages.setText("SQL exception:" + e.getMessage());
                ShowGUIMessage.showGUIMessage(user_message, messages, "DB SQL insert failure");
            }
            LogWriter.writeLog("SQL exception" + e.getMessage());
        } catch (Exception e) {
            if (use_client) {
                messages.setText("Exception message:" + e);
                ShowGUIMessage.showGUIMessage(user_message, messages, "Exception");
            }
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
            }
        }
        return worked;
    }

    /**
     * write text to the SQL database
     * @param name - name of text
     * @param text String of text from document
     */
    public final boolean writeText(String name, String text) {
        // Returns true only when the insert executes without an SQLException; a failure is logged
        // and, in client mode, shown in a dialog.
        boolean worked = false;
        PreparedStatement stm = null;
        if (sql_connection == null) {
            createSQLConnection(0);
        }

        // Preparing and executing are split so a failure while preparing returns false at once,
        // before execute is attempted.
        try {
            String sql = "INSERT INTO " + text_table + " (name, text) " + "VALUES (?, ?)";

            stm = sql_connection.prepareStatement(sql);
            stm.setString(1, name);
            stm.setString(2, text);
        } catch (SQLException e) {
            if (use_client) {
                messages.setText("SQL exception:" + e.getMessage());
                ShowGUIMessage.showGUIMessage(user_message, messages, "DB SQL insert failure");
            }
            LogWriter.writeLog("SQL exception:" + e.getMessage());
            return worked;
        }

        // If execute throws, the statement is left unclosed and the method returns false.
        try {
            stm.execute();
            stm.close();
            worked = true;
        } catch (SQLException e) {
            if (use_client) {
                messages.setText("SQL exception:" + e.getMessage());
                ShowGUIMessage.showGUIMessage(user_message, messages, "DB SQL insert failure");
            }
            LogWriter.writeLog("SQL exception:" + e.getMessage());
        }

        return worked;
    }

    /**
     * write string/object to SQL database.
     * @param field_names
     * @param field_values
     * @param field_objects
     * @param escaper
     *            currently implemented for single insert lines - not royal/multi
     */
    public final boolean insertSQL(Vector field_names, Vector field_values, Vector field_objects, String escaper,
            int retries, int safety) {

        // The vectors are parallel: field_names, field_values and field_objects share indexes, and
        // their order must match the order of the ? markers across every statement in the batch.
        if (LogWriter.debug) {
            LogWriter.writeMethod("{insertSQL}");
        }

        // boolean to get exitcode as boolean
        boolean insertWorked = false;
        boolean trappedErrorString = false;

        // set up incrementors
        number_of_bind_values_used_so_far = 0;
        // The batch is expected to start with SQL_prefix; each statement is read from just past
        // one prefix to the next, so inc skips the prefix itself.
        int inc = SQL_prefix.length();
        int start_pos = 0;
        int attempts = 0;
        int fieldCount = 0;

        PreparedStatement stm = null;

        // A fresh pane per call, so client-mode messages from earlier calls are not carried over.
        if (use_client) {
            messages = new JTextPane();
        }

        // Only one trailing semicolon is removed from the whole batch; cleanSQL is applied again
        // to each statement below.
        String sql = cleanSQL(escaper);

        if (sql_debug) {
            LogWriter.writeLog("Attempting to execute SQL :" + sql);
        }

        // Each pass prepares and runs one statement. A failure resets the position and bind offset
        // to zero, so the next pass restarts the batch from its first statement on a new
        // connection.
        while (true) {

            // The debug dump lists every bind name and value before each statement; a size
            // mismatch between the vectors is only reported here, not stopped.
            if (((Decoder.debug_level > 2) | sql_debug)) {
                LogWriter.writeLog("*******SQL BIND VARIABLES********");
                LogWriter.writeLog("**Total= " + field_objects.size());

                if (field_objects.size() != field_values.size()) {
                    LogWriter.writeLog("Error - number of variables does not match number of values");
                    new sleep(2);
                }

                for (int aa = 0; aa < field_objects.size(); aa++) {
                    LogWriter.writeLog(aa + " " + field_objects.elementAt(aa) + ":" + field_values.elementAt(aa));
                }

                LogWriter.writeLog("*********************************");
            }

            // create connection if not defined
            if (sql_connection == null) {
                // Recreates the connection after a failed pass, because the catch blocks below
                // close it.
                createSQLConnection(retries);
            }

            // isolate SQL from complete set
            int next = sql.indexOf(SQL_prefix, start_pos + inc);
            // No later prefix means this is the last statement, so it runs to the end of the batch
            // text.
            if (next == -1) {
                next = sql.length();
            }
            String field = sql.substring(start_pos + inc, next);

            field = cleanSQL(field);

            if (sql_debug) {
                LogWriter.writeLog(field);
            }

            // get the SQL command created
            try {
                // A prepare failure is only logged; the pass then fails at execute and is counted
                // as a failed attempt by the catch blocks below.
                stm = sql_connection.prepareStatement(field);
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " preparing field " + field);
            }

            // add all values to fill in ? using bind calls
            fieldCount = new StringTokenizer(field, "?").countTokens();
            // Splitting on ? gives one more token than markers when text follows the last marker.
            // VALUES(?,?) gives 3 tokens, so 2 values are bound, at vector indexes used+0 and
            // used+1.
            int bindIndex = 1 + number_of_bind_values_used_so_far;
            String fieldName = "";
            String fieldType = ""; // text/Object

            // A statement with no ? yields one token and binds nothing, leaving the bind offset
            // unchanged.
            if (fieldCount > 1) {// must have a field name and value to step in
                for (bindIndex = 1 + number_of_bind_values_used_so_far; bindIndex < fieldCount
                        + number_of_bind_values_used_so_far; bindIndex++) {

                    try {

                        // Vector positions are global across the batch, while statement parameters
                        // restart at 1; subtracting the values used so far maps one onto the
                        // other.
                        fieldName = (String) field_names.elementAt(bindIndex - 1);

                        if (sql_debug) {
                            LogWriter.writeLog("Getting data for field " + fieldName);
                        }

                        // A name starting with BINARY_ marks its value as a byte array; every
                        // other value is cast to String and bound as a character stream.
                        if (fieldName.startsWith("BINARY_")) {

                            fieldType = "Object";

                            // Batch example with prefix ## and text ##INSERT INTO a
                            // VALUES(?,?)##INSERT INTO b VALUES(?). The first statement binds
                            // values 0 and 1 as parameters 1 and 2. The offset then becomes 2, so
                            // the second statement binds value 2 as parameter 1.
                            byte[] obj = (byte[]) field_values.elementAt(bindIndex - 1);
                            // set binary
                            stm.setBytes(bindIndex - number_of_bind_values_used_so_far, obj);
                        } else { // create a text_area field

                            fieldType = "text";

                            // add as string
                            String obj = (String) field_values.elementAt(bindIndex - 1);

                            // unicode version
                            if (sql_debug) {
                                LogWriter.writeLog("SQL value =" + ToUnicode.insertUnicodeEscapes(obj));
                            }

                            stm.setCharacterStream(bindIndex - number_of_bind_values_used_so_far, new StringReader(obj),
                                    obj.length());

                        }
                    } catch (Exception e) {
                        // A bind failure is logged and reported, but the statement still executes,
                        // so any missing parameter shows up as an SQLException at execute.
                        LogWriter.writeLog("Exception " + e + " in creating bind for field " + fieldName);

                        if (use_client) {
                            ShowGUIMessage.showGUIMessage("Exception " + e + " in creating bind for field " + fieldName,
                                    "DB bind failure");
                        }

                        LogWriter.writeLog("Storypad has identified field as type- " + fieldType);
                        SendEmail
                                .post(null,
                                        "Exception " + e + " in creating bind for field " + fieldName
                                                + "Storypad has identified field as type- " + fieldType, null,
                                        "Failure binding variable", SendEmail.ERROR_MESSAGES);
                    }
                }
            }

            // run statement
            try {

                // After a successful execute, bindIndex is one past the last value bound, so
                // bindIndex - 1 is the number of values used so far.
                stm.execute();
                stm.close();
                // The next statement is found by searching for the separator past the current
                // start. A result of -1 means the last statement has run, which ends the loop below.
                start_pos = sql.indexOf(SQL_prefix, start_pos + inc);

                //update offset to reflect amount of data we have slurped as input
                number_of_bind_values_used_so_far = bindIndex - 1;

            } catch (SQLException e) {

                // The error report built below lists every field, not only those of the failing
                // statement, and it is also searched for the non-escalator flags.
                if (use_client) {
                    messages.setText("SQL Error message:" + e + "\n" + "SQL State:" + e.getSQLState() + "\n"
                            + "attempting Insert statement: " + field);
                    ShowGUIMessage.showGUIMessage(user_message, messages, "DB SQL insert failure");
                }

                number_of_bind_values_used_so_far = 0;
                start_pos = 0;

                LogWriter.writeLog("SQL Error message:" + e);
                LogWriter.writeLog("SQL State:" + e.getSQLState());
                LogWriter.writeLog("attempting Insert statement: " + field);

                String info = "";

                info = "Error message" + e + "\nSQL Error reported " + e.getSQLState() + "Executing\n " + field + "\n";

                // Each non-binary field is logged as [index/last] name value [Length = n ], for
                // example [2/4] for the third of five fields.
                int fieldSize = field_objects.size();

                for (int ii = 0; ii < fieldSize; ii++) {
                    String msg = (String) field_names.elementAt(ii);
                    String title = "";
                    if (msg.startsWith("BINARY_")) {
                        title = msg + ": Binary object\n";
                    } else if (msg.startsWith("LENGTH_")) {
                        String value = (String) field_values.elementAt(ii);
                        title = msg + ": Length object " + value.length() + " \n";
                    } else {
                        String value = (String) field_values.elementAt(ii);

                        int len = value.length();
                        // A value of 100 characters is logged as its first 30 characters, ..., its
                        // last 30 characters and [TRUNCATED], while the reported length stays 100.
                        if (len > 30) {
                            value = value.substring(0, 30) + "..." + value.substring(len - 30) + "[TRUNCATED]";
                        }

                        title = "[" + ii + "/" + (fieldSize - 1) + "] " + msg + " " + value
                                + " [Length = " + len + " ]";
                    }
                    LogWriter.writeLog(title);
                    info = info + title + "\n";
                }

                // a flagged error uses up all remaining attempts so no retry is made
                StringTokenizer nonEscalatorTokens = new StringTokenizer(non_escalator_flags, ",");
                while (nonEscalatorTokens.hasMoreTokens()) {

                    String test = nonEscalatorTokens.nextToken();

                    if (info.indexOf(test) != -1) {
                        // Setting attempts to retries means the increment below pushes it past
                        // retries. With retries 3, attempts becomes 4, so the loop returns false
                        // without pausing.
                        attempts = retries;
                        trappedErrorString = true;

                        LogWriter.writeLog("Message contains value " + test + " - no escalator");
                    }
                }

                // The report is sent through SendEmail.post for every failed attempt, whether or
                // not a retry follows.
                SendEmail.post(null, info, null, "SQL insert error", SendEmail.ERROR_MESSAGES);

                // With auto-commit off, rolling back discards the rows inserted by earlier
                // statements of this batch before the whole batch is retried.
                rollBack();
                attempts++;
                // Closing the connection makes the next pass open a new one through
                // createSQLConnection.
                closeConnection();
            } catch (Exception e) {
                if (use_client) {
                    ShowGUIMessage.showGUIMessage("Error message" + e, "General error in SQL command");
                }
                // Non-SQL failures, such as a missing connection or a null statement, are retried
                // the same way but without the report or the flag check.
                number_of_bind_values_used_so_far = 0;
                start_pos = 0;
                LogWriter.writeLog("Exception on insert " + e);
                rollBack();
                attempts++;
                closeConnection();
            }

            // The loop ends once every statement has run or attempts exceed retries. Success also
            // needs attempts within retries and no flagged error.
            if ((start_pos == -1) | (attempts > retries)) {
                // With retries 2, up to three passes of the batch are made; success needs the last
                // statement to have run and no flagged error.
                if (start_pos == -1 && attempts <= retries && !trappedErrorString) {
                    LogWriter.writeLog("SQL insert successful");
                    insertWorked = true;
                }
                return insertWorked;
            } else if (attempts > 0) {
                // Before any failure attempts is 0, so successive statements of a healthy batch
                // run with no pause; only a retry waits, and the log reports the wait as safety
                // seconds.
                LogWriter.writeLog("SQL insert attempt " + attempts + " out of " + retries + " failed - retrying in "
                        + safety + " seconds.");
                new sleep(safety);
            }
        }
    }

    public final void createSQLConnection(int retries) {

        if (LogWriter.debug) {
            LogWriter.writeMethod("{createSQLConnection}");
        }

        // Up to retries + 1 rounds are made; each round tries the main URL and, if that fails, the
        // alternate URL.
        int counter = 0;
        // Any earlier connection is closed here.
        closeConnection();

        StringBuffer errorMessage = new StringBuffer();
        boolean connection_error_main = false;
        boolean connection_error_alt = true;

        if (use_client) {
            messages = new JTextPane();
        }

        if (sql_debug) {
            LogWriter.writeLog("Creating SQL connection");
        }

        try {
            // Loading the driver class by name registers it with DriverManager; a failure is
            // handed to ExitDecoder.exitWithMessage.
            Class.forName(driver_name);
        } catch (Exception e) {
            ExitDecoder.exitWithMessage("Unable to load driver " + driver_name + " - not configured");
        }

        while (true) {
            try {

                // Auto-commit is switched off on every new connection, so inserts stay pending
                // until a commit and rollBack can undo a failed batch.
                sql_connection = DriverManager.getConnection(dbUrl, user, password);
                sql_connection.setAutoCommit(false);
                connection_error_main = false;
            } catch (SQLException e) {
                connection_error_main = true;

                errorMessage.append(e.getMessage() + '\n' + e.getSQLState() + '\n');

                if (use_client) {
                    messages.setText("Attempting to connect to " + dbUrl + "\n\n" + "SQL message:" + e.getMessage()
                            + "\n" + "SQL state:" + e.getSQLState() + "\n\n");
                }
                LogWriter.writeLog("Exception " + e + " establishing SQL connection to " + dbUrl);
            }

            // Copying the main result first means a working main connection counts as success even
            // when the alternate is skipped.
            connection_error_alt = connection_error_main;
            // An alternate URL of one character or less is treated as absent.
            if ((connection_error_main) & (alt_dbUrl.length() > 1)) {
                try {
                    sql_connection = DriverManager.getConnection(alt_dbUrl, user, password);
                    sql_connection.setAutoCommit(false);
                    connection_error_alt = false;
                } catch (SQLException e) {
                    connection_error_alt = true;

                    errorMessage.append(e.getMessage() + '\n' + e.getSQLState() + '\n');

                    if (use_client) {
                        messages.setText("Attempting to connect to " + alt_dbUrl + "\n\n" + "SQL message:"
                                + e.getMessage() + "\n" + "SQL state:" + e.getSQLState() + "\n");
                    }

                    LogWriter.writeLog("Exception " + e + " establishing alternate SQL connection to " + alt_dbUrl);
                }
            }

            // sql_connection is null after closeConnection and is assigned only on success, so a
            // non-null value means this round connected.
            counter++;

            // Either a connection exists or the retries are used up. In the second case
            // connection_error_alt is still true, so the failure messages gathered from every
            // round are passed to ExitDecoder.exitWithMessage.
            if ((counter > retries) | (sql_connection != null)) {
                if (connection_error_alt) {
                    if (use_client) {
                        ShowGUIMessage.showGUIMessage(user_message, messages, "DB connection failure");
                    }
                    ExitDecoder.exitWithMessage("Failure to connect to either " + dbUrl + " or " + alt_dbUrl
                            + ".\n" + "SQL messages:-\n" + errorMessage);
                }
                break;
            }

            // pause
            if (escalator != 0) {
                // A positive escalator gives the same pause each time; only a negative one grows.
                LogWriter.writeLog("Program pausing for " + Math.abs(escalator)
                        + " seconds before retrying JDBC connection");
                new sleep(Math.abs(escalator)).stop();
                // The sign stays negative, so Math.abs on the next pass yields the doubled wait.
                if (escalator < 0) {
                    escalator = escalator * 2;
                }
            }
        }
    }

    /**
     * ************* public methods to support server and API ***************
     */
    /**
     * @param tableName
     * @param query
     * @param user_message
     * @return panel showing the query results
     */
    public final JPanel createSQLDisplay(String tableName, String query, String user_message) {

        if (LogWriter.debug) {
            LogWriter.writeMethod("{createSQLDisplay}");
        }

        // Kept in the field so later error dialogs from this object use this message.
        this.user_message = user_message;

        String sql = cleanSQL(query);

        JPanel details = new JPanel();
        JScrollPane sql_table = new JScrollPane();

        // genTable closes and reopens the connection, so each display runs its query on a fresh
        // connection.
        JTable table = genTable(tableName, sql);
        sql_table.getViewport().add(table);

        details.setLayout(new BorderLayout());

        details.add(new JLabel("" + TimeNow.getTimeNow() + " " + query), BorderLayout.NORTH);
        details.add(sql_table, BorderLayout.CENTER);

        // The listener reaches back into this object to share the text_displayed flag across
        // clicks.
        table.addMouseListener(new SQL_view_listener(this));

        return details;
    }

    /* track users */
    public final boolean trackUsers(String tableName, String version) {

        if (LogWriter.debug) {
            LogWriter.writeMethod("{trackUsers}");
        }

        // isPresent becomes true when any column of a row for this host contains the group id,
        // which selects update rather than insert.
        boolean isPresent = false;
        boolean worked = false;
        String user = "";
        String hostName = "";

        try {
            // If the user or host lookup fails, the empty defaults are used and the row is keyed
            // by an empty host name.
            user = System.getProperty("user.name");
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " Unable to get user/host");
        }

        String time = TimeNow.getTimeNow();

        int count = 0;

        while (true) {

            // create connection if not defined
            if (sql_connection == null) {
                // Five retries here, separate from the five passed to each executeSQL call below.
                createSQLConnection(5);
            }

            //see if host is in table
            String sql = "select * from " + tableName + " where host_name='" + quoteValue(hostName) + "';";

            // A failed query returns null, so getMetaData below throws; the exception is logged
            // and the pass continues with the match flag as it was.
            ResultSet user_table = executeSQL(tableName, sql, false, 5);

            // read results to see if an entry for this group already exists
            try {
                int columnCount = user_table.getMetaData().getColumnCount();
                while (user_table.next()) {
                    Object[] rowData = new Object[columnCount + 1];
                    for (int i = 1; i < rowData.length; i++) {
                        String str = user_table.getString(i);
                        if (str == null) {
                            str = "";
                        }
                        // The match is a substring test, so a group id that appears anywhere
                        // inside any column's text counts.
                        if (str.indexOf(DecoderPaths.group_id) != -1) {
                            isPresent = true;
                        }
                    }
                }
                user_table.getStatement().close();
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " in getting columns");
            }

            // A failed update or insert is rethrown by executeSQL and leads to a retry.
            try {
                // The existing row is changed one column per statement; any single failure throws
                // to the catch block, which rolls back all of the pending updates together.
                if (isPresent == true) {
                    sql = "Update " + tableName + " set version ='" + quoteValue(version) + "' where host_name='"
                            + quoteValue(hostName) + "'";
                    executeSQL(tableName, sql, true, 5);

                    sql = "Update " + tableName + " set user_name ='" + quoteValue(user) + "' where host_name='"
                            + quoteValue(hostName) + "'";
                    executeSQL(tableName, sql, true, 5);

                    sql = "Update " + tableName + " set accessed ='" + quoteValue(time) + "' where host_name='"
                            + quoteValue(hostName) + "'";
                    executeSQL(tableName, sql, true, 5);

                    sql = "Update " + tableName + " set alias='" + DecoderPaths.group_id + "' where host_name='"
                            + quoteValue(hostName) + "'";
                    executeSQL(tableName, sql, true, 5);
                } else {
                    // The insert stores new Date() text in accessed, while the update path stores
                    // the TimeNow text.
                    sql = "Insert into " + tableName
                            + " (host_name,user_name,version,accessed,alias) values(" + "'" + quoteValue(hostName)
                            + "','" + quoteValue(user) + "','" + quoteValue(version) + "','" + new Date() + "','"
                            + DecoderPaths.group_id + "')";

                    executeSQL(tableName, sql, true, 5);
                }
                // cleanSQL strips the semicolon and executeUpdate sends commit, making the pending
                // changes permanent on this connection.
                sql = "commit;";
                executeSQL(tableName, sql, true, 5);

                LogWriter.writeLog("Entry written to central log table");
                worked = true;
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " attempting to log user");
                rollBack();
                new sleep(5);
            }

            // The counter is tested before it increments, so there are up to seven passes: count
            // values 0 through 6, ending at 6 > 5.
            if ((worked) | (count > 5)) {
                break;
            } else if (!worked) {
                LogWriter.writeLog("Retrying write to central log");
            }
            count++;
        }

        if (!worked) {
            LogWriter.writeLog("Unable to log details in database");
        }

        return worked;
    }

    /**
     * double any single quotes so a value can sit inside a quoted SQL literal
     */
    private static String quoteValue(String value) {
        // A null value yields null, which string concatenation then writes as the word null.
        if (value == null) {
            return null;
        }
        // Doubling quotes keeps a value inside its literal; it's becomes it''s.
        return value.replace("'", "''");
    }

    /**
     * private methods to support selectSQL ******
     * 
     * @param tableName
     * @param raw
     * @param update
     * @param retries
     * @return results of a query, or null for an update or on a failed query; a failed
     *         update throws
     */
    private final ResultSet executeSQL(String tableName, String raw, boolean update, int retries) {

        if (LogWriter.debug) {
            LogWriter.writeMethod("{executeSQL}");
        }

        if (use_client) {
            messages = new JTextPane();
        }

        // Only one trailing semicolon is stripped, so a;; becomes a;.
        String sql = cleanSQL(raw);

        // create connection if not defined
        if (sql_connection == null) {
            // Connects on demand with the caller's retry count.
            createSQLConnection(retries);
        }

        if (sql_debug) {
            LogWriter.writeLog("Attempting to execute SQL :" + sql);
        }

        // execute SQL from query
        Statement select_sql;
        ResultSet rs = null;

        try {

            // For a query the statement is left open with the result set, and the caller closes it
            // through rs.getStatement().
            select_sql = sql_connection.createStatement();

            if (!update) {
                rs = select_sql.executeQuery(sql);

                if (rs == null) {
                    ExitDecoder.exitWithMessage("Unable to read any data from " + tableName);
                }

            } else {
                // Updates run on the shared connection with auto-commit off, so they take effect
                // only at a later commit.
                select_sql.executeUpdate(sql);
                select_sql.close();
            }
        } catch (SQLException e) {

            if (use_client) {
                messages.setText("SQL message:" + e + "\n" + "SQL state:" + e.getSQLState() + "\n" + "Executing "
                        + sql);
                ShowGUIMessage.showGUIMessage(user_message, messages, "DB SQL execution failure");
            }

            LogWriter.writeLog("Exception executing " + sql);
            LogWriter.writeLog("SQL " + e.getSQLState());
            LogWriter.writeLog("SQL " + e);
            // Only updates throw, which lets trackUsers roll back and retry; a failed query falls
            // through and returns null.
            if (update) {
                throw new RuntimeException("SQL update failed: " + e);
            }
        }

        // Null both for updates and for failed queries, so callers reading results must expect it.
        return rs;
    }

    /**
     * @param tableName
     * @param rawSQL
     * @return table of query results - private methods to support selectSQL ******
     */
    private final JTable genTable(String tableName, String rawSQL) {

        // Closing the connection forces a new one for every display.
        closeConnection();

        // Rows are collected first because the JTable needs its row count when it is created.
        Vector data = new Vector();

        ResultSet rs = null;
        rs = executeSQL(tableName, rawSQL, false, 5);

        //create vector with table in it
        int columnCount = 0;
        int row = 0;
        try {
            // One extra column is reserved for the row number, so a result with 2 columns gives a
            // columnCount of 3.
            columnCount = rs.getMetaData().getColumnCount() + 1;
            while (rs.next()) {
                // Row layout for 2 result columns: index 1 holds the row number and indexes 2 and
                // 3 hold result columns 1 and 2. Table cell jj reads index jj + 1, so column 0
                // shows the number.
                Object[] rowData = new Object[columnCount + 1];
                for (int i = 1; i < columnCount; i++) {
                    String str = rs.getString(i);
                    if (str == null) {
                        str = "";
                    }
                    // SQL NULL is stored as an empty string here, so the ** placeholder below is
                    // never used for a real result column.
                    rowData[i + 1] = str;
                }
                row++;
                // Row numbers start at 1 and fill the Count column.
                rowData[1] = row + "";
                data.add(rowData);
            }

        } catch (Exception e) {
            LogWriter.writeLog("No table data with exception " + e);
        }

        int rowCount = data.size();

        // create JTable
        JTable table = new JTable(rowCount, columnCount);

        Font headerFont = new Font("SansSerif", Font.BOLD, 12);

        table.getTableHeader().setFont(headerFont);
        table.getTableHeader().setBackground(Color.gray);

        // If the query failed, columnCount is still 0, the table has no columns, and getColumn(0)
        // throws into this catch, which logs the problem.
        try {
            // write out column labels
            table.getColumnModel().getColumn(0).setHeaderValue("Count");
            for (int i = 1; i < columnCount; i++) {
                table.getColumnModel().getColumn(i).setHeaderValue(rs.getMetaData().getColumnName(i));
            }
            rs.getStatement().close();
        } catch (Exception e) {
            LogWriter.writeLog("Problem " + e + " generating table colums");
            if (use_client) {
                ShowGUIMessage.showGUIMessage("Problem " + e + " generating table colums", "DB access failure");
            }
        }

        Object info;
        for (int ii = 0; ii < rowCount; ii++) {
            for (int jj = 0; jj < columnCount; jj++) {

                // Reads through the offset explained above, so table column jj shows array slot jj
                // + 1.
                info = ((Object[]) data.get(ii))[jj + 1];

                if (info == null) {// not set in DB
                    info = "**";
                }

                table.setValueAt(info, ii, jj);
            }

        }

        if (table == null) {// in case complete
            table = new JTable();
            LogWriter.writeLog("Empty table for SQL values");
        }

        return table;
    }

    /**
     * @param escaper
     * @return private methods to support selectSQL, insertSQL and all update
     *         SQL requests
     */
    private final String cleanSQL(String escaper) {
        //strip off any ; from SQL command (if present)
        if (escaper.endsWith(";")) {
            // Removes at most one semicolon; statements inside a batch are cleaned one at a time
            // by insertSQL.
            escaper = escaper.substring(0, escaper.length() - 1);
        }

        return escaper;
    }

    /**
     * Undo any SQL change made after last SQL commit
     * private methods to support insertSQL ******
     */
    private final void rollBack() {
        try {
            // The undo covers only what ran on the current connection since its last commit,
            // because auto-commit is off.
            if (sql_connection != null) {
                sql_connection.rollback();
            }
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " attempting to roll transactions");

            if (use_client) {
                ShowGUIMessage.showGUIMessage("Error " + e + " attempting to roll transactions",
                        "DB rollback failure");
            }
        }
    }

    /**
     * close the connection (if any) and drop it, so the next request opens a new one
     */
    private final void closeConnection() {
        try {
            if (sql_connection != null) {
                // A failed close is only logged; the field is cleared regardless, so the next call
                // always opens a new connection.
                sql_connection.close();
            }
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " closing SQL connection");
        }
        sql_connection = null;
    }

    /**
     * mouseClicked shows the clicked cell's data in a dialog
     *
     */
    private static class SQL_view_listener extends MouseAdapter {

        /**
         * Needed to read and reset the text_displayed flag of the owning object.
         */
        final private SQL outer;

        private SQL_view_listener(SQL parent) {
            outer = parent;
        }

        @Override
        public void mouseClicked(MouseEvent event) {

            // only display one open
            if (!outer.text_displayed) {
                // The flag is set before the dialog opens and cleared after it closes, so clicks
                // made while a dialog is showing are ignored.
                outer.text_displayed = true;

                try {
                    JTable target = (JTable) event.getSource();

                    //get cell that user clicked on
                    int rowindex = target.getSelectedRow();
                    // The selected cell is the one the click just chose, since the listener runs
                    // on the same table.
                    int colindex = target.getSelectedColumn();

                    // get data and heading for this cell
                    String cellData = (String) target.getValueAt(rowindex, colindex);
                    String heading = "Cell data - "
                            + target.getColumnModel().getColumn(colindex).getHeaderValue();

                    final Container options = null;

                    // The text pane is read-only and the scroll pane never scrolls sideways, so
                    // long cell text wraps within the 300 by 200 view.
                    JTextPane tp = new JTextPane();
                    tp.setText(cellData);
                    tp.setEditable(false);

                    // combine into scrollpane
                    JScrollPane tp_scrollPane = new JScrollPane();
                    tp_scrollPane.getViewport().add(tp);
                    tp_scrollPane.setPreferredSize(new Dimension(300, 200));
                    tp_scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

                    // Create an array specifying the number of dialog buttons
                    // and their text.
                    Object[] options_button = { "Ok" };
                    // Create the dialog.
                    JOptionPane.showOptionDialog(options, tp_scrollPane, heading,
                            JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options_button, "Ok");

                    if (options != null) {
                        options.validate();
                    }

                } catch (Exception ex) {
                    LogWriter.writeLog("No data in SQL");
                }

                // Cleared also after a caught exception, so a failed display does not block later
                // clicks.
                outer.text_displayed = false;
            }
        }
    }

}
