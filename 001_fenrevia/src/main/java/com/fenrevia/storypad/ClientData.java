/*
 * Keeps the client's display settings in static state: a colour map keyed by name, the index of
 * the chosen installed look and feel, and a shortcuts map, all saved together in colors.bin in the
 * config directory. init must run first: it seeds the colours from the default table, picks a
 * default look and feel, lets loadValues overwrite both with saved values, and then applies the
 * look and feel. getColorPanel builds the table that ColorListener edits and ColorRenderer paints,
 * both through getClientColor and setClientColor. getFeelPanel shows the shared button that init
 * wires to cycle the look and feel.
 */
package com.fenrevia.storypad;

import com.fenrevia.utils.functions.IsWriteable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jpedal.utils.LogWriter;

public class ClientData {
    
	/**
	 * Maps colour names to Color values. loadValues replaces the whole map with the saved one, so
	 * any name missing from that file then gets blue from getClientColor.
	 */
	public static HashMap color_values = new HashMap();
    
    
    
    /**
     * Changes the colour in memory only; it reaches disk only on the next saveValues call.
     */
    public static final void setClientColor(String name,Color color) {
		color_values.put(name,color);
	}
    
    /**
     * Stays null until saveShortcuts or a successful loadValues sets it, and saveValues then
     * writes whatever it holds.
     */
    private static HashMap shortcuts = null;
    
    public static final void saveShortcuts(HashMap map){
        shortcuts=map;
    }
    
    /**
     * Reads back the Vector written by saveValues: element 0 is the colour map, element 1 is the
     * look-and-feel index as a String, and element 2 is the shortcuts map. Does nothing if the
     * directory isn't writeable or the file doesn't exist.
     */
    public static final void loadValues(){
                
        if(IsWriteable.writeable(DecoderPaths.config_dir)){
            
            File clientDataFile = new File(DecoderPaths.config_dir+"colors.bin");
            
            if(clientDataFile.exists()){
                
                LogWriter.writeLog("User colours reloaded");
                
                FileInputStream stream=null;
                try{
                    stream=new FileInputStream(clientDataFile);
                    ObjectInputStream input = new ObjectInputStream(stream);
                    
                    Vector data=(Vector)input.readObject();
                    input.close();
                    
                    color_values=(HashMap) data.elementAt(0);
                    
                    // Fields are set in element order. If element 1 fails to parse, the colours
                    // are already replaced, the counter stays 0 and shortcuts keeps its old value.
                    feel_counter=0;
                    feel_counter=Integer.parseInt((String) data.elementAt(1));
                    
                    shortcuts=(HashMap) data.elementAt(2);
                    
                } catch(Exception e){
                    // Failures are only logged; the raw stream is closed here because
                    // input.close() is skipped when the read or a cast throws.
                    LogWriter.writeLog("Exception " + e + " accessing client data");
                    try{
                        if(stream!=null)
                            stream.close();
                    }catch(Exception ee){}
                }
            }
        }
    }
    
    public static final HashMap getSavedShortcuts(){
        return shortcuts;
    }
	
	//name, default colour and panel type ("main" or "pdf") for each entry
	private static Object[] initial_color_values = {
            "admin_background" , new Color(224, 224, 224),"main",
            "button_disabled" , Color.lightGray,"main",
            "client_background", Color.lightGray,"main",
            "client_background_config_changed" , new Color(253,255,153),"main",
            "header_column" , new Color(192,192,192), "main",
            "highlight_reparse_icon" , Color.white,"main",
            "list_changed_story_foreground" , Color.blue,"main",
            "list_jump_story_foreground" , Color.darkGray,"main",
            "list_story_background" , Color.white,"main",
            "list_unchanged_story_foreground" , Color.red,"main",
            "menu_foreground" , Color.gray,"main",
            
            "background", Color.white,"pdf",
            "cursor", Color.blue,"pdf",
            "highlight", Color.pink,"pdf",
            "highlight_outline", Color.red,"pdf",
            "master_objects", Color.magenta,"pdf",
            "text_objects", Color.blue,"pdf",
            "panel", Color.gray,"pdf",
            "rectangle", Color.black,"pdf",
            "selected", Color.yellow,"pdf",
            
            "sql_background" , Color.lightGray,"main",
            
            "tab_main", Color.lightGray,"main",
            "table_boolean_text_foreground", Color.red,"main",
            "table_comment_text_foreground", Color.green,"main",
            "table_help_text_foreground", Color.black,"main",
            "table_standard_text_foreground", Color.black,"main",
            "table_text_background", Color.white,"main",
            "text_foreground", Color.black,"main",
            "text_background", Color.white,"main",
            "toolbar_filter_foreground" , Color.blue,"main",
            "toolbar_filter_background" , Color.lightGray,"main",
            "toolbar_pdf_foreground" , Color.blue,"main",
            "toolbar_pdf_background" , Color.lightGray,"main",
			
		};
	
