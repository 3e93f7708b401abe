package com.dalmelia.apdemo.sri.domain;

/**
 * Sync server answer with the current json of a model.
 */
public class RobotUpdateInfo {

    private String model;
    private String lang;
    private String version;
    private String json_data;

    public String getModel() {
        return model;
    }

    public String getLang() {
        return lang;
    }

    public String getVersion() {
        return version;
    }

    public String getJson_data() {
        return json_data;
    }
}
