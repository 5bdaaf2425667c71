/*
 * Mutable payload holding a long mid and an int sid, with no behaviour.
 */
package com.synorio.headquarters.data.models.ws;

public class ReadMessageContentVO {

    public long mid;
    public int sid;

    public ReadMessageContentVO() {
    }

}
