/*
 * Holds one row of a device's command history as plain mutable fields, filled by the code that
 * reads the command record and read back for display.
 */
package com.yw.model;

/**
 * A command sent to a device and its result, as the command record lists it.
 */
public class TaskInfo {

    private int commandId;
    private String commandName;
    /**
     * The send result, the result state and both times stay as server text, so ordering rows by
     * time or testing a state means parsing or comparing strings in the caller.
     */
    private String sendResult;
    private String sendTime;
    private String resultState;
    private String responseTime;

    public int getCommandId() {
        return commandId;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public String getSendResult() {
        return sendResult;
    }

    public void setSendResult(String sendResult) {
        this.sendResult = sendResult;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getResultState() {
        return resultState;
    }

    public void setResultState(String resultState) {
        this.resultState = resultState;
    }

    public String getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }
}
