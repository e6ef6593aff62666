/*
 * Handles clicks on the colour table from getColorPanel: a click in column 1 opens a chooser
 * seeded with the row's current colour, and a chosen colour is stored and saved at once.
 */
package com.fenrevia.storypad;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JTable;

class ColorListener extends MouseAdapter
{
    private JTable colors;
    private Object[] initial_color_values;

    /**process mouse clicks*/
    public void mouseClicked(MouseEvent e)
    {

        // The name in column 0 of the selected row is the key into ClientData's colour map.
        if (colors.getSelectedColumn()==1) {
            int selected_row = colors.getSelectedRow();

            String color_name = (String) colors.getValueAt(selected_row,0);

            Color initialBackground = ClientData.getClientColor(color_name);

            Color select_Color = JColorChooser.showDialog(((Component) e.getSource()).getParent(),
                    color_name,initialBackground);

            // A null result means the chooser was cancelled, and the colour is left as it was.
            if (select_Color!=null) {
                //Set the color selected in the color data file
                ClientData.setClientColor(color_name,select_Color);
                //Save the color values
                ClientData.saveValues();
                //clear selection
                colors.getSelectionModel().clearSelection();
            }

        }
        // Repaints after every click so the swatches show the current colours.
        colors.repaint();
    }

	ColorListener(JTable _colors,Object[] initial_color_values){
		this.colors=_colors;
		this.initial_color_values=initial_color_values;
	}
}
