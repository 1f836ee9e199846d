package com.m123.chat.android.library.bean;

/**
 * The Class CallResult.
 */
public final class CallResult {

    /** The response code. */
    private Integer responseCode;

    /** The abort. */
    private boolean abort;

    /**
     * Instantiates a new call result.
     */
    private CallResult() {
        // responseCode stays null, so both empty() and abort() results report false from
        // isSuccess() and from is().
        abort = false;
    }

    /**
     * Instantiates a new call result.
     * 
     * @param responseCode the response code
     */
    private CallResult(Integer responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Empty.
     * 
     * @return the call result
     */
    public static CallResult empty() {
        return new CallResult();
    }

    /**
     * Success.
     * 
     * @return the call result
     */
    public static CallResult success() {
        // A response code of 0 is what isSuccess() treats as success.
        return new CallResult(0);
    }

    /**
     * With result.
     * 
     * @param responseCode the response code
     * @return the call result
     */
    public static CallResult withResult(Integer responseCode) {
        return new CallResult(responseCode);
    }

    /**
     * Abort.
     * 
     * @return the call result
     */
    public static CallResult abort() {
        CallResult result = new CallResult();
        result.abort = true;
        return result;
    }

    /**
     * Gets the response code.
     * 
     * @return the response code
     */
    public Integer getResponseCode() {
        return responseCode;
    }

    /**
     * Checks if is abort.
     * 
     * @return true, if is abort
     */
    public boolean isAbort() {
        return abort;
    }

    /**
     * Checks if is a success result.
     * 
     * @return true, if is success
     */
    public boolean isSuccess() {
        // The null check must come first. Unboxing a null Integer in the comparison would throw
        // NullPointerException.
        return responseCode != null && responseCode == 0;
    }

    /**
     * Checks if is.
     * 
     * @param result the result
     * @return true, if is
     */
    public boolean is(int result) {
        // Same null guard. The Integer is unboxed and compared by value, so is(0) gives the same
        // result as isSuccess().
        return responseCode != null && responseCode == result;
    }

}
