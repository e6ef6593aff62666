package com.fenrevia.storypad;

import com.fenrevia.storypad.gui.ShowOptions;
import com.fenrevia.storypad.utils.ExitDecoder;
import com.fenrevia.utils.functions.IsWriteable;
import com.fenrevia.utils.functions.SendEmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jpedal.utils.LogWriter;

/**
 * reads paths and settings from configuration.xml
 */
public class DecoderPaths {
    
    /**
     * group name, taken from the first element in configuration.xml
     */
    public static String group_id=null;
    
    /** version number*/
    public static final String version="3.1.0b14";
    
    /**Path separator*/
    public static String separator = System.getProperty("file.separator");
    
    /** user root dir*/
    public static String user_dir= System.getProperty("user.dir")+separator;
    
    /**directory holding configuration.xml*/
    public static String config_dir=null;
    
    /**
     * processed data dir
     */
    public static String processed_dir="";
    
    /**
     * output data dir
     */
    public static String output_dir="";
    
    /**
     * dir where pdf files read from
     */
    public static String input_dir="";
    
    /**
     * values in config file
     */
    protected String user_message=null;
    
    /**
     * file reference used in emails
     */
    protected String user_file="";

    /**
     * startup options
     */
    protected String command_line_values="owdv";
    
    /**
     * seconds to delay between polling the input directory
     */
    protected static int polling_delay=10;
    
    /**
     * directory under home for user editable data
     */
    protected static String temp_dir = "temp";
    
    /**
     * values read in from config file
     */
    private HashMap paths=new HashMap();
    
    /**
     * variables to be used to resolve other strings
     */
    private static String user = "", host = "", day = "";
    
    /**
     * check for variables in xml and swap if required
     */
    final static public String replaceVariables(String inputString) {
        
        // Variables use the form %%name%% and are matched case-insensitively against user, host,
        // config_dir and day. Text without "%%" is returned unchanged. For example, "%%Host%%/out"
        // becomes the host name followed by "/out". A well-formed but unknown name is removed
        // without replacement.
        if (inputString.indexOf("%%") != -1) {
            
            final StringBuffer value = new StringBuffer();
            // The % delimiters are returned as tokens, so "%%user%%" splits into "%", "%", "user",
            // "%", "%".
            final StringTokenizer token = new StringTokenizer(inputString, "%", true);
            
            /**
             * local copies
             */
            String current = "", start = "", end = "", run = "", key;
            
            while (token.hasMoreTokens()) {
                
                current = token.nextToken();
                
                if (current.equals("%")) {
                    
                    // Tokens missing at the end are read as empty.
                    start = token.hasMoreTokens() ? token.nextToken() : "";
                    key = token.hasMoreTokens() ? token.nextToken() : "";
                    end = token.hasMoreTokens() ? token.nextToken() : "";
                    run = token.hasMoreTokens() ? token.nextToken() : "";
                    
                    // All three surrounding tokens must be "%" for the middle token to count as a
                    // variable name.
                    if ((start.equals("%") & end.equals("%") & run.equals("%"))) {
                        
                        if (key.equalsIgnoreCase("user")) {
                            value.append(user);
                        }
                        
                        if (key.equalsIgnoreCase("host")) {
                            value.append(host);
                        }
                        
                        if (key.equalsIgnoreCase("config_dir")) {
                            value.append(config_dir);
                        }
                        
                        if (key.equalsIgnoreCase("day")) {
                            value.append(day);
                        }
                        
                    } else {
                        // Not a variable: the text is kept as it was.
                        value.append(current).append(start).append(key).append(end).append(run);
                    }
                    
                } else {
                    value.append(current);
                }
                
            }
            inputString = value.toString();
        }
        
        return inputString;
        
    }
    
