// Stand-in for the OPPO (heytap) push SDK's DataMessage: a pass-through message's content.
package com.heytap.msp.push.mode;

public class DataMessage {
    private final String content;

    public DataMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
