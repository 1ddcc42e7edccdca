/*
 * Wraps an NfcA tag connection to run single-byte memory commands: reading and writing 64-byte
 * pages, reading and writing lock data, and password authentication. Instances come only from
 * get(), which checks the tag first. Callers must call connect() before any command. Each command
 * builds a frame of a command byte plus its arguments, sends it through the shared mNfcA, and
 * turns an empty or NAK reply into an IOException; writes and authentication also reject any reply
 * that is not ACK. close() sends one more frame before releasing the connection.
 */
package com.zenvavia.gcubenfc;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;

import java.io.IOException;
import java.util.Arrays;

public class FM328DMTech implements TagTechnology {

    /**
     * First reply byte that the write and authentication methods accept as success; any status
     * other than this or NAK is reported as an unknown response.
     */
    private static final byte ACK = 0x0A;
    private static final byte NAK = (byte) 0xB2;

    /**
     * readPage requires a reply of exactly this many bytes and writePage requires data of exactly
     * this length, while the lock-data writes send half of it (32 bytes) after the command byte.
     */
    private static final int PAGE_SIZE = 64;
    static final int BLOCK_SIZE = 4;
    static final int PACK_SIZE = 2;

    private static final byte DM_CMD_READ_RF_DATA_RD_LOCK = (byte) 0x6A;
    private static final byte DM_CMD_WRITE_RF_DATA_RD_LOCK = (byte) 0x7F;
    private static final byte DM_CMD_READ_RF_DATA_WR_LOCK = (byte) 0x6C;
    private static final byte DM_CMD_WRITE_RF_DATA_WR_LOCK = (byte) 0x7E;
    private static final byte DM_CMD_READ_64B = (byte) 0x51;
    private static final byte DM_CMD_WRITE_64B = (byte) 0x54;
    private static final byte DM_CMD_RF_PWD_AUTH = (byte) 0x40;
    private static final int PWD_SIZE = 4;

    private static final byte[] ISO_4_CMD_RATS = {
            (byte) 0xE0,
            (byte) 0x80,
    };

    private NfcA mNfcA;

    static final byte FM_IC_MANUFACTURER_ID = (byte) 0x1D;

    /**
     * Private, so every instance has passed the checks in get().
     */
    private FM328DMTech(NfcA tech) {
        mNfcA = tech;
    }

