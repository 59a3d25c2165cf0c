/*
 * Custom IM message content carrying four strings: code, channel, account and details. It is
 * encoded as UTF-8 JSON for sending and rebuilt from those bytes on receipt, with a matching
 * Parcel path for Android components.
 */
package com.calnotix.callkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.calnotix.callkit.util.JsonUtil;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag(value = "CallKit: CommandMessage", flag = 0)
public class CommandMessage extends MessageContent {

    /**
     * Parcel factory that builds an empty message and fills it through readFromParcel.
     */
    public static final Parcelable.Creator<CommandMessage> CREATOR = new Parcelable.Creator<CommandMessage>() {
        @Override
        public CommandMessage createFromParcel(Parcel source) {
            CommandMessage message = new CommandMessage();
            message.readFromParcel(source);
            return message;
        }

        @Override
        public CommandMessage[] newArray(int size) {
            return new CommandMessage[size];
        }
    };
    public String code;
    public String channel;
    public String account;
    public String details;

    public CommandMessage() { }

    public CommandMessage(String code, String channel, String account, String details) {
        this.code = code;
        this.channel = channel;
        this.account = account;
        this.details = details;
    }

    /**
     * Rebuilds a received message from the JSON that encode() made.
     */
    public CommandMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            // JSONObject.put with a null value removes the key, so null fields are left out by
            // encode() and come back as null through optString's fallback. If parsing throws, all
            // four fields stay null.
            code = json.optString("code", null);
            channel = json.optString("channel", null);
            account = json.optString("account", null);
            details = json.optString("details", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void readFromParcel(Parcel source) {
        // The read order code, account, channel, details must match writeToParcel exactly; it is
        // not the constructor's argument order.
        code = source.readString();
        account = source.readString();
        channel = source.readString();
        details = source.readString();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public byte[] encode() {
        // Stays null if building or encoding the JSON throws.
        byte[] data = null;
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("channel", channel);
            json.put("account", account);
            json.put("details", details);
            data = json.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public String toString() {
        return JsonUtil.toJson(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the same order that readFromParcel reads.
        dest.writeString(code);
        dest.writeString(account);
        dest.writeString(channel);
        dest.writeString(details);
    }
}
