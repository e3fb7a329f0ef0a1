/*
 * Lists the known releases, each paired with its dotted version text.
 */
package com.taltevik.jcq.common.version;

public enum JcqVersion {
    V2_0_1("2.0.1");

    private String version;

    JcqVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
