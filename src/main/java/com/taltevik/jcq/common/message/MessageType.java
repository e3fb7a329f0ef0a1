package com.taltevik.jcq.common.message;

public enum MessageType {
    NORMAL, // 普通消息
    ORDER; // 全局顺序消息
}
