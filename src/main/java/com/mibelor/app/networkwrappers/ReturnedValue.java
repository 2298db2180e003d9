package com.mibelor.app.networkwrappers;

/**
 * Generic class(es) for parsing common structure of web service response.
 */
public class ReturnedValue<ValueType, DataType> {
	/**
	 * Gson matches these names to response keys exactly, so renaming breaks parsing.
	 */
	public int ErrorNumber;
	public ValueType Value;
	public String Message;
	public DataType Data;
}