	/**
	 * Lists the "pdf" entries when pdf is true and all the others when it is false, in table
	 * order; with the defaults above that gives 9 rows and 24 rows.
	 */
	public static final JPanel getColorPanel(boolean pdf) {
        
		JPanel color_panel = new JPanel();
		
		color_panel.setLayout(new BorderLayout());
        
        //find # items and ignore any not in this main
        ArrayList itemList=new ArrayList();
        
        int count=0;

        // Steps through the flat array three at a time, so ii is a name, ii+1 its colour and ii+2
        // its type.
        for(int ii=0;ii<initial_color_values.length;ii=ii+3){
            String name=(String) initial_color_values[ii];
            String type=(String) initial_color_values[ii+2];

            if((!pdf)&&(type.indexOf("pdf")==-1)){
                count++;
                itemList.add(name);
            }
            if((pdf)&&(type.indexOf("pdf")!=-1)){
                count++;
                itemList.add(name);
            }
        }
               
		// The JTable needs its row count up front, hence the counting pass. Column 1 holds empty
		// strings, so only the background that ColorRenderer sets shows in it.
		JTable color_table = new JTable(count,2);
        
        for(int i2 = 0;i2 < count; i2++){      	
            String name=(String) itemList.get(i2);
            
            color_table.setValueAt(name,i2,0);
            color_table.setValueAt("",i2,1);
        }
		
        //set up listener to pick up mouse click
		ColorListener listener = new ColorListener(color_table,initial_color_values);
        color_table.addMouseListener(listener);
       
        // Cell selection is disabled in Multiple Interval Selection
        // mode. The enabled state of elements which belong
        // to the selection state depends on the selection state of the cell.
        color_table.setCellSelectionEnabled(false);
        TableColumnModel color_column_model = color_table.getColumnModel();
        
        // Each column gets its own renderer so the tooltips differ and column 0 never picks up a
        // colour, because DefaultTableCellRenderer keeps a background passed to setBackground for
        // later cells.
        for (int ii = 0; ii < 2; ii++) {
        	
        	ColorRenderer renderer = new ColorRenderer(initial_color_values);
            TableColumn column = color_column_model.getColumn(ii);
            column.setCellRenderer(renderer);
            if (ii==0) {
            	renderer.setToolTipText("Value");
            	column.setHeaderValue("Name");
            } else {
            	renderer.setToolTipText("Color used - click with mouse to edit");
            	column.setHeaderValue("Colour value");
            }
        	
        }
        
        JScrollPane color_scroll_pane = new JScrollPane();
        color_scroll_pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        color_scroll_pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        color_scroll_pane.getViewport().add(color_table);
        
        color_panel.add(color_scroll_pane,BorderLayout.CENTER);
        
        return color_panel;
	}
	
	/**
	 * Read once when the class loads; feel_counter is used as an index into this array.
	 */
	private static UIManager.LookAndFeelInfo[] inst=UIManager.getInstalledLookAndFeels();
	private static int feel_counter=0;
	private static JButton feel_button = new JButton();
	
	public static final JPanel getFeelPanel() {
    	JPanel panel = new JPanel();
    	panel.setLayout(new BorderLayout());
        
        // Puts 5 top, 20 side and 10 bottom pixels of padding outside a lowered bevel around the
        // button.
        EmptyBorder border1 = new EmptyBorder(5,20,10,20);
        BevelBorder border2 = new BevelBorder(BevelBorder.LOWERED);
        
        CompoundBorder border = new CompoundBorder(border1,border2);
        
        panel.setBorder(border);

    	// The label reflects feel_counter at call time, so calling this after init shows the
    	// loaded choice.
    	feel_button.setText("Look and Feel : "+inst[feel_counter].getName());
    	
    	panel.add(feel_button,BorderLayout.CENTER);
    	
    	return panel;
    }
	
