package com.taltevik.jcq.common.consumer;

/**
 * @Description: Consumer details
 */

public class ConsumerDetails {
}
