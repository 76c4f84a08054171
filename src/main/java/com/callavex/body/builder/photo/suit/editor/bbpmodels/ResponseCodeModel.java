/*
 * Maps only the four status keys shared with PostData, for replies read just for their outcome.
 * Gson skips JSON keys that have no matching field, so a reply that also carries posts still
 * parses into this class.
 */
package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseCodeModel {

    @SerializedName("ResponseCode")
    @Expose
    private String responseCode;
    @SerializedName("Result")
    @Expose
    private String result;
    @SerializedName("ResponseMsg")
    @Expose
    private String responseMsg;
    @SerializedName("TimeZone")
    @Expose
    private String timeZone;


    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public String getResult() {
        return result;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

}
