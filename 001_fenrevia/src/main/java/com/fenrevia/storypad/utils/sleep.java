/*
 * Creating an instance blocks the calling thread for delay seconds and swallows any interruption;
 * the constructor starts no thread.
 */
package com.fenrevia.storypad.utils;

public class sleep extends Thread {

    private int delay=5;

    public void destroy(){
        stop();
    }

    public sleep(int delay){

        this.delay=delay;

        try{
            yield();
            sleep(delay*1000);
        }catch(Exception e){}
    }

    protected void finalize(){
    }

}
