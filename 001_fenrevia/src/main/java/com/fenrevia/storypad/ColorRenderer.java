/*
 * Paints each column 1 cell with the colour that ClientData.getClientColor returns for the name in
 * column 0 of the same row.
 */
package com.fenrevia.storypad;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class ColorRenderer extends DefaultTableCellRenderer {
    private Object[] initial_color_values;
 
	/**set colors in table*/
    public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int column) {

    	if (column==1) {
    		String color = (String) table.getValueAt(row,0);
            Color background_color = ClientData.getClientColor(color);
            
            setBackground(background_color);
    	}
    	// Passing false for selection and focus means cells never draw a highlight or focus border
    	// that would hide the swatch.
    	return super.getTableCellRendererComponent(table, value, false, false, row, column);

    }
    
    public ColorRenderer(Object[] initial_color_values)
    {
        this.initial_color_values=initial_color_values;
    }
}
