package com.fenrevia.storypad.data;

import com.fenrevia.utils.StripTags;
import com.fenrevia.utils.functions.DayOfCentury;
import com.fenrevia.utils.functions.NumberConversion;

import java.io.Serializable;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;
import org.jpedal.utils.LogWriter;

/**
 * jump_stories keeps keys in insertion order, jump_story_data maps each key to its Element, and
 * jump_story_creation_date maps it to the day it was stored. Every listed key has an entry in both
 * maps.
 */
public class Jump_Stories implements Serializable{
    
    /** maps for generating hypertext links to stories - 
     * HashMap remember them
     * data itself is stored in XML Elements
     * Vector for expiry info
     */
    private HashMap jump_story_creation_date,jump_story_data;
    private HashMap selected_jump_stories;
    private Vector jump_stories;
    private Vector expires;
    
    private int creation_day,significant_characters;
    
    private String start_token_deliminator,end_token_deliminator;
    private HashMap story_names;
    private NumberConversion numbersToWords;
    
    /**
     * skeleton data structures
     */
    public Jump_Stories(int num_characters, String start_token, String end_token){
        this.jump_story_data=new HashMap();
        this.selected_jump_stories=new HashMap();
        this.jump_stories=new Vector();
        this.jump_story_creation_date=new HashMap();
        this.expires=new Vector();
        
        this.story_names=new HashMap();
        this.numbersToWords=new NumberConversion();
        
        this.start_token_deliminator=start_token;
        this.end_token_deliminator=end_token;
        
        this.significant_characters=num_characters;
        
        //set creation day to now
        this.creation_day=DayOfCentury.getDayOfCentury();
        
        LogWriter.writeLog("Linked object initialised");
    }
    
    /**
     * return a field of a stored story
     * @param field
     * @param storyID
     * @return 
     */
    public final String getField(String field, String storyID){
        
        String story_data="";
        
        // A missing key gives a null story; the NullPointerException is logged and "" is returned.
        try{
            //get story
            Element story=getStory(storyID);
            //get attribute with this name
            story_data=story.getAttributeValue(field);
            
            if(story_data==null) //another test to prevents need for nullPointerExeption Block
                story_data="";
            
        }catch(NullPointerException e){
            LogWriter.writeLog("Exception " + e + " in getting field "+field+ " for "+storyID);
        }
        
        return story_data.trim();
    }
     
    /**
     * remove a story entirely (ie deleted/closed)
     * @param key
     */
    public final void removeStory(String key){
        
        int size=getJumpStoryKeySize();
        
        //remove link keys
        for(int ii=0;ii<size;ii++){
            // Stops after the first match; setStory keeps keys unique, so there is at most one.
            if(getJumpStoryKey(ii).equals(key)){
                removeJumpStoryKey(ii);
                ii=size+1;
            }
        }
        
        //blank data
        jump_story_data.remove(key);
        jump_story_creation_date.remove(key);
        selected_jump_stories.remove(key);
        
    }
    
    
    /**
     * add a Jump_Story to this object
     * @param key
     * @param story
     * @param checksum_fields
     */
    public final void setStory(String key,Element story,int checksum_fields){
        
        //add key if not already stored
        if(jumpStorySaved(key)){
            // Re-storing keeps the key's existing position in jump_stories; only its data and day
            // change.
            jump_story_data.remove(key);
            LogWriter.writeLog("Story with duplicate name over-written in store");
        }else
            addJumpStoryKey(key);
        
        
        // This is written onto the caller's Element itself, and matches reads it back as the
        // stored checksum.
        story.setAttribute("linked_checksum_fields",checksum_fields+"");
        
        LogWriter.writeLog("Data written out:"+key);
        
        //attach story within test_item
        jump_story_data.put(key,story);
        
        // Day used by expireValues, so re-storing a key restarts its age.
        jump_story_creation_date.put(key,new Integer(creation_day));
    }
    
    /**
     * return story if stored
     * @param key
     * @return 
     */
    public final Element getStory(String key){
        return (Element)jump_story_data.get(key);
    }
    
