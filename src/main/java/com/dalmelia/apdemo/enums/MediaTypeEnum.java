package com.dalmelia.apdemo.enums;

public enum MediaTypeEnum {
    MEDIA_AUDIO
}
