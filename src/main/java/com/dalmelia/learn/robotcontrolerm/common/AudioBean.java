/*
 * Value object that pairs a name shown to the user with the base name used to find its audio file.
 * Both fields are set once in the constructor and are only read afterwards.
 */
package com.dalmelia.learn.robotcontrolerm.common;

/**
 * Display name and asset base name of one entry.
 */
public class AudioBean {
    /**
     * Final fields, so a shared instance cannot change after it is built.
     */
    private final String audioName;
    private final String audioFileSrc;

    public AudioBean(String audioName, String audioFileSrc) {
        this.audioName = audioName;
        this.audioFileSrc = audioFileSrc;
    }

    public String getAudioName() {
        return audioName;
    }

    public String getAudioFileSrc() {
        return audioFileSrc;
    }
}
