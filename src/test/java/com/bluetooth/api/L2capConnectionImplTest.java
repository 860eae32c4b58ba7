/*
 * Exercises L2capConnectionImpl over a shadow BluetoothSocket: what the connection writes is read
 * back from the output sink, and bytes written to the input feeder arrive as if the peer sent
 * them. Packets travel as a length byte followed by the payload, while the data streams carry raw
 * bytes.
 */
package com.bluetooth.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class L2capConnectionImplTest {
    BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
    InputStream sent = shadowOf(socket).getOutputStreamSink();
    OutputStream incoming = shadowOf(socket).getInputStreamFeeder();
    L2capConnectionImpl conn = new L2capConnectionImpl(socket, false);

    /**
     * Reads exactly n written bytes in one read call and fails if fewer are there.
     */
    byte[] sent(int n) throws IOException {
        byte[] wire = new byte[n];
        assertEquals(n, sent.read(wire));
        return wire;
    }

    @Test
    public void sendWritesLengthThenPayload() throws IOException {
        conn.send(new byte[] {7, 8});
        assertArrayEquals(new byte[] {2, 7, 8}, sent(3));
        conn.send(new byte[300]); // one length byte carries at most 256, framed as 0
        assertEquals(0, sent(257)[0]);
        // Nothing follows the 257 bytes, so the 44 bytes past 256 are not sent.
        assertEquals(0, sent.available());
    }

    @Test
    public void receiveReadsOnePacket() throws IOException {
        assertFalse(conn.ready());
        incoming.write(new byte[] {2, 7, 8});
        assertTrue(conn.ready());
        byte[] buf = new byte[L2capConnection.MINIMUM_MTU];
        // receive returns the payload length, 2, and copies only the payload, so the length byte
        // is not in buf.
        assertEquals(2, conn.receive(buf));
        assertEquals(8, buf[1]);
    }

    @Test
    public void streamsUseTheSocket() throws IOException {
        conn.openDataOutputStream().writeShort(0x0708);
        incoming.write(9);
        assertEquals(9, conn.openDataInputStream().read());
        conn.close();
        // The streams add no length byte: writeShort(0x0708) puts 7 and 8 on the wire, and the
        // read returns 9 as it was fed.
        assertArrayEquals(new byte[] {7, 8}, sent(2));
    }

    @Test
    public void closeEndsTheStream() throws IOException {
        conn.send(new byte[] {7});
        conn.close();
        assertThrows(IOException.class, () -> conn.send(new byte[] {8}));
        assertArrayEquals(new byte[] {1, 7}, sent(2));
        // Closing ends the socket's output, so after the one frame the sink reads end of stream.
        assertEquals(-1, sent.read());
    }

    @Test
    public void receiveAfterPeerClosedThrows() throws IOException {
        incoming.close();
        assertThrows(IOException.class, () -> conn.receive(new byte[1]));
    }

    @Test
    public void excessOfPacketIsDroppedAndNextPacketKept() throws IOException {
        incoming.write(new byte[] {3, 1, 2, 3, 1, 9});
        byte[] buf = new byte[2];
        // The frame 3,1,2,3 does not fit a two-byte buffer, so 1 and 2 are kept and 3 is dropped,
        // and the next receive starts cleanly at the frame 1,9.
        conn.receive(buf);
        assertArrayEquals(new byte[] {1, 2}, buf);
        assertEquals(1, conn.receive(buf));
        assertEquals(9, buf[0]);
    }
}
