/*
 * Issues increasing int IDs starting at 1; resetTo(n) makes the next ID n+1.
 */
package com.draleto.xray.utils;

public class SequentialIdGenerator {
    private int nextID;

    public int getNextID(){
        return ++ nextID;
    }

    public void reset(){
        nextID = 0;
    }

    public void resetTo(int nextID){
        this.nextID = nextID;
    }
}
