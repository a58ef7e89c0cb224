package com.amazon.device.ads;

/**
 * Public facing AdError object
 */
public final class AdError {
	/**
	 * Generic Error codes
	 */
    public enum ErrorCode {
    	/**
    	 * Indicates a network failure.
    	 */
    	NETWORK_ERROR,

    	/**
    	 * Indicates that no ad was returned.
    	 */
    	NO_FILL,

    	/**
    	 * Indicates an internal error within the SDK.
    	 */
    	INTERNAL_ERROR,

    	/**
    	 * Indicates an invalid request.
    	 */
    	REQUEST_ERROR
    };
    
    /**
     * Set once by the constructor and never changed after.
     */
    private ErrorCode errorCode;
    private String message;
    
    /**
     * Package-private, so only SDK code creates errors. Neither argument is checked, so both
     * getters can return null.
     */
    AdError(ErrorCode errorCode, String message) {
    	this.errorCode = errorCode;
    	this.message = message;
    }
    
    /**
     * 
     * Code describing the error that occurred.
     * 
     * @return ErrorCode error type
     */
    public ErrorCode getErrorCode() {
    	return errorCode;
    }
    
    /**
     * 
     * Human readable description associated with the error code.
     * 
     * @return String error message
     */
    public String getMessage() {
    	return message;
    }
}
