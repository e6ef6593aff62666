/*
 * Runs a Swing desktop client on top of Decoder: it builds the frame, menus and toolbars, opens a
 * local or HTTP file, decodes it with the inherited processFile, and shows the resulting stories
 * in available, changed and jump lists, with the selected story's fields in per-field panes. main
 * calls the constructor (which runs initClient), then showDisplay, then run, in that order. Every
 * menu item and toolbar button goes through actionPerformed, getCommand and executeCommand, which
 * dispatches by substring. Static Swing components and flags such as processing_data,
 * focus_processing, options_altered and options_unsaved are shared with the nested listeners, to
 * block input while decoding and to track unsaved configuration.
 */
package com.fenrevia.storypad;

import com.fenrevia.storypad.gui.CommandList;
import com.fenrevia.storypad.gui.ConfigDialog;
import com.fenrevia.storypad.gui.FileFilterer;
import com.fenrevia.storypad.gui.GridBagHelper;
import com.fenrevia.storypad.gui.StoryList;
import com.fenrevia.storypad.objects.ConfigurationData;
import com.fenrevia.storypad.objects.License;
import com.fenrevia.storypad.utils.ExitDecoder;
import com.fenrevia.storypad.utils.FileInfo;
import com.fenrevia.utils.ToUnicode;
import com.fenrevia.utils.functions.GetComment;
import com.fenrevia.utils.functions.IsWriteable;
import com.fenrevia.utils.gui.HttpFiler;
import com.fenrevia.utils.gui.IconiseImage;
import com.fenrevia.utils.gui.MemoryMonitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.JHelp;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Element;
import org.jpedal.gui.ShowGUIMessage;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.StatusBar;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Strip;

/**
 * Registers itself as the ActionListener of the menu items and toolbar buttons made in createTop,
 * so user commands from the menus and toolbar enter through actionPerformed. Decoding state,
 * configuration and story data come from inherited Decoder fields such as current_data,
 * current_configuration and user_file.
 */
public class ClientStandard extends Decoder implements ActionListener {

    /**
     * Bounds the tab_panel, tab_sql and tab_sql_name arrays and the number of tab files
     * createSQLDisplays will try. Tab index 0 is the Data or Information tab, so SQL tabs take the
     * indices after it.
     */
    private final int max_tabs= 20; //maximum number of sql tabs
    //declarations for UI objects
    public static JFrame main_frame;
    //panel for tabs and whole range of data
    protected JPanel tab_panel[]= new JPanel[max_tabs]; //for display of sql data

    /**
     * Filled by createSQLDisplays at the index of the tab it creates, so TabListener can find the
     * query for the selected tab from that tab's index.
     */
    protected String tab_sql[]= new String[max_tabs]; //sql for later use
    protected String tab_sql_name[]= new String[max_tabs]; //sql titles for later use

    protected JTabbedPane tabbed_pane= new JTabbedPane(); //for overall display

    /**
     * Id of the story shown in the panes, refreshed through translateID by setValues and
     * setPanesizes. A value of -1 means nothing is selected: handle_focus then ignores edits and
     * setPanesizes blanks the panes.
     */
    protected int story_number= 0; //internal variable for current story

    /**
     * Passed to processFile by decodeData. reparse sets it to true, and open sets it back to false
     * before decoding a newly chosen file.
     */
    protected boolean is_reparse= false;//flag if reparse in progress so dont reopen!

    /**
     * Holds the names of stories not flagged as changed. alignDisplay and Check_Listener refill it
     * from current_data, and merge, delete and submit act on its selection first.
     */
    protected StoryList available_stories= new StoryList(); //use as jlist box we can track changes on
    protected String[] headers= new String[10];
    protected int next_free_tab= 0;
    /**
     * command holds the last command name, set by getCommand and read by executeCommand. section
     * holds the configuration section last opened by createConfigMenu, and set_shortcut_bar passes
     * it to every shortcut listener it creates.
     */
    protected String command= "",section="";

    /**
     * Backs jump_stories. It is filled from current_linked_items only when use_link is on, and
     * moveSelectedJumpStories removes entries after copying them into the main data.
     */
    protected DefaultListModel jump_model= new DefaultListModel();//model for jump stories

    /**
     * Holds the stories for which current_data.isStoryChanged is true. It appears in the story
     * panel only when resetStoryPanel is called with incremental use switched on.
     */
    protected StoryList changed_stories= new StoryList(); //stories we changed and parsed
    /**
     * Counts tabs including the first data tab. createSQLDisplays adds one for each SQL tab, and
     * resetTabDisplay sets it back to 1.
     */
    protected int total_tabs= 1;
    protected boolean new_story_selected= false;
    protected JList jump_stories= new JList(jump_model);

    //for data
    protected JPanel text_data= new JPanel();
    /**
     * Maps a command name to an Object[] that describes a configuration dialog. executeCommand
     * checks this map before its own substring tests, and createConfigMenu reads the array as
     * title, headers, section, prefix and window title.
     */
    protected final CommandList current_command_list= new CommandList();

    /**
     * Set while handle_focus saves an edited field, so that a second focus change, a submit or a
     * list click cannot start overlapping work. It is static so the static nested listeners can
     * read it.
     */
    protected static boolean focus_processing= false; //flag to stop mutliple processing whn focus changes
    protected static JScrollPane pdf_bar_scroll; //for pdf side bar
    protected static boolean is_pdf= false;
    /**
     * Set when configuration values change but the data has not been reparsed. setColors then
     * switches to the config-changed background and highlights the reparse button. reparse and
     * saveConfiguration clear it.
     */
    protected static boolean options_altered= false;
    /**
     * Set when configuration values change but are not yet written to disk. checkConfigSaved,
     * exitWithConfigUnsaved and FrameCloser ask the user before those changes are discarded.
     * saveConfiguration and saveProfle clear it.
     */
    protected static boolean options_unsaved= false;
    protected static JPanel upper;
    /**
     * True while decoding or applying configuration changes. handle_focus,
     * toggle_display_listener, Check_Listener and story_mouse_listener test it to ignore user
     * actions on half-built data.
     */
    protected static boolean processing_data= false;

    //shortcut bar stuff (available from main menu in config section but not written to config file)
    protected static HashMap shortcuts;

    /**
     * The configuration dialog that is currently open. createConfigMenu sets it, reads its results
     * once showDialog returns, and then sets it back to null.
     */
    ConfigDialog current_menu_dialog;//dialog showing data
    private JPanel story_list;
    private String prefix= "";
    /**
     * Assigned 20 in the static initializer. Static initialisation finishes before any instance
     * field initialiser runs, so icons, icon_name and the filter arrays get 20 slots.
     */
    private static int max_furniture_items; //maximum number of furniture fields allowed
    private ImageIcon[] icons= new ImageIcon[max_furniture_items];
    private JPanel story_list_panel= new JPanel();
    /**
     * Becomes true after the first successful open. Until then, createTop colours commands outside
     * initial_commands with the menu_foreground colour.
     */
    private boolean file_opened= false;

    //help elements
    private HelpBroker hb;
    /**
     * Used for the getSystemResource lookups of icons, help and pages. getSystemResource is a
     * static ClassLoader method, so these lookups resolve through the system class loader.
     */
    private ClassLoader loader= getClass().getClassLoader();
    /**
     * Set by the Runnable queued in createClientDisplay once loadHelp returns, whether or not the
     * help set loaded. Until then, help only shows a message.
     */
    private boolean helpLoaded= false;
    /**
     * Starts in the directory of user_file. selectFlatFile and saveProfle replace it with a new
     * chooser each time they run.
     */
    private JFileChooser chooser= new JFileChooser(user_file); //selection of input files

    /**
     * Assigned 36 in the static initializer before any instance is built, so holder and
     * display_mode get 36 slots, matching text_holder and data_panel.
     */
    private static int mfields; //maximum data field count allowed
    private JScrollPane[] holder= new JScrollPane[mfields]; //scrollpanes for display of data
    private String icon_name[]= new String[max_furniture_items];  //names for each icon for verification
    /**
     * Copied from each field's Always_Show attribute by buildDisplayElements. setPanesizes shows
     * such a pane even when the story's field is empty.
     */
    private boolean[] display_mode= new boolean[mfields]; //flag to toggle on/off data pane
    /**
     * Decides whether createTop loads menu entries that start with Admin_. admin and user switch
     * it and then rebuild the menus.
     */
    private boolean admin_mode= false;
    /**
     * filter_operand, filter_value and filter_field are parallel arrays indexed by filter number.
     * createFilters fills them, and Check_Listener.display_item reads them.
     */
    private String[] filter_operand= new String[max_furniture_items];
    private String[] filter_value= new String[max_furniture_items];
    private String[] filter_field= new String[max_furniture_items];
    private JScrollPane jump_stories_scrollpane= new JScrollPane();
    /**
     * When false, createTop labels the hide_toolbars entry as show_toolbars, so the same menu slot
     * switches the bars back on.
     */
    private boolean display_toolbars= true; //false if toolbars should be hidden

    //menu used when no menu config file is read
    private String[] default_menu_list= {"File=open O **Open a file", "File=-",
            "File=saveTextFromPages **Save text from range of pages using current settings",
            "File=saveImagesFromPages **Save Images from range of pages",
            "File=savePagesAsThumbnails **Save Images from range of pages", "File=-",
            "File=reload_configuration **Reload configuration file from hard copy",
            "File=save_configuration\t**Backup the configuration file and update with copy from memory", "File=-",
            "File=save_profile **Backup the configuration file as a profile whch can be loaded in preference to default",
            "File=-", "File=hide_toolbars", "File=-", "File=file_information", "File=-", "File=exit **Exit program",
            "Edit=merge M **Merge any highlighted stories together",
            "Edit=structured_merge **Merge any highlighted stories together",
            "Edit=table_merge(CSV) **Merge highlighted content together preserving table layout. Output as comma separate values.",
            "Edit=table_merge(HTML) **Merge highlighted content together preserving table layout. Output as tagged HTML.",
            "Format=reparse R **Reprocess the data using the configuration in memory",
            "Tools=geometry **General values used to associate items using metrics",
            "Tools=geometry_data **Defines fonts which constitute headers in algorithms", "Tools=-",
            "Tools=font_space_thresholds **defines minimum spacinf required for a hard space",
            "Configuration=client_parameters **Configuration of the client", "Configuration=-",
            "Configuration=pdf **Pdf specific settings", "Configuration=-",
            "Configuration=table_extraction **Table specific settings for extraction",
            "Configuration=database **Setup connections for MYSQL and PostgreSQL", "Help=help **Online help",
            "Help=info **Information on the program", "null"};

    //general
    private TabListener tab_listener= null;

    private JPanel main_panel= new JPanel();

    private HelpSet hs;
    private final Font menu_font= new Font("SansSerif", Font.PLAIN, 8);
    private final Font button_font= new Font("SansSerif", Font.PLAIN, 14);
    private final Font default_font= new Font("Serif", Font.PLAIN, 12);
    private final Border button_border_unpressed= new BevelBorder(BevelBorder.RAISED, Color.lightGray, Color.black);

    /**
     * createTop keeps a command only if indexOf finds it in this #-joined string, so any substring
     * passes. merge, structured_merge and even a fragment such as save are all accepted.
     */
    private final String menu_values_allowed= "open#saveTextPages#reload_configuration#save_configuration#admin#hide_toolbars#file_information#exit#delete#structured_merge#merge#table_merge(CSV)#table_merge(HTML)#submit#submitAll#reparse#showtokens#maptokens#Filters#table_extraction#display_fields#keywords#incremental#sorting#geometry#geometry_data#font_space_thresholds#orphan_objects#Link_items#remove_furniture#maximum_font_size#email_reports#initial_fields#substitution#rules#iteration#mandatory#TextOnlyFields#markup#encapsulation#Default_field_value#aliases#overwrite#tokens#decomposition#mapping#editing#general#token_definition#client_parameters#pdf#info#help#saveTextFromPages#saveImagesFromPages#savePagesAsThumbnails#save_profile#database"; //allowed icon names
    /**
     * The three words join into helpexitopen with no separator. Before the first file is opened,
     * createTop colours every command that is not a substring of this text, so help, exit and open
     * keep the normal colour.
     */
    private final String initial_commands= "help" + "exit" + "open";
    private final Border button_border_pressed= new BevelBorder(BevelBorder.LOWERED, Color.lightGray, Color.black);
    private final String prefixer= "";

    /**
     * Set by main and handed to FrameCloser, so that closing the window can call back into the
     * running client.
     */
    private static ClientStandard client_applet= null;

    //screen elements
    private static JToolBar icon_bar;
    /**
     * Index into controls of the toolbar button whose command contains reparse, as recorded by
     * createTop. setColors and createTop highlight that button while options_altered is true.
     */
    private static int reparse_icon_number= 0;
    private static final int max_menus= 20;//maximum top level menus
    private static JMenu main_menu[]; //menu items
    private static JCheckBox[] filters;
    private static JTextArea text_holder[]; //data array
    /**
     * Parallel to main_menu. createTop marks menus that hold admin entries, and setColors paints
     * them with admin_background. menu_item_admin_flag does the same for single items.
     */
    private static boolean[] main_menu_admin_flag; //flag for main menu items
    private static JToolBar shortcut_bar;
    private static JButton[] controls;
    private static final int max_menu_items= 200; //maximum items allowed in menu
    private static JMenuItem[] menu_item;
    private static boolean[] menu_item_admin_flag; //flag for items admin only
    private static JMenuBar menu;
    private static JPanel top;
    private static JPanel[] data_panel;//panel display for data
    private static JToolBar filter_bar;
    private static int number_of_filters= 0;
    /**
     * TEXT and IMAGE are the only two values getFieldType returns. setValues and setPanesizes
     * branch on them.
     */
    private static final int TEXT= 1;
    private static final Font tab_font;
    private static final JPanel blank_panel;
    private static final int IMAGE= 3;

    static {
        // Components are built only after the look and feel is set, so they take its UI delegates.
        // setUI refreshes the shared components if the look and feel changes later.
        try {

            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        } catch (Exception e) {
            LogWriter.writeLog("Error loading L&F: " + e);
        }

        //screen elements created after look and feel is set
        main_frame= new JFrame();
        // initClient assigns a new JFrame to main_frame, so the frame created just above is not
        // the one the client finally displays.
        pdf_bar_scroll= new JScrollPane();
        upper= new JPanel();
        shortcuts= new HashMap();
        max_furniture_items= 20;
        mfields= 36;
        icon_bar= new JToolBar();
        main_menu= new JMenu[max_menus];
        filters= new JCheckBox[max_furniture_items];
        // text_holder and data_panel are sized by mfields here and filled field by field in
        // buildDisplayElements. Index i in both arrays matches entry i of configuration section
        // 20.
        text_holder= new JTextArea[mfields]; //holds data in textarea
        main_menu_admin_flag= new boolean[max_menus];
        shortcut_bar= new JToolBar();
        controls= new JButton[max_furniture_items];
        menu_item= new JMenuItem[max_menu_items];
        menu_item_admin_flag= new boolean[max_menu_items];
        menu= new JMenuBar();
        top= new JPanel();
        data_panel= new JPanel[mfields]; //panel for each item
        filter_bar= new JToolBar();
        tab_font= new Font("SansSerif", Font.BOLD, 12);
        blank_panel= new JPanel();

    }

