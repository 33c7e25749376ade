package com.yw.audio;

/** A voice clip: recorded by the device (incoming) or sent to it (outgoing). */
public class VoiceItem {

    private String voiceId;
    /**
     * Handed to MediaPlayer as is.
     */
    private String path;
    private String createTime;
    /**
     * Seconds as text, shown with the "s" suffix.
     */
    private String length;
    /**
     * True for clips sent to the device; those are drawn at the end side.
     */
    private boolean outgoing;

    public String getVoiceId() {
        return voiceId;
    }

    public void setVoiceId(String voiceId) {
        this.voiceId = voiceId;
    }

    /** The clip's URL. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** When it was recorded, server time (UTC). */
    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /** Seconds. */
    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }
}
