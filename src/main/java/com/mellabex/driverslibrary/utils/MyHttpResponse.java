/*
 * Holds one HTTP reply's status code and text body, plus optional raw bytes and a success flag
 * that callers set after construction.
 */
package com.mellabex.driverslibrary.utils;

public class MyHttpResponse {

	private Integer  mStatusCode;
	/**
	 * Stays false until setSuccess is called, so a reply built without that call reports failure
	 * whatever its status.
	 */
	private boolean mSuccess;
	/**
	 * Filled only through setData, for binary downloads; null otherwise.
	 */
	private byte[] mData;
	private String mContent;
	public Object payload; // a reply's parsed payload, e.g. the login's ArrayList<Vehicle>
	
	
	public MyHttpResponse(int statusCode, String content){
		mStatusCode = statusCode;
		mContent = content;
	}

	public Integer getStatusCode() {
		return mStatusCode;
	}

	public String getContent() {
		return mContent;
	}
	
	public boolean isSuccess() {
		return mSuccess;
	}

	public void setSuccess(boolean mSuccess) {
		this.mSuccess = mSuccess;
	}
	
	public byte[] getData() {
		return mData;
	}

	public void setData(byte[] data) {
		this.mData = data;
	}
	
	@Override
	public String toString(){
		return "Status: "+getStatusCode() + " Content: "+getContent();
	}

}
