/*
 * Stand-in for the old JPedal API (org.jpedal.grouping.PdfGenericGrouping), written from this
 * project's callers (com.fenrevia.grouping and DecoderParserPdf). Not JPedal code.
 */
package org.jpedal.grouping;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jpedal.objects.PdfData;
import org.jpedal.objects.PdfPageData;
import org.jpedal.text.PdfThreshold;
import org.jpedal.utils.LogWriter;

/**
 * Generic handling of the text fragments of one page: the text Elements of PdfData are copied
 * into parallel arrays (one slot per fragment), cleaned, merged into lines and text blocks,
 * sorted into reading order and compacted. A null entry in contents marks a deleted slot.
 * Coordinates are PDF user space with y up: f_y1 is the top, f_y2 the bottom.
 */
public class PdfGenericGrouping {

    /**fragment text with font tokens (null = deleted)*/
    protected String[] contents;

    /**plot_string, raw_data and fonts_used of each fragment*/
    protected String[] plotting, raw_data, font_data;

    /**box of each fragment: x1 left, x2 right, y1 top, y2 bottom*/
    protected float[] f_x1, f_x2, f_y1, f_y2;

    /**line_height of each fragment*/
    protected float[] heights;

    /**scaled_space_width of each fragment*/
    protected float[] scaled_space;

    /**number of lines in each fragment*/
    protected int[] line_count;

    /**number of visible characters in each fragment (at least 1)*/
    protected int[] text_length;

    /**fragment or slot consumed*/
    protected boolean[] isUsed;

    /**verbose output*/
    protected boolean debug_level = false;

    /**data of the page being grouped*/
    protected PdfData pdf_data;

    /**page data of the page being grouped*/
    protected PdfPageData page_data;

    /**space thresholds (per font, else global)*/
    protected PdfThreshold current_thresholds;

    /**
     * empty grouping; the page is given by decodePageFragments or set by a subclass
     */
    public PdfGenericGrouping() {
    }

    /**
     * plain grouping of a page without any story algorithm: fragments are cleaned, merged into
     * text blocks and written back to data in reading order
     */
    public void decodePageFragments(PdfData data, int page) {

        pdf_data = data;

        removeHiddenTextandShapes();
        copyDataToFragmentArrays();
        cleanupFragments();
        mergeTextFragments(8);
        garbageCollectFragments();

        final int[] order = sortedOrder();
        final List values = new ArrayList(order.length);
        for (int i = 0; i < order.length; i++) {
            final int j = order[i];
            final Element kk = new Element("Value");
            final String shape;
            kk.setAttribute("content", contents[j]);
            kk.setAttribute("is_master", "false");
            kk.setAttribute("plot_string", "" + plotting[j]);
            kk.setAttribute("raw_data", "" + raw_data[j]);
            kk.setAttribute("scaled_space_width", "" + scaled_space[j]);
            shape = page + " " + (int) f_x1[j] + " " + (int) f_y1[j] + " " + (int) f_x2[j] + " " + (int) f_y2[j];
            kk.setAttribute("shape_data", shape);
            kk.setAttribute("line_count", "" + line_count[j]);
            kk.setAttribute("line_height", "" + heights[j]);
            kk.setAttribute("x1", "" + f_x1[j]);
            kk.setAttribute("x2", "" + f_x2[j]);
            kk.setAttribute("y1", "" + f_y1[j]);
            kk.setAttribute("y2", "" + f_y2[j]);
            kk.setAttribute("fonts_used", "" + font_data[j]);
            values.add(kk);
        }
        pdf_data.resetTextList(values);

        flushFragments();
    }

    /**
     * drop text elements of the page which show nothing (no content or only spaces)
     */
    protected void removeHiddenTextandShapes() {

        final int count = pdf_data.getTextElementCount();
        final List kept = new ArrayList(count);

        for (int i = 0; i < count; i++) {
            final Element e = pdf_data.getTextElementAt(i);
            final String content = e.getAttributeValue("content");
            if (content != null && stripTokens(content).trim().length() > 0)
                kept.add(e);
        }

        if (kept.size() != count)
            pdf_data.resetTextList(kept);
    }

    /**
     * copy every text element of pdf_data into the fragment arrays
     */
    protected void copyDataToFragmentArrays() {

        final int count = pdf_data.getTextElementCount();
        createArrays(count);

        for (int i = 0; i < count; i++)
            copyElement(i, pdf_data.getTextElementAt(i), true);
    }

