package com.fenrevia.grouping;

import java.awt.Color;

/**
 * The grouping algorithms offered (the value of algorithm_name), their display colours and
 * merging levels. A name ending in "table" extracts the page as a table, as HTML if the name
 * contains "HTML", else as comma separated text.
 */
public class PdfAlgorithm {

    /**names of the algorithms*/
    private static final String[] algorithms={"Text blocks","single_newspage","single_tabloid_page",
            "Multi-column text","CSV table","HTML table"};

    /**merging level of each algorithm*/
    private static final int[] levels={8,20,21,24,8,8};

    /**display colour of each algorithm*/
    private static final Color[] colors={Color.blue,Color.red,Color.magenta,Color.orange,Color.green,Color.cyan};

    /**
     * names of the algorithms available
     */
    public static String[] getAlgorithmsAvailable(){
        return algorithms.clone();
    }

    /**
     * display colour of each algorithm
     */
    public static Color[] getAlgorithmColors(){
        return colors.clone();
    }

    /**
     * merging level for the named algorithm (8, the standard text blocks, if unknown)
     */
    public static int getMergingLevel(String algorithm_name){
        for(int i=0;i<algorithms.length;i++){
            if(algorithms[i].equals(algorithm_name))
                return levels[i];
        }
        return 8;
    }
}
