/*
 * Names three service states, CREATE, RUNNING and SHUTDOWN, with no other members.
 */
package com.taltevik.jcq.common.service;

public enum  ServiceState {
    CREATE,
    RUNNING,
    SHUTDOWN,
    ;
}