    /**
     * Parses the xml page, searching the xml tags and store them so they can be
     * accessed later.
     */
    final protected void getConfigurationDataFromFile() throws IOException {
        
        /**
         * get user name and other var and create vars
         * so they can be substituted in any settings
         */
        try {
            
            // These are filled before any settings are resolved, so getPath can substitute them.
            user = System.getProperty("user.name");
            
            // If the host lookup throws, day is not set either, and both keep their previous
            // values (empty on the first call).
            host = InetAddress.getLocalHost().getHostName();
            
            final Calendar cal = Calendar.getInstance();
            
            // Calendar numbers the days 1 to 7, with Sunday as 1.
            day = "" + cal.get(Calendar.DAY_OF_WEEK);
            
        } catch (final Exception ex) {
            LogWriter.writeLog("Unable to establish host");
        }
        
        // Cleared so that a reload does not keep settings removed from the file.
        paths.clear();
        
        /**
         * open configuration file
         */
        config_dir= checkPathEnding(config_dir);
        // A missing configuration.xml is thrown to the caller as an IOException.
        final BufferedReader re = new BufferedReader(new FileReader(config_dir + "configuration.xml"));
        
        /**
         * parse configuration.xml file and extract information
         */
        try {
            
            final SAXBuilder parser = new SAXBuilder();
            
            final Document doc = parser.build(re);
            
            final Element root = doc.getRootElement();
            
            final List pathVariables = root.getChildren();
            
            String key, value, name;
            Element group, setting;
            List keys;
            
            for (int i = 0; i < pathVariables.size(); i++) {
                
                group = (Element) pathVariables.get(i);
                
                key = group.getName(); //for use in hashMap
                
                /**
                 * child elements of this group
                 */
                keys = group.getChildren();
                
                /**
                 * set group id
                 */
                if (group_id == null) {
                    // The first group name becomes group_id, unless group_id is already set.
                    // getValue only reads keys under that prefix.
                    group_id = key;
                }
                
                for (int j = 0; j < keys.size(); j++) {
                    
                    setting = (Element) keys.get(j);
                    
                    final List attributes = setting.getAttributes();
                    
                    // Only the first attribute of a setting element is read, and the element's own
                    // name is ignored. For example, <grp><x input_dir="/in"/></grp> stores
                    // "grp_input_dir" mapped to "/in". An element with no attributes throws and
                    // exits below.
                    final Attribute attribute = (Attribute) attributes.get(0);
                    
                    /**
                     * first attribute holds the setting name and value
                     */
                    
                    name = attribute.getName();
                    value = attribute.getValue();
                    
                    // A repeated name within a group overwrites the earlier value.
                    paths.put(key + "_" + name, value); //add value as object
                    
                }
            }
            
        } catch (final Exception e) {
            
            // Any malformed content ends the program.
            ExitDecoder.exitWithMessage("Exception " + e + " reading configuration.xml");
            
        }
        re.close();
        
        /**
         * get any passed in values or set to default
         */
        final String vals = this.getValue("startup_options");
        if (vals != null) {
            // A startup_options setting replaces the default "owdv" entirely.
            command_line_values = vals;
        }
        
        /**
         * show version info
         */
        if (command_line_values.indexOf("i") != -1) {
            System.err.println("Version - " + version);
            System.exit(1);
        }
        
        /**
         * show help instructions
         */
        if (command_line_values.indexOf("h") != -1) {
            // Help is shown, but configuration continues.
            ShowOptions.displayCommandOptions();
        }
        
        /**
         * polling of directory
         */
        final String delay = getValue("polling_delay");
        if (delay != null) {
            
            try {
                
                // A non-numeric value is logged and the previous delay (10 seconds by default) is
                // kept.
                polling_delay = Integer.parseInt(delay);
                
            } catch (final Exception e) {
                
                LogWriter.writeLog("Incorrect value for polling delay " + delay + " caused exception " + e);
                
            }
        }
        
        /**
         * get input directory
         */
        String in = getValue("input_dir");
        
        /* if none passed in use default
         */
        if ((in == null) || (in.trim().length() < 1)) {
            // A missing or all-blank entry falls back to a folder under the working directory.
            input_dir = user_dir + "input" + Decoder.separator;
        } else {
            input_dir = in;
        }
        
        //ensure path ends with a '/'
        input_dir = checkPathEnding(input_dir);
        // Set after the path ending is fixed, so email references include the trailing separator.
        user_file = input_dir; //used for email
        
        /**
         * try to get output directory
         */
        in = getValue("output_dir");
        
        /**
         * if none passed in use default
         */
        if (in == null || in.trim().length() < 1) {
            output_dir = user_dir + "output" + Decoder.separator;
        } else {
            output_dir = in;
        }
        
        //ensure path ends with a '/'
        output_dir = checkPathEnding(output_dir);
        
        /**
         * get processed directory
         */
        in = getValue("processed_dir");
        
        /**
         * if not set use under user dir
         */
        if ((in == null) || (in.trim().length() < 1)) {
            processed_dir = user_dir + "processed" + Decoder.separator;
        } else {
            processed_dir = in;
        }
        
        //ensure path ends with a '/'
        processed_dir = checkPathEnding(processed_dir);
        
        /**
         * user message
         */
        user_message = getPath("user_message", false);
        
        /**
         * set addresses for emails
         */
        SendEmail.email_address[SendEmail.USER_MESSAGES] = getPath("user_messages", false);
        // Each address goes into a fixed slot of the array: 0 user, 1 admin, 2 error, 3 debug, 4
        // message prefix.
        SendEmail.email_address[SendEmail.ADMIN_MESSAGES] = getPath("admin_messages", false);
        SendEmail.email_address[SendEmail.ERROR_MESSAGES] = getPath("error_messages", false);
        SendEmail.email_address[SendEmail.DEBUG_MESSAGES] = getPath("debug_messages", false);
        
        SendEmail.email_address[4] = getPath("message_prefix", false);
        
        /**
         * set mail host to whatever set by user
         */
        SendEmail.email_host = getPath("mail_host", false);
        
        // Built after group_id is known, so emails carry the group name and version.
        SendEmail.email_prefix=" ("+group_id+" "+version+") ";
        
    }
    
    /**
     * get validated path
     */
    protected final String getPath(final String key, final boolean resolve) {
        
        /**
         * pick up default values from file
         */
        final String value = getValue(key);
        
        // A missing setting exits with the full prefixed key in the message.
        if (value == null) {
            ExitDecoder.exitWithMessage("Path " + group_id + "_" + key + " does not exist in file configuration.xml");
        }
        
        /**
         * check for values to be parsed
         */
        String path = replaceVariables(value);
        
        /**
         * ensure ends with / if required
         */
        if (key.indexOf("dir") != -1) {
            
            // Any key containing "dir" gets a trailing separator. A path already ending in / or \
            // is left as is.
            if (!path.endsWith("/") & !path.endsWith("\\")) {
                path += File.separator;
            }
            
            /**
             * if required check if writeable
             */
            if (resolve) {
                // Writability is checked only when resolve is true.
                IsWriteable.pathIsWritable(path);
            }
        }
        
        return path;
        
    }
    
    /**
     * if string has a path make sure it ends with a /
     */
    private final String checkPathEnding(String path) {
        
        // For example, "out" becomes "out/" where the separator is "/". A null path throws.
        if (!path.endsWith("/") & !path.endsWith("\\")) {
            path += Decoder.separator;
        }
        
        return path;
    }
    
    /**
     * get value from hashmap
     */
    private final String getValue(final String tag) {
        // Keys are stored as group_id + "_" + tag, so only settings from that group are visible.
        return ((String) paths.get(group_id + "_" + tag));
    }
    
}
