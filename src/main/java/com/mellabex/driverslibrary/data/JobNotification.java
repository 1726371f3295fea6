/*
 * Immutable record of one job notification: an integer id, message text, payload and data strings,
 * and a play-sound flag, all set once by the constructor and exposed only through getters.
 */
package com.mellabex.driverslibrary.data;

public class JobNotification {

    private Integer id;
    private String message;
    private String payload;
    private String data;
    private Boolean playSound;

    public JobNotification(Integer id, String message, String payload, String data, Boolean playSound) {

        this.id = id;
        this.message = message;
        this.payload = payload;
        this.data = data;
        this.playSound = playSound;
    }

    public Integer getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getPayload() {
        return payload;
    }

    public String getData() {
        return data;
    }

    public Boolean getPlaySound() {
        return playSound;
    }
}
