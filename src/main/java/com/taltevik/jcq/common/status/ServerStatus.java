/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.taltevik.jcq.common.status;

public class ServerStatus {

}
