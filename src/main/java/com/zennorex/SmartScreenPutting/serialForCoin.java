/*
 * Drives a device on a serial port through a native open/close pair and exchanges six-byte command
 * frames with it. serialOpen wraps the returned descriptor in input and output streams and starts
 * ReadThread. That thread sends one mode frame, then loops: it sends a query, waits 300 ms, reads
 * the reply into the shared static buffer and checks its checksum and ETX. When a reply reports a
 * 1000, 5000 or 10000 amount, the thread sends a stack command and passes the amount to
 * MainActivity. serialClose interrupts the thread and releases the native port.
 */
package com.zennorex.SmartScreenPutting;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class serialForCoin
{
    private static final String TAG = "serialForCoin";
    /**
     * Caps every read: each read asks for at most 256 bytes into the shared buffer.
     */
    static final int BUFFER_SERIAL_NUM_MAX = 256;

    static final byte STX = 0x02;
    static final byte ETX = 0x03;

    /**
     * Static, so all instances share it; RecvData, SendAllMode and the read thread all overwrite
     * it, so a reply is only valid until the next read.
     */
    static byte[] mReadBufferMax = new byte[BUFFER_SERIAL_NUM_MAX];
    /**
     * Every Send method rewrites all six bytes of this one frame before sending it.
     */
    static byte[] mSendData = new byte[6];

    private FileDescriptor mFd = null;
    public FileInputStream mFileInputStream = null;
    public FileOutputStream mFileOutputStream	= null;
    ReadThread mReadThread = null;

    static{
        // Loads the native library that backs open and close before any instance exists.
        System.loadLibrary("CoinSensor");
    }

    public native FileDescriptor open(String path, int baudrate, int flags);
    public native void close();

    serialForCoin(){

    }

    /**
     * Returns 1 on success and 0 when the native open gives null. The streams exist only after a
     * successful open, and the read and write methods rely on them.
     */
    public int serialOpen(String strPortName, int nBps, int Option){
        mFd = open(strPortName, nBps, Option);
        if(mFd == null) return 0;

        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);

        mReadThread = new ReadThread();

        mReadThread.start();

        return 1;
    }

    /**
     * Returns 1 even when nothing was open. The thread stops at its next isInterrupted check.
     */
    public int serialClose(){
        if(mReadThread != null) {
            mReadThread.interrupt();
        }

        if(mFd != null ) {
            close();
        }
        mFd = null;

        return 1;
    }

    /**
     * Reads only when available() reports pending bytes, so the call does not wait. It returns the
     * byte count, or 0 when nothing is pending or an IOException occurs.
     */
    public int RecvData(){
        int ReadByte = 0;

        try {
            if(mFileInputStream.available() > 0) {
                ReadByte =  mFileInputStream.read(mReadBufferMax, 0, BUFFER_SERIAL_NUM_MAX);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ReadByte;
    }

    /**
     * Returns 1 when the write succeeds and 0 on IOException, not the number of bytes written.
     */
    public int SendData(byte[] SendData, int TransferCount, int Offset)
    {
        int TransferByte = 1;
        try
        {
            mFileOutputStream.write(SendData, Offset, TransferCount);
        }
        catch (IOException e)
        {
            TransferByte = 0;
            e.printStackTrace();
        }

        return TransferByte;
    }


    // Frame: STX, length, command, data, XOR checksum of the preceding bytes, ETX
    public void SendStackInput(){
        // Worked value: 0x02 ^ 0x06 ^ 'R'(0x52) ^ 0x00 = 0x56.
        byte CheckSum = 0;
        byte Length;

        Length = 0x06;
        CheckSum = (byte) (STX ^ Length ^ 'R' ^ 0);

        mSendData[0] = STX;
        mSendData[1] = Length;
        mSendData[2] = 'R';
        mSendData[3] = 0;
        mSendData[4] = CheckSum;
        mSendData[5] = ETX;
        SendData(mSendData, mSendData.length, 0);
    }

    public void SendCheckInput1000Won(){
        byte CheckSum = 0;
        byte Length;

        Length = 0x06;
        // With 'V' (0x56) the same XOR gives 0x52.
        CheckSum = (byte) (STX ^ Length ^ 'V' ^ 0);

        mSendData[0] = STX;
        mSendData[1] = Length;
        mSendData[2] = 'V';
        mSendData[3] = 0;
        mSendData[4] = CheckSum;
        mSendData[5] = ETX;
        SendData(mSendData, mSendData.length, 0);
    }

    public void SendAllMode(){
        byte CheckSum = 0;
        byte Length;

        Length = 0x06;
        // Worked value: 0x02 ^ 0x06 ^ 'P'(0x50) ^ 0x17 = 0x43.
        CheckSum = (byte) (STX ^ Length ^ 'P' ^ 0x17);

        mSendData[0] = STX;
        mSendData[1] = Length;
        mSendData[2] = 'P';
        mSendData[3] = 0x17;
        mSendData[4] = CheckSum;
        mSendData[5] = ETX;
        SendData(mSendData, mSendData.length, 0);

        try {
            // The byte count of this read is not checked. If the read throws, byte 0 still holds
            // whatever an earlier read left there.
            mFileInputStream.read(mReadBufferMax, 0, BUFFER_SERIAL_NUM_MAX);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(mReadBufferMax[0] != 0x11){
            Log.e(TAG,"=== Send1000WonMode - error ===");
        }
    }


    /**
     * Runs the polling loop for the open port. It keeps the re-arm flag local, so each start
     * begins disarmed.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();

            int ReceivedByte = 0;

            // Stops at once when the port was never opened, so no frames are sent.
            if(mFileInputStream == null) return;

            boolean BillCountEnable = false;
            // Sends the mode frame once, before any polling.
            SendAllMode();

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Catching the exception clears the interrupt flag; setting it again makes the
                // while condition end the thread.
                interrupt();
            }

            while(!isInterrupted()) {
                // Each cycle queries, waits 300 ms, then polls without waiting. A reply that has
                // not arrived by then yields 0 and is skipped.
                SendCheckInput1000Won();

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    interrupt();
                }

                ReceivedByte = RecvData();

                if (ReceivedByte > 1) {
                    if(mReadBufferMax[0] == STX) {
                        byte CheckSum = 0;
                        Log.i(TAG, "=== find STX ===");

                        // The checksum is taken over bytes 0 to length-3 and compared with the
                        // fixed byte 19. For example, with length 21 it XORs bytes 0..18, compares
                        // the result with byte 19, and expects ETX at byte 20.
                        for (int k = 0; k < mReadBufferMax[1] - 2; k++) {
                            CheckSum = (byte) (mReadBufferMax[k] ^ CheckSum);
                        }

                        if (CheckSum == mReadBufferMax[19]) {
                            // Derived from the length byte, then bound-checked so the ETX lookup
                            // stays inside the 256-byte buffer.
                            int etxIndex = (byte) (mReadBufferMax[1] - 1);
                            if (etxIndex >= 0 && etxIndex < BUFFER_SERIAL_NUM_MAX && mReadBufferMax[etxIndex] == ETX) {
                                if (ReceivedByte >= 2) {
                                    boolean found1000 = false;
                                    boolean found5000 = false;
                                    boolean found10000 = false;

                                    // An amount counts only when its byte in 3..5 and its partner
                                    // in 7..9 are both nonzero. Several amounts can be set in one
                                    // reply, and each is reported.
                                    if ( (mReadBufferMax[3] != 0) && (mReadBufferMax[7] != 0) ){
                                        found1000 = true;
                                    }

                                    if ( (mReadBufferMax[4] != 0) && (mReadBufferMax[8] != 0) ){
                                        found5000 = true;
                                    }

                                    if ( (mReadBufferMax[5] != 0) && (mReadBufferMax[9] != 0) ){
                                        found10000 = true;
                                    }

                                    if ( (found1000 == true) || (found5000 == true) || (found10000 == true) ){
                                        // BillCountEnable starts false and is cleared here, so
                                        // each bill is stacked and reported once. A bill already
                                        // present at startup is not counted until a reply with
                                        // bytes 7..9 all zero re-arms the flag.
                                        if(BillCountEnable == true){
                                            BillCountEnable = false;
                                            // Stacks the bill, waits 300 ms, and reads once to
                                            // consume the reply; the content of that reply is not
                                            // examined.
                                            SendStackInput();

                                            try {
                                                Thread.sleep(300);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                                interrupt();
                                            }

                                            RecvData();
                                            if(found1000 == true){
                                                Log.e(TAG, "=== 1000 won ===");
                                                if(MainActivity.m_MainActivity != null) {
                                                    // Skipped when no MainActivity instance is set, so
                                                    // the amount is then only logged.
                                                    MainActivity.m_MainActivity.PlayerStopWithThread(1000);
                                                }
                                            }

                                            if(found5000 == true){
                                                Log.e(TAG, "=== 5000 won ===");
                                                if(MainActivity.m_MainActivity != null) {
                                                    MainActivity.m_MainActivity.PlayerStopWithThread(5000);
                                                }
                                            }

                                            if(found10000 == true){
                                                Log.e(TAG, "=== 10000 won ===");
                                                if(MainActivity.m_MainActivity != null) {
                                                    MainActivity.m_MainActivity.PlayerStopWithThread(10000);
                                                }
                                            }
                                        }
                                    }

                                    // Re-arms counting only when bytes 7, 8 and 9 are all zero.
                                    // This also happens on the same reply that just reported an
                                    // amount, if its 7..9 bytes are zero.
                                    if((mReadBufferMax[7] | mReadBufferMax[8] | mReadBufferMax[9]) == 0){
                                        BillCountEnable = true;
                                        Log.e(TAG, "=== BILL_COUNT_ENABLE ===");
                                    }

                                } else {
                                    Log.e(TAG, "=== error - ReceivedByte ===");
                                }
                            } else{
                                Log.e(TAG, "=== error - CheckSumAddress ===");
                            }
                        } else{
                            Log.e(TAG, "=== error - CheckSum ===");
                        }
                    } else{
                        Log.e(TAG, "=== not find STX ===");
                    }
                }
            }

        }
    }
}
