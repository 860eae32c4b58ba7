/*
 * Adapts an Android BluetoothSocket to L2capConnection. send and receive frame each packet with
 * one length byte over the socket's streams. The stream getters create their wrappers on first use
 * and return the same one later. Every wrapper ignores close, so an application closing a stream
 * keeps the socket open; only close() on the connection closes it.
 */
package com.bluetooth.api;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * 蓝牙L2CAP连接
 * Frames each packet as one length byte followed by the payload.
 */
public class L2capConnectionImpl implements L2capConnection {
    public BluetoothSocket socket;

    /**
     * Used only in log messages here.
     */
    protected boolean isServer;

    /**
     * The raw and data wrappers read and write the same socket streams, so mixing them on one
     * connection interleaves their bytes.
     */
    protected L2capInputStream inputStream;
    protected L2capOutputStream outputStream;
    protected L2capDataInputStream dataInputStream;
    protected L2capDataOutputStream dataOutputStream;

    protected boolean closed = false;
    /**
     * Replaced on every receive with a buffer of the announced packet length.
     */
    byte[] receiveBuffer;
    Vector<byte[]> pendingPackets = new Vector<byte[]>();

    boolean opened = false;
    boolean connected;

    public L2capConnectionImpl(BluetoothSocket socket, boolean isServer) {
        this.socket = socket;
        this.isServer = isServer;
        Log.d("MyL2CAPConnection","socket Create Completed  is server = " + isServer);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        Log.d("MyL2CAPConnection","openInputStream   " + isServer);
        // openInputStream and receive share this one wrapper.
        if (inputStream == null)
            inputStream = new L2capInputStream(socket.getInputStream());

        return inputStream;
    }

    @Override
    public DataOutputStream openDataOutputStream() throws IOException {
        if (dataOutputStream == null)
            dataOutputStream = new L2capDataOutputStream(
                    socket.getOutputStream());
        Log.d("MyL2CAPConnection","openDataOutputStream   " + isServer);
        return dataOutputStream;
    }



    @Override
    public OutputStream openOutputStream() throws IOException {
        Log.d("MyL2CAPConnection","openOutputStream   " + isServer);
        if (outputStream == null)
            outputStream = new L2capOutputStream(socket.getOutputStream());

        return outputStream;
    }

    @Override
    public int getTransmitMtu() {
        Log.d("MyL2CAPConnection","getTransmitMTU");
        // Reports MINIMUM_MTU, 48 bytes, in both directions.
        return MINIMUM_MTU;
    }

    @Override
    public int getReceiveMtu() {
        Log.d("MyL2CAPConnection","getReceiveMTU");

        return MINIMUM_MTU;
    }

    @Override
    public DataInputStream openDataInputStream() throws IOException {
        Log.d("MyL2CAPConnection","openDataInputStream   " + isServer);
        if (dataInputStream == null)
            dataInputStream = new L2capDataInputStream(socket.getInputStream());
        return dataInputStream;
    }

    @Override
    public void close() {
        // Ends the stream for the peer, then closes the socket.
        Log.d("MyL2CAP","close");
        try {
            socket.getOutputStream().close();
            socket.close();
        } catch (IOException e) {
            Log.d("MyL2CAP", "close error", e);
        }
        // Set even when closing threw.
        closed = true;
    }

    // application (client and server) call this method
    @Override
    public void send(byte[] data) throws IOException {

        // Shared with openOutputStream, so both paths write through the same wrapper.
        if(outputStream==null){
            outputStream  =  new L2capOutputStream(socket.getOutputStream());
        }
        // The length byte carries 1 to 256 (256 is framed as 0, which receive reads back as 256),
        // so at most the first 256 bytes are sent.
        int length = Math.min(data.length, 256);
        outputStream.write(length);
        // L2capOutputStream overrides only write(int), so this inherited call writes the payload
        // byte by byte, and the inherited flush does nothing.
        outputStream.write(data, 0, length);
        outputStream.flush();
    }

    // application (client and server) call this method
    @Override
    public int receive(byte[] buf) throws IOException{
        int lengthByte;
        if(inputStream==null){
            inputStream  =  new L2capInputStream(socket.getInputStream());
        }
        lengthByte = inputStream.read();
        // -1 means the peer's stream ended before a length byte.
        if(lengthByte==-1){
            throw new EOFException();
        }else if(lengthByte==0){
            receiveBuffer = new byte[256];
        }else{
            receiveBuffer = new byte[lengthByte];


        }
        // The inherited read(byte[]) calls read() repeatedly until the buffer is full or the
        // stream ends, so this waits for the whole payload.
        inputStream.read(receiveBuffer);
        // At most buf.length bytes are copied and the excess is dropped. The return value is the
        // number of bytes copied.
        if(receiveBuffer.length>buf.length){
            System.arraycopy(receiveBuffer, 0, buf,
                    0, buf.length);
        }else{
            System.arraycopy(receiveBuffer, 0, buf,
                    0, receiveBuffer.length);
        }
        // Example: a length byte of 10 with a 4-byte buf copies 4 and returns 4.
        return Math.min(receiveBuffer.length, buf.length);
    }

    @Override
    public boolean ready() {
        try {
            // Any buffered byte counts, so a lone length byte already makes this true while
            // receive would still wait for the payload.
            return socket.getInputStream().available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Passes single-byte reads through; close is ignored so the socket stays open.
     */
    public static class L2capInputStream extends InputStream {
        InputStream source;

        public L2capInputStream(InputStream source) {
            this.source = source;
        }

        public int read() throws IOException {
            return source.read();
        }

        @Override
        public void close() {
        }
    }

    /**
     * Passes single-byte writes through and ignores close.
     */
    public static class L2capOutputStream extends OutputStream {
        OutputStream target;

        public L2capOutputStream(OutputStream target) {
            this.target = target;
        }

        public void write(int c) throws IOException {
            target.write(c);
        }

        @Override
        public void close() {
        }
    }



    /**
     * DataInputStream over the socket input whose close does nothing.
     */
    public static class L2capDataInputStream extends DataInputStream {

        public L2capDataInputStream(InputStream is) {
            super(is);
        }

        @Override
        public void close() {
        }

    }

    /**
     * DataOutputStream over the socket output whose close does nothing.
     */
    public static class L2capDataOutputStream extends DataOutputStream {

        public L2capDataOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void close() {
        }

    }
}
