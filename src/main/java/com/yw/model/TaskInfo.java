package com.yw.model;

/**
 * A command sent to a device and its result, as the command record lists it.
 */
public class TaskInfo {

    private int commandId;
    private String commandName;
    private String sendResult;
    private String sendTime;
    private String resultState;
    private String responseTime;

    public int getStatus() {
        return commandId;
    }

    public void setStatus(int commandId) {
        this.commandId = commandId;
    }

    public String getTitle() {
        return commandName;
    }

    public void setTitle(String commandName) {
        this.commandName = commandName;
    }

    public String getOwner() {
        return sendResult;
    }

    public void setOwner(String sendResult) {
        this.sendResult = sendResult;
    }

    public String getSummary() {
        return sendTime;
    }

    public void setSummary(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getRemark() {
        return resultState;
    }

    public void setRemark(String resultState) {
        this.resultState = resultState;
    }

    public String getRegion() {
        return responseTime;
    }

    public void setRegion(String responseTime) {
        this.responseTime = responseTime;
    }
}
