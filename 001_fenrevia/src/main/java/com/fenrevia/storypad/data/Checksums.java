package com.fenrevia.storypad.data;

import com.fenrevia.utils.functions.DayOfCentury;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import org.jpedal.utils.LogWriter;

/**
 * Each record is spread across four parallel Vectors (keys, check_sum, iteration, expires), and
 * one index ties its values together. Every add or remove must touch all four so they stay
 * aligned. Values are stored as Strings and parsed when read.
 */
public class Checksums implements Serializable{
    
    private Vector keys,check_sum,iteration,expires;
    /**
     * Day-of-century written into expires as the last-used day. It stays 0 until resetToday is
     * called.
     */
    private int today;
 	private java.util.Date[] times;
    
    /**
     * create values for checking that records are changed and store info
     */
    public Checksums(){
        this.keys=new Vector();
        this.check_sum=new Vector();
        this.iteration=new Vector();
        this.expires=new Vector();
        this.today=0;
        times=new java.util.Date[5];
        for(int i=0; i<5;i++)
        	times[i]=new java.util.Date();
    }
    
	/**
     * return true if system clock has been reset
    */
    public final boolean hasBeenClocked(){
    	boolean problem_reported=false;
    	
    	java.util.Date now=new java.util.Date();
    	
    	// Returns true if any stored time is later than now, meaning the clock reads earlier than
    	// it did at a previous call.
    	for(int i=0; i<5;i++){
    		if((now!=null)&&(times[i]!=null))
    		if(times[i].after(now)){
    			problem_reported=true;
    			org.jpedal.utils.LogWriter.writeLog("Clock has been reset with on system.");
    			org.jpedal.utils.LogWriter.writeLog("Program will run in standard mode");
    		}
    	}
    	
    	//shift the stored entry times
    	for(int i=4; i>1; i--)
    			times[i-1]=times[i];
    	
    	//set the most recent time to now
    	times[4]=new java.util.Date();
    	
    	return problem_reported;
    }

    /**
     * remove any checksums expired values - value in number of days
     */
    public final void expireValues(int user_defined_expiry){
        int i=0;
        int days_since_used=0;
        int items_in_checksum_table=expires.size();
        
        //go through all checksums 
        org.jpedal.utils.LogWriter.writeLog("Flushing items from checksum table");
        
        
        // Size is re-read on each pass because removals shrink the vectors. A record goes when it
        // is unused for more than user_defined_expiry days. For example, with today 500 and expiry
        // 14, a record last used on day 480 (20 days) is removed, but one from day 486 (exactly
        // 14) is kept.
        while(i!=expires.size()){
            days_since_used=Integer.parseInt((String)expires.elementAt(i));
            
            //remove from checksum table if more than user prefer
            if((today-days_since_used)>user_defined_expiry){
                keys.removeElementAt(i);
                check_sum.removeElementAt(i);
                iteration.removeElementAt(i);
                expires.removeElementAt(i);
                // Step back so the i++ below lands on the element that shifted into the removed
                // slot.
                i--;
            }
            //increase the counter so we can do next number
            i++;
            
        }
        
        //log for diagnostics
        org.jpedal.utils.LogWriter.writeLog("Original Items="+items_in_checksum_table);
        org.jpedal.utils.LogWriter.writeLog("Items left="+expires.size());
        org.jpedal.utils.LogWriter.writeLog("Number of items removed from checksum table="+(items_in_checksum_table-expires.size()));
    }
    
    /**
     * return index of iteration from 1-999
     */
    private final int getIncrementalCount(int i){
        // Stored "5" gives 6 and "999" wraps to 1. A missing index or non-numeric value leaves 1
        // and so returns 2.
        int my_count=1;
        
        try{
        //get iteration value and add it on
        my_count=Integer.parseInt((String)iteration.elementAt(i));
        }catch(Exception e){
        org.jpedal.utils.LogWriter.writeLog("Exception " + e + " - counter reset");
        }
        if(my_count==999)
            my_count=1;
        else
            my_count++;
        
        return my_count;
    }
    
    /**
     * save updated iteration and checksum value - must be at index i
     */
    public final void resetChecksum(int i, int this_count){
        // i must already exist. An out-of-range i makes setElementAt throw, which is logged and
        // leaves the record as it was.
        int new_iteration=getIncrementalCount(i);
        
        try{
            //update values held in vectors
            iteration.setElementAt(new_iteration+"",i);
            //set last access to now
            expires.setElementAt(today+"",i);
            //set new checksum
            setChecksum(this_count+"",i);
        }catch(Exception e){org.jpedal.utils.LogWriter.writeLog("Exception creating "+e);}
    }
    
    /**
     * return index of this key
     */
    public final int returnKey(String key){
        return keys.indexOf(key);
    }
    
    /**
     * create a checksum
     */
    public final void addChecksum(int index, int this_count, String key){ 
        
        // Appends to all four vectors with no duplicate check. A repeated key therefore gets a
        // second record, and indexOf-based lookups only ever reach the first.
        try{
            //create new values for 1st time at this record
            //and store in vectors
            
            setKey(key);
            setChecksum(this_count+"");
            iteration.addElement("1");
            expires.addElement(today+"");
        }catch(Exception e){org.jpedal.utils.LogWriter.writeLog("Exception "+e+" creating checksum ");}
    }
    
    /**
     * return checksum value for this record
     */
    public final int getChecksum(String key){
        int checksum=-1;
        int index=-1;
        
        // An unknown key gives indexOf -1, so elementAt throws and -1 is returned. A stored
        // checksum of -1 looks the same as not found.
        try{
            //work out index of this key
            index=keys.indexOf(key);
            
            //get value and convert to int
            checksum=Integer.parseInt((String)check_sum.elementAt(index));
            
        }catch(Exception e){org.jpedal.utils.LogWriter.writeLog("Exception "+e+" generating checksum for "+key+" - default used");}
        
        return checksum; //-1 if not found
    }
    
    private final void setKey(String key){
        keys.addElement(key);//add to end - but checks are in same order so no probs
        
    }
    
    
    /**
     * replace checksum at index
     */
    private final void setChecksum(String checksum, int index){
        check_sum.setElementAt(checksum,index);
    }
    
    /**
     * add checksum to vector
     */
    private final void setChecksum(String checksum){
        check_sum.addElement(checksum);
    }
    
    /**
     * save day of issue
     */
    public final void resetToday(){
    	this.today=com.fenrevia.utils.functions.DayOfCentury.getDayOfCentury();
    }
}
