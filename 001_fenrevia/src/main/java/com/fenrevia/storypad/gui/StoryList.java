package com.fenrevia.storypad.gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * jlist box we can track changes on - a panel holding a list of story names
 * in a scroll pane
 */
public class StoryList extends JPanel {

    /**
     * names of stories shown
     */
    private DefaultListModel story_model = new DefaultListModel();

    /**
     * list displayed (public so listeners can be added to it)
     */
    public JList story_list = new JList(story_model);

    /**
     * setup list in its scroll pane
     */
    public StoryList()
    {
        setLayout(new BorderLayout());
        story_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        add(new JScrollPane(story_list), BorderLayout.CENTER);
    }

    /**
     * append a story name to the end of the list
     */
    public final void addStory(String story)
    {
        story_model.addElement(story);
    }

    /**
     * empty the list
     */
    public final void removeAllStories()
    {
        story_model.removeAllElements();
    }

    /**
     * remove the story at the index if it exists
     */
    public final void removeStoryAt(int index)
    {
        if (index >= 0 && index < story_model.getSize())
            story_model.removeElementAt(index);
    }

    /**
     * first selected index or -1 if nothing selected
     */
    public final int getSelected()
    {
        return story_list.getSelectedIndex();
    }

    /**
     * names of all selected stories
     */
    public final Object[] getSelectedStories()
    {
        return story_list.getSelectedValues();
    }

    /**
     * name of first selected story or null
     */
    public final Object getSelectedStory()
    {
        return story_list.getSelectedValue();
    }

    /**
     * indices of all selected stories
     */
    public final int[] getSelection()
    {
        return story_list.getSelectedIndices();
    }

    /**
     * select the stories at these indices
     */
    public final void setSelectedIndices(int[] indices)
    {
        story_list.setSelectedIndices(indices);
    }

    /**
     * select one story and scroll it into view
     */
    public final void selectStory(int index)
    {
        if (index >= 0 && index < story_model.getSize()) {
            story_list.setSelectedIndex(index);
            story_list.ensureIndexIsVisible(index);
        } else
            story_list.clearSelection();
    }

    /**
     * number of stories in list (also index of next story added)
     */
    public final int getStorySize()
    {
        return story_model.getSize();
    }

    /**
     * number of stories in list
     */
    public final int getCount()
    {
        return story_model.getSize();
    }

    /**
     * value used to size the cells of the list
     */
    public final void setPrototypeCellValue(String value)
    {
        story_list.setPrototypeCellValue(value);
    }

    /**
     * colour of story names
     */
    public final void setColor(Color color)
    {
        story_list.setForeground(color);
    }

    /**
     * colour the story names as well as the panel
     */
    public void setForeground(Color color)
    {
        super.setForeground(color);
        if (story_list != null)
            story_list.setForeground(color);
    }
}