    /**
     * Two lower-case hex digits per byte, e.g. {0x1D, (byte) 0xB2} gives "1db2"; an empty array
     * gives an empty string.
     */
    String toHexString(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Returns null rather than throwing when the tag lacks NfcA or its ID is shorter than two
     * bytes; the returned object is not yet connected.
     */
    public static FM328DMTech get(Tag tag) {
        // Check that it's an NfcA tag
        if (!Arrays.asList(tag.getTechList()).contains("android.nfc.tech.NfcA")) {
            return null;
        }
        // Reject tags with an ID shorter than two bytes
        if (tag.getId().length >= 2) {
        } else {
            return null;
        }
        return new FM328DMTech(NfcA.get(tag));
    }

    /**
     * Integer arithmetic: fwi = 4 gives 4096 * 16 = 65536, which divided by 13560 is 4, plus 1
     * gives 5 ms; fwi = 0 gives 0 + 1 = 1 ms. An fwi of 19 or more overflows int in the
     * multiplication.
     */
    int fwiToMilliseconds(int fwi) {
        return ((4096 * (1 << fwi)) / 13560) + 1;
    }

    /**
     * Called only from connect(). The reply to the RATS frame is discarded, and the 50 ms timeout
     * then applies to every later transceive until setTimeout changes it.
     */
    private void activateLayer4() throws IOException {
        mNfcA.transceive(ISO_4_CMD_RATS);
        mNfcA.setTimeout(50);
    }

    /*============================= NfcA ==================================*/

    @Override
    public Tag getTag() {
        return mNfcA.getTag();
    }

    @Override
    public void connect() throws IOException {
        // The NfcA connection must be open before the RATS frame can be sent, so these two steps
        // cannot be swapped.
        mNfcA.connect();
        activateLayer4();
    }

    @Override
    public void close() throws IOException {
        // Sent while the connection is still open, so it must come before mNfcA.close().
        byte[] deselectFrame = {(byte) 0xC2};
        try {
            mNfcA.transceive(deselectFrame);
        } catch (IOException e) {
            // Errors from the deselect frame are ignored.
        }
        mNfcA.close();
    }

    @Override
    public boolean isConnected() {
        return mNfcA.isConnected();
    }

    // Declared by the platform's TagTechnology (hidden from the SDK), which the build compiles
    // against.
    public void reconnect() throws IOException {
        mNfcA.reconnect();
    }

    public void setTimeout(int timeout) {
        mNfcA.setTimeout(timeout);
    }

    public int getTimeout() {
        return mNfcA.getTimeout();
    }

    /*============================= DM Commands ==================================*/

    public byte[] readRFDataRDLock() throws IOException {
        // Returns the whole reply with its first byte included; unlike the writes, any first byte
        // other than NAK is accepted.
        byte[] cmd = {DM_CMD_READ_RF_DATA_RD_LOCK};
        byte[] response = mNfcA.transceive(cmd);
        if (response == null || response.length == 0)
            throw new IOException("FM24NC128Tx READ_RF_DATA_RD_LOCK failed : NULL response");
        if (response[0] == NAK)
            throw new IOException("FM24NC128Tx READ_RF_DATA_RD_LOCK failed : NAK response");
        return response;
    }
    public byte[] readRFDataWRLock() throws IOException {
        byte[] cmd = {DM_CMD_READ_RF_DATA_WR_LOCK};
        byte[] response = mNfcA.transceive(cmd);
        if (response == null || response.length == 0)
            throw new IOException("FM24NC128Tx READ_RF_DATA_WR_LOCK failed : NULL response");
        if (response[0] == NAK)
            throw new IOException("FM24NC128Tx READ_RF_DATA_WR_LOCK failed : NAK response");
        return response;
    }
    /**
     * data may be up to 32 bytes (PAGE_SIZE / 2). Shorter data leaves the rest of the frame zero,
     * and longer data makes arraycopy throw.
     */
    public void writeRFDataRDLock(byte[] data) throws IOException {
        byte[] cmd = new byte[1 + PAGE_SIZE / 2];
        cmd[0] = DM_CMD_WRITE_RF_DATA_RD_LOCK;
        System.arraycopy(data, 0, cmd, 1, data.length);
        byte[] response = mNfcA.transceive(cmd);
        if (response == null || response.length == 0)
            throw new IOException("FM24NC128Tx WRITE_RF_DATA_RD_LOCK failed : NULL response");
        final byte status = response[0];
        if (status == NAK)
            throw new IOException("FM24NC128Tx WRITE_RF_DATA_RD_LOCK failed : NAK response");
        else if (status != ACK)
            throw new IOException("FM24NC128Tx WRITE_RF_DATA_RD_LOCK failed : Unknown response");
    }

    public void writeRFDataWRLock(byte[] data) throws IOException {
        byte[] cmd = new byte[1 + PAGE_SIZE / 2];
        cmd[0] = DM_CMD_WRITE_RF_DATA_WR_LOCK;
        System.arraycopy(data, 0, cmd, 1, data.length);
        byte[] response = mNfcA.transceive(cmd);
        if (response == null || response.length == 0)
            throw new IOException("FM24NC128Tx WRITE_RF_DATA_WR_LOCK failed : NULL response");
        final byte status = response[0];
        if (status == NAK)
            throw new IOException("FM24NC128Tx WRITE_RF_DATA_WR_LOCK failed : NAK response");
        else if (status != ACK)
            throw new IOException("FM24NC128Tx WRITE_RF_DATA_WR_LOCK failed : Unknown response");
    }


    /**
     * Sends a 5-byte frame: the auth command followed by exactly PWD_SIZE password bytes. A null
     * or wrong-length password fails before anything is sent.
     */
    public void rfPWDAuth(byte[] rfPwd) throws IOException {
        if (rfPwd == null || rfPwd.length != PWD_SIZE)
            throw new IOException("invalid pwd.length");
        byte[] cmd = new byte[1 + PWD_SIZE];
        cmd[0] = DM_CMD_RF_PWD_AUTH;
        System.arraycopy(rfPwd, 0, cmd, 1, rfPwd.length);
        byte[] response = mNfcA.transceive(cmd);
        if (response == null || response.length == 0)
            throw new IOException("FM24NC128Tx RF_PWD_Auth failed : NULL response");
        final byte status = response[0];
        if (status == NAK)
            throw new IOException("FM24NC128Tx RF_PWD_Auth failed : NAK response");
        else if (status != ACK)
            throw new IOException("FM24NC128Tx RF_PWD_Auth failed : Unknown response");
    }

    /**
     * pageIndex is cast to a byte, so only its low 8 bits are sent; 256 addresses the same page as
     * 0.
     */
    public byte[] readPage(int pageIndex) throws IOException {
        byte[] cmd = {DM_CMD_READ_64B, (byte) pageIndex};
        byte[] response = mNfcA.transceive(cmd);
        if (response == null || response.length == 0)
            throw new IOException("FM24NC128Tx EEPROM read failed : NULL response");
        // NAK is reported only when the reply is not a full page, so a 64-byte page whose first
        // byte equals NAK is returned as data.
        if (response[0] == NAK && response.length != PAGE_SIZE)
            throw new IOException("FM24NC128Tx EEPROM read failed : NAK response");
        if (response.length != PAGE_SIZE)
            throw new IOException("FM24NC128Tx EEPROM read failed : Incorrect length response");
        return response;
    }

    // A lost tag after a write is treated as an ACK.
    private byte[] mytransceive(byte[] cmd) throws IOException {
        // Used only by writePage. The made-up {ACK, 0x00} reply lets a write whose tag vanished
        // before answering count as successful.
        try {
            return mNfcA.transceive(cmd);
        } catch (Exception e) {
            if(!e.getMessage().equals("Tag was lost."))
                throw (IOException)e;
            return new byte[]{ACK, 0x00};
        }
    }

    public void writePage(int pageIndex, byte[] data) throws IOException {
        if (data == null || data.length != PAGE_SIZE)
            throw new IOException("invalid data.length");
        // Frame layout is the command byte, the page index, then the 64 data bytes, 66 bytes in
        // total.
        byte[] cmd = new byte[2 + PAGE_SIZE];
        cmd[0] = DM_CMD_WRITE_64B;
        cmd[1] = (byte) pageIndex;
        System.arraycopy(data, 0, cmd, 2, PAGE_SIZE);
        byte[] response = mytransceive(cmd);
        if (response == null || response.length == 0)
            throw new IOException("FM24NC128Tx EEPROM write failed : NULL response");
        // Only an explicit ACK counts as success; NAK and every other status byte throw.
        final byte status = response[0];
        if (status == NAK)
            throw new IOException("FM24NC128Tx EEPROM write failed : NAK response");
        else if (status != ACK)
            throw new IOException("FM24NC128Tx EEPROM write failed : Unknown response");
    }
}
