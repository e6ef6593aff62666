package com.fenrevia.storypad.expansion;

import com.fenrevia.storypad.data.Content;
import com.fenrevia.storypad.objects.ConfigurationData;

/**
 * All custom codes MUST have the same structure.
 * If you need methods not listed add them to the interface
 */
public interface Custom {

    /**
     * Every implementing class must provide each method declared here. Adding one means updating
     * all implementations, or they will no longer compile.
     */
    void initialise(ConfigurationData configurationData);

    String preFormatData(String ip, String fileName, boolean extractLinks);

    Content parseDataFile(String newExt, ConfigurationData configurationData, Content contents);

    boolean cacheDataFile(Content complexContent, String newExt, ConfigurationData configurationData);

    boolean addMarkup(String keyword);

    boolean reloadData();

}
