/*
 * Stand-in for the old JPedal API (org.jpedal.objects.PdfPageData), written from this project's
 * callers. Not JPedal code.
 */
package org.jpedal.objects;

/**
 * page data of the decoded page, passed to the grouping code
 */
public class PdfPageData {

    /**
     * work out the page furniture. This stand-in finds none: page furniture is removed by the
     * grouping code's own Remove_Furniture rules (eliminateFurniture), so nothing is marked here.
     */
    public void workoutPageFurniture() {
        //no furniture marked - see above
    }
}
