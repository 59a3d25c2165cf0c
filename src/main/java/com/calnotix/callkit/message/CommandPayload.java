/*
 * Carries a call event as IM message content. The same two fields travel as UTF-8 JSON through
 * encode and the byte[] constructor, and as an int followed by a long through writeToParcel and
 * CREATOR. Each pair must read the fields in the order, and under the names, that the other
 * writes.
 */
package com.calnotix.callkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.calnotix.callkit.util.JsonUtil;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

/**
 * A call event told to the peer over IM: a code (1000 cancelled, 1001 refused, 1002 call length,
 * 1003 ring timeout) and its value, such as the length in seconds.
 */
@MessageTag(value = "CallKit: CommandPayload", flag = 0)
public class CommandPayload extends MessageContent {

    public static final Parcelable.Creator<CommandPayload> CREATOR = new Parcelable.Creator<CommandPayload>() {
        @Override
        public CommandPayload createFromParcel(Parcel source) {
            return new CommandPayload(source.readInt(), source.readLong());
        }

        @Override
        public CommandPayload[] newArray(int size) {
            return new CommandPayload[size];
        }
    };
    public int code;
    public long value;

    public CommandPayload(int code, long value) {
        this.code = code;
        this.value = value;
    }

    /**
     * On unreadable bytes or JSON the exception is only logged and both fields stay 0; a missing
     * key also gives 0 through optInt and optLong.
     */
    public CommandPayload(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            code = json.optInt("code");
            value = json.optLong("value");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] encode() {
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("value", value);
            // For code 1002 and value 65 this gives the bytes of {"code":1002,"value":65}; on any
            // exception null is returned instead.
            return json.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return JsonUtil.toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeLong(value);
    }
}
