package com.fenrevia.storypad.data;

import com.fenrevia.utils.StripTags;

import java.util.ArrayList;
import java.util.HashMap;

import org.jdom.Element;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Sorts;
import org.jpedal.utils.Strip;
import org.jpedal.utils.ToInteger;

/**
 * Stories are held by index in stories, and storyID maps each title to its index as a String. The
 * element at next_story_id is a blank story that the next createStory fills in.
 */
public class Content {
    
    /** basic structures - maps for rapid lookup
     * and arraylist to store story objects */
    
    private HashMap storyID,merge_test;
    private int next_story_id,story_checkpoint;
    private ArrayList stories;
	private int max_count;
	private double ID=Math.random()*1024.0;

	/**
	 * Initialise data structures to hold Story field data and 
	 * storyID lookups.
	 * ensureCapacity on ArrayList should increase performance of ArrayList by
	 * adding capacity to certain figure at once.
	 * 
	 */
    public Content(){
    	
        this.next_story_id=0;       
        story_checkpoint=next_story_id;
        stories=new ArrayList();
        max_count=1000;
		stories.ensureCapacity(max_count);
		
        init();
    }
    
   
    /**
     * add a named story  - stores 
     * title as current 
     * storyID and increase story_index
     * @param key
     */
    public final void createStory(String key){
        // Fields are written onto the blank story at next_story_id, which becomes this story. A
        // new blank story is then added after it.
        this.storyID.put(key,next_story_id+"");
        //initiliase checkbox data
        setTextFieldValue("STORYNAME",next_story_id,key);
        setTextFieldValue("CHANGED",next_story_id,"false");
        
        next_story_id++;
        
        //initialise a (otherwise unused) instance of Story Object for next story
        initialiseStory(next_story_id);
    }
    
    /**
     * return true if title is already stored
     * @param story_title
     * @return 
     */
    public final boolean isStored(String story_title){
        // Returns true when the title is already stored and false when it is new.
        boolean is_stored=true;
        if(storyID.get(story_title)==null)
            is_stored=false;
        
        return is_stored;
    }
    
    
    /**
     * return the story_index for a story, or -1 if non existant/not yet created
     * @param story_title
     * @return 
     */
    public final int returnID(String story_title){
        int id=-1,new_index;
        String	index=getStoryID(story_title);
        if((index!=null)&&(!index.equals(""))){
            new_index=Integer.parseInt(index);
            if(new_index!=-1) //id!=-1 so exists
                id=new_index;
        }
        return id;
    }

 
    /**
     * non-jump story inserted at last pos+1, other jump stories inserted before as a replacement
     * for what was previously the title, so increase counter for insertion
     * @param title
     * @param story
     */
    public final void createStory(String title,Element story){

        this.storyID.put(title,next_story_id+"");
        //store story
		stories.set(next_story_id,story);
        
        //initiliase checkbox data
        setTextFieldValue("STORYNAME",next_story_id,title);
        setTextFieldValue("CHANGED",next_story_id,"false");
        
        //number of stories incremented as we have properly added a new story                
        next_story_id++;
        
        //initialise a (otherwise unused) instance of Story Object for next story
        initialiseStory(next_story_id);
    }

    /**
     * reset checkpoint for adjusting which story arrays are shown
     */
    public final void setStoryCheckPoint(){
        // Index of the last created story. It is -1 before any story exists, which
        // getStoryCheckPoint reads as 0.
        story_checkpoint=next_story_id-1;
    }
    
    /**
     * set story as amended so it will resave 
     * @param story_index
     */
    public final void setStoryAsChanged(int story_index){
        setTextFieldValue("CHANGED",story_index, "true");
    }
    /**
     * return an iterative value (ie BODY1) from a string and an index
     * @param field
     * @param storyID
     * @return 
     */
    public final String scanIterativeHeader(String field,int storyID){
        
        // Returns the first numbered name with no value; with BODY1 and BODY2 set it returns
        // "BODY3". A field holding only spaces counts as unused because getField trims it.
        int counter=1;
        String string=field+counter;
        while(getField(string,storyID).length()>0){
            counter++;
            string=field+counter;
        }
        return string;
    }
    
    /**
     * check if story is changed
     */
    public final boolean isStoryChanged(int story_index){
        boolean its_changed=false;
        
        // The comparison works because getField trims the space that setTextFieldValue appends, so
        // a stored "true " reads as "true".
        String returned_value=getField("CHANGED",story_index);
        if(returned_value.equals("true"))
            its_changed=true;
        
        return its_changed;
    }
    

    /**
     * return the index of the oldest story
     * @return 
     */
    public final int getStoryCheckPoint(){
        //make story checkpoint 0 for 1st access
        if(story_checkpoint==-1)
            story_checkpoint=0;
            
        return story_checkpoint;
    }
    

    /**
     * return the current highest story key created - NB not the highest story
     * index!
     * @return 
     */
    public final int getNextStoryID(){
        //check its not gone negative
        if(next_story_id<0)
            next_story_id=0;
        
        return next_story_id;
    }
    
