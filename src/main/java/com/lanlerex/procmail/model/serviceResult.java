/*
 * Carries a service call's outcome as four mutable fields (operation, type, text message and JSON
 * payload), set through constructors or setters and read through getters.
 */
package com.lanlerex.procmail.model;

import org.json.JSONObject;

public class serviceResult {
	
	private String jOperation;
	private String jType;
	private String jText;
	private JSONObject jResult;
	/**
	 * Leaves every field null until the setters fill them.
	 */
	public serviceResult() {
		
	}
	
	public serviceResult(String operation, String type, String text, JSONObject result) {
		this.setOperation(operation);
		this.setType(type);
		this.setText(text);
		this.setResult(result);
	}
	
	/**
	 * Leaves the operation null, so getOperation returns null unless setOperation is called later.
	 */
	public serviceResult(String type, String text, JSONObject result) {
		this.setType(type);
		this.setText(text);
		this.setResult(result);
	}
	public String getOperation() {
		return jOperation;
	}

	public void setOperation(String string) {
		this.jOperation = string;
	}

	public String getType() {
		return jType;
	}

	public void setType(String string) {
		this.jType = string;
	}

	public String getText() {
		return jText;
	}
	public void setText(String jText) {
		this.jText = jText;
	}
	public JSONObject getResult() {
		return jResult;
	}
	/**
	 * Stores the given object reference itself, so later changes to that JSONObject show through
	 * getResult.
	 */
	public void setResult(JSONObject jResult) {
		this.jResult = jResult;
	}
	
	
}