    /**
     * Moving focus to the frame takes it away from any text pane being edited, which lets
     * handle_focus store the edit. getCommand stores the command in the command field and
     * executeCommand reads that field, so the two calls must stay in this order.
     */
    public void actionPerformed(ActionEvent event) {

        main_frame.requestFocus();
        command= getCommand(event);

        executeCommand();

        main_frame.validate();

    }

    /**
     * Builds nothing. main uses the String[] constructor, which runs initClient.
     */
    public ClientStandard() {
    }



    /**
     * initialise client object
     */
    public ClientStandard(String[] args) throws IOException {

        //initialise values for users passed in setup
        initClient(args);

    }

        /**
         * Refreshes the UI delegates of the shared bars, filter checkboxes, menus, buttons and
         * menu items after a look-and-feel change. A single loop bound of max_furniture_items (20)
         * serves filters, controls and main_menu, whose length max_menus is also 20.
         */
        public static void setUI(){
            icon_bar.updateUI();
            menu.updateUI();
            upper.updateUI();
            filter_bar.updateUI();

			for(int i=0; i < max_furniture_items; i++){
				if(filters[i]!=null)
					filters[i].updateUI();
				if(main_menu[i]!=null)
					main_menu[i].updateUI();
				if(controls[i]!=null)
					controls[i].updateUI();
			}
			
			for(int i=0; i < max_menu_items; i++){
				if(menu_item[i]!=null)
					menu_item[i].updateUI();
			}

					}

    /**
     * provide main method for console launch
     */

    public static void main(String[] args) {

        // Construction runs initClient. An exception there is only logged; the frame is still
        // hidden, resized and shown by showDisplay, the close listener is attached, and run builds
        // the full display.
        try {
            client_applet= new ClientStandard(args);
            main_frame.setBackground(ClientData.getClientColor("client_background"));
            main_frame.setVisible(false);
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " in program");
        }

        // showDisplay resizes the frame that initClient showed as a loading window so that it
        // nearly fills the screen.
        showDisplay();
        main_frame.addWindowListener(new FrameCloser(client_applet)); //follow shutdown

