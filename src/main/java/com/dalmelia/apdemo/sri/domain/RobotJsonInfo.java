package com.dalmelia.apdemo.sri.domain;

import java.util.List;

/**
 * Sync server answer to the json version check.
 */
public class RobotJsonInfo {

    private int code;
    private String model;
    private String lang;
    private String ver_name;
    private String json_data;
    private List<String> sync_list;

    public int getCode() {
        return code;
    }

    public String getModel() {
        return model;
    }

    public String getLang() {
        return lang;
    }

    public String getVer_name() {
        return ver_name;
    }

    public String getJson_data() {
        return json_data;
    }

    /** Urls of the files to sync */
    public List<String> getSync_list() {
        return sync_list;
    }
}
