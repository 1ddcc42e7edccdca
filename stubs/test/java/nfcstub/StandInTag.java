/*
 * Test stand-in for the NFC tags the app talks to (devices no registry serves), built with the
 * tests only. It is a real android.nfc.Tag whose tag service is this class, so the framework's
 * NfcA, Ndef and NdefFormatable run against it:
 * - printer(): the printer's tag. Over NfcA it answers RATS (E0 80), READ_64B (0x51, page) with
 *   that page's 64 bytes, WRITE_64B (0x54, page, 64 bytes) by storing them and answering ACK 0x0A,
 *   and deselect (C2), from its own memory of 64-byte pages.
 * - ndef(maxSize): a writable NDEF tag that keeps the message written to it.
 * - formatable(): a tag that offers only NdefFormatable and keeps the message formatted onto it.
 * takeAway() makes every later exchange fail as a lost tag does.
 */
package nfcstub;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class StandInTag extends INfcTag.Stub {
    private static final int PAGE_SIZE = 64;
    private static final int SUCCESS = 0;
    private static final int ERROR_IO = -1;

    private final Map<Integer, byte[]> pages = new HashMap<>();
    private final int maxSize;
    private boolean ndef;
    private boolean lost;
    private NdefMessage message;
    private Tag tag;

    private StandInTag(int maxSize, boolean ndef) {
        this.maxSize = maxSize;
        this.ndef = ndef;
    }

    public static StandInTag printer() {
        StandInTag standIn = new StandInTag(0, false);
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x20);
        nfcA.putByteArray("atqa", new byte[] {0x44, 0x00});
        standIn.tag = new Tag(new byte[] {0x1D, 0x01, 0x02, 0x03}, new int[] {TagTechnology.NFC_A},
                new Bundle[] {nfcA}, 1, 0, standIn);
        return standIn;
    }

    public static StandInTag ndef(int maxSize) {
        StandInTag standIn = new StandInTag(maxSize, true);
        Bundle ndefExtras = new Bundle();
        ndefExtras.putInt("ndefmaxlength", maxSize);
        ndefExtras.putInt("ndefcardstate", 2); // read-write
        ndefExtras.putInt("ndeftype", 2);
        standIn.tag = new Tag(new byte[] {0x04, 0x11, 0x22, 0x33}, new int[] {TagTechnology.NDEF},
                new Bundle[] {ndefExtras}, 1, 0, standIn);
        return standIn;
    }

    public static StandInTag formatable() {
        StandInTag standIn = new StandInTag(Integer.MAX_VALUE, false);
        standIn.tag = new Tag(new byte[] {0x04, 0x44, 0x55, 0x66},
                new int[] {TagTechnology.NDEF_FORMATABLE}, new Bundle[] {new Bundle()}, 1, 0, standIn);
        return standIn;
    }

    public Tag tag() {
        return tag;
    }

    public byte[] page(int index) {
        byte[] page = pages.get(index);
        return page == null ? new byte[PAGE_SIZE] : page.clone();
    }

    /** The printer's side: what the printer would have written, from page index on. */
    public void setPages(int index, byte[] data) {
        for (int offset = 0; offset < data.length; offset += PAGE_SIZE) {
            pages.put(index + offset / PAGE_SIZE,
                    Arrays.copyOf(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + PAGE_SIZE)), PAGE_SIZE));
        }
    }

    public NdefMessage message() {
        return message;
    }

    public void takeAway() {
        lost = true;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        if (lost) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
        byte[] answer;
        if (data.length == 2 && data[0] == (byte) 0xE0) {
            answer = new byte[] {0x05, 0x78, (byte) 0x80, 0x70, 0x02}; // ATS
        } else if (data.length == 2 && data[0] == 0x51) {
            answer = page(data[1] & 0xFF);
        } else if (data.length == 2 + PAGE_SIZE && data[0] == 0x54) {
            pages.put(data[1] & 0xFF, Arrays.copyOfRange(data, 2, 2 + PAGE_SIZE));
            answer = new byte[] {0x0A};
        } else if (data.length == 1 && data[0] == (byte) 0xC2) {
            answer = new byte[] {(byte) 0xC2};
        } else {
            answer = new byte[] {(byte) 0xB2}; // NAK
        }
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
    }

    @Override
    public int connect(int handle, int technology) {
        return lost ? ERROR_IO : SUCCESS;
    }

    @Override
    public int reconnect(int handle) {
        return connect(handle, 0);
    }

    @Override
    public int[] getTechList(int handle) {
        return tag.getTechCodeList();
    }

    @Override
    public boolean isNdef(int handle) {
        return ndef;
    }

    @Override
    public boolean isPresent(int handle) {
        return !lost;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return message;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage msg) {
        if (lost || !ndef || msg.getByteArrayLength() > maxSize) {
            return ERROR_IO;
        }
        message = msg;
        return SUCCESS;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return ERROR_IO;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return true;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        if (lost) {
            return ERROR_IO;
        }
        ndef = true;
        message = null;
        return SUCCESS;
    }

    @Override
    public Tag rediscover(int handle) {
        return tag;
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return SUCCESS;
    }

    @Override
    public int getTimeout(int technology) {
        return 50;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }
}