    /**
     * get matches from above data
     * @param data
     * @param story_name
     * @param link_field
     * @param checksum_fields
     * @param allowable_overlap
     * @param text_box
     * @param token
     * @param checksum
     * @param status
     * @return 
     */
    public final Vector matches(String data,String story_name, String link_field,String checksum_fields,String allowable_overlap,String text_box,String token,int checksum,String status){
        
        Vector matches=new Vector();
        
        int count_of_matches=0;
        
        //go through all stored stories and get ones that match
        for(int ii=0;ii<getJumpStoryKeySize();ii++){
            
            boolean all_pass=true;
            String story_changed=(String)getJumpStoryKey(ii);
            String store_key=story_changed;
            // One text converts values that numbersToWords has an entry for and the other keeps
            // them, so either form can be found in text_box. Both are lowercased, so only
            // lowercase text in text_box can match letters.
            String initial_text=addInDataValues(data,story_changed,true).toLowerCase();
            String second_text=addInDataValues(data,story_changed,false).toLowerCase();
            String story_link_field=stripTags(getField(link_field,story_changed)).trim().toLowerCase();
            String story_checksum_fields=stripTags(getField("linked_checksum_fields",story_changed));
            
            // Stories whose status field equals status are skipped entirely.
            String jump_link_status=(stripTags(getField(checksum_fields,story_changed)));
            
            //only test stories whose status differs from the status supplied
            if(!(jump_link_status.equals(status))){
                
                //truncate all names and judge if significant characters are the same or not
                
                story_changed=truncateToSignificantCharacters(story_changed);
                
                // Truncation keeps significant_characters+1 characters; with 4, "Harbour" becomes
                // "Harbo". Repeating it on each pass leaves the name unchanged.
                story_name=truncateToSignificantCharacters(story_name);
                
                //only test if used
                if(significant_characters>0){
                    // With significant_characters of 0 or less, names are not compared and every
                    // story passes this step.
                    all_pass = story_name.equals(story_changed);
                }
                
                
                // The link field must contain allowable_overlap or token, and text_box must
                // contain one of the two texts. An empty string is found in any string, so empty
                // arguments pass these tests.
                if(all_pass){
                    //check to see if item supplied matches what shown in field of above
                    if((story_link_field.indexOf(allowable_overlap)!=-1)|(story_link_field.indexOf(token)!=-1)){
                        
                        //check in case we have more than 1 text field
                        if((text_box.indexOf(second_text)!=-1)|
                                (text_box.indexOf(initial_text)!=-1)){

                            //all passes so far
                            all_pass=true;
                        }else
                            all_pass=false;//break check for this one

                    }else{
                        //if token isnt present assume its a stand/alone link to another
                        //story in the store so check next
                        all_pass=false;
                    }
                }
                
                //finally check checksum-if variable supplied
                if(all_pass){
                    
                    int new_checksum=0;
                    // A story with no stored checksum counts as 0. A non-numeric value throws
                    // NumberFormatException out of this method.
                    if(story_checksum_fields.length()>0)
                        new_checksum=Integer.parseInt(story_checksum_fields.trim());
                    
                    if(new_checksum!=checksum)
                        all_pass=false;//not the same item so forget below checksum fields are diferent
                }
                
                //record results if all passed
                if(all_pass){
                    matches.add(store_key);
                    count_of_matches++;
                    LogWriter.writeLog("Matches found on "+store_key);
                }
            }
            
            // Logged on each pass until the first match is found.
            if(count_of_matches==0){
                LogWriter.writeLog("No matches found on "+story_name);
            }
        }
        
        return matches;
    }
    
    /**
     * Selection is held by key, so it survives the index shifts caused by removals.
     */
    protected final boolean isSelected(int story_index){
        String key=(String) getJumpStoryKey(story_index);
        return selected_jump_stories.containsKey(key);
    }
    
    
    protected final void selectJumpStory(int ii){
        String key=(String) getJumpStoryKey(ii);
        selected_jump_stories.put(key,key);
        
    }
    
    protected final void deselectJumpStory(int ii){
        
        String key=(String) getJumpStoryKey(ii);
        selected_jump_stories.remove(key);
    }
    
    /**
     * reset date of current day
     * @param today
     */
    public final void resetDate(int today){
        this.creation_day=today;
    }
    
    /**
     * store new number of significant characters and remove items
     * older than expiry days
     * @param significant_characters
     * @param today
     * @param expiry
     */
    public final void expireValues(int significant_characters,int today,int expiry){
        
        //store new sig characters
        this.significant_characters=significant_characters;
        
        //work backwards so nothing corrupted
        int removed=0;
        
        // Runs backwards so removing an index does not shift keys not yet visited. With today 300
        // and expiry 7, a story stored on day 290 is removed.
        for(int ii=getJumpStoryKeySize()-1;ii>-1;ii--){
            
            String key=(String)getJumpStoryKey(ii);
            // Every listed key has a date, so no null check is needed before intValue.
            int date=((Integer)jump_story_creation_date.get(key)).intValue();
            
            if((today-date)>expiry){
                removed++;
                removeJumpStoryKey(ii);
                jump_story_data.remove(key);
                jump_story_creation_date.remove(key);
            }
        }
        
        //log for diagnostics
        LogWriter.writeLog("Items removed from linked item checksum table = "+removed+" Items left ="+getJumpStoryKeySize());
    }
    
    /**
     * return key
     * @param story_index
     * @return 
     */
    protected final String getStoryName(int story_index){
        return  (String) getJumpStoryKey(story_index);
    }
    
    /**
     * return number of potential links
     * @return 
     */
    public final int getJumpStoryKeyCount(){
        return jump_stories.size();
    }
    
