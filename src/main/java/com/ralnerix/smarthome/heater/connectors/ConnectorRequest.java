/*
 * Holds one pending read or write of a named parameter. The constructor that takes a write value
 * marks the request as a write, and the other marks it as a read with a null value. The retry
 * count, optional extra id and callback object are fixed at construction, while delayTill and
 * writeValue can be changed later.
 */
package com.ralnerix.smarthome.heater.connectors;

class ConnectorRequest {
    private String paramName;
    private Object writeValue;
    /**
     * Fixed by whichever constructor was used, and setWriteValue does not change it; a read
     * request given a value later still reports false.
     */
    private boolean isWriting;
    private Long extraId;
    private int retryCounter;
    private long delayTill;
    private Object callbackObject;
    public ConnectorRequest(String paramName, Object writeValue, int retryCounter, Long extraId, long delayTill, Object callbackObject) {
        this.paramName = paramName;
        this.writeValue = writeValue;
        this.isWriting = true;
        this.extraId = extraId;
        this.retryCounter = retryCounter;
        this.delayTill = delayTill;
        this.callbackObject = callbackObject;
    }

    public ConnectorRequest(String paramName, int retryCounter, Long extraId, long delayTill, Object callbackObject) {
        this.paramName = paramName;
        this.writeValue = null;
        this.isWriting = false;
        this.extraId = extraId;
        this.retryCounter = retryCounter;
        this.delayTill = delayTill;
        this.callbackObject = callbackObject;
    }

    public boolean isWriting() {
        return isWriting;
    }
    public String getParamName() {
        return paramName;
    }
    public Object getCallbackObject() {
        return callbackObject;
    }
    public Long getExtraId() {
        return extraId;
    }
    public Object getWriteValue() {
        return writeValue;
    }
    public int getRetryCounter() {
        return retryCounter;
    }
    public long getDelayTill() {
        return delayTill;
    }

    public void setDelayTill(long newValue) {
        this.delayTill = newValue;
    }
    public void setWriteValue(Object newValue) {
        this.writeValue = newValue;
    }
}