    /**
     * copy only the text elements whose centre lies inside the rectangle, each as a separate
     * fragment; without keep_fonts the font tokens are dropped from the content
     */
    protected void copyBrokenDataToFragmentArrays(float x1, float y1, float x2, float y2, boolean keep_fonts) {

        final float minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
        final float minY = Math.min(y1, y2), maxY = Math.max(y1, y2);

        final int count = pdf_data.getTextElementCount();
        final List inside = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            final Element e = pdf_data.getTextElementAt(i);
            final float cx = (getFloat(e, "x1") + getFloat(e, "x2")) / 2;
            final float cy = (getFloat(e, "y1") + getFloat(e, "y2")) / 2;
            if (cx >= minX & cx <= maxX & cy >= minY & cy <= maxY)
                inside.add(e);
        }

        createArrays(inside.size());
        for (int i = 0; i < inside.size(); i++)
            copyElement(i, (Element) inside.get(i), keep_fonts);
    }

    /**
     * remove fragments with no visible text and duplicates (same text drawn again over the same
     * place, as for fake bold)
     */
    protected void cleanupFragments() {

        final int count = contents.length;
        for (int i = 0; i < count; i++) {
            if (contents[i] == null)
                continue;
            final String text = stripTokens(contents[i]).trim();
            if (text.length() == 0) {
                contents[i] = null;
                continue;
            }
            for (int j = 0; j < i; j++) {
                if (contents[j] != null && Math.abs(f_x1[i] - f_x1[j]) < 1 & Math.abs(f_y1[i] - f_y1[j]) < 1
                        & Math.abs(f_x2[i] - f_x2[j]) < 1 && text.equals(stripTokens(contents[j]).trim())) {
                    contents[i] = null;
                    break;
                }
            }
        }
    }

    /**
     * merge fragments on one line into lines and, from level 8 (standard) up, lines into text
     * blocks: a line joins the block just above it when they overlap horizontally, have similar
     * line heights and are less than a line height apart
     */
    protected void mergeTextFragments(int level) {

        // fragments on the same line, left to right
        int[] order = getsortedUnusedFragments(true, false);
        for (int a = 0; a < order.length; a++) {
            final int i = order[a];
            if (contents[i] == null)
                continue;
            boolean found = true;
            while (found) {
                found = false;
                int best = -1;
                float best_gap = 0;
                for (int b = 0; b < order.length; b++) {
                    final int j = order[b];
                    if (j == i || contents[j] == null || !canMerge(i, j))
                        continue;
                    final float cy = (f_y1[j] + f_y2[j]) / 2;
                    final float gap = f_x1[j] - f_x2[i];
                    final float limit = Math.min(getHeight(i), getHeight(j));
                    if (cy < f_y1[i] & cy > f_y2[i] & f_x1[j] > f_x1[i] & gap > -2 & gap < limit
                            && (best == -1 || gap < best_gap)) {
                        best = j;
                        best_gap = gap;
                    }
                }
                if (best != -1) {
                    final float threshold = current_thresholds == null ? 1f : current_thresholds.get_threshold(font_data[i]);
                    merge_fragment(i, best, isGapASpace(best, i, best_gap, threshold), "", true, true, true);
                    contents[best] = null;
                    found = true;
                }
            }
        }

        if (level < 8)
            return;

        // lines into blocks, top to bottom
        order = getsortedUnusedFragments(true, false);
        for (int a = 0; a < order.length; a++) {
            final int j = order[a];
            int best = -1;
            float best_gap = 0;
            for (int b = 0; b < a; b++) {
                final int i = order[b];
                if (contents[i] == null || !canMerge(i, j))
                    continue;
                final float hi = getHeight(i), hj = getHeight(j);
                final float gap = f_y2[i] - f_y1[j];
                final float overlap = Math.min(f_x2[i], f_x2[j]) - Math.max(f_x1[i], f_x1[j]);
                if (gap > -0.3f * hj & gap < Math.max(hi, hj) & overlap > 0
                        & hi < 1.25f * hj & hj < 1.25f * hi && (best == -1 || gap < best_gap)) {
                    best = i;
                    best_gap = gap;
                }
            }
            if (best != -1) {
                merge_fragment(best, j, lineSeparator(best, j), "", true, false, true);
                contents[j] = null;
            }
        }
    }

    /**
     * whether fragment src may be merged into target (all may here)
     */
    protected boolean canMerge(int target, int src) {
        return true;
    }

    /**
     * separator put between a block and the line added below it
     */
    protected String lineSeparator(int target, int src) {
        return "\n";
    }

    /**
     * compact the fragment arrays to the live fragments (contents not null), keeping their order
     */
    protected void garbageCollectFragments() {

        final int[] live = getLiveFragments();
        final int count = live.length;

        final String[] c = new String[count], p = new String[count], r = new String[count], f = new String[count];
        final float[] x1 = new float[count], x2 = new float[count], y1 = new float[count], y2 = new float[count];
        final float[] h = new float[count], s = new float[count];
        final int[] lc = new int[count], tl = new int[count];
        final boolean[] used = new boolean[count];

        for (int i = 0; i < count; i++) {
            final int j = live[i];
            c[i] = contents[j];
            p[i] = plotting[j];
            r[i] = raw_data[j];
            f[i] = font_data[j];
            x1[i] = f_x1[j];
            x2[i] = f_x2[j];
            y1[i] = f_y1[j];
            y2[i] = f_y2[j];
            h[i] = heights[j];
            s[i] = scaled_space[j];
            lc[i] = line_count[j];
            tl[i] = text_length[j];
            used[i] = isUsed[j];
        }

        contents = c;
        plotting = p;
        raw_data = r;
        font_data = f;
        f_x1 = x1;
        f_x2 = x2;
        f_y1 = y1;
        f_y2 = y2;
        heights = h;
        scaled_space = s;
        line_count = lc;
        text_length = tl;
        isUsed = used;
    }

    /**
     * indices of the live fragments in reading order: top to bottom, left to right on a line
     */
    protected int[] sortedOrder() {
        return sort(getLiveFragments(), true, false);
    }

    /**
     * release the fragment arrays
     */
    protected void flushFragments() {
        contents = null;
        plotting = null;
        raw_data = null;
        font_data = null;
        f_x1 = null;
        f_x2 = null;
        f_y1 = null;
        f_y2 = null;
        heights = null;
        scaled_space = null;
        line_count = null;
        text_length = null;
        isUsed = null;
    }

    /**
     * indices of the live fragments not yet used, in reading order (top_down false reverses the
     * vertical order; by_column orders left to right first, then top to bottom)
     */
    protected int[] getsortedUnusedFragments(boolean top_down, boolean by_column) {

        final int[] live = getLiveFragments();
        int count = 0;
        for (int i = 0; i < live.length; i++) {
            if (!isUsed[live[i]])
                live[count++] = live[i];
        }
        final int[] unused = new int[count];
        System.arraycopy(live, 0, unused, 0, count);

        return sort(unused, top_down, by_column);
    }

    /**
     * " " if the gap between fragments prev and next is wide enough for a space (threshold is a
     * fraction of the space width of prev), else ""
     */
    protected String isGapASpace(int next, int prev, float gap, float threshold) {

        float space = scaled_space[prev];
        if (space <= 0)
            space = getHeight(prev) / 4;

        if (gap > threshold * space)
            return " ";
        else
            return "";
    }

    /**
     * add fragment src to fragment target: contents, raw data and plot strings joined with
     * separator (and end_tag after the source content), fonts combined. grow_box widens the box of
     * target over src; same_line keeps the line count of target, otherwise line counts add up
     * (unless src is level with target); add_length adds the text length of src
     */
    protected void merge_fragment(int target, int src, String separator, String end_tag,
                                  boolean grow_box, boolean same_line, boolean add_length) {

        contents[target] = contents[target] + separator + contents[src] + end_tag;
        raw_data[target] = raw_data[target] + separator + raw_data[src];
        plotting[target] = joinData(plotting[target], plotting[src], " ");
        font_data[target] = joinData(font_data[target], font_data[src], "\n");

        final float cy = (f_y1[src] + f_y2[src]) / 2;
        if (!same_line && !(cy < f_y1[target] & cy > f_y2[target]))
            line_count[target] = line_count[target] + line_count[src];
        if (heights[src] > heights[target])
            heights[target] = heights[src];

        if (add_length)
            text_length[target] = text_length[target] + text_length[src] + separator.length();

        if (grow_box) {
            f_x1[target] = Math.min(f_x1[target], f_x1[src]);
            f_x2[target] = Math.max(f_x2[target], f_x2[src]);
            f_y1[target] = Math.max(f_y1[target], f_y1[src]);
            f_y2[target] = Math.min(f_y2[target], f_y2[src]);
        }
    }

    /**
     * content without its tokens (anything between &lt; and &gt;)
     */
    protected static String stripTokens(String content) {

        final StringBuffer text = new StringBuffer();
        boolean inToken = false;
        for (int i = 0; i < content.length(); i++) {
            final char c = content.charAt(i);
            if (c == '<')
                inToken = true;
            else if (c == '>')
                inToken = false;
            else if (!inToken)
                text.append(c);
        }
        return text.toString();
    }

    /**line height of fragment i, or the height of its box*/
    private float getHeight(int i) {
        if (heights[i] > 0)
            return heights[i];
        else
            return f_y1[i] - f_y2[i];
    }

    /**a followed by b unless b is empty or already held*/
    private static String joinData(String a, String b, String separator) {
        if (b == null || b.length() == 0 || (a != null && a.indexOf(b) != -1))
            return a;
        if (a == null || a.length() == 0)
            return b;
        return a + separator + b;
    }

    /**allocate the fragment arrays for count fragments*/
    private void createArrays(int count) {
        contents = new String[count];
        plotting = new String[count];
        raw_data = new String[count];
        font_data = new String[count];
        f_x1 = new float[count];
        f_x2 = new float[count];
        f_y1 = new float[count];
        f_y2 = new float[count];
        heights = new float[count];
        scaled_space = new float[count];
        line_count = new int[count];
        text_length = new int[count];
        isUsed = new boolean[count];
    }

    /**copy one text element into slot i*/
    private void copyElement(int i, Element e, boolean keep_fonts) {

        String content = e.getAttributeValue("content");
        if (content != null && !keep_fonts)
            content = stripTokens(content);
        contents[i] = content;
        plotting[i] = e.getAttributeValue("plot_string");
        raw_data[i] = e.getAttributeValue("raw_data");
        font_data[i] = e.getAttributeValue("fonts_used");

        final float x1 = getFloat(e, "x1"), x2 = getFloat(e, "x2");
        final float y1 = getFloat(e, "y1"), y2 = getFloat(e, "y2");
        f_x1[i] = Math.min(x1, x2);
        f_x2[i] = Math.max(x1, x2);
        f_y1[i] = Math.max(y1, y2);
        f_y2[i] = Math.min(y1, y2);

        heights[i] = getFloat(e, "line_height");
        scaled_space[i] = getFloat(e, "scaled_space_width");
        line_count[i] = (int) getFloat(e, "line_count");
        if (line_count[i] < 1)
            line_count[i] = 1;
        text_length[i] = content == null ? 1 : Math.max(1, stripTokens(content).length());
        isUsed[i] = false;
    }

    /**numeric attribute of e, 0 if missing or not a number*/
    private static float getFloat(Element e, String name) {
        try {
            return Float.parseFloat(e.getAttributeValue(name));
        } catch (Exception ex) {
            if (e.getAttributeValue(name) != null)
                LogWriter.writeLog("Value " + name + " not a number in text element");
            return 0;
        }
    }

    /**indices of the slots with contents*/
    private int[] getLiveFragments() {
        int count = 0;
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null)
                count++;
        }
        final int[] live = new int[count];
        count = 0;
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null)
                live[count++] = i;
        }
        return live;
    }

    /**
     * order items: top to bottom (fragments whose tops lie within half a line height count as one
     * line, ordered left to right); by_column orders by left edge first
     */
    private int[] sort(int[] items, boolean top_down, boolean by_column) {

        for (int i = 1; i < items.length; i++) {
            final int item = items[i];
            int j = i - 1;
            while (j >= 0 && comesBefore(item, items[j], top_down, by_column)) {
                items[j + 1] = items[j];
                j--;
            }
            items[j + 1] = item;
        }
        return items;
    }

    /**whether fragment a comes before fragment b*/
    private boolean comesBefore(int a, int b, boolean top_down, boolean by_column) {

        final float tolerance = Math.min(getHeight(a), getHeight(b)) / 2;
        final float dy = top_down ? f_y1[a] - f_y1[b] : f_y1[b] - f_y1[a];
        final float dx = f_x1[b] - f_x1[a];

        if (by_column) {
            if (Math.abs(dx) > tolerance)
                return dx > 0;
            return dy > 0;
        }
        if (Math.abs(dy) > tolerance)
            return dy > 0;
        return dx > 0;
    }
}
