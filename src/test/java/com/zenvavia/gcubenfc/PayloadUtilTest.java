/*
 * Pins down PayloadUtil's frame rules with one case each: checksum verification of a long frame at
 * the start of an array and at an offset, padding of data to whole transfer blocks, and a service
 * flag that reads back as it was written.
 */
package com.zenvavia.gcubenfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/** The tag's frame rules: lengths, checksums, transfer blocks and service-flag slots. */
public class PayloadUtilTest {
    @Test
    public void framesWithALengthLowByteFrom128VerifyAtAnyOffset() {
        // A 200-byte body puts 200 in the length's low byte, which is above 127 and so negative as
        // a Java byte.
        byte[] data = new byte[200];
        Arrays.fill(data, (byte) 'A');
        byte[] frame = PayloadUtil.MakePayload((byte) 0xA1, (byte) 1, data.length, data);
        assertEquals(0, PayloadUtil.VerifyChecksum(frame));

        byte[] shifted = new byte[frame.length + 3];
        System.arraycopy(frame, 0, shifted, 3, frame.length);
        assertEquals(0, PayloadUtil.VerifyChecksum(shifted, 3));
    }

    @Test
    public void dataIsPaddedToWholeBlocksOfTheTransferLength() {
        byte[] data = new byte[100];
        Arrays.fill(data, (byte) 7);
        // 100 bytes round up to one whole 128-byte block, and the data stays in front.
        byte[] blocks = PayloadUtil.transformData(data, 128);
        assertEquals(128, blocks.length);
        assertArrayEquals(data, Arrays.copyOf(blocks, 100));
    }

    @Test
    public void aWiFiRequestIsReportedAsTheWiFiType() {
        byte[] header = PayloadUtil.UpdateServiceFlag((byte) 0x41, (byte) 5, new byte[64]);
        assertEquals(0x41, PayloadUtil.ParseServiceFlag(header));
    }
}
