package com.mibelor.app.networkwrappers;

/**
 * Checked exception that carries an optional numeric error code next to its message; the code
 * stays 0 unless the (int, String) constructor is used.
 */
public class WrapperException extends Exception {
	private static final long serialVersionUID = 1L;
/**
 * exception's error number and error message
 */
	private int errorNumber = 0;
	/**
	 * getMessage and getLocalizedMessage return this field, not the Throwable message, so only the
	 * constructors that assign it change what callers see.
	 */
	private String message = "";
	
	public WrapperException(){
		super();
	}
	
	public WrapperException(String detailMessage){
		super(detailMessage);
		this.message=detailMessage;
	}
	
	public WrapperException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
		this.message=detailMessage;
	}
	
	public WrapperException(Throwable throwable){
		super(throwable);
	}
	
	public WrapperException( int errorNumber , String message){
		this(message);
		this.errorNumber = errorNumber;
		this.message = message;
	}
	
	/**
	 * 
	 * Method getErrorNumber
	 * Return current error number
	 * @return
	 */
	public int getErrorNumber(){
		return errorNumber;
	}

	/**
	 * 
	 * Method getMessage
	 * Return the error message
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage(){
		return this.message;
	}

	/**
	 * 
	 * Method getLocalizedMessage
	 * Return the localized message
	 * @see java.lang.Throwable#getLocalizedMessage()
	 */
	public String getLocalizedMessage(){
		return this.message;		
	}
}
