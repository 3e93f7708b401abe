package com.dalmelia.apdemo.interfaced;

public interface MessageUpdateTest {

    void updateData(String json);
}
