/*
 * Stand-in for the old JPedal API (org.jpedal.text.PdfThreshold), written from this project's
 * callers. Not JPedal code.
 */
package org.jpedal.text;

import java.util.List;

import org.jdom.Element;

/**
 * space thresholds: how wide a gap (as a fraction of the font's space width) must be to count
 * as a space between words. One global value, and per-font values from the Font_space_thresholds
 * rows (attributes Font_name and Threshold).
 */
public class PdfThreshold {

    /**threshold used until setThresholds runs (half a space, the usual word gap test)*/
    private static final float UNSET_THRESHOLD = 0.5f;

    /**threshold for fonts without a row of their own*/
    private float global_threshold = UNSET_THRESHOLD;

    /**font names of the rows*/
    private String[] font_names = new String[0];

    /**thresholds of the rows*/
    private float[] font_thresholds = new float[0];

    /**
     * set the global threshold and the per-font rows (org.jdom.Element with attributes Font_name
     * and Threshold; rows with an empty name or a Threshold that is not a number are skipped)
     */
    public void setThresholds(float global, List rows) {

        global_threshold = global;

        int count = 0;
        final int size = rows == null ? 0 : rows.size();
        final String[] names = new String[size];
        final float[] values = new float[size];

        for (int i = 0; i < size; i++) {

            final Object row = rows.get(i);
            if (!(row instanceof Element))
                continue;

            final String name = ((Element) row).getAttributeValue("Font_name");
            final String threshold = ((Element) row).getAttributeValue("Threshold");
            if (name == null || name.trim().length() == 0 || threshold == null)
                continue;

            try {
                values[count] = Float.parseFloat(threshold.trim());
                names[count] = name.trim();
                count++;
            } catch (NumberFormatException e) {
                //not a number: row ignored
            }
        }

        font_names = new String[count];
        font_thresholds = new float[count];
        System.arraycopy(names, 0, font_names, 0, count);
        System.arraycopy(values, 0, font_thresholds, 0, count);
    }

    /**
     * threshold for the font described by fontData (a font token or font list): the first row
     * whose Font_name occurs in fontData, else the global threshold
     */
    public float get_threshold(String fontData) {

        if (fontData != null) {
            for (int i = 0; i < font_names.length; i++) {
                if (fontData.indexOf(font_names[i]) != -1)
                    return font_thresholds[i];
            }
        }

        return global_threshold;
    }
}