	/**
	 * Returns blue for any name with no entry, which is every name before init has filled the map.
	 */
	public static final Color getClientColor(String name) {
		Color return_color = Color.blue;
		if (color_values.get(name)!=null)
			return_color = (Color) color_values.get(name);
		return return_color;
	}
	
	/**
	 * Order matters: defaults go in first so that loadValues can overwrite them, and the look and
	 * feel is applied only once a saved index has been restored.
	 */
	public static final void init() {
		
		// add defaults to HashMap and read saved vals
        for (int ii = 0; ii < initial_color_values.length; ii=ii+3) {
            color_values.put(initial_color_values[ii],initial_color_values[ii+1]);
        }
    
		try{
            boolean mac;
            boolean win;

            // The last installed look and feel whose name contains "windows" or "mac" is the
            // default, which a saved index read by loadValues replaces.
            for(int i=0;i<inst.length;i++){

                String name = inst[i].toString().toLowerCase();

                // If, say, entries 1 and 3 both contain "windows" or "mac", the loop ends with
                // feel_counter at 3.
                win=(name.indexOf("windows")!=-1);
                mac=(name.indexOf("mac")!=-1);
                if(win|mac)
                    ClientData.feel_counter=i;
            }
            ClientData.loadValues();
            // A failure in the scan, the load or setLookAndFeel is only logged; the button
            // listener below is attached anyway.
            UIManager.setLookAndFeel(inst[ClientData.feel_counter].getClassName());
		}catch(Exception e){
			LogWriter.writeLog("Unable to set look and feel");
		}
		feel_button.setToolTipText("Click to toggle Look and Feel of display");
		feel_button.addMouseListener(new MouseListener(){
                public void mousePressed(MouseEvent e) {}
                public void mouseExited(MouseEvent e) {}
                
                public void mouseEntered(MouseEvent e) {
                    
                }
                
                // Moves to the next installed look and feel and wraps round: with four installed,
                // index 3 becomes 0.
                public void mouseClicked(MouseEvent e) {
                    /*
                     * change look and feel
                     */
                    ClientData.feel_counter++;
                    if(ClientData.feel_counter==ClientData.inst.length)
                        ClientData.feel_counter=0;
                    
                    ClientData.feel_button.setText("Look and Feel : "+ClientData.inst[ClientData.feel_counter].getName());
                    
                    try {
                        // If setLookAndFeel throws, the counter and the button text have already
                        // advanced, but nothing is saved.
                        UIManager.setLookAndFeel(ClientData.inst[ClientData.feel_counter].getClassName());
                        ClientData.saveValues();
                        ClientStandard.setUI();
                    } catch (Exception ex) {
                        LogWriter.writeLog("Unable to set look and feel");
                    }
                }
                
                public void mouseReleased(MouseEvent e) {
                    
                }
        });
	}

	
    /**
     * Writes colours, index and shortcuts as one serialised Vector in the order loadValues reads
     * them. The index is stored as a String, which is why loadValues parses it.
     */
    public static final void saveValues() {

        if(IsWriteable.writeable(DecoderPaths.config_dir)){

            File clientDataFile = new File(DecoderPaths.config_dir+"colors.bin");

            FileOutputStream stream=null;
            try {

                Vector data=new Vector(4);
                data.add(0,color_values);
                data.add(1,""+feel_counter);
                data.add(2,shortcuts);
                
                // Overwrites any existing colors.bin. On failure the raw stream is closed, because
                // output.close() was not reached.
                stream=new FileOutputStream(clientDataFile);
                ObjectOutputStream output = new ObjectOutputStream(stream);

                output.writeObject(data);
                output.close();
                LogWriter.writeLog("Client data saved");
            } catch(Exception e){
                LogWriter.writeLog("Exception "+e+" writing client data");
                try{
                    if(stream!=null)
                        stream.close();
                }catch(Exception ee){}
            }
        }else{
            // Nothing is written when the directory is not writeable.
            LogWriter.writeLog("Serialised object on an http connection - not updated");
        }
    }
}
