/*
 * Carries one upload's server reply, status, web link, community id and saved per-track settings
 * between the background upload and the code that reports it. Its constructors each fill a
 * different subset, and status stays NOT_YET_UPLOADED unless the Status constructor is used or a
 * handler sets it.
 */
package com.norrelia.mytrails.account;

import java.io.File;

import org.json.simple.JSONObject;

public class UploadData {
    public String response, webLink, communityId;
    public Integer responseCode;
    public Status status = Status.NOT_YET_UPLOADED;
    public JSONObject uploadValues;
    public File screenshot;

    public UploadData(String response, JSONObject uploadValues) {
        this.response = response;
        this.uploadValues = uploadValues;
    }

    public UploadData(JSONObject uploadValues) {
        this.uploadValues = uploadValues;
    }

    public UploadData(int responseCode) {
        this.responseCode = responseCode;
    }

    public UploadData(Status status) {
        this.status = status;
    }

    public enum Status {
        NOT_YET_UPLOADED,
        SUCCESS,
        COULD_NOT_CONNECT,
        FAILED,
    }

    /**
     * False when there are no saved settings or no tweet key; otherwise the stored boolean.
     */
    public boolean isTweet() {
        return uploadValues != null && uploadValues.get("tweet") != null && (Boolean) uploadValues.get("tweet");
    }

    @Override
    public String toString() {
        // Lists every field, including null ones, for the debug log of an upload response.
        return "UploadData {" +
                "response='" + response + '\'' +
                ", responseCode='" + responseCode + '\'' +
                ", status='" + status + '\'' +
                ", webLink='" + webLink + '\'' +
                ", communityId='" + communityId + '\'' +
                ", uploadValues=" + uploadValues +
                ", screenshot=" + screenshot +
                '}';
    }
}
