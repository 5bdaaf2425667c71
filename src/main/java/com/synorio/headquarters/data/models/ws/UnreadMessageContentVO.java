/*
 * Mutable payload pairing an int count with one NotificationVO; they start as zero and null.
 */
package com.synorio.headquarters.data.models.ws;

import com.synorio.headquarters.data.models.NotificationVO;

public class UnreadMessageContentVO {

    public int count;
    public NotificationVO message;


    public UnreadMessageContentVO() {
    }
}
