package com.fenrevia.storypad.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;

/**
 * helper class to create a more understandable way to use
 * a grid bag
 * 
 */
public class GridBagHelper extends Component{

    public GridBagHelper() {
        
    }

    /**
     * Builds constraints for one cell in column 0 at the given row; it fills both directions and
     * takes a share of spare space.
     */
    public static final GridBagConstraints getGridBag(int heightWeight,int row){

        /**
         * setup layout
         */
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        gbc.weightx=100;
        gbc.gridwidth = 1;

        gbc.gridy = row;
        // Rows share spare height in proportion to heightWeight; weights 1 and 2 give 100 and 200,
        // so the second row gets twice the extra space.
        gbc.weighty=100*heightWeight;
        gbc.gridheight = 1;

        return gbc;

    }
}
