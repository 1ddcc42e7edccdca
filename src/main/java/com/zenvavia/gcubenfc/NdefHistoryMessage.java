package com.zenvavia.gcubenfc;

import android.nfc.NdefMessage;

/**
 * A written NDEF message kept in the history, with its row id and the type and info shown in the
 * list.
 */
public class NdefHistoryMessage {
    private int mId;
    private NdefMessage mMessage;
    private String mType;
    private String mInfo;

    public NdefHistoryMessage(int id, NdefMessage msg, String type, String info) {
        mId = id;
        mMessage = msg;
        mType = type;
        mInfo = info;
    }

    public NdefHistoryMessage(int id, NdefMessage msg) {
        this(id, msg, "", "");
    }

    public NdefMessage getNdefMessage() {
        return mMessage;
    }

    public int getmsgId() {
        return mId;
    }

    public String GetNdefTypeMsg() {
        return mType;
    }

    public String GetNdefInfoMsg() {
        return mInfo;
    }
}
