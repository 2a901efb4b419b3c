/*
 * Carries the outcome of an HTTP call: an error flag with its message and an optional JSON body.
 * It starts with no error, an empty message and no JSON.
 */
package com.elretro.ap7.dto;

import org.json.JSONObject;

public class dtoHttpRequest {

	private boolean mbError;
	private String msErrorMessage;
	private JSONObject jsonResult;
	private boolean mbHasJSON;
	
	public dtoHttpRequest() {
		mbError = false;
		msErrorMessage = "";
		jsonResult = null;
		mbHasJSON = false;
	}
	
	public boolean HasJSONResult(){
		return mbHasJSON;
	}
	
	public JSONObject GetJSONResult() {
		return jsonResult;
	}
	
	/**
	 * A non-null object raises the flag, and nothing here lowers it, so setting null afterwards
	 * leaves HasJSONResult true.
	 */
	public void SetJSONResult(JSONObject jsonResult) {
		if(jsonResult!=null)
			mbHasJSON = true;
		this.jsonResult = jsonResult;
	}
	
	public boolean HasError() {
		return mbError;
	}
	public void SetError(boolean mbError) {
		this.mbError = mbError;
	}
	public String GetErrorMessage() {
		return msErrorMessage;
	}
	public void SetErrorMessage(String message) {
		this.msErrorMessage = message;
	}
}
