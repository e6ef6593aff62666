/*
 * Stand-in for the old JPedal API (org.jpedal.objects.PdfData), written from this project's
 * callers. Not JPedal code.
 */
package org.jpedal.objects;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * text of a decoded page: a list of org.jdom.Element named "Value", one per text fragment, with
 * the attributes content, x1, x2, y1, y2, raw_data, scaled_space_width, line_count, fonts_used,
 * plot_string, line_height, shape_data and is_master (PdfDecoder describes their values)
 */
public class PdfData {

    /**the text elements*/
    private List text_list = new ArrayList();

    /**
     * number of text elements
     */
    public int getTextElementCount() {
        return text_list.size();
    }

    /**
     * text element i
     */
    public Element getTextElementAt(int i) {
        return (Element) text_list.get(i);
    }

    /**
     * replace the whole list of text elements with the given one (kept as it is)
     */
    public void resetTextList(List new_list) {
        if (new_list == null)
            new_list = new ArrayList();
        text_list = new_list;
    }

    /**
     * the list of text elements itself
     */
    public List getTextList() {
        return text_list;
    }
}