    /**
     * return true is this is a linked story
     * @param key
     * @return 
     */
    public final boolean isAJumpStory(String key){
        boolean is_present=false;
        
        // Scans every key without stopping early.
        for(int ii=0;ii<getJumpStoryKeySize();ii++){
            if(getJumpStoryKey(ii).equals(key))
                is_present=true;
        }
        
        return is_present;
    }
    
    /**
     * return the nth story name stored
     * @param ii
     * @return 
     */
    public final String getJumpStoryAt(int ii){
        return (String)getJumpStoryKey(ii);
    }
    
    /**
     * to save complexity, always compare a certain number of characters
     * @param name 
     * @return a truncated string
     */
    private final String truncateToSignificantCharacters(String name){

        /**
         * strips all but significant characters
         */
        if((significant_characters>0)&(name.length()>significant_characters))
            name=name.substring(0,significant_characters+1);
        
        return name;
    }
    
    
    /**
     * Drops text between delimiters along with both delimiters; with "[" and "]", "a[x]b" gives
     * "ab". Each character of either string acts as a delimiter. A closer with no opener is
     * dropped, and an unclosed opener drops the rest.
     */
    protected final String stripTags(String token){
        String stripped_token="";
        String item="";
        
        //split into tokens and skip values between deliminators
        //dont bother with nested deliminators but can be included
        java.util.StringTokenizer status_tokens=new java.util.StringTokenizer(token,start_token_deliminator+end_token_deliminator,true);
        
        //set logic default so useable values added
        boolean allow_values=true;
        
        //rebuild script after removing options between options
        while(status_tokens.hasMoreTokens()){
            
            item=status_tokens.nextToken();
            
            //test generates false if we have hit opening deliminator
            //all subsequent tokens will be ignored from now on
            if(start_token_deliminator.indexOf(item)!=-1){
                allow_values=false;
            }
            
            //true again after moving past the closing deliminator,
            //all subsequent tokens will now be considered
            if(end_token_deliminator.indexOf(item)!=-1){
                // A character in both delimiter strings ends up acting as a closer, since this
                // test runs second.
                allow_values=true;
                
                //closing deliminator itself is not kept
                item="";
            }
            
            //save tokens until the next closing deliminator is reached
            if(allow_values){
                stripped_token+=item;
            }
        }
        
        return stripped_token;
    }
 
    /**
     * @param key 
     */
    private final void addJumpStoryKey(String key){
        jump_stories.add(key);

    }
    
    private final Object getJumpStoryKey(int ii){
        return jump_stories.elementAt(ii);
    }

    /**
     * @param ii 
     */
    private final void removeJumpStoryKey(int ii){
        jump_stories.remove(ii);
    }
    
    /**
     * @return 
     */
    private final int getJumpStoryKeySize(){
        return jump_stories.size();
    }

    /**
     * check if this key is already stored
     * @param key
     * @return 
     */
    protected final boolean jumpStorySaved(String key){
        boolean is_present=false;
        
        for(int ii=0;ii<getJumpStoryKeySize();ii++){
            if(getJumpStoryKey(ii).equals(key))
                is_present=true;
        }
        
        return is_present;
    }
    
    /**
     * replace key values with correct 
     * @param field
     * @param story_name
     * @return 
     */
    private final String addInDataValues(String field,String story_name, boolean convert_to_words){
        
        // A token after "%" is a field name of story_name and is replaced by that field's value
        // with tags stripped; "page %PAGE" with PAGE "3" gives "page 3". The "%" itself is
        // dropped, and "% " looks up a field named " ", which yields nothing.
        StringBuffer new_string=new StringBuffer();
        
        try{
            //build
            StringTokenizer tokens=new StringTokenizer(field,"% ",true);
            
            //loop through and replace data values
            String token="",prev="";
            String replacement;
            
            while(tokens.hasMoreTokens()){
                
                //get token
                token=tokens.nextToken();
                
                if(prev.equals("%")){ //replace next story_index of token
                    replacement=getField(token,story_name);
                    
                    //strip tags before insertion
                    replacement=StripTags.strip(replacement,false);
                                     
                    replacement=replacement.trim();
                    
                    if(convert_to_words){
                        String new_replacement=(String) numbersToWords.get(replacement);
                        if(new_replacement!=null)
                            replacement=new_replacement;
                    }

                    //add to field, replacing value in brackets
                    new_string.append(replacement);
                    
                }else if(token.equals("%")){
                    //ignore as we don't want deliminator in the string
                }else{
                    
                    new_string.append(token);
                }
                
                // prev holds the raw token, so only the token immediately after "%" is replaced.
                prev=token;
            }
        }catch(Exception e){LogWriter.writeLog("Exception " + e + " in getting variable from "+field);}
        
        return new_string.toString();
        
    }


}
