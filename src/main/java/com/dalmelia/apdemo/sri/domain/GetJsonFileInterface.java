package com.dalmelia.apdemo.sri.domain;

public interface GetJsonFileInterface {

    /** Path of the saved json file */
    void onSuccess(String jsonFilePath);

    void onFailure(String message);
}
