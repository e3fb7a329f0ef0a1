/*
 * Lists two subscription types, SDK and EndPoint, with no attached data.
 */
package com.taltevik.jcq.common.subscription;

public enum SubscriptionType {
    SDK,
    EndPoint,
    ;
}