        ClientStandard.client_applet.run();


    }

    /**
     * open a new file and setup display for data
     */
    protected boolean open() {

        // Asks for a file, runs setup on it, rebuilds the panels, decodes the file and lists its
        // stories, returning true only when a file was chosen. The text and tab panes are cleared
        // before the chooser opens, so cancelling leaves an empty display.
        LogWriter.writeMethod("{standard_open}", 0);

        is_reparse= false;
        boolean flag= false;

        //file list from before the new selection
        String[] potential_file_list= user_files;

        // potential_file_list, set just above, keeps user_files from before the chooser runs,
        // because selectFlatFile overwrites user_files with the listing of the newly chosen
        // directory.
        String file_to_decode= null;

        resetTextDisplay();
        resetTabDisplay();

        //make sure we have file
        do {
        	
            // Repeats the chooser while the inherited isBinaryFile flag is set. A cancelled choice
            // returns null, which skips all the decoding below.
            file_to_decode= selectFile(user_file); //html or text file now accepted

        } while (isBinaryFile);
        
        if (file_to_decode != null) {

            // Lowercasing makes the test case-insensitive, so Report.PDF counts as a PDF.
            if (file_to_decode.toLowerCase().endsWith(".pdf"))
                is_pdf= true;
            else
                is_pdf= false;

            //flush stored objects from last file
            if ((potential_file_list != null) & (is_pdf)) {
                // Drops the objects stored for the last file before a new PDF is decoded. This
                // runs only when a file list existed before this selection.
                ObjectStore.flush();
            }

            //reset log
            if (current_license.getLevel() == 2)
                LogWriter.resetLogFile();

            //archive previous run if not first file (and not the file chosen again)
            if (!first_time && !file_to_decode.equals(user_file))
                archiveDataFile(false);

            //set filename and run new file
            user_file= file_to_decode;
            // setup loads the configuration for user_file. Later steps use current_configuration,
            // and any failure here ends the program through ExitDecoder.
            try {
                setup();
            } catch (Exception e) {
                ExitDecoder.exitWithMessage("Exception " + e + " in initialisation");
            }

            //update colors from config
            setColors();
            // Needs the configuration from setup, because set_shortcut_bar reads each shortcut's
            // current value from it.
            set_shortcut_bar();
            
            // The lists are emptied before resetStoryPanel adds them again, so stories from the
            // previous file do not remain.
            flushStoryDisplayPanel(); //make sure we dont duplicate stories
            resetStoryPanel(use_incremental); //title display item counts and set for incremental if on
            
            //reset flags we reuse 
            options_altered= false;
            options_unsaved= false;

            //get info to title display
            String title= "Storypad"; //changed for license info
            if (current_license.getLevel() == 1)
                title= title + " DEMO";
            if (current_license.getLevel() == 2)
                title= title + " PERSONAL";

            main_frame.setTitle(title + " ( " + "3.1.0b14" + " )" + "  Decoding " + user_file + " Config File: " +
                    config_file);

            //reset displayed file
            if (first_time) {
                // The first opened file undoes the greyed menu text that createTop applies before
                // any file is open. file_opened then stops later createTop calls from greying it
                // again.
                first_time= false;
                for (int i= 0; i < menu_item.length; i++) {

                    if (menu_item[i] != null)
                        menu_item[i].setForeground(Color.black);
                }

                for (int i= 0; i < main_menu.length; i++) {
                    if (main_menu[i] != null)
                        main_menu[i].setForeground(Color.black);
                }
                file_opened= true;
            }

            // Order matters here: createPanels builds the panes, resetTextDisplay blanks them,
            // decodeData fills current_data, and alignDisplay lists the stories from it.
            createPanels(); //create data panels
            resetTextDisplay();//justblank display
            main_frame.validate();
            
            flag= true;
            StatusBar.resetStatus("File selected - decoding" );
            decodeData();
            alignDisplay();
            
            first_time= false;
            updateStoriesNumber(false);
            main_frame.validate();
        }
        // Also runs on cancel, so the story count title is refreshed even when nothing was opened.
        updateStoriesNumber(false);
        main_frame.validate();
        return flag;
    }

    /**
     * merge together items/object selected
     */
    protected void merge() {

        // Refuses the whole merge if any selected story in either list has TYPE IMAGE. Otherwise
        // it folds all selected stories into the first one, rebuilds the lists and reselects the
        // old index.
        LogWriter.writeMethod("{merge}", 0);
        
        // The selected indices are captured before merging, because alignDisplay rebuilds both
        // lists. They are compared with -1 below to choose which list to reselect.
        int available= available_stories.getSelected();
        int changed= changed_stories.getSelected();

        int ii;
        //check for no images
        boolean okay= true;
        // getField is used on each result directly, so every selected name is expected to resolve
        // to a story that has a TYPE field.
        Object story_names[]= available_stories.getSelectedStories(); //get action on available lists
        for (ii= 0; ii < story_names.length; ii++) {
            int id= current_data.returnID(((String) story_names[ii]));

            if ((current_data.getField("TYPE", id)).equals("IMAGE"))
                okay= false;
        }

        Object story_names2[]= changed_stories.getSelectedStories(); //get on changed lists
        for (ii= 0; ii < story_names2.length; ii++) {
            int id= current_data.returnID(((String) story_names2[ii]));

            if ((current_data.getField("TYPE", id)).equals("IMAGE"))
                okay= false;
        }

        if (!okay) // cant merge
            ShowGUIMessage.showGUIMessage("Images cannot be merged - only text items", "Image in selection");
        else {

            //merge together
            if (use_link) {
                // Selected jump stories are first appended to the available list and added to its
                // selection, so getSelectedStories below includes them.
                moveSelectedJumpStories();
                saveLinkedItems();
            }

            //update screen
            story_list.validate();

            // Merging changes current_data only; alignDisplay then rebuilds all three lists from
            // it.
            mergeClientStoriesTogether(available_stories.getSelectedStories(), changed_stories.getSelectedStories());
            alignDisplay();

            //select item
            if (available > -1)
                available_stories.selectStory(available);
            else if (changed > -1)
                changed_stories.selectStory(changed);


            // The product is 1 only when both indices are 1 or both are -1. With nothing selected
            // in either list, -1 times -1 gives 1 and the panes are not refilled. Available 0 with
            // changed -1 gives 0, so the panes are refilled. At level 2 the panes are never
            // refilled here.
            if ((current_license.getLevel() != 2) & (available * changed != 1))
                setValues(false);

            main_frame.validate();
        }

    }

    /**
     * reprocess data based on any new user values
     */
    protected void reparse() {

        LogWriter.writeMethod("{reparse}", 0);
        // Marks the run as a reparse for processFile, and sets processing_data so the listeners
        // ignore input during the rebuild. decodeData clears processing_data when processing ends.
        is_reparse= true;
        processing_data= true;

        options_altered= false; //reset for reparse
        // options_altered is cleared before setColors, so the config-changed background and the
        // reparse highlight go away.
        setColors();

        setConfigValues(); //set values from user

        StatusBar.resetStatus("Reparsing data" );
        // The lists and panes are emptied, and every filter checkbox is unticked, because
        // decodeData rebuilds both the filter bar and the stories.
        flushStoryDisplayPanel();
        resetTextDisplay();

        //reset checkbox
        for (int i= 0; i < number_of_filters; i++)
            filters[i].setSelected(false);

        //flush stored objects before decoding again
        ObjectStore.flush();
        // Stored objects were flushed just above, so the reparse does not reuse those from the
        // previous pass.
        decodeData();
        
        resetStoryPanel(use_incremental);
        alignDisplay();
        main_frame.validate();
    }

    //refresh user color settings
    protected void setColors() {

        //set main level
        Color color= ClientData.getClientColor("client_background");
        // Repaints every shared bar, menu, item and button from the ClientData colours.
        // Admin-flagged menus and items get admin_background; everything else gets the client
        // background, which switches to the config-changed colour, with a status hint, while
        // options_altered is set.
        Color admin_color= ClientData.getClientColor("admin_background");
        if (options_altered) {
            color= ClientData.getClientColor("client_background_config_changed");
            StatusBar.updateStatus("Changes take effect when reparse button (highlighted) is pressed", 4);
        }


        icon_bar.setBackground(color);
        menu.setBackground(color);
        upper.setBackground(color);
        resetColors(color);
        main_frame.setBackground(color);

        //set filter bar and colours
        Color filter_background= ClientData.getClientColor("toolbar_filter_background");
        Color filter_foreground= ClientData.getClientColor("toolbar_filter_foreground");

        filter_bar.setForeground(filter_foreground);
        filter_bar.setBackground(filter_background);
        // One loop covers filters, main_menu and controls, which all have 20 slots. Null slots are
        // skipped because only the components that were created exist.
        for (int ii= 0; ii < max_furniture_items; ii++) {
            if (filters[ii] != null) {
                filters[ii].setBackground(filter_background);
                filters[ii].setForeground(filter_foreground);
            }
            if (main_menu[ii] != null) {
                if (main_menu_admin_flag[ii]) {
                    main_menu[ii].setBackground(admin_color);
                } else
                    main_menu[ii].setBackground(color);
            }
            if (controls[ii] != null)
                controls[ii].setBackground(color);
        }
        for (int ii= 0; ii < max_menu_items; ii++) {
            if (menu_item[ii] != null) {
                if (menu_item_admin_flag[ii]) {
                    menu_item[ii].setBackground(admin_color);
                } else
                    menu_item[ii].setBackground(color);
            }
        }

        // The highlight is applied last, so it overrides the plain background the loop just gave
        // the same button.
        if (options_altered) {
            controls[reparse_icon_number].setBackground(
                    ClientData.getClientColor("highlight_reparse_icon"));
        }

    }

    /**
     * Builds the title for the story panel border. 12 available and 3 changed stories give
     * Stories: 12/3; with no changed stories the title is just Stories: 12.
     */
    protected final void updateStoriesNumber(boolean alter_text) {
        LogWriter.writeMethod("{updateStoriesNumber}", 1);
        
        int available= available_stories.getStorySize(),
                changed= changed_stories.getStorySize();
        
        String value= "Stories: " + available;
        if (changed > 0)
            value= value + "/" + String.valueOf(changed);
        
        updateDisplayedNumber(value);
    }

    /**
     * Resolves a story name to its numeric id. An empty or null name means the current selection
     * from getSelectedStory. Any parse or lookup exception is logged and -1 is returned, as
     * happens when nothing is selected or the id text is empty.
     */
    protected final int translateID(String story_selected) {

        int id= -1;
        String id_string= "";

        try {
        	
            //try picked up from display
            if ((story_selected == null) || story_selected.equals(""))
                story_selected= getSelectedStory();

            if (story_selected != null)
                id_string= current_data.getStoryID(story_selected);

            if ((id_string != null) && (!id_string.equals("")))
                id= (Integer.parseInt(id_string));

        } catch (Exception e) {
            LogWriter.writeLog("Exception getting ID " + e);
        }

        return id;
    }

    /**
     * act based on which menu item or icon selected
     */
    protected final String getCommand(ActionEvent event) {

        //user interaction set
        command= "";

        //test for top level menu
        int total_icons= controls.length;
        // Toolbar buttons are matched first, by identity against controls, which gives the stored
        // icon_name; the button is then deselected and repainted at once. If no button matched,
        // the source is cast to JMenuItem and its text becomes the command. Any other source fails
        // the cast, is logged, and leaves the command empty.
        try {
            //find which control was actioned
            for (int i= 0; i < total_icons; i++) {
                if (event.getSource() == controls[i]) {
                    command= icon_name[i];

                    controls[i].setSelected(false);
                    int ww= (int) controls[i].getSize().getWidth(),
                            hh= (int) controls[i].getSize().getHeight();
                    controls[i].paintImmediately(0, 0, ww, hh);
                }
            }

        } catch (Exception e) {
            LogWriter.writeLog("Error with icon settings");
        }

        //test for sub menu
        if (command.equals(""))
            try {
                //a menu item
                JMenuItem selected_menu_item= (JMenuItem) event.getSource();

                //get text form menu item
                command= selected_menu_item.getText();

                // Repaints synchronously so the closed menu is cleared before the command runs on
                // this same thread. The item's text is used rather than its action command,
                // because the action command holds the description that changeListener shows in
                // the status bar.
                top.paintImmediately(0, 0, (int) top.getSize().getWidth(), (int) top.getSize().getHeight());

                story_list.paintImmediately(0, 0, (int) story_list.getSize().getWidth(),
                        (int) story_list.getSize().getHeight());

            } catch (Exception e) {
                LogWriter.writeLog("Error " + e + " identifying menu");
            }

        return command;
    }

    /**
     * init text panels
     */
    protected final void resetStoryPanel(boolean set_incremental) {

        // Rebuilds the left panel. The available list is always added, with 1 as the second
        // GridBagHelper argument. The changed list gets 2 only when set_incremental is true, and
        // the jump list gets 3 only with use_link. Each gets its entry count plus one as the first
        // argument, so an empty list still passes 1.
        LogWriter.writeMethod("{setStoryPanel}", 1);

        story_list_panel.removeAll();

        story_list_panel.add((available_stories), GridBagHelper.getGridBag((available_stories.getCount() + 1), 1));
        if (set_incremental)
            story_list_panel.add((changed_stories), GridBagHelper.getGridBag((changed_stories.getCount() + 1), 2));

        if (use_link) {
            jump_stories_scrollpane.getViewport().add(jump_stories);
            story_list_panel.add((jump_stories_scrollpane), GridBagHelper.getGridBag((jump_model.getSize() + 1), 3));

        }
    }

    /**
     *initialise screen and display SQL tabs
     */
    protected final int createSQLDisplays(Color background) {

        // Looks in config_dir/tabs for tab files named from the input file's extension, group_id
        // and a counter starting at 1, and stops at the first number with no file. Each file gives
        // the tab title on its first line and the query on its second. With files 1 and 2 present,
        // the counter reaches 3, finds nothing, and 3 is returned; updateSQLDisplay stores it in
        // next_free_tab.
        LogWriter.writeMethod("{createSQLdisplays}", 1);

        int sql_number= 0;
        String name= "", sql= "";
        BufferedReader txt_config= null;
        boolean flag= true;

        while (flag && (sql_number++ < max_tabs)) {

            //see if there is another tab
            String file_name= DecoderPaths.config_dir + "/tabs/" +
                            FileInfo.getExtension(user_file,command_line_values) + "-" + DecoderPaths.group_id +
                            (sql_number) + ".cfg";
            if (new File(file_name).exists()) {

                try {
                    txt_config= getInputStream(file_name, true);
                    name= Strip.stripComment(txt_config.readLine());
                    sql= Strip.stripComment(txt_config.readLine());

                    tab_sql[sql_number]= sql;
                    tab_sql_name[sql_number]= name;

                } catch (Exception e) {
                    LogWriter.writeLog("Unable to read tab name/sql " + e);
                    ShowGUIMessage.showGUIMessage(e.toString(), "Unable to read tab name/sql ");
                }
                
                // If reading fails, the error is shown but the tab is still added, using name as
                // it stood before this pass.
                tab_panel[sql_number]= new JPanel();
                tab_panel[sql_number].setLayout(new BorderLayout());

                // The counter doubles as the tab index. Tab 0 is the data tab and resetTabDisplay
                // leaves only that tab, so file n becomes tab n and setBackgroundAt colours the
                // tab just added.
                tabbed_pane.addTab(name, tab_panel[sql_number]);
                tabbed_pane.setBackgroundAt(sql_number, background);
                
                total_tabs++;

                try {
                    txt_config.close();
                } catch (Exception e) {
                    LogWriter.writeLog("Failed to close tab config file" );
                }

            } else {
                flag= false;
            }
        }
        return sql_number;
    }

    /**
     * process command selected by user
     */
    protected final void executeCommand() {

        // Commands are matched by substring, so the order of these tests decides which handler
        // wins. A name that contains an earlier test word goes to the earlier handler. This
        // applies to anything containing "exit", "open" or "help", and to names starting "info".
        if (command.indexOf("exit") != -1)
            exit();
        else if (command.indexOf("open") != -1) {
            // Open and the SQL tab rebuild run only after checkConfigSaved allows unsaved
            // configuration changes to be discarded. exit, open, info and help work before any
            // file is loaded.
            if (checkConfigSaved()) {
                open();
                updateSQLDisplay();
            }
        } else if (command.startsWith("info"))
            info();
        else if (command.indexOf("help") != -1)
            help();
        else if (current_configuration != null) { //only ones which modify values available when data is open.

            StatusBar.updateStatus("Executing Command - " + command, 3);

            try {
                //if is sub menu
            	Object com= current_command_list.get(command);
                // A name registered in current_command_list opens its configuration dialog and
                // skips the substring chain below.
                if (com != null) {
                    createConfigMenu((Object[]) com);
             
                } else {
                    
                    // Substring order decides here too. submitAll is tested before submit because
                    // it contains it. merge catches structured_merge, table_merge(CSV) and
                    // table_merge(HTML) unless those names are in current_command_list.
                    // file_information does not start with info, so it reaches its own branch.
                    if (command.indexOf("save_configuration") != -1)
                        saveConfiguration();
                    else if (command.indexOf("save_profile") != -1)
                        saveProfle();
                    else if (command.indexOf("reload_configuration") != -1)
                        reloadConfiguration();
                    else if (command.indexOf("delete") != -1)
                        delete();
                    else if (command.indexOf("merge") != -1)
                        merge();
                    else if (command.indexOf("submitAll") != -1)
                        SubmitAll();
                    else if (command.indexOf("submit") != -1)
                        submit();
                    else if (command.indexOf("reparse") != -1)
                        reparse();
                    else if (command.indexOf("file_information") != -1)
                        fileInformation();
                    else if (command.indexOf("showtokens") != -1)
                        showtokens();
                    else if (command.indexOf("maptokens") != -1)
                        maptokens();
                    else if (command.indexOf("admin") != -1)
                        admin();
                    else if (command.indexOf("user") != -1)
                        user();
                    else if (command.indexOf("hide_toolbars") != -1)
                        hide_toolbars();
                    else if (command.indexOf("show_toolbars") != -1)
                        show_toolbars();
                    else if (command.indexOf("cleanup") != -1)
                        cleanup();
                }
                // Clears the status line after the command. An exception from any handler is
                // logged and reported in the status bar instead of reaching Swing.
                StatusBar.updateStatus("", 4);
				
            } catch (Exception e) {
                LogWriter.writeLog(command + " not available" + e);
                StatusBar.updateStatus(command + "failed with exception " + e, 3);
            }

            //refresh
            updateStoriesNumber(false);

        }

    }

    /**
     * apply user settings to config
     */
    protected final void applyChanges(boolean use_default, String file, List new_objects, boolean is_token) {
        // Writes a dialog's returned values into the token set or a configuration section, then
        // saves them. Section names containing client_parameters go to ClientData.saveValues; all
        // others go through saveConfiguration, which also clears options_altered and
        // options_unsaved. createConfigMenu sets both flags again once this returns.
        LogWriter.writeMethod("{applyChanges}", 0);
        processing_data= true;

        //flag if client parameters
        boolean is_params= file.indexOf("client_parameters") != -1;

        //set configuration file
        
        if (is_token) {
            current_tokens.updateSection(new_objects);
            current_tokens.loadTokens(null, true, token_deliminators);
        } else
            current_configuration.updateSection(use_default, file, new_objects);


        //write to config file back or just data in memory
        if (is_params)
            ClientData.saveValues();
        else //have to overwrite changes
            saveConfiguration();

        //need to update numbers of filters and shortcuts
        if (file.indexOf("filters") == -1)
            createFilters();

        // createFilters has just run for every section name that does not contain filters.
        // processing_data is cleared before the shortcut bar is rebuilt.
        processing_data= false;

        //allow shortcut bar to be altered
        set_shortcut_bar();

    }

    /**
     * setup client object and setup variables + arrays
     */
    protected final void initClient(String[] args) {

        // Must run first. It sets client mode for the exit, message and status helpers, reads the
        // arguments and initialises ClientData, which every later getClientColor call depends on.
        // Only then does it show a 600 by 300 loading frame, set up the log and create the decoder
        // paths.
        use_client= true; //flag next calls
        ExitDecoder.setClientDisplay();
        ShowGUIMessage.setClientDisplay();
        StatusBar.setClientDisplay();

        readArgs(args);

        ClientData.init();

        Dimension screen_size= Toolkit.getDefaultToolkit().getScreenSize();

        main_frame= new JFrame();
        main_frame.setBackground(ClientData.getClientColor("client_background"));
        RepaintManager.currentManager(main_frame).setDoubleBufferingEnabled(true);

        //make sure new messages go over main frame
        ShowGUIMessage.setParentFrame(main_frame);

        //have some display to let user know its running.
        int wi= 600, he= 300;
        main_frame.setSize(wi, he);
        main_frame.setTitle("Loading program info");

        main_frame.getContentPane().setLayout(new BorderLayout());
        // Centres the loading frame; on a 1920 by 1080 screen it is placed at (660, 390).
        main_frame.setLocation((screen_size.width - wi) / 2, (screen_size.height - he) / 2);
        main_frame.toFront(); //make top window so you dont cover when loading up
        main_frame.setVisible(true);

        try {

            // A log_file value containing a forward or back slash is treated as a path and read
            // again through getPath with true. A bare name such as run.log is placed in
            // DecoderPaths.user_dir.
            String log_file_name= getPath("log_file", false); //no value
            if ((log_file_name.indexOf("/") != -1) || (log_file_name.indexOf("\\") != -1))
                LogWriter.log_name= getPath("log_file", true);
            else
                LogWriter.log_name= DecoderPaths.user_dir + log_file_name;

            // A true result from testLogFileWriteable ends the program with a message.
            if (LogWriter.testLogFileWriteable(log_file_name, use_client)) {
                ExitDecoder.exitWithMessage("Unable to access logfile");
            }
            // With echo_to_screen set, the log view is docked on the east side of the loading
            // frame.
            if (echo_to_screen) {
                main_frame.getContentPane().add(LogWriter.showLog(), BorderLayout.EAST);
                main_frame.validate();
                main_frame.setTitle("Log values");
            }

            LogWriter.setupLogFile(echo_to_screen, Decoder.debug_level, "3.1.0b14",
                    command_line_values, use_client);

        } catch (Exception e) {
            ExitDecoder.exitWithMessage("Exception " + e.getMessage() + " in setting log");
        }

        // A failure to create paths and default settings ends the program through ExitDecoder.
        // checkTempDirNotOverFull may then offer to clear the temp directory, before the main
        // display is built.
        try { //create paths and default settings - files and dirs
            initStandardDecoder(true, user_file, null, null); //true allows use to define extra config dir
            LogWriter.writeLog("Decoder running" );
        } catch (Exception e) {
            ExitDecoder.exitWithMessage("Exception " + e + " in setting up decoder object");
        }

        //check for files in tmp if there are a few then inform user might wish to delete
        checkTempDirNotOverFull();
    }

    /**
     * build toolbar, trees, help and data windows
     */
    protected final void createClientDisplay() {

        // Lays out the main window. The story lists go on the west except at licence level 2, the
        // tabbed pane in the centre, the menu, icon, filter and shortcut bars on top, and the
        // status bar at the foot. createTop fills the menus, setColors colours them, and help
        // loading is queued on the event thread.
        LogWriter.writeMethod("{init_client}", 0);

        //setup screen display
        story_list= new JPanel();
        story_list.setLayout(new BorderLayout());

        // At level 2 the data tab uses BorderLayout, is named Information, shows setPdfCover and
        // has no story list panel. Other levels use GridBagLayout for the per-field panes.
        if (current_license.getLevel() != 2)
            text_data.setLayout(new GridBagLayout()); //change layout for different licences
        else
            text_data.setLayout(new BorderLayout());

        story_list_panel.setLayout(new GridBagLayout());
        story_list_panel.setPreferredSize(new Dimension(100, story_list.getHeight())); 

        //a sample to set text sizes
        changed_stories.setPrototypeCellValue("xxxxxxxxxxxxxxxx");
        // Prototype values fix the list cell width without measuring every entry. alignDisplay
        // later widens them to fit the longest story name.
        jump_stories.setPrototypeCellValue("xxxxxxxxxxxxxxxx");
        
        // The lists are first placed with the changed list left out. resetStoryPanel runs again
        // after each decode with the real setting.
        resetStoryPanel(false);
        updateStoriesNumber(true);
        
        //layout
        text_data.setBackground(ClientData.getClientColor("client_background"));

        text_data.setBorder(BorderFactory.createTitledBorder(new EtchedBorder()));

        tabbed_pane.setBackground(ClientData.getClientColor("client_background"));
        tabbed_pane.setFont(tab_font);

        //over-ride for PDF
        if (current_license.getLevel() != 2)
            tabbed_pane.addTab("Data", text_data);
        else {
        	
            tabbed_pane.addTab("Information", text_data);
            setPdfCover();
        }

        if (current_license.getLevel() != 2)
            story_list.add(story_list_panel, BorderLayout.WEST);
        story_list.add(tabbed_pane, BorderLayout.CENTER);

        //status bar at foot of window
        StatusBar.initialiseStatus("Storypad software", Decoder.debug_level);

        //start off with standard menu
        admin_mode= false;

        upper.setLayout(new BorderLayout());
        top.setLayout(new BorderLayout());
        main_frame.getRootPane().putClientProperty("defeatSystemEventQueueCheck", Boolean.TRUE);

        menu.setFont(menu_font);

        top.add(shortcut_bar, BorderLayout.CENTER);

        icon_bar.setFloatable(false);
        icon_bar.setBorder(BorderFactory.createEmptyBorder());

        filter_bar.setFloatable(false);

        //toolbars go on seperate line
        upper.add(menu, BorderLayout.NORTH);
        upper.add(icon_bar, BorderLayout.WEST);
        upper.add(filter_bar, BorderLayout.CENTER);
        top.add(upper, BorderLayout.NORTH);

        //add swing menu options as content pane
        main_frame.getContentPane().add(story_list, BorderLayout.CENTER);
        main_frame.getContentPane().add(StatusBar.getStatusObject(), BorderLayout.SOUTH);
        main_frame.getContentPane().add(top, BorderLayout.NORTH);

        // An uppercase F in command_line_values adds the monitor on the east edge. run tests a
        // lowercase o, so these option letters are case-sensitive.
        if ((((command_line_values.indexOf("F") != -1))))
		{ //used to view memory usage
            MemoryMonitor memory_screen= new MemoryMonitor();
            memory_screen.surf.start();
            main_frame.getContentPane().add(memory_screen, BorderLayout.EAST);
        }
		
		// createTop errors, such as a menu file that cannot be read, are logged and leave the
		// menus empty instead of stopping start-up.
		try {
            createTop();
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " creating toolbar");
        }

        //set colors and load help later
        setColors();
        // Help loading is deferred to a later event, after the rest of this method has laid out
        // the display. helpLoaded is set whether or not the help set actually loaded.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                try {
                    loadHelp(); //load help set
                } catch (Exception e) {
                    LogWriter.writeLog("No help loaded" );
                }

                helpLoaded= true;
            }
        });

        main_frame.validate();

        StatusBar.updateStatus("waiting for user to select a file" , 4);

    }

    /**
     * define shortcuts for user on screen
     */
    protected final void initShortcuts() {

        // Prefers the shortcuts saved by ClientData. Without them it uses the configuration's
        // default list, or an empty map when no configuration is loaded yet.
        shortcuts= ClientData.getSavedShortcuts();
        if (shortcuts == null) {
            if (current_configuration == null)
                shortcuts= new HashMap();
            else {
                //get default if not set
                shortcuts= current_configuration.getDefaultShortcutList();
            }
        } else
            LogWriter.writeLog("Shortcuts restored" );

    }

    /**
     * Repaints the top bars and the story list synchronously, as getCommand does for menu
     * selections.
     */
    public void repaintImmediately() {
        top.paintImmediately(0, 0, (int) top.getSize().getWidth(), (int) top.getSize().getHeight());
        story_list.paintImmediately(0, 0, (int) story_list.getSize().getWidth(), (int) story_list.getSize().getHeight());
    }

    /**
     * allow user to select which story to view
     */
    protected final void setValues(boolean JumpList) {

        // Shows one story in the per-field panes. It builds new panes, fills each text field from
        // current_data by story id (or from current_linked_items by jump story name), loads image
        // fields, and leaves setPanesizes to decide which panes appear.
        LogWriter.writeMethod("{setValues}", 1);
        
        // Text longer than max_text_size is cut when that limit is positive: with a limit of 1000,
        // a 1500-character value shows its first 1000 characters. A limit of 0 or less means no
        // cut.
        int maximum_size= current_configuration.getIntValue("max_text_size");
        String jumpstory= "";
        String value= "";

        List section= current_configuration.getSection(20);

        // Recomputed from the current list selection on each call, so edits saved by handle_focus
        // go to the story being shown.
        story_number= translateID("");

        if (JumpList)
            jumpstory= (String) jump_stories.getSelectedValue();

        // New panes and text areas are created on every call, so the old focus listeners are
        // dropped along with the old areas.
        buildDisplayElements();

        int items= section.size();
        for (int ii= 0; ii < items; ii++) {

            //get field
            Element field= (Element) section.get(ii);
            String field_name= field.getAttributeValue("Field");
            int type= getFieldType(field_name);

            if (type == TEXT) {

                if (!JumpList)
                    value= current_data.getField(field_name, story_number);
                else if(jumpstory!=null)
                    value= current_linked_items.getField(field_name, jumpstory);

                if ((value.length() > maximum_size) & (maximum_size > 0)) {
                    LogWriter.writeLog("Over allowable size.Truncating entry for " + field_name);
                    value= value.substring(0, maximum_size); //to max size

                }
                try {

                    // Values are shown with Unicode escapes inserted by ToUnicode; handle_focus
                    // reverses this with remapUnicodeEscapes before saving.
                    text_holder[ii].setText(ToUnicode.insertUnicodeEscapes(value));
                    
                } catch (Exception e) {
                    LogWriter.writeLog("Exception in value " + value.length());
                    LogWriter.writeLog("Error id=" + ii);
                }

            } else if (type == IMAGE) { //is a picdata               

                // Image fields put the panel from getImageFieldDisplay into the pane's viewport
                // instead of a text area. The lookup uses story_number even when a jump story is
                // being shown.
                JPanel image_display= getImageFieldDisplay(field_name, story_number);
                holder[ii].getViewport().add(image_display);
            
            }
        }

        StatusBar.updateStatus("", 4);
        // Called with display_all false, so panes for empty fields are hidden unless they are
        // marked Always_Show.
        setPanesizes(false, JumpList);

        text_data.validate();
    }

    /**
     * add in stories to window and align for different user mode
     */
    protected final int alignDisplay() {

        // Rebuilds all three lists from current_data. Names flagged as changed go to
        // changed_stories, the others to available_stories, and empty names are skipped. Prototype
        // widths are set from the longest name. The story_number returned is not updated here.
        available_stories.removeAllStories();
        changed_stories.removeAllStories();
        jump_model.removeAllElements();

        //add in to available window
        int noi= current_data.getStoryCount();
        int ii;
        // Starts at sample_data (11 characters), so the lists are at least that wide even when
        // every name is short.
        String largest_name= "sample_data"; //used for menu width to update if bigger
        
        for (ii= 0; ii < noi; ii++) {

            String story= current_data.getField("STORYNAME", ii);
            if (story.length() > 0) { 
                
                // Stories flagged as changed go into changed_stories. All others go into
                // available_stories.
                if (current_data.isStoryChanged(ii)) {
                	
                    changed_stories.addStory(story);
                    
                } else { 
                	
                    available_stories.addStory(story);
                
                }

            }

            if ((story).length() > largest_name.length())
                largest_name= story;

        }

        available_stories.
                    setPrototypeCellValue(largest_name);
        changed_stories.
                setPrototypeCellValue(largest_name);
        jump_stories.setPrototypeCellValue(largest_name);

        // Jump stories are listed only with use_link, taken from current_linked_items in index
        // order.
        if (use_link) {

            for (int i= 0; i < current_linked_items.getJumpStoryKeyCount(); i++) {
                String link_name= current_linked_items.getJumpStoryAt(i);
                jump_model.addElement(link_name);
            }
        }
        
        updateStoriesNumber(false);
        
        resetStoryPanel(use_incremental);

        return story_number;
    }

    /**
     * check if a user wants data kept before termination
     */
    protected final boolean checkConfigSaved() {

        // Returns false only when unsaved configuration exists and the user picks No. With custom
        // options JOptionPane returns the index of the chosen button, so Yes is 0 (YES_OPTION) and
        // No is 1 (NO_OPTION). Closing the dialog returns CLOSED_OPTION, which counts as yes here.
        boolean flag= true;
        if (options_unsaved) { //warn user unsaved now
            Object message[]= new Object[2];
            message[0]= "Yes";
            message[1]= "No";

            int choice= JOptionPane.showOptionDialog(main_frame, "Config changes will be lost - Are you sure?",
                    "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, message,
                    message[1]); //default is no
            if (choice == JOptionPane.NO_OPTION)
                flag= false;
        }
        return flag;
    }

    /**
     * display interactive help window
     */
    protected final void help() {

        // Opens a JHelp viewer on the loaded help set, in a new 600 by 400 frame centred on the
        // screen. Until the deferred loadHelp has run, it only shows a message.
        LogWriter.writeMethod("{help}", 0);

        if (!helpLoaded) {
            LogWriter.writeLog("Help is still loading" );
            ShowGUIMessage.showGUIMessage("Help is still being loaded", "Help initialising");
        } else {
            try {
                JHelp jh= new JHelp(hs);

                jh.setVisible(true);
                JFrame jf= new JFrame();
                jf.getContentPane().add(jh);

                //pop up
                int wi= 600, he= 400;
                Dimension screen_size= Toolkit.getDefaultToolkit().getScreenSize();
                jf.setLocation((screen_size.width - wi) / 2, (screen_size.height - he) / 2);
                jf.setSize(wi, he);
                jf.setVisible(true);

            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " with help");
            }
        }
    }

    /**
     * initalise text display
     */
    protected final void resetTextDisplay() {
        // Blanks every field pane and adds all of them back to the data panel, one per entry of
        // configuration section 20; at level 2 it shows setPdfCover instead. text_holder and
        // data_panel must already hold an entry for each field, as buildDisplayElements creates
        // them. With no configuration loaded, only the tabbed pane is revalidated.
        LogWriter.writeMethod("{resetTextDisplay}", 1);
        if (current_configuration != null) {

            List values= current_configuration.getSection(20);
            String title_text= "";

            int number= values.size();

            int ii;
            
            Color background= ClientData.getClientColor("client_background");
            if ((current_license.getLevel() != 2)) {
                text_data.removeAll();

                for (ii= 0; ii < number; ii++) {

                    Element element= (Element) values.get(ii);
                    title_text= element.getAttributeValue("Field");

                    text_holder[ii].setText("");

                    // Every pane is added here whatever its content; setPanesizes later hides the
                    // empty ones.
                    text_data.add(data_panel[ii], GridBagHelper.getGridBag(10, ii));
                    data_panel[ii].setBackground(background);

                }
            } else
                setPdfCover();
        }

        tabbed_pane.validate();

    }

    /**
     * display current version and licence information
     */
    protected final void info() {

        // Shows the licensee, the version text for the current licence level and the serial number
        // in a read-only text area with a single OK button.
        LogWriter.writeMethod("{info}", 0);

        String message= "StoryPad 3.1.0b14\n\n©Example Software 2002\nwww.vendor.example " +
                "\nLicensed to: " + current_license.getLicenseValue("licensee") + " \nVersion:   " +
                current_license.version_text[License.getLevel()] + " \nSerial number: " +
                current_license.getLicenseValue("serial") + " \n";

        JTextArea textArea= new JTextArea(message);
        textArea.setEditable(false);
        textArea.setAutoscrolls(false);

        //set message and title
        Object[] options = {"OK"};
        JOptionPane.showOptionDialog(main_frame, textArea,
                          "Storypad",
                          JOptionPane.YES_NO_OPTION,
                          JOptionPane.INFORMATION_MESSAGE,
                          null,
                          options,
                          options[0]);
    }

    /**
     * confirm to user quit with options and exit decoder
     */
    protected final void exitWithConfigUnsaved() {
        // Called by FrameCloser when configuration changes are unsaved. Choosing No calls
        // exitWithMessage before anything is saved. Any other answer, including closing the
        // dialog, saves the configuration and then reaches the final exit call.
        if (options_unsaved) { //warn user unsaved now

            Object message[]= new Object[2];
            message[0]= "Yes";
            message[1]= "No";

            int choice= JOptionPane.showOptionDialog(main_frame, "Changes made to configuration - do you wish to save",
                    "Exiting client", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, message,
                    message[1]); //default is no

            if (choice == JOptionPane.NO_OPTION)
                ExitDecoder.exitWithMessage("Exiting client without saving configuration" );

            //if yes then save and exit below
            saveConfiguration();

        }

        //force exit
        ExitDecoder.exitWithMessage("Exiting client and saving configuration" );
    }

    /**
     * confirm with user and exit
     */
    protected final void exit() {

        // Asks twice: checkConfigSaved asks about unsaved configuration, then a general
        // confirmation follows. The null parent centres that dialog on the screen, and only an
        // explicit Yes calls exitWithMessage.
        if (checkConfigSaved()) { //confirm user wishes to quit

            Object message[]= new Object[2];
            message[0]= "Yes";
            message[1]= "No";

            int choice= JOptionPane.showOptionDialog(null, "Are you sure?", "Confirm", JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, message, message[1]); //default is no

            if (choice == JOptionPane.YES_OPTION)
                ExitDecoder.exitWithMessage("User requested program exit");
        }
    }

    /**
     * Finishes start-up after showDisplay. createClientDisplay must come first because it creates
     * story_list and the bars that later methods use, and the list listeners get list numbers 0, 1
     * and 2. With o in the command-line values a file opens at once, before initShortcuts replaces
     * the empty map from the static initializer, so that first shortcut bar is built from the
     * empty map.
     */
    protected final void run() {
        createClientDisplay();

        available_stories.story_list.addMouseListener(new story_mouse_listener(this, false, 0,available_stories.story_list));
        changed_stories.story_list.addMouseListener(new story_mouse_listener(this, false, 1,changed_stories.story_list));

        jump_stories.addMouseListener(new story_mouse_listener(this, true, 2,jump_stories));

        //open if command line option set
        if (command_line_values.indexOf("o") != -1) {
            open();
            updateSQLDisplay();
        }

        initShortcuts();
    }

    /**
     * show display on screen
     */
    protected final static void showDisplay() {

        // Sizes the frame 60 pixels smaller than the screen in each direction and centres it: a
        // 1920 by 1080 screen gives 1860 by 1020 at (30, 30). The component listener acts only on
        // resize, by revalidating.
        Dimension screen_size= Toolkit.getDefaultToolkit().getScreenSize();

        int wi= screen_size.width - 60, he= screen_size.height - 60;
        main_frame.setSize(wi, he);
        main_frame.setTitle("Storypad ( version  3.1.0b14 )");
        main_frame.setLocation((screen_size.width - wi) / 2, (screen_size.height - he) / 2);
        main_frame.validate();

        main_frame.setVisible(true);

        main_frame.addComponentListener(new ComponentListener() {

            public void componentMoved(ComponentEvent compo)
			{

            }

            public void componentHidden(ComponentEvent compo)
			{

            }

            //needed to align buttons
            public void componentResized(ComponentEvent compo)
			{
                main_frame.validate();
            }

            public void componentShown(ComponentEvent compo)
			{

            }
        });
    }

    /**
     *allow user to set shortcuts
     */
    private final void set_shortcut_bar() {

        // Rebuilds the shortcut bar from the shortcuts map. Each key whose value text contains
        // true gets a label and an editor for its current configuration value: a checkbox for true
        // or false, otherwise a text field padded with two spaces on each side. Both kinds of
        // listener receive the section field, which holds the section last opened by
        // createConfigMenu.
        shortcut_bar.setLayout(new FlowLayout());
        shortcut_bar.setFloatable(false);
        shortcut_bar.removeAll();
        String config_value, value, allowed_values= "";

        //rebuild shortcuts
        Set shortcut_set= shortcuts.keySet();

        for (Object key : shortcut_set) {
        	
            String shortcut= (String) key;

            String shortcut_command= shortcuts.get(shortcut).toString().toLowerCase();

            //only set ones that are supposed to be set
            if (shortcut_command.indexOf("true") != -1) {

                config_value= current_configuration.getSystemValue(shortcut);
                value= config_value.toLowerCase(); //for possible Boolean matching
                allowed_values= "truefalse";

                JLabel title= new JLabel(shortcut);
                shortcut_bar.add(title);

                // The test is a substring check against truefalse, so true and false get a
                // checkbox, and a value such as 12 gets a text field.
                if (allowed_values.indexOf(value) == -1) { //is text

                    JTextField text_name= new JTextField("  " + config_value + "  ");
                    shortcut_bar.add(text_name);
                    // The text written back on focus loss includes the padding spaces added here.
                    text_name.addFocusListener(new Shortcut_Text_Listener(this, section, text_name, shortcut));
                } else { //is Boolean so use checkbox

                    JCheckBox check= new JCheckBox();

                    //get state and if different set state in config
                    boolean current_setting= current_configuration.getBooleanValue(shortcut);
                    // The checkbox starts from the configured boolean, and its listener compares
                    // every later state against this starting state.
                    check.setSelected(current_setting);

                    check.addChangeListener(new Shortcut_Check_Listener(section, shortcut, check, current_setting));
                    shortcut_bar.add(check);

                }

            }

        }

    }

    //delete tabs on each re-opening
    private final void resetTabDisplay() {

        // Removes tabs from the end until only tab 0, the data tab, remains, then resets the tab
        // counters and selects that tab. It runs before createSQLDisplays, so new SQL tabs start
        // at index 1.
        LogWriter.writeMethod("{resetTabDisplay}", 1);

        int ii= tabbed_pane.getTabCount();

        while (ii > 1) //keep master tab
        {
            tabbed_pane.remove(ii - 1);
            ii= tabbed_pane.getTabCount();
        }

        total_tabs= 1; //only items on this page
        next_free_tab= 0;

        tabbed_pane.setSelectedIndex(0);
        updateStoriesNumber(true); //going back to startup
    }

    /**
     *create panels for data fields
     */
    private final void createPanels() {

        // At licence levels other than 2, builds the field panes and shows all of them at once
        // (display_all true), so the areas are visible before decoding fills them.
        LogWriter.writeMethod("{createPanels}", 1);
        
        text_data.removeAll(); //reset panels on screen

        if ((current_license.getLevel() != 2)) {

            buildDisplayElements(); //hold them for later positioning
            setPanesizes(true,false); //early open to show areas
        }

        text_data.setBackground(ClientData.getClientColor("client_background"));

    }

    /**
     * Uses story_list, so createClientDisplay must have run first. Applies the list foregrounds,
     * and the text colours to every field pane that exists.
     */
    private final void resetColors(Color color) {

        //reset background colour
        story_list.setBackground(color);
        story_list_panel.setBackground(color);
        tabbed_pane.setBackground(color);
        text_data.setBackground(color);
        
        available_stories.setColor(ClientData.getClientColor("list_unchanged_story_foreground"));
        changed_stories.setForeground(ClientData.getClientColor("list_changed_story_foreground"));
        jump_stories.setForeground(ClientData.getClientColor("list_jump_story_foreground"));

        //for data
        for (int ii= 0; ii < mfields; ii++) {
            if (data_panel[ii] != null)
                data_panel[ii].setBackground(color);
            if (text_holder[ii] != null) {


                text_holder[ii].setForeground(ClientData.getClientColor(
                        "text_foreground"));
                text_holder[ii].setBackground(ClientData.getClientColor(
                        "text_background"));
            }
        }


    }

    /**
     * show name of current file
     */
    private final void fileInformation() {
        // Shows only the name and extension of user_file, and only when the inherited decode_pdf
        // is set; otherwise nothing appears.
        LogWriter.writeMethod("{info}", 0);


        if (decode_pdf != null) {

            String message= "Current file : " + FileInfo.extractFileNameWithExtension(user_file) +
                    "   \n\n";

            JTextArea textArea= new JTextArea(message);
            textArea.setEditable(false);
            textArea.setAutoscrolls(false);

            //set message and title
            Object[] options = {"OK"};
            JOptionPane.showOptionDialog(main_frame, textArea,
                              "File Information",
                              JOptionPane.YES_NO_OPTION,
                              JOptionPane.INFORMATION_MESSAGE,
                              null,
                              options,
                              options[0]);
        }
    }

    /**
     *ensure display panels cleaned up between runs
     */
    private final void flushStoryDisplayPanel() {
    
        
        // Empties all three lists and refreshes the count title, leaving the field panes to the
        // caller.
        LogWriter.writeMethod("{flushStoryPanel}", 1);

        available_stories.removeAllStories();
        changed_stories.removeAllStories();
        jump_model.removeAllElements();

        updateStoriesNumber(processing_data);
        
        story_list_panel.validate();
    }

    private final void moveSelectedJumpStories() {

        // For each selected jump story, appends its name to the available list, adds its new index
        // to that list's selection, copies the story element into current_data, and removes it
        // from current_linked_items. Model entries are removed afterwards from the highest index
        // down. JList gives selected indices in ascending order, so with indices 1 and 3, 3 goes
        // first; removing 1 first would have shifted 3 to 2.
        Object selected_stories[]= jump_stories.getSelectedValues();
        String selected_story_name;
        
        //get location to reselect
        int locations[]= jump_stories.getSelectedIndices();
        
        int l= selected_stories.length;
        
        for (int i= 0; i < l; i++) {

            try {
                selected_story_name= (String) selected_stories[i];
    
                Element story= current_linked_items.getStory(selected_story_name);
                
                //save where we append this
                int pos= available_stories.getStorySize();
                
                // pos, read just above before the append, is the index this entry takes at the end
                // of the list.
                available_stories.addStory(selected_story_name);
                
                //change current_data selection to incl item added to available
                int sel[]= available_stories.getSelection();
                int ll= sel.length;
                int new_sel[]= new int[ll + 1];
                
                for (int j= 0; j < ll; j++)
                    new_sel[j]= sel[j];
                new_sel[ll]= pos;
                
                available_stories.setSelectedIndices(new_sel);
                
                //save to main data list
                current_data.createStory(selected_story_name, story);
    
                //delete from linked list
                current_linked_items.removeStory(selected_story_name);
            } catch (Exception e) {
               LogWriter.writeLog("Exception "+e+" moving story from jumplist" );
            }
        }
        
        //remove in reverse order (otherwise adjusts location)
        for (int i= l - 1; i >= 0; i--)
            jump_model.remove(locations[i]);
        
    }

    /**
     * reset values on screen
     */
    private final void resetHighlightedItem(int list) { //pass value from
        //source list to say which list selection applies to.

        LogWriter.writeMethod("{resetHighlightedItem}", 1);

        // Removes the selected entries of list 0 (available) or list 1 (changed) one at a time,
        // asking getSelected again after each removal. The loop stops when getSelected gives 0 or
        // a value not above -1, or when a removal throws. The last removed index is then clamped
        // to the list's last entry and selected: with 5 entries left and index 6, entry 4 is
        // selected. Index 0 blanks the panes; any other index shows the new selection.
        int index= 0;
        if (list == 0)
            index= available_stories.getSelected();

        if (list == 1)
            index= changed_stories.getSelected();

        int nextNo= index; //start for highlight movement

        int noi= -1;

        while (nextNo > noi) {
            try {

                if (list == 0)
                    available_stories.removeStoryAt(nextNo);
                else
                    changed_stories.removeStoryAt(nextNo);

                //store last index as we delete item
                index= nextNo;

                if (list == 0)
                    nextNo= available_stories.getSelected();
                if (list == 1)
                    nextNo= changed_stories.getSelected();

                // A 0 ends the loop, so an entry at position 0 is removed only when it is the
                // first selection handled.
                if (nextNo == 0)
                    break;
            } catch (Exception e1) {
                nextNo= -1;
            }
        }

        if (list == 0)
            noi= (available_stories.getCount() - 1);
        if (list == 1)
            noi= (changed_stories.getCount() - 1);

        // An empty list gives -1 here, and the clamp carries that value into selectStory.
        if (index >= noi)
            index= noi;

        //select new record
        if (list == 0)
            available_stories.selectStory(index);
        else
            changed_stories.selectStory(index);

        //update screen
        if (index == 0)
            resetTextDisplay();
        else
            setValues(false);
    }

    private final void checkTempDirNotOverFull() {
        //check for files in tmp if there are a few then inform user might wish to delete
        File file= new File(DecoderPaths.temp_dir);

        //number of files trip warning is 30.
        int noi= file.list().length;
        // More than 30 entries in the temp directory triggers a prompt. On Yes, each listed entry
        // is deleted by joining temp_dir and its name, so temp_dir must end with a separator. The
        // results of File.delete are not checked, so entries that cannot be deleted stay without
        // notice.
        if (noi > 30) {

            //information to user
            LogWriter.writeLog("Files in temp directory may need purging " + noi + " files");

            Object message[]= new Object[2];
            message[0]= "Yes";
            message[1]= "No";

            int choice= JOptionPane.showOptionDialog(main_frame,
                    "There are " + noi + " files in the temp directory.\nDo you wish to delete" +
                            "\nWARNING!!\nThis may effect any other copies of the software running",
                    "Files in Storypad temp directory warning", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, message, message[1]); //default is no

            if (choice == JOptionPane.YES_OPTION) {
                String[] list= file.list();

                for (int i= 0; i < noi; i++)
                    new File(DecoderPaths.temp_dir + list[i]).delete(); //delete each file and continue

            }
        }
    }

    /**
     * Sets Editing keep_tags to true, marks the configuration as changed and unsaved, and offers
     * an immediate reparse. While keep_tags is true, handle_focus does not store text edits.
     * maptokens sets the same value to false.
     */
    private final void showtokens() {

        LogWriter.writeMethod("{showtokens}", 0);

        //set option as used by interpretwrite
        current_configuration.setSystemValue("Editing", "keep_tags", "true");

        options_altered= true; //used in head for tracking changes
        options_unsaved= true; //used for warning when saving files
        setColors(); //to tell user an action is needed.
        allowImmediateReparse();
    }

    

    /**
     * find actual type (worst case is where unique and non-unique same name)
     */
    private final int getFieldType(String active_field) {
        // Looks up the field by its Field attribute in configuration section 27, and the first
        // match decides. A Type containing image in any letter case, such as Image/JPEG, gives
        // IMAGE. No match, or any other Type, gives TEXT.
        int type= TEXT;

        Element field= null;

        List fields= current_configuration.getSection(27);
        int total= fields.size();

        for (int ii= 0; ii < total; ii++) {
            field= (Element) fields.get(ii);
            if (field.getAttributeValue("Field").equals(active_field)) {
                if ((field.getAttributeValue("Type")).toLowerCase().indexOf("image") != -1)
                    type= IMAGE;
                // Setting ii to total ends the loop after the first match.
                ii= total;
            }
        }
        return type;
    }

    /**
     * create filter buttons on top screen
     */
    private final void createFilters() {

        // Rebuilds the filter bar from configuration section 21. Each element gives a checkbox
        // named by its Name attribute, and its Field, Operator and Value are stored at the same
        // index in the parallel arrays. One Check_Listener serves every box. Older checkboxes
        // beyond the new count stay in the filters array, but number_of_filters limits every loop
        // that reads them.
        LogWriter.writeMethod("{createFilters}", 1);

        int ii;
        String name;

        Color foreground_col= ClientData.getClientColor("toolbar_filter_foreground");
        Color background_col= ClientData.getClientColor("toolbar_filter_background");

        number_of_filters= 0; //reset

        filter_bar.removeAll();
        filter_bar.setForeground(foreground_col);
        filter_bar.setFloatable(false);
        filter_bar.setBackground(background_col);
        filter_bar.setFont(new Font("SansSerif", Font.PLAIN, 8));
        filter_bar.setToolTipText("Filters allow only a subset of data to be displayed");

        List section= current_configuration.getSection(21);

        Check_Listener listener= new Check_Listener();
        int noi= section.size();
        for (ii= 0; ii < noi; ii++) {
            //get field
            Element filter_field= (Element) section.get(ii);

            name= filter_field.getAttributeValue("Name");
            this.filter_field[number_of_filters]= filter_field.getAttributeValue("Field");
            filter_operand[number_of_filters]= filter_field.getAttributeValue("Operator");
            filter_value[number_of_filters]= filter_field.getAttributeValue("Value");

            String extra_comment= filter_field.getAttributeValue("Comment");

            filters[number_of_filters]= new JCheckBox(name);
            filters[number_of_filters].setForeground(foreground_col);
            filters[number_of_filters].setBackground(background_col);

            filter_bar.add(filters[number_of_filters]);
            //set listener
            filters[number_of_filters].addItemListener(listener);
            filters[number_of_filters].setToolTipText(extra_comment);

            number_of_filters++;
        }
        main_frame.validate();

    }

    /**
     * Empties the three lists without refreshing the count title or the panel, unlike
     * flushStoryDisplayPanel.
     */
    private final void removeAllStories() {
        changed_stories.removeAllStories();
        available_stories.removeAllStories();
        jump_model.removeAllElements();
    }

    /**
     * write out highlighted story
     */
    private final void submit() {

        // Writes the selected story through writeStory, then removes it from the lists and the
        // data through delete. Nothing happens while handle_focus is saving an edit.
        LogWriter.writeMethod("{submit}", 0);

        boolean all_writen= true;

        if (!focus_processing) {
            try {

                int id= translateID("");
                all_writen= writeStory(id, (getSelectedStory()));
            } catch (Exception e) {
                LogWriter.writeLog("Error writing story" );
            }
            // The story leaves the lists whether or not the write completes.
            if (!all_writen)
                LogWriter.writeLog("Story not fully written");
            delete(); //remove anyway
        }
    }

    /**
     * delete selected story
     */
    private final void delete() {

        LogWriter.writeMethod("{delete}", 0);

        boolean changed= false;
        // totals is the changed list's size before deletion. It decides below whether a removal
        // from the changed list leaves something to show.
        int totals= changed_stories.getCount();

        //the stories leave the data as well, so a list rebuilt later does not show them again
        Object[][] selected= { available_stories.getSelectedStories(), changed_stories.getSelectedStories() };
        // Names from both lists are deleted from current_data before their list entries go, so
        // resetHighlightedItem and setValues below see the data without them.
        for (int list= 0; list < 2; list++)
            for (int i= 0; i < selected[list].length; i++)
                current_data.deleteStory((String) selected[list][i]);

        if (available_stories.getSelected() != -1) {

            changed= true;
            resetHighlightedItem(0);
        }
        if (changed_stories.getSelected() != -1) {
            // A removal from the changed list counts as leaving stories only when that list had
            // more than one entry. With one selected changed story and no selection in the
            // available list, the panes are blanked.
            if (totals > 1)
                changed= true;
            resetHighlightedItem(1);
        }

        //set if story count not 0
        if (changed) {

            // At level 2 nothing is shown again, even when stories remain.
            if (current_license.getLevel() != 2)
                setValues(false); //not a jump list
        } else
            resetTextDisplay(); //no stories - blank
    }

    /**
     * route for selecting flat file or http
     */
    private final String selectFile(String dir) {

        LogWriter.writeMethod("{selectFile}", 0);

        String file= null;
        
		//if writeable assume it is a local file
		if(IsWriteable.writeable(dir))
			file= selectFlatFile(dir);
		else{
		//http connection
			try{
			HttpFiler http_filer=new HttpFiler();
			//after a file was chosen, list the folder it came from
			if (dir.lastIndexOf('/') > dir.indexOf("://") + 2)
				dir= dir.substring(0, dir.lastIndexOf('/') + 1);
			file = http_filer.getHttpFile(dir);
			
			if(License.getLevel()==1)
				file= current_license.checkFile(file);
			}catch(Exception e){LogWriter.writeLog("Error in selecting from http menu "+e);}
		}
		
		return file;
	}

    /**
     * instantly verify to user to reparse and do so
     */
    private final void allowImmediateReparse() {

        //verify command
        Object message[]= new Object[2];
        // Only an explicit Yes reparses. No, or closing the dialog, leaves options_altered set, so
        // setColors keeps the reparse highlight.
        message[0]= "Yes";
        message[1]= "No";

        int choice= JOptionPane.showOptionDialog(main_frame, "Do you wish to reprocess the data now?", "Reparse now",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, message, message[1]); //default is no

        if (choice == JOptionPane.YES_OPTION) //go ahead
            reparse();
    }

    /**
     * initialise user level display
     */
    private final void user() {

        // Leaves admin mode and rebuilds the menus and toolbar without the Admin_ entries.
        LogWriter.writeMethod("{user}", 0);

        admin_mode= false;
        
        try {
            createTop();
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " recreating menus" );
        }
    }

    //merge selected stories into the first one
    private final void mergeClientStoriesTogether(Object[] highlighted_field1, Object[] highlighted_field2) {

        // Picks one target story and merges every other selected story into it with the inherited
        // merge. The target is the first selected available story; if there is none, it is the
        // first selected changed story, and start=1 keeps that story from being merged into
        // itself. For example, available A, B and C with changed D merge B and C into A with an
        // order check, then D without one.
        String source_name1= "", source_name2= "";
        
        int source_no= -1;

        int len2= highlighted_field2.length - 1;
        int len1= highlighted_field1.length - 1;
        int target_number, ii,start=0;

        //stories selected could be in any order so
        //get first one anyway and process all around that
        if (len1 >= 0) {
            source_name1= (String) highlighted_field1[0];
            
            source_no= current_data.returnID(source_name1);
            
        }
        // len2 > 0 needs at least two selected changed stories to pick a target from that list. A
        // single changed story on its own leaves source_no at -1, and only No items selected is
        // logged.
        if ((source_no == -1) & (len2 > 0)) {

            source_no= current_data.returnID((String) highlighted_field2[0]);
	    start=1;
        }

        if (source_no != -1) {

            //process available stories
            if (len1 > 0) {
                for (ii= 0; ii < len1; ii++) {

                    //get next story and test if page order
                    source_name2= (String) highlighted_field1[ii + 1];

                    target_number= current_data.returnID(source_name2);

                    // isOrderCorrect compares the first available name with the current one.
                    // Stories from the changed list below are passed true for this flag.
                    boolean isorderedOK= isOrderCorrect(source_name1, source_name2, source_no);

                    merge(use_first_field, source_no, target_number, "", isorderedOK, true, false, true);
                }
            }

            //process changed stories
            if (len2 >= 0) {
                for (ii= start; ii < len2 + 1; ii++) {

                    source_name2= (String) highlighted_field2[ii ];

                    target_number= current_data.returnID(source_name2);

                    merge(use_first_field,source_no, target_number,"",true,true,false,true);
                }
            }
        } else
            LogWriter.writeLog("No items selected" );
    }

    /**
     * save current config values to hard disk
     */
    private final void saveConfiguration() {
        // Writes the configuration and token files with backups, then clears both change flags,
        // which stops the reparse highlight and the unsaved-change prompts.
        LogWriter.writeMethod("{saveConfiguration}", 0);
        rewriteConfigurationFiles();
        options_altered= false;
        options_unsaved= false;
    }

    /**
     * Counterpart of showtokens: it sets keep_tags to false, marks the change and offers a
     * reparse. setColors runs before the value is set, since it reads only options_altered.
     */
    private final void maptokens() {

        LogWriter.writeMethod("{maptokens}", 0);

        options_altered= true; //used in head for tracking changes
        options_unsaved= true; //used for warning when saving files

        setColors();

        current_configuration.setSystemValue("Editing", "keep_tags", "false"); //don't keep - map them to unicode
        allowImmediateReparse();
    }

    /**
     * save xml config values to file
     */
    private final void saveProfle() {
        // Saves the configuration held in memory as XML under config_dir + profiles, creating that
        // folder if needed. The path is joined without a separator, so config_dir must end with
        // one. A name without .xml gets it added, so daily becomes daily.xml. No backup is made,
        // and both change flags are cleared once a file is approved.
        LogWriter.writeMethod("{saveProfile}", 0);

        File config_profile= new File(config_dir + "profiles");
        if (!config_profile.exists())
            config_profile.mkdir();

        chooser= new JFileChooser(config_profile);

        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int state= chooser.showSaveDialog(main_frame);

        File file= chooser.getSelectedFile();
        if (file != null && state == JFileChooser.APPROVE_OPTION)
            try {
                //check for right file extension
                String profile_path= file.getCanonicalPath();
                if (!profile_path.endsWith(".xml"))
                    profile_path= profile_path + ".xml";

                //write file
                rewriteConfigFile(profile_path,false);

                //reset flag
                options_altered= false;
                options_unsaved= false;
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " saving profile");
            }

    }

    /**
     * create filters and decode file
     */
    private final void decodeData() {

    	// Sets processing_data while it runs so the listeners ignore input, rebuilds the filters
    	// and decodes user_file. A filter failure is only logged and decoding goes on, while
    	// running out of memory ends the program. A message follows if any field went over its
    	// allowed length.
    	processing_data= true;

        try {

            createFilters(); 

        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " in creating display");
        }
        
        //decode doc
        try {
            processFile(user_file, true, is_reparse);
        } catch (OutOfMemoryError ee) {
            ExitDecoder.exitWithMessage("Insufficient free memory to process file" );
        }
	
        processing_data= false;

        if (fields_have_been_rejected)
            ShowGUIMessage.showGUIMessage("This data contains fields with data over specified lengths",
                    "Oversized data present");

    }

    /**
     * Empties the lists first, then writes every story with writeAllStories. Errors are only
     * logged, and the lists stay empty either way.
     */
    private final void SubmitAll() {

        LogWriter.writeMethod("{SubmitAll}", 0);
			
        flushStoryDisplayPanel();
        StatusBar.updateStatus("Writing out all stories to disk" , 1);
        try {
            writeAllStories();
        } catch (Exception e) {
            LogWriter.writeLog("Error writing stories" );
        }

    }

    /**
     * rename config file as a backup
     */
    private final void backupConfigurationFile(String configuration_file_path_and_name, boolean xml) {
    
    	// Renames a writable configuration file into config_dir/backup as name.backupN. For XML
    	// configuration, N advances on each call and wraps: with max_backup 3 it runs 1, 2, 3, 0,
    	// 1, giving four rotating names. Token files reuse the current N without advancing it. An
    	// existing backup with that name is deleted first, and after the rename the original path
    	// is empty until the caller writes it again.
    	LogWriter.writeMethod("{backupConfigurationFile}", 0);

        String config_file_name= FileInfo.extractFileNameWithExtension(configuration_file_path_and_name);

        if (IsWriteable.writeable(configuration_file_path_and_name)) {

			LogWriter.writeLog("Attempting to backup configuration file "+config_file_name);
            //read backup settings
            int current_backup= current_configuration.getIntValue("current_backup");

            //changed filename if not token file (which we dont auto backup)
            if (xml) {
                //how many backups to retain
                if (current_backup >= current_configuration.getIntValue("max_backup"))
                    current_backup= 0;
                else
                    current_backup++;
                
                // The new counter goes into the configuration held in memory before that
                // configuration is written, so the saved file records which slot was used last.
                current_configuration.setSystemValue("General", "current_backup", current_backup + "");

            }

            File config_file= new File(configuration_file_path_and_name);
            File saved_config_file= new File(
                    DecoderPaths.config_dir + "backup/" + config_file_name + ".backup" + current_backup);

            //delete old backup if name used
            if (saved_config_file.exists())
                saved_config_file.delete();

            //now rename
            config_file.renameTo(saved_config_file);

        }

    }

    /**
     * rewrite config from memory
     */
    private final void rewriteConfigFile(String configuration_file_path_and_name, boolean backup_file) {

        // Optionally moves the existing file into a backup slot, then writes the configuration
        // from memory as XML to the same path. A write failure is only logged.
        LogWriter.writeMethod("{writeVector}", 0);

        if (backup_file)
            backupConfigurationFile(configuration_file_path_and_name, true); //2nd is custom flag to test if token or other.

        try {

			current_configuration.saveConfigAsXML(configuration_file_path_and_name);
            
            LogWriter.writeLog(configuration_file_path_and_name+" saved with updated configuration");
			
        } catch (Exception e1) {
            LogWriter.writeLog("Error writing to config file "+configuration_file_path_and_name);
        }

    }

    /**
     * rewrite config files to disc
     */
    private final void rewriteConfigurationFiles() {

        // Writes each file only when its location is writable, which is not the case for
        // configuration read over HTTP. The main configuration is backed up with slot rotation;
        // the token file is backed up to the current slot without rotation and then saved.
        LogWriter.writeMethod("{rewriteConfigurationFile}", 0);

        File config_backup= new File(DecoderPaths.config_dir + "backup");
        if (!config_backup.exists())
            config_backup.mkdir();

        
        if (Decoder.debug_level > 1)
            LogWriter.writeLog("Attempting to rewrite configuration");
        
		//rewrite configuration file in config directory - not written for http
		String configuration_file_path_and_name = DecoderPaths.config_dir + config_file;

		if(IsWriteable.writeable(configuration_file_path_and_name)) 
			rewriteConfigFile(configuration_file_path_and_name, true);//true for backup of file
		else
			LogWriter.writeLog("Http connection - no config file written" );
		
		if(IsWriteable.writeable(token_file_name)){
			backupConfigurationFile(token_file_name,false); 
			current_tokens.saveTokensAsXML(token_file_name);
		}else
			LogWriter.writeLog("Http connection - no token file written" );
        
    }

    /**
     * build display panels for each field
     */
    private final void buildDisplayElements() {
        //get default screen elements
        LogWriter.writeMethod("{buildDisplayElements}", 1);

        // For each field in configuration section 20, creates a scroll pane, a panel with a
        // clickable title and a wrapping text area, all at the same index in holder, data_panel
        // and text_holder. The attributes set read-only state and colour (Editable), Always_Show,
        // the tooltip (Comment) and the font. Text areas go into the scroll pane only for TEXT
        // fields; setValues fills image panes later.
        String item_name= "", tool_tip;
        int ii;
        //list in correct order as set in fields section.
        List section= current_configuration.getSection(20);
        int items= section.size();
        for (ii= 0; ii < items; ii++) {

            Element field= (Element) section.get(ii);
            
            holder[ii]= new JScrollPane();

            data_panel[ii]= new JPanel();
            data_panel[ii].setLayout(new BorderLayout());
            data_panel[ii].add(holder[ii], BorderLayout.CENTER);
            holder[ii].setBackground(ClientData.getClientColor("client_background"));

            text_holder[ii]= new JTextArea();
            text_holder[ii].setLineWrap(true);
            text_holder[ii].setFont(default_font);
            text_holder[ii].setForeground(ClientData.getClientColor("text_foreground"));

            item_name= field.getAttributeValue("Field");

            String font_name= field.getAttributeValue("Font_Name");
            String font_size= field.getAttributeValue("Font_Size");
            String state= field.getAttributeValue("Always_Show");
            // Boolean.valueOf gives false for a missing attribute or for any text other than true
            // in any letter case. By default, panes are therefore hidden when empty and read-only.
            display_mode[ii]= (Boolean.valueOf(state).booleanValue());

            state= field.getAttributeValue("Editable");

            //display and update text based on if allowed to edit
            if (!Boolean.valueOf(state).booleanValue()) {
                text_holder[ii].setEditable(false);
                text_holder[ii].setBackground(ClientData.getClientColor("tab_main"));
            } else {
                text_holder[ii].setEditable(true);
                text_holder[ii].setBackground(ClientData.getClientColor("text_background"));
            }

            tool_tip= field.getAttributeValue("Comment");

            //set for user values
            
            try {
                // A Font_Name longer than four characters is used with Font_Size, for example
                // Arial at 14. Otherwise a non-empty size on its own gives Lucida at that size. A
                // missing attribute, or a size that is not a number, throws, and the default Serif
                // 12 font stays.
                if (font_name.length() > 4) {
                    Font font1= new Font(font_name, Font.PLAIN, Integer.parseInt(font_size));
                    text_holder[ii].setFont(font1);
                    
                } else if (font_size.length() > 0) {
                    
                    Font font1= new Font("Lucida" , Font.PLAIN, Integer.parseInt(font_size));
                    text_holder[ii].setFont(font1);
                }
            } catch (Exception e) {
                LogWriter.writeLog("No user font settings - defaults used" );
            }

            text_holder[ii].setForeground(ClientData.getClientColor("text_foreground"));

            text_holder[ii].addFocusListener(new handle_focus(this, ii));
            text_holder[ii].setToolTipText(tool_tip);

            text_holder[ii].setWrapStyleWord(true);

            //add in text data
            int type= TEXT;            
            
            type= getFieldType(item_name);
            if (type == TEXT) //text fields only
            {
                holder[ii].getViewport().add(text_holder[ii]);
                holder[ii].setBackground(ClientData.getClientColor("client_background"));
            }
            holder[ii].setBorder(BorderFactory.createTitledBorder(new TitledBorder(BorderFactory
                    .createTitledBorder(new EtchedBorder()))));
            holder[ii].setForeground(Color.black);

            JLabel title= new JLabel(item_name);
            data_panel[ii].add(title, BorderLayout.NORTH);

            //must be last as we need this reference id to toggle screen
            title.setToolTipText("Click to toggle screen display");
            // Clicking the title switches between showing this pane alone and the normal layout;
            // the index passed picks data_panel[ii].
            title.addMouseListener(new toggle_display_listener(this, ii));

            holder[ii + 1]= new JScrollPane(); //prepare for next entry

        }
    }

    /**
     * create top menu items and toolbar
     */
    private final void createTop() throws IOException {

        // Rebuilds the menu bar and icon toolbar from menu.cfg in config_dir, or from
        // default_menu_list at licence level 2, reading until an entry lacks =. An entry such as
        // File=open O is a chain: the names before the last = are menus, each created once and
        // nested in order, and the last part is the command. A letter after a space sets a Ctrl
        // accelerator, and the text GetComment extracts becomes the status-bar description and the
        // button tooltip.
        LogWriter.writeMethod("{createTop}", 1);
        
        menu.removeAll();
        icon_bar.removeAll();

        BufferedReader members= null;

        if (current_license.getLevel() != 2)
            members= getInputStream(DecoderPaths.config_dir + "menu.cfg", true);

        //extract menu values and setup menu

        int after_ampersand= 0, menu_item_number= 0, main_menu_ID= 0;

        // menu_tree maps each menu name to its index in main_menu, so a name repeated in later
        // entries reuses the same JMenu.
        Hashtable menu_tree= new Hashtable();

		// K counts the toolbar buttons made in this pass. Because it restarts at 0, each rebuild
		// overwrites controls, icons and icon_name from the start.
		int K=0;
        char ctrl_key= 'a';

        //listener for on/off state
        changeListener listen= new changeListener();

        Color background= ClientData.getClientColor("client_background");
        Color admin_background= ClientData.getClientColor("admin_background");

        int next_id= 0;

        //load menu items
        while (true) {

            int mains_id= 0;
            String entry;

            if (current_license.getLevel() == 2) {
                entry= default_menu_list[next_id];
                next_id++;
            } else
                entry= members.readLine();

            String description= GetComment.get(entry); //extract comment
            String new_entry= Strip.stripComment(entry);

            //stop at end or first line without a menu entry
            if ((new_entry == null) || (new_entry.indexOf("=") == -1))
                break;

            //test if admin and if so dont enter if not logged on as admin
            boolean is_admin= (new_entry.startsWith("Admin_"));

            // Admin_ entries pass only in admin mode, and their six-character prefix is cut off
            // before parsing.
            if (admin_mode | !is_admin) { //test if admin and relevant mode

                if (is_admin)
                    new_entry= new_entry.substring(6); //remove token

                //break menu item into its component menu's
                StringTokenizer elements= new StringTokenizer(new_entry.trim(), "=");

                //extract values
                String key= elements.nextToken();
                String current_entry= elements.nextToken();

                while (true) { //keep nesting down until reach first button

                    if (key.length() > 0) {
                        //setup values
                        after_ampersand= current_entry.indexOf(" ");
                        // For open O the space is at index 4, so ctrl_key becomes O and the name
                        // becomes open. Without a space, indexOf gives -1 and no accelerator is
                        // set later.
                        if (after_ampersand != -1) {
                            ctrl_key= current_entry.charAt(after_ampersand + 1);
                            current_entry= current_entry.substring(0, after_ampersand).trim();
                        }

                        if (menu_tree.get(key) == null) {

                        	main_menu[main_menu_ID]= new JMenu(key);
                            main_menu[main_menu_ID].setBackground(background);

                            // The mnemonic is the lowercased first letter of the menu name, so
                            // File gets f.
                            char ctrl= key.toLowerCase().charAt(0);
                            main_menu[main_menu_ID].setMnemonic(ctrl);
                            
                            menu_tree.put(key, "" + (main_menu_ID)); //used for submenu/menus
                            // mains_id is 0 for the first level of each entry, so that menu goes
                            // on the bar. Deeper names are added under the menu found for the
                            // level before.
                            if (mains_id == 0) //is main header so append
                                menu.add(main_menu[main_menu_ID]);
                            else
                                main_menu[mains_id].add(main_menu[main_menu_ID]);
                            main_menu_ID++;
                        }

                        // This counter advances once for every key level visited, and its
                        // current value is the slot used in menu_item below.
                        menu_item_number++;
                    }

                    // From here on, mains_id points at the menu for the current name, whether it
                    // was just created or found in menu_tree.
                    mains_id= Integer.parseInt((String) menu_tree.get(key));

                    if (!elements.hasMoreTokens()) { //is last link in menu track

                        //create sub menu item
                        if (current_entry.length() > 0) {

                            // Any command containing a hyphen becomes a separator, not only a lone
                            // -.
                            if (current_entry.indexOf("-") != -1) {
                                main_menu[mains_id].addSeparator();
                                break;
                            }

                            //only show valid commands
                            if (menu_values_allowed.indexOf(current_entry) != -1) {

                                // In admin mode the admin entry is shown as user, and with the
                                // toolbars hidden, hide_toolbars appears as show_toolbars, so each
                                // slot switches back.
                                if ((current_entry.indexOf("admin") != -1) & admin_mode)
                                    current_entry= "user";

                                if ((current_entry.indexOf("hide_toolbars") != -1 & !display_toolbars))
                                    current_entry= "show_toolbars";

                                menu_item[menu_item_number]= new JMenuItem(current_entry);

                                main_menu[mains_id].add(menu_item[menu_item_number]);

                                menu_item[menu_item_number].addActionListener(this);
                                menu_item[menu_item_number].addChangeListener(listen);

                                // The action command carries the description for changeListener;
                                // getCommand dispatches on the item text instead.
                                menu_item[menu_item_number].setActionCommand(description);

                                menu_item[menu_item_number].setBackground(background);

                                if (!file_opened & initial_commands.indexOf(current_entry) == -1)
                                    menu_item[menu_item_number].setForeground(ClientData.getClientColor("menu_foreground"));

                                //if has admin flag then change background
                                if (is_admin) {
                                    menu_item_admin_flag[menu_item_number]= true;
                                    main_menu_admin_flag[mains_id]= true;
                                    menu_item[menu_item_number].setBackground(admin_background);
                                    main_menu[mains_id].setBackground(admin_background);
                                }


                                //build icon bar component from menu item
                                if ((!is_admin | admin_mode)){
                                	// A toolbar button is made only when an icon named after the
                                	// command exists under com/res/icons; commands without one
                                	// appear only in the menu.
                                	URL icon_URL = loader.getSystemResource("com/res/icons/" + current_entry + ".gif");

									if (icon_URL != null) {
                                        
                                		// The index is recorded before K advances, so
                                		// reparse_icon_number names the button created just below.
                                		if (current_entry.indexOf("reparse") != -1)
                                            reparse_icon_number= K;

                                        icons[K]= new ImageIcon(icon_URL); 
                                        controls[K]= new JButton(icons[K]); 
                                        icon_name[K]= current_entry; 
                                        controls[K].setToolTipText(description); 

                                        icon_bar.add(controls[K]); 

                                        controls[K].addActionListener(this); 

                                        K++; 
                                    }
                                }

                                //ctrl key shortcut
                                if (after_ampersand > 0)
                                    menu_item[menu_item_number].setAccelerator(KeyStroke.getKeyStroke(ctrl_key, InputEvent.CTRL_MASK));
                            }
                        }
                        break;
                    }

                    //keep fanning out until find first item
                    key= current_entry;
                    // Moves one level down the chain: the current part becomes the menu name, and
                    // the next token becomes the candidate command.
                    current_entry= elements.nextToken();
                }
            }
        }
        
        // Only the file reader is closed; the built-in list needs no closing.
        if (current_license.getLevel() != 2)
            members.close();

        icon_bar.add(Box.createHorizontalGlue());
        // Puts the reparse highlight back, because the rebuilt button starts with a plain
        // background.
        if (options_altered)
            controls[reparse_icon_number].setBackground(ClientData.getClientColor("highlight_reparse_icon"));
    }

    /**
     * start config display to allow changes to be made
     */
    private final void createConfigMenu(Object command[]) {

        // Opens a configuration dialog for the section named in the command array and waits for
        // it. Shortcut changes are merged into shortcuts whether or not values come back, and a
        // null value list means nothing is applied. Otherwise the shortcuts are saved, the section
        // is applied through applyChanges, and both change flags are set so the reparse highlight
        // and unsaved warnings take effect.
        LogWriter.writeMethod("{createConfigMenu}", 0);

        List possible_values;
        String dialog_title;
        boolean is_default_field= false;
        boolean is_token= false;

        
        dialog_title= (String) command[0];
        headers= (String[]) command[1];
        section= (String) command[2];
        prefix= (String) command[3];
        String window_title= (String) command[4];
        is_default_field= ConfigurationData.isDefaultUserSection(section);

        //values including dummy sections and items
        if (section.indexOf("Tag_map") != -1) {
            // Any section name containing Tag_map is edited from the token list instead of the
            // configuration, and is_token sends the result to current_tokens.
            possible_values= current_tokens.getTokenList();
            is_token= true;
        } else
            possible_values= current_configuration.getSection(section);
        
        if (headers == null) {
            if (!is_default_field)
                headers= ConfigurationData.default_system_headers;
            else
                headers= ConfigurationData.default_user_headers;
        }
        
        current_menu_dialog= new ConfigDialog(DecoderPaths.temp_dir, MySQL_output, Postgre_output);
        
        // The dialog gets the current story id from translateID, which is -1 when nothing is
        // selected.
        current_menu_dialog.init(current_configuration.getFields(), window_title, current_data,
                translateID(""), section, headers, this.current_configuration);

        current_menu_dialog.initDisplay(License.getLevel(),shortcuts, (dialog_title), possible_values);

        //show and wait for variable return value
        current_menu_dialog.showDialog();

        possible_values= current_menu_dialog.returnValues();
        
        HashMap new_shortcuts= current_menu_dialog.returnShortcuts();

        //cleanup
        current_menu_dialog.cleanupDialog();

        //merge returned shortcuts
        for (Object key : new_shortcuts.keySet())
            shortcuts.put(key, new_shortcuts.get(key));

        setColors();
        
        current_menu_dialog= null;

        if (possible_values != null) {

            ClientData.saveShortcuts(shortcuts);
            applyChanges(is_default_field,section, possible_values, is_token); //make sure all saved (incl defaults)

            options_altered= true; //used in head for tracking changes
            options_unsaved= true; //used for warning when saving files
            setColors();
        }
        main_frame.validate();
    }

    //set help up
    private final void loadHelp() {
        // Loads the JavaHelp set from the classpath and creates its broker. A failure is logged
        // and leaves hs unset.
        try {

            hs= new HelpSet(loader, loader.getSystemResource("com/res/javahelp/storypad.hs"));
            hs.setTitle("Storypad online help");
            hb= hs.createHelpBroker();

            LogWriter.writeLog("Interactive help setup ");
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " initialising helpset");
        }
    }

    /**
     * set display for variable number of stories
     */
    private final void setPanesizes(boolean display_all, boolean from_jumplist) {

        // Decides which field panes appear and how much space each one gets. A pane is shown when
        // its content is not empty, when display_all is true, or when it is Always_Show. Weights
        // add up as the loop goes: tiny_size starts at 1, grows by 1 past 50 characters, by 2 more
        // past 100 and by 2 more past 150, and each pane gets the running total times 100. Text
        // fields of 10, 120 and 200 characters give 1, 4 and 9, so 100, 400 and 900.
        LogWriter.writeMethod("{setPanesizes}", 1);

        int ll, ii, tiny_size= 1, sum= 0, tester= 1;
	    
        //get default screen elements
        String story_name= "";
	    
        List section= current_configuration.getSection(20);
	    
        if (from_jumplist)
            story_name= (String) jump_stories.getSelectedValue();
		
        ll= section.size();

        Color background= ClientData.getClientColor("client_background");

        story_number= translateID(""); //get selected

        int total= 0;
	    
        int span[]= new int[ll];
        
        int size[]= new int[ll];
        String text="";
        int len= 1;
               
        // With no selected story, and no jump story being shown, all panes are reset to blank
        // instead.
        if (((story_number == -1 & (!from_jumplist)))) { //flush_panel
            resetTextDisplay();
        } else {
	
        	text_data.removeAll();
        	text_data.setBackground(background);
        	
            for (ii= 0; ii < ll; ii++) {

                Element field= (Element) section.get(ii);
                String item= field.getAttributeValue("Field");
                int type= getFieldType(item);

                if (!display_all) { //ensure data displayed sensibly
                    if (type == TEXT) {
                        if (from_jumplist)
		    text = (current_linked_items.getField(item, story_name));
                        else
		            text = (current_data.getField(item, story_number));
                        //strip all spaces to measure content
                        text = Strip.stripSpaces(text).trim();
                        // Length is measured after stripping, so a field holding only spaces gives
                        // 0 and its pane is hidden.
                        len= text.length();
                        size[ii]= len;
		    
                    } else if (type == IMAGE){
                    	// Image fields weigh 20 when current_data has an image for the story and 0
                    	// otherwise. len keeps the value from the previous text field, so that
                    	// value still feeds the weighting below.
                    	boolean has_pic= current_data.hasImage(item, story_number);
                    
                    	if (has_pic)
                            tester= 20;
                        else
                            tester= 0;

                        size[ii]= tester;

                    }else{
                        size[ii]= 20;
                    }
                    
                }
                
                //weighting is cumulative over the fields
                if (len > 50)
                    tiny_size++;
                if (len > 100)
                    tiny_size+= 2;
                if (len > 150)
                    tiny_size+= 2;

                span[ii]= tiny_size;

                total+= tiny_size;
            }

            for (ii= 0; ii < ll; ii++) {

                int weight= span[ii];
                
                sum+= weight;
                
                //show forced fields & always displayed fields - data fields
                if ((size[ii] > 0) | display_all | display_mode[ii]) {
                    text_data.add(data_panel[ii], GridBagHelper.getGridBag((weight * 100), ii));
                    data_panel[ii].setBackground(background);
                }
            }

            
        }

        main_frame.validate();

    }

    /**
     * Only shows a dialog pointing the user to the Open command; the answer is not used.
     */
    private final void cleanup() {

        LogWriter.writeMethod("{cleanup}", 0);

        Object message[]= new Object[2];
        message[0]= "Yes";
        message[1]= "No";

        JOptionPane.showOptionDialog(null, "Please use Open command", "Confirm", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, message, message[1]); //default is no

    }

    /**
     * Enters admin mode and rebuilds the menus, so Admin_ entries appear with the admin
     * background.
     */
    private final void admin() {

        LogWriter.writeMethod("{admin}", 0);

        admin_mode= true;

        try {
            createTop();
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " recreating menus" );
        }
        main_frame.validate();
    }

    /**
     * Rebuilds the SQL tabs only when output_use_sql is on, and logs and shows any error. The
     * previous TabListener is removed before a new one is added, so a single listener stays on the
     * tabbed pane across repeated opens.
     */
    private final void updateSQLDisplay() {

        if (output_use_sql)
            try {
                next_free_tab= createSQLDisplays(ClientData.getClientColor("sql_background")); //build tabs
            } catch (Exception e) {
	    LogWriter.writeLog("Error building SQL tabs "+e);
                ShowGUIMessage.showGUIMessage(e.toString(),"Error building SQL tabs for " + DecoderPaths.group_id);
            }

        //rebuild listener
        tabbed_pane.removeChangeListener(tab_listener);
        
	    tab_listener= new TabListener();
	    tabbed_pane.addChangeListener(tab_listener);

    }

    /**
     * update field showing processed stories
     *
     */
    private final void updateDisplayedNumber(String story_count) {
        // Puts the count text into the etched border title of the story list panel.
        story_list_panel.setBorder(BorderFactory.createTitledBorder(new EtchedBorder(), story_count));

        story_list.validate();
    }

    /**
     * display_toolbars is set before createTop, so the rebuilt menu offers hide_toolbars again.
     * The icon bar, filter bar and PDF side bar are then shown.
     */
    private final void show_toolbars() {

        LogWriter.writeMethod("{show_toolbars}", 0);

        display_toolbars= true;
        try {
            createTop();
            icon_bar.setVisible(true);
            filter_bar.setVisible(true);
            pdf_bar_scroll.setVisible(true);

        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " recreating menus");
        }

        main_frame.validate();
    }

    /**
     *convert for display in current_data panel
     */
    private final JPanel getImageFieldDisplay(String field_name, int story_number) {

        // The stored image name is held in a field prefixed IMAGE_, so field Photo uses
        // IMAGE_Photo, and the image is loaded from ObjectStore. An empty name or a null image
        // gives an empty panel.
        String image_name= current_data.getField("IMAGE_" + field_name, story_number);
        BufferedImage stored_image;
        
        JPanel image_panel= new JPanel();
        image_panel.setLayout(new BorderLayout()); 

        if (image_name.length() > 0) {

            stored_image= ObjectStore.loadStoredImage(image_name);

            IconiseImage image_icon= new IconiseImage(stored_image);

            if (stored_image != null) {
            	
                image_panel.add(new JLabel(image_icon), BorderLayout.CENTER); 

            }
        } 

        return image_panel;
    }

    /**
     * Mirror of show_toolbars: the flag makes createTop put show_toolbars in the menu, and the
     * three bars are hidden.
     */
    private final void hide_toolbars() {

        LogWriter.writeMethod("{hide_toolbars}", 0);

        display_toolbars= false;
        try {
            createTop();
            icon_bar.setVisible(false);
            filter_bar.setVisible(false);
            pdf_bar_scroll.setVisible(false);

        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " recreating menus");
        }
        main_frame.validate();
    }

    /**
     * Returns the first selection found, in this order: available list, changed list, then jump
     * list when use_link is on. Returns null when none of them has a selection.
     */
    private final String getSelectedStory() {

        //get value
        String story_selected= (String) available_stories.getSelectedStory();

        if (story_selected == null)
            story_selected= (String) changed_stories.getSelectedStory();
        
        if ((story_selected == null) && use_link)
            story_selected= (String) jump_stories.getSelectedValue();
        
        return story_selected;
    }

    /**
     *file UI
     */
    private final String selectFlatFile(String file_name) {

        // Shows the chooser until the user cancels or approves an actual file; approving a
        // directory opens the dialog again. On approval it records the canonical path,
        // current_input_directory, and user_files, the listing of that directory. At level 2 a PDF
        // filter is added, and at level 1 the result passes through checkFile. Cancelling gives
        // null after a Nothing selected message.
        LogWriter.writeMethod("{selectFlatFile}", 0);

        chooser= new JFileChooser(file_name);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        if (current_license.getLevel() == 2) {
            String filetypes[]= { "pdf" };
            chooser.addChoosableFileFilter(new FileFilterer(filetypes, "Pdf (*.pdf)"));
        }

        String file_selected= null;

        int choice= 0;

        File how_selected;

        boolean valid= true;
        
        do {
            choice= chooser.showOpenDialog(main_frame);
            how_selected= chooser.getSelectedFile();
            
            if ((how_selected != null) && (choice == JFileChooser.APPROVE_OPTION)) {

                try {

                    file_selected= how_selected.getCanonicalPath();
                    
                    current_input_directory= chooser.getCurrentDirectory().getCanonicalPath(); //hold for saving paths later on
                } catch (Exception e) {
                    LogWriter.writeLog("Excpetion "+e+" getting paths");
                }
                
                user_files= (new File(current_input_directory)).list();
                
            } else if (choice == JFileChooser.CANCEL_OPTION) {
                JOptionPane.showMessageDialog(main_frame, "Nothing selected");
                how_selected= null; //flag quit

            } else if (choice == JFileChooser.ERROR_OPTION) {
                JOptionPane.showMessageDialog(main_frame, "Error!");
            }
            //check we selected a file - if not go back to dir
            valid= (how_selected == null) || how_selected.isFile();
            if (!valid)
                chooser.grabFocus();

        } while (!valid);

        //used to block other files
        if (current_license.getLevel() == 1)
            file_selected= current_license.checkFile(file_selected);

        return file_selected;
    }

    private final void setPdfCover() {

        text_data.setLayout(new BorderLayout());

        try {
            // Shows the bundled shortcuts page in a read-only editor pane; if it cannot be loaded,
            // a logo and title label take its place. Inside this method the local shortcuts hides
            // the static shortcuts map.
            JEditorPane shortcuts;
            
            shortcuts= new JEditorPane(loader.getSystemResource("com/res/help/shortcuts.htm"));
            shortcuts.setEditable(false);
            shortcuts.setAutoscrolls(true);

            JScrollPane scroll_area= new JScrollPane();
            scroll_area.getViewport().add(shortcuts);

            text_data.add(scroll_area, BorderLayout.CENTER);

        } catch (Exception e) {

            ImageIcon logo_icon= new ImageIcon(loader.getSystemResource("com/res/javahelp/logo.gif"));
            JLabel title= new JLabel(" Pdf Extraction software", logo_icon, JLabel.CENTER);
            Font font= new Font("Lucida", Font.BOLD, 18);
            title.setFont(font);
            title.setForeground(Color.blue);

            text_data.add(title, BorderLayout.NORTH);

        }
    }

    /**
     * Reads the configuration again from config_dir, using the input file's extension plus .xml as
     * the file name. It then reloads tokens from the file named by the token_file system value and
     * blanks the panes, so unsaved edits disappear. A configuration read error is only logged. A
     * token file error propagates as IOException to executeCommand, which logs it.
     */
    private final void reloadConfiguration() throws IOException {

        LogWriter.writeMethod("{reloadConfiguration}", 0);

        try {
            
        	String file_name= FileInfo.getExtension(user_file,command_line_values) + ".xml";

        	//refresh with original set up
            BufferedReader txt_config= getInputStream(
                    DecoderPaths.config_dir + file_name, true);
            
            readConfigurationFile(txt_config,user_file,command_line_values,DecoderIO.use_default);
		
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " regenerating config" );
        }

	//reload tokens from disc
	BufferedReader txt=getInputStream(DecoderPaths.config_dir + current_configuration.getSystemValue("token_file"),false);
	current_tokens.loadTokens(txt,false,token_deliminators);

        resetTextDisplay(); //reset any edits
    }

    /**
     * not implemented
     */
    private final void highlightTokens(int id, String text) {

        // Only records the call in the log.
        LogWriter.writeMethod("{highlightTokens}", 1);

    }

    /**
     * external to allow removal
     */
    private static class FrameCloser extends WindowAdapter {

        /**
         * Holds the client, so that closing the window can reach the unsaved-configuration prompt.
         */
        private ClientStandard client_applet;

        /**
         * shutdown system in parent static
         */
        public void windowClosing(WindowEvent e) {
            // With nothing unsaved the program exits at once; otherwise exitWithConfigUnsaved asks
            // whether to save first.
            if (!options_unsaved)
                ExitDecoder.exitWithMessage("Exiting client");
            else
                client_applet.exitWithConfigUnsaved(); //show message about unwritten values
        }

        public FrameCloser(ClientStandard client_applet) {
            this.client_applet= client_applet;
        }
    }

    /**
     * save edited text when a data pane loses focus
     */
    private static class handle_focus extends FocusAdapter {

        private boolean data_may_be_changed;
        private boolean focus_gained;
        /**
         * pane_id is the field's index both in configuration section 20 and in text_holder.
         */
        private int pane_id;
        private final ClientStandard parent;

        public void focusLost(FocusEvent e) {

            // Acts only on a permanent focus loss, with a story shown, no decoding in progress and
            // no other save running. focus_processing is set so that nested focus events during
            // the dialogs below are ignored.
            if ((!e.isTemporary()) & (parent.story_number != -1) & (!processing_data) & (!focus_processing)) {

                focus_processing= true;

                String event_text= "" + e;
                String forbidden_chars= parent.current_configuration.getSystemValue("forbidden_chars");
                boolean revert= false;

                // The field name is looked up by pane index in section 20, the same order
                // buildDisplayElements used.
                String field_name= ((Element) parent.current_configuration.getSection(20).get(pane_id))
                        .getAttributeValue("Field");

                //only text edits on fields which are not raw data
                if ((!parent.current_configuration.getBooleanValue("keep_tags"))
                        & ("#RAWDATA#OBJECT_FONTS#".indexOf("#" + field_name + "#") == -1)
                        & (event_text.indexOf("Text") != -1)) {

                    // Edits are stored only when keep_tags is false, the field is neither RAWDATA
                    // nor OBJECT_FONTS, and the event's text form contains Text. The field names
                    // are matched with # on both sides, so partial names do not count. Escapes
                    // inserted for display are turned back into characters, and the value is
                    // trimmed.
                    String new_value= ToUnicode.remapUnicodeEscapes(text_holder[pane_id].getText()).trim();

                    // Each configured forbidden character is searched for, and any hit asks
                    // whether to revert, with Yes as the default. When no forbidden characters are
                    // configured, the check is skipped.
                    int length= forbidden_chars.length();
                    if (length > 0) {
                        for (int i= 0; i < length; i++) {
                            if (new_value.indexOf(forbidden_chars.charAt(i)) != -1)
                                revert= true;
                        }

                        if (revert) {
                            Object message[]= new Object[2];
                            message[0]= "Yes";
                            message[1]= "No";

                            int choice= JOptionPane.showOptionDialog(null,
                                    "This data contains characters defined as forbidden characters in Client parameters.\nDo you wish to revert to previous version?\n\n WARNING: Selecting NO may impact on your system",
                                    "Forbidden Characters", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                                    null, message, message[0]);

                            if (choice == JOptionPane.NO_OPTION)
                                revert= false;
                        }
                    }

                    // Keeping the edit registers the field, stores the value, validates the story
                    // again and checks its sizes. Reverting puts the stored value back into the
                    // text area.
                    if (!revert) {
                        parent.current_configuration.addField(field_name);
                        parent.current_data.setTextFieldValue(field_name, parent.story_number, new_value);
                        parent.validateStory(parent.story_number);
                        parent.testFieldForOverSize(true, "Current story", parent.story_number, true, true);
                    } else
                        text_holder[pane_id].setText(parent.current_data.getField(field_name, parent.story_number));
                }

                // Cleared only at the end of the whole block, after any dialog has closed.
                focus_processing= false;
            }
        }

        public handle_focus(ClientStandard parent, int pane_id) {
            this.parent= parent;
            data_may_be_changed= false;
            focus_gained= false;
            this.pane_id= pane_id;
        }
    }

    /**
     * update config when a boolean shortcut is toggled
     */
    private class Shortcut_Check_Listener implements ChangeListener {

        private JCheckBox boolean_shortcut;
        private boolean current_state;
        private String command= "";
        private String section= "";

        /**
         * ChangeListener also fires on rollover, arm and press changes. Only a change from the
         * remembered state writes true or false into the configuration and marks it changed and
         * unsaved.
         */
        public void stateChanged(ChangeEvent e) {

            boolean selected= boolean_shortcut.isSelected();

            if (current_state != selected) {
                if (selected) {
                    current_configuration.setSystemValue(section, command, "true");
                    current_state= true;
                } else {
                    current_configuration.setSystemValue(section, command, "false");
                    current_state= false;
                }

                options_altered= true;
                options_unsaved= true;
                setColors();
            }
        }

        public Shortcut_Check_Listener(String section, String command, JCheckBox boolean_shortcut,
                boolean current_state) {
            this.command= command;
            this.section= section;
            this.boolean_shortcut= boolean_shortcut;
            this.current_state= current_state;
        }
    }

    /**
     * toggle between a single data pane and all panes
     */
    private static class toggle_display_listener extends MouseAdapter {

        private boolean flag;
        private int choosen_list;
        private final ClientStandard parent;

        /**
         * The first click on a pane title shows that pane alone; the next click on the same title
         * restores the normal layout through setPanesizes, except at level 2. Each title keeps its
         * own flag. Nothing happens without a selected story or while decoding.
         */
        public void mouseClicked(MouseEvent e) {

            if ((parent.translateID("") != -1) && !processing_data) {

                if (!flag) {
                    parent.text_data.removeAll();
                    parent.text_data.add(data_panel[choosen_list], GridBagHelper.getGridBag(1, 0));
                    flag= true;
                } else {
                    flag= false;
                    if (parent.current_license.getLevel() != 2)
                        parent.setPanesizes(false, false);
                }

                parent.text_data.validate();
            }
        }

        public toggle_display_listener(ClientStandard parent, int choosen_list) {
            this.parent= parent;
            flag= false;
            this.choosen_list= 0;
            this.choosen_list= choosen_list;
        }
    }

    /**
     * redisplay stories when a filter is toggled
     */
    private class Check_Listener implements ItemListener {

        /**
         * Refills the lists with only the stories that pass display_item, keeping the split
         * between changed and available. Ignored while decoding.
         */
        public void itemStateChanged(ItemEvent e) {

            if (!processing_data) {

                flushStoryDisplayPanel();
                resetTextDisplay();

                int noi= current_data.getStoryCount();
                for (int i= 0; i < noi; i++) {

                    String story= current_data.getField("STORYNAME", i);
                    if ((story.length() > 0) && display_item(story)) {
                        if (current_data.isStoryChanged(i))
                            changed_stories.addStory(story);
                        else
                            available_stories.addStory(story);
                    }
                }

                updateStoriesNumber(false);
            }
        }

        //test story against all selected filters
        private boolean display_item(String story_name) {

            // A story must pass every ticked filter. = and != (or not) compare whole values;
            // contains and not contains (or !contains) test substrings. Operators are lowercased,
            // values are compared case-sensitively, and an unknown operator fails. With a TYPE =
            // IMAGE filter and a contains filter both ticked, a story has to pass both. With no
            // filter ticked, every story is shown.
            boolean show= false;
            boolean no_filters= true;

            for (int i= 0; i < number_of_filters; i++) {

                if (filters[i].isSelected()) {

                    no_filters= false;
                    show= false;

                    String operand= filter_operand[i].toLowerCase();

                    if (show)
                        break;

                    // The story's id comes from translateID using its name, so each check reads
                    // that story's own field.
                    String value= current_data.getField(filter_field[i], translateID(story_name));

                    if (operand.equals("=") & value.equals(filter_value[i]))
                        show= true;
                    else if ((operand.equals("!=") | operand.equals("not")) & !value.equals(filter_value[i]))
                        show= true;
                    else if ((operand.equals("not contains") | operand.equals("!contains"))
                            & value.indexOf(filter_value[i]) == -1)
                        show= true;
                    else if (operand.equals("contains") & value.indexOf(filter_value[i]) != -1)
                        show= true;

                    //stop at first failed filter
                    if (!show)
                        i= number_of_filters + 1;
                }
            }

            if (no_filters)
                show= true;

            return show;
        }
    }

    /**
     * show story when selected in a list
     */
    private static class story_mouse_listener extends MouseAdapter {

        private int choosen_list;
        private JList list_used;
        private int[] last_selection;
        private boolean isJumpStory;
        private final ClientStandard parent;

        /**
         * While decoding, and not during a focus save, a click only posts a lock message and
         * resets the list selection. Otherwise the clicked story is shown, taken from the linked
         * items for the jump list. At level 2 nothing is shown.
         */
        public void mouseClicked(MouseEvent e) {

            if ((!focus_processing) & processing_data) {
                StatusBar.updateStatus("Still parsing data - system lock", 4);
                list_used.setSelectedIndices(last_selection);
            } else {
                if (parent.current_license.getLevel() != 2)
                    parent.setValues(isJumpStory);
            }

            parent.new_story_selected= false;
        }

        public story_mouse_listener(ClientStandard parent, boolean isJumpStory, int choosen_list, JList list_used) {
            this.parent= parent;
            this.choosen_list= 0;
            this.list_used= null;
            this.isJumpStory= false;
            this.isJumpStory= isJumpStory;
            this.choosen_list= choosen_list;
            this.list_used= list_used;
        }
    }

    /**
     * show sql data when tab changed
     */
    private class TabListener implements ChangeListener {

        public TabListener() {
        }

        /**
         * Tabs after the first rebuild their content from the stored query on every selection,
         * replacing what was there before. Going back to tab 0 refills the story panes.
         */
        public void stateChanged(ChangeEvent e) {

            int selected= tabbed_pane.getSelectedIndex();

            try {
                if (selected > 0) {
                    JPanel sql_panel= new JPanel();
                    sql_panel= sql_output.createSQLDisplay("current_table", tab_sql[selected], user_message);

                    tab_panel[selected].removeAll();
                    tab_panel[selected].add(sql_panel, BorderLayout.CENTER);
                    tab_panel[selected].updateUI();
                } else
                    setValues(false);

            } catch (Exception ex) {
                LogWriter.writeLog("Exception changing tab " + ex);
                ShowGUIMessage.showGUIMessage(ex.toString(), "Exception changing tab");
            }
        }
    }

    /**
     * show sql data in a tab when button pressed
     */
    private class SQLbuttonListener implements ActionListener {

        String SQL;
        int pane_number;

        /**
         * Adds a newly built display for its query to its tab, without removing earlier content.
         */
        public void actionPerformed(ActionEvent e) {

            JPanel sql_panel= new JPanel();
            sql_panel= sql_output.createSQLDisplay(user_message, "current_table", SQL);

            tab_panel[pane_number].add(sql_panel, BorderLayout.CENTER);
            tab_panel[pane_number].validate();
        }

        public SQLbuttonListener(int pane_number, String sql) {
            this.pane_number= pane_number;
            SQL= sql;
        }
    }

    /**
     * update config when a text shortcut loses focus
     */
    private static class Shortcut_Text_Listener extends FocusAdapter {

        private String command;
        private String section;
        private JTextField text_field;
        private final ClientStandard parent;

        /**
         * On a permanent focus loss the field text, including any padding, is written to the
         * configuration. Unlike the checkbox listener, it does not set the change flags.
         */
        public void focusLost(FocusEvent e) {

            if (!e.isTemporary()) {
                String value= text_field.getText();
                parent.current_configuration.setSystemValue(section, command, value);
            }
        }

        public Shortcut_Text_Listener(ClientStandard parent, String section, JTextField text_field, String command) {
            this.parent= parent;
            this.text_field= text_field;
            this.command= command;
            this.section= section;
        }
    }

    /**
     * show menu item description in status bar
     */
    private class changeListener implements ChangeListener {

        public changeListener() {
        }

        /**
         * An armed item, one that is hovered or highlighted from the keyboard, shows its
         * description in the status bar; any other state change clears it.
         */
        public void stateChanged(ChangeEvent e) {

            JMenuItem source= (JMenuItem) e.getSource();

            if (source.isArmed())
                StatusBar.updateStatus(source.getActionCommand(), 4);
            else
                StatusBar.updateStatus("", 4);
        }
    }

}
