/*
 * Stand-in for the old JPedal API (org.jpedal.objects.PdfImageData), written from this
 * project's callers. Not JPedal code.
 */
package org.jpedal.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * images of the decoded page: place in PDF units (x, y of the bottom left corner, y up; width,
 * height), page and the name the image is stored under in ObjectStore
 */
public class PdfImageData {

    /**one float[]{x, y, w, h} per image*/
    private final List places = new ArrayList();

    /**page of each image (Integer)*/
    private final List pages = new ArrayList();

    /**name of each image*/
    private final List names = new ArrayList();

    /**
     * add an image (used by PdfDecoder)
     */
    public void addImage(int page, String name, float x, float y, float w, float h) {
        places.add(new float[]{x, y, w, h});
        pages.add(new Integer(page));
        names.add(name);
    }

    /**
     * drop all images (used by PdfDecoder)
     */
    public void clearImageData() {
        places.clear();
        pages.clear();
        names.clear();
    }

    /**
     * number of images
     */
    public int getImageCount() {
        return names.size();
    }

    /**
     * left edge of image i
     */
    public float getImageXCoord(int i) {
        return ((float[]) places.get(i))[0];
    }

    /**
     * bottom edge of image i (y up)
     */
    public float getImageYCoord(int i) {
        return ((float[]) places.get(i))[1];
    }

    /**
     * width of image i
     */
    public float getImageWidth(int i) {
        return ((float[]) places.get(i))[2];
    }

    /**
     * height of image i
     */
    public float getImageHeight(int i) {
        return ((float[]) places.get(i))[3];
    }

    /**
     * page (1-based) image i is on
     */
    public int getImagePageID(int i) {
        return ((Integer) pages.get(i)).intValue();
    }

    /**
     * name of image i (its key in ObjectStore)
     */
    public String getImageName(int i) {
        return (String) names.get(i);
    }
}