    /**
     * return the max index of stories read or reserved
     * @return 
     */
    public final int getStoryCount(){
		// This is the index of the last element, the blank story at the end, not the number of
		// filled stories.
		return stories.size()-1;
    }
    
    /**
     * sort stories from start_index on by up to three fields, each optionally reversed,
     * using numeric field values or field lengths if sort_type contains "length"
     */
    public final void sort(int start_index,String first_field,boolean first_reverse,String second_field,boolean second_reverse,String third_field,boolean third_reverse,String sort_type,boolean strip_tags) throws CloneNotSupportedException{
        
        int first_sign=1,second_sign=1,third_sign=1;
        if(first_reverse)
            first_sign=-1;
        if(second_reverse)
            second_sign=-1;
        if(third_reverse)
            third_sign=-1;
        
        //sort on length of fields rather than their numeric values
        boolean by_length=false;
        if(sort_type.indexOf("length")!=-1)
            by_length=true;
        
        int story_count=getStoryCount();
        // Arrays are indexed by story index; names carries each sortable story's index along with
        // its keys. Slots before start_index and for skipped stories keep 0 and null.
        int[] first_values=new int[story_count+1];
        int[] second_values=new int[story_count+1];
        int[] third_values=new int[story_count+1];
        String[] names=new String[story_count+1];
        
        int first_value=0,second_value=0,third_value=0;
        
        // Stops before story_count, so the blank story at the last index is not read. Stories with
        // no name or with unsaved changes are skipped.
        for(int ii=start_index;ii<story_count;ii++){
            
            String name=getField("STORYNAME",ii);
            
            if(name.length()>0 && !isStoryChanged(ii)){
                
                String first_data=getField(first_field,ii);
                String second_data=getField(second_field,ii);
                String third_data=getField(third_field,ii);
                
                try{
                    // Tags are always stripped for numeric sorts, but for length sorts only when
                    // strip_tags is set.
                    if(strip_tags | !by_length){
                        first_data=StripTags.strip(first_data,false);
                        second_data=StripTags.strip(second_data,false);
                        third_data=StripTags.strip(third_data,false);
                    }
                    
                    if(!by_length){
                        first_value=ToInteger.getInteger(first_data);
                        second_value=ToInteger.getInteger(second_data);
                        third_value=ToInteger.getInteger(third_data);
                    }else{
                        first_value=first_data.length();
                        second_value=second_data.length();
                        third_value=third_data.length();
                    }
                }catch(Exception e){
                    // A failure on any field zeroes all three sort values for this story only.
                    LogWriter.writeLog("Exception "+e+" in story "+name);
                    first_value=0;
                    second_value=0;
                    third_value=0;
                }
                
                // Reversal works by negation; a value of 12 in a reversed field sorts as -12.
                first_values[ii]=first_sign*first_value;
                second_values[ii]=second_sign*second_value;
                third_values[ii]=third_sign*third_value;
                names[ii]=ii+"";
            }
        }
        
        Sorts.quicksort(start_index,story_count,first_values,second_values,third_values,names);
        
        //apply the order: the sortable stories, in key order, refill the slots they held
        ArrayList old=new ArrayList(stories);
        int slot=start_index;
        for(int ii=start_index;ii<=story_count;ii++){
            if(names[ii]!=null){
                while(getField("STORYNAME",slot).length()==0 || isStoryChanged(slot))
                    slot++;
                stories.set(slot,old.get(Integer.parseInt(names[ii])));
                storyID.put(getField("STORYNAME",slot),slot+"");
                slot++;
            }
        }
    }
    
    /**
     * Return the String value of the JDOM Element parameter name.
     * @param name - XML parameter
     * @param i - story ID
     * @return the String value from XML Element for this story_index
     */
    public final String getField(String name,int i){
        // An index outside stories throws from getStory; only a null element gives "". The final
        // trim removes the space setTextFieldValue adds, while KEYWORDS keeps it and any other
        // surrounding whitespace.
        String stroy_data=""; //set default - prevents need for nullPointerExeption Block
        
        //get story
        Element story=getStory(i);
        if(story!=null){ //double check for safety
            //get attribute with this name
            stroy_data=story.getAttributeValue(name);
            
            if(stroy_data==null) //another test to prevents need for nullPointerExeption Block
                stroy_data="";
        }
        
        //default trim to top and tail stroy_data, except for keywords if no match
        //this deals with deliminators and also ok for text in standard fields
        if(!name.equals("KEYWORDS"))
            stroy_data=stroy_data.trim();
        
        return stroy_data;
    }
    
     /**
     * Return the Object value of the JDOM Element parameter name.
     * @param name
     * @param storyID
     * @return 
     */
    public final Object getObjectField(String name,int storyID){
        // Returns null when the attribute is absent.
        Object stroy_data=null;
        
        //get story
        Element story=getStory(storyID);
        //get attribute with this name
        stroy_data=story.getAttributeValue(name);
        
        return stroy_data;
    }
    
    /**
     * Return the Story Element for this story_index.
     * @param i
     * @return 
     */
	public final Element getStory(int i){
		return   (Element)stories.get(i);
    }

