package com.lorsalix.myreader.Algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import com.lorsalix.myreader.a.Digest;

import org.junit.Test;

public class AlgoConvTest {
    @Test
    public void intsAreLittleEndianAndRoundTrip() throws Exception {
        byte[] bytes = new byte[4];
        AlgoConv.int2bytes(0x80FF0102, bytes, 0, 4);
        assertArrayEquals(new byte[]{0x02, 0x01, (byte) 0xFF, (byte) 0x80}, bytes);
        assertEquals(0x80FF0102, AlgoConv.bytes2int(bytes, 0, 4));
    }

    @Test(expected = AlgoConv.CEDataConvertException.class)
    public void tooShortASpanIsRefused() throws Exception {
        AlgoConv.bytes2int(new byte[4], 0, 3);
    }

    @Test
    public void aClonedDigestGoesOnApartFromItsOriginal() {
        Digest original = new Digest();
        original.update("ab".getBytes(), 0, 2);
        Digest copy = original.duplicate();
        copy.update("c".getBytes(), 0, 1);
        Digest abc = new Digest();
        abc.update("abc".getBytes(), 0, 3);
        Digest ab = new Digest();
        ab.update("ab".getBytes(), 0, 2);
        assertEquals(abc.toString(), copy.toString());
        assertEquals(ab.toString(), original.toString());
    }
}
