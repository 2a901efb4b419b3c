/*
 * Holds an integer code, an error flag and a message text, defaulting to 0, false and empty.
 */
package com.elretro.ap7.dto;

public class dtoResult {

	private int mnCode = 0;
	private String msMessage = "";
	private boolean mbHasError = false;

	
	public int GetCode(){
		return mnCode;
	}
	
	public void SetCode(int aCode){
		mnCode = aCode;
	}
	
	public boolean hasError(){
		return mbHasError;
	}
	
	public void setHasError(boolean aHasError){
		mbHasError = aHasError;
	}
	
	public String GetMessage(){
		return msMessage;
	}
	
	public void SetMessage(String aMessage){
		msMessage = aMessage;
	}
	
	/**
	 * Appends the text followed by a newline, so adding "a" then "b" leaves each on its own line
	 * with a trailing newline.
	 */
	public void AddMessage(String aMessage){
		msMessage = msMessage + aMessage + "\n";
	}
	
}