    /**
     * checks to see if story contains this image
     * @param image_ID
     * @param story_index
     * @return 
     */
    public final boolean hasImage(String image_ID, int story_index){
        boolean has_image=false;
        
        //get info on this story from XML
        Element story=getStory(story_index);
        
        //get image ID value and compare with parameter
        String 	image_value=story.getAttributeValue("IMAGE_"+image_ID);
        
        if(image_value!=null){
            has_image=true;
        }
         
        return has_image;
    }
    
    /**
     * checks to see if story contains an image
     * @param story_id
     * @return 
     */
    public final boolean isImage(int story_id){
        
        /**
         * be aware if we start using this with table data
         */
        boolean is_image=false;
        
        //get story
        Element story=getStory(story_id);
        
        //get image code
        String image=story.getAttributeValue("IMAGE_IMAGE");
        
        if(image!=null){
            is_image=true;
        }
        
        return is_image;
    }
    
    /**
     * store a field value in a story
     * @param xml_name name of XML tag 
     * @param i is the story index
     * @param field_data is value of field the user entered
     */
    public final void setTextFieldValue(String xml_name, int i, String field_data){
        
        // For KEYWORDS, spaces and returns are kept exactly as entered.
        if(!xml_name.equals("KEYWORDS")){ 
        	
        	//auto remove multiple spaces and returns from any fields but keywords!
        	field_data=Strip.removeMultipleSpacesAndReturns(field_data).toString();
        }
        
        //attached default value of user entered data to current story object
        Element story=getStory(i);
        
        //append a space on end of each field - not visible but stops words running together
        
        field_data = field_data + " ";
        // The trailing space is stored as part of the value. getField trims it off for every field
        // except KEYWORDS.
        story.setAttribute(xml_name,field_data);
        
    }
    
     /**
     * mark a story as a table
     * @param story_index is the story index
     * @param test_type type of table
     */
    public final void setAsTable(int story_index,String test_type){
        //attached default value of user entered data to current story object
        Element story=getStory(story_index);
        
        story.setAttribute("TABLE_TYPE",test_type);
    }
    
    /**
     * @param story_index
     * @return 
     */
    public final boolean isTable(int story_index){
    	//true if a table
        Element story=getStory(story_index);
        if(story.getAttributeValue("TABLE_TYPE")!=null)
        	return true;
        else
        	return false;
       
    }
    
    
    /** 
     * return the story_id of the named story, or null if not found.
     * Make sure to check string is not null before parsing to int.
     * @param story_title
     * @return 
     */
    public final String getStoryID(String story_title){
        return (String)storyID.get(story_title);
    }
    
    /**
     * store an int value for a merge name
     * @param merge_name name string of merge
     * @param value value for this field
     */
    public final void setMergeTest(String merge_name, int value){
        Integer this_value=new Integer(value);
        
        //store name and int value
        merge_test.put(merge_name,this_value.toString());
    }
    
    /**
     * return object stored so we can check what a given attribute is
     * @param attribute_name name of field we are asking about
     * @return 
     */
    public final String getMergeTest(String attribute_name){
        String 	attribute_value=null;
        // An empty name returns null without a lookup.
        if(attribute_name.length()>0)
            attribute_value=(String)merge_test.get(attribute_name);
        
        return attribute_value;
    }
    
    /**
     * initialise structures
     */
    private final void init(){
        this.merge_test=new HashMap();
        this.storyID=new HashMap();
        
        //generate an instance of story for use when first asking for data from empty story
        stories.add(next_story_id,new Element("story"));
    }
 
    /**
     * blank story element
     * @param story_index
     */
    public final void initialiseStory(int story_index){

		// ensureCapacity only pre-sizes storage. The add below still inserts at story_index, which
		// must not exceed stories.size().
		if(story_index>=this.max_count){ //increase capacity if required
			this.max_count=max_count+100;
			stories.ensureCapacity(max_count);
		}
		
		stories.add(story_index,new Element("story"));
    }
    
    /**
     * delete a story so we free up memory
     * @param story_index
     */
    public final void deleteStory(int story_index){
        
        
        // Every story, image stories included, holds a slot, so next_story_id moves back with the
        // list.
        next_story_id--;
        
        HashMap map=new HashMap();
        
        // storyID is rebuilt from the STORYNAME of every index, including the blank story at the
        // end. Indexes above the deleted one shift down by one to match stories.remove; deleting 2
        // from 0..4 maps the names at 3 and 4 to 2 and 3. If names repeat, only the last index is
        // kept.
        for(int ii=0;ii<getStoryCount()+1;ii++){
            
            String name=getField("STORYNAME",ii);
            
            //re-map correctly
            if(ii>story_index){
                map.put(name,(ii-1)+"");
            }else if(story_index==ii){
                //remove this on as deleting
            }else{
                map.put(name,ii+"");
            }
        }
        stories.remove(story_index);
        storyID=map;
    }
    
    /**
     * convenience method for deleting by name
     * @param story_name
     */
    public final void deleteStory(String story_name){
        // A name not in storyID gives null here, and parseInt then throws NumberFormatException.
        int storyID=Integer.parseInt(getStoryID(story_name));

        //delete story
        deleteStory(storyID);
    }
    
}
