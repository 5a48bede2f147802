/*
 * Carries one messenger broadcast's sender, event name and data; the activity switches on event
 * and passes data along.
 */
package com.sellaria.hostedipt;

public class MessengerParams {
    public String data;
    public String sender;
    public String event;

    public MessengerParams(String sender, String event, String data) {
        this.sender = sender;
        this.event = event;
        this.data = data;
    }

    public MessengerParams() {

    }
}
