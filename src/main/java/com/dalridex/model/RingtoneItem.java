/*
 * One entry in the ringtone list, made of title, info, a resource string and a State marking it as
 * unlocked, locked or a native ad slot.
 */
package com.dalridex.model;

public class RingtoneItem {
    public String title;
    public String info;
    public State state;
    public String resource;
    
    /**
     * Each state carries a fixed int: UNLOCKED 0, LOCKED 1, NATIVE_AD 2.
     */
    public enum State {
    	UNLOCKED (0),
    	LOCKED (1),
    	NATIVE_AD (2);
        
        private final int state;
        
        State(int state){
        	this.state = state;
        };

        public int getValue() {
			return state;
		}
    }
 
    public RingtoneItem(String title, String info,String resource,State state) {
        super();
        this.title = title;
        this.info = info;
        this.state = state;
        this.resource=resource;
    }
 
    
}
