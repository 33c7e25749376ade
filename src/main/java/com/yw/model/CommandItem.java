/*
 * Carries one command entry as a mutable bean with no validation: every field is written through
 * its setter, while only name, pic, command, config, type and request have getters for reading
 * them back.
 */
package com.yw.model;

/**
 * A command a device model accepts, as the command list describes it.
 */
public class CommandItem {

    private int model;
    private String name;
    private String pic;
    private String command;
    private String config;
    /**
     * Both int codes start at 0 until set, and the setters accept any value, so a stored zero
     * cannot be told apart from a value never assigned.
     */
    private int type;
    private int request;
    private String msg;

    public void setModel(int model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRequest() {
        return request;
    }

    public void setRequest(int request) {
        this.request = request;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
