/*
 * Serial link over a port opened natively by the PuttingSensor library. serialOpen wraps the
 * returned descriptor in streams and starts ReadThread, which assembles eight-byte frames
 * beginning with STX and queues them in mSerialInfoList. Consumers poll GetIndex for the queue
 * size, read the oldest frame byte by byte with GetByte, then call RemoveFirst to drop it.
 * Outgoing frames are built in mSendData by SendInit, a type and parameter byte, then SetCRC, and
 * are written with SendData. Buffers, queue and framing flag are static, so all instances share
 * them.
 */
package com.zennorex.SmartScreenPutting;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class serial 
{
	private static final String TAG = "serial";
	static {
		// The static initializer loads the native library before open or close can be called.
		System.loadLibrary("PuttingSensor");
	}

    private FileDescriptor mFd = null;
    public FileInputStream mFileInputStream = null;
    public FileOutputStream mFileOutputStream = null;
    ReadThread mReadThread = null;
    
	static final byte STX = 2;
	static final byte ETX = 3;
	static final int BUFFER_SERIAL_NUM = 8; 
	static final int BUFFER_SERIAL_NUM_MAX = 1024; 
	static byte[] mReadBufferTemp = new byte[BUFFER_SERIAL_NUM];	
	static byte[] mReadBufferMaxTemp = new byte[BUFFER_SERIAL_NUM_MAX];
	/**
	 * Holds the bytes gathered since the last STX; mReadBufferMaxIndex is how many it holds.
	 */
	static byte[] mReadBufferMax = new byte[BUFFER_SERIAL_NUM_MAX];
	static int mReadBufferMaxIndex = 0;
	static byte mBufferOkByte = 0;
	class serialInfo
	{
		byte mData0;
		byte mData1;
		byte mData2;
		byte mData3;
		byte mData4;
		byte mData5;
		byte mData6;
		byte mData7;
	}
	/**
	 * Synchronized because ReadThread adds frames while callers on other threads read and remove
	 * them.
	 */
	static List<serialInfo> mSerialInfoList = Collections.synchronizedList(new ArrayList<serialInfo>());

	serial() 
    {
    }
    
	/**
	 * Becomes true once an STX has been seen; bytes before it are discarded.
	 */
	static boolean mFirstSTX = false;
 	static byte[] mSendData = new byte[8];
 	//2(STX) / 0(Type) / 0(Instruction) / 0(Length) / 0(Data) / 0(Parameter) /0(CRC) / 3(ETX) 
 	public void SendInit()
 	{
 		mSendData[0] = STX;
 		mSendData[1] = 0;
 		mSendData[2] = 0;
 		mSendData[3] = 0;
 		mSendData[4] = 0;
 		mSendData[5] = 0;
 		mSendData[6] = 0;
 		mSendData[7] = ETX;
 	}

 	public void SetCRC()
 	{
 		byte crc = 0;
 		// XORs bytes 1 to 5 into byte 6, leaving STX and ETX out; for type 0x11 and parameter 2
 		// the CRC is 0x11 ^ 0x02 = 0x13.
 		for(int k = 1; k <= 5; k++)
 		{
 			crc ^= mSendData[k];
 		}
 		mSendData[6] = crc;
 	}

    public native FileDescriptor open(String path, int baudrate, int flags);
    public native void close();
    
    public int serialOpen( String portName, int baudrate, int flags )
    {
    	int nResult = 0;

    	// The native open returns null on failure, which is reported as 0; on success both streams
    	// share the descriptor.
    	mFd = open(portName, baudrate, flags);
        if (mFd == null)
        {
            nResult = 0;
        }
        else
        {
            mFileInputStream = new FileInputStream(mFd);
            mFileOutputStream = new FileOutputStream(mFd);
            
    		mReadThread = new ReadThread();
    		mReadThread.start();
        	
        	nResult = 1;
        }

    	return nResult;
    }

    public int serialClose()
    {
    	// interrupt only sets the flag that the read loop checks between reads.
    	if(mReadThread != null)
    		mReadThread.interrupt();

    	if(mFd != null)
        	close();
    	
		mFd = null;
        
        return 1;
    }

    public int GetIndex()
    {
    	return mSerialInfoList.size();
    }
    
    public byte GetByte(int index)
    {
    	byte byteOk = 0;
    	
    	// With an empty queue the result is 0; otherwise it reads from the oldest frame, which
    	// stays queued until RemoveFirst.
    	if(mSerialInfoList.size() > 0)
    	{
    		serialInfo info = mSerialInfoList.get(0);
    		switch(index)
    		{
	    		case 0:
	    			mBufferOkByte = info.mData0;
	    			break;
	    		case 1:
	    			mBufferOkByte = info.mData1;
	    			break;
	    		case 2:
	    			mBufferOkByte = info.mData2;
	    			break;
	    		case 3:
	    			mBufferOkByte = info.mData3;
	    			break;
	    		case 4:
	    			mBufferOkByte = info.mData4;
	    			break;
	    		case 5:
	    			mBufferOkByte = info.mData5;
	    			break;
	    		case 6:
	    			mBufferOkByte = info.mData6;
	    			break;
	    		case 7:
	    			mBufferOkByte = info.mData7;
	    			break;
    		}
    		// An index outside 0..7 returns the last byte read
    		byteOk = mBufferOkByte;
    	}
    	
    	return byteOk;
    }

    public int RemoveFirst()
    {
    	if(mSerialInfoList.size() > 0)
    	{
    		mSerialInfoList.remove(0);
    	}

    	return 1;
    }

	private class ReadThread extends Thread 
	{
		@Override
		public void run() 
		{
			super.run();
			while(!isInterrupted())
			{
				try
				{
					if(mFileInputStream != null)
					{
						int size = mFileInputStream.read(mReadBufferTemp, 0, BUFFER_SERIAL_NUM);
						
						if(size > 0)
						{
							// Skip bytes until the first STX, then collect
							for(int k = 0; k < size; k++)
							{
								// Example: a read of 0x07, STX and three more bytes skips 0x07 and
								// stores four bytes; a later read of four bytes brings the index
								// to 8.
								if(mFirstSTX == false)
								{
									if(mReadBufferTemp[k] == STX)
									{
										mFirstSTX = true;
									}
									else
									{
										continue;
									}
								}
								
								mReadBufferMax[mReadBufferMaxIndex] = mReadBufferTemp[k];
								mReadBufferMaxIndex++;
							}
				
							if(mFirstSTX == true)
							{
								// Once eight bytes are held and byte 0 is STX, the first eight
								// bytes become one frame and the index drops by 8.
								if(mReadBufferMaxIndex >= 8)
								{
									if(mReadBufferMax[0] == STX)
									{
										int nCount = 0;
										int nCountTemp = 0;
										if((nCount >= 0) && ((nCount+7) < BUFFER_SERIAL_NUM_MAX))
										{
											Log.i(TAG, "=== find : protocol ===");
											
											nCount += 8;	
											mReadBufferMaxIndex -= 8;
											
											serialInfo info = new serialInfo();
											info.mData0 = mReadBufferMax[nCount-8];
											info.mData1 = mReadBufferMax[nCount-7];
											info.mData2 = mReadBufferMax[nCount-6];
											info.mData3 = mReadBufferMax[nCount-5];
											info.mData4 = mReadBufferMax[nCount-4];
											info.mData5 = mReadBufferMax[nCount-3];
											info.mData6 = mReadBufferMax[nCount-2];
											info.mData7 = mReadBufferMax[nCount-1];
											mSerialInfoList.add(info);
											
											// Shift the remaining bytes to the front of the buffer
											for(int m = nCount; m < BUFFER_SERIAL_NUM_MAX; m++)
											{
												mReadBufferMaxTemp[nCountTemp] = mReadBufferMax[m];
												nCountTemp++;
											}
											
											for(int m = 0; m < BUFFER_SERIAL_NUM_MAX; m++)
											{
												mReadBufferMax[m] = mReadBufferMaxTemp[m];
											}
										}
									}
									else
									{
										// A buffer that doesn't start with STX is dropped whole,
										// and framing restarts at the next STX.
										Log.e(TAG, "=== error : protocol ===");

										mFirstSTX = false;
										mReadBufferMaxIndex = 0;
									}
								}
							}
						}
					}
					else
					{
						// The thread ends when there is no input stream or when a read throws.
						return;
					}
				} catch (IOException e) 
				{
					e.printStackTrace();
					return;
				}
			}
		}
	}

    public int SendData(byte[] buf, int size, int posStart)
    {
    	try 
		{
    		// Writes size bytes starting at posStart; returns 0 if the write throws and 1
    		// otherwise.
    		mFileOutputStream.write(buf, posStart, size);
		} catch (IOException e) 
		{
			e.printStackTrace();
			return 0;
		}

    	return 1;
    }

    public void SendChangeNormalMode()
	{
		SendInit();
		mSendData[1] = 0x11;
		mSendData[5] = 0;
		SetCRC();
		SendData(mSendData, mSendData.length, 0);
	    Log.e("=== serial ===", "=== SendChangeNormalMode ===");
	}

    public void SendChangeSleepMode()
	{
		SendInit();
		mSendData[1] = 0x11;
		// Same type byte as SendChangeNormalMode; only the parameter differs, 2 here, so the CRC
		// becomes 0x13.
		mSendData[5] = 2;
		SetCRC();
		SendData(mSendData, mSendData.length, 0);
	    Log.e("=== serial ===", "=== SendChangeSleepMode ===");
	}

    public void SendCheckSleepMode()
	{
		SendInit();
		// The parameter stays 0 from SendInit, so the CRC equals the type byte, 0x13.
		mSendData[1] = 0x13;
		SetCRC();
		SendData(mSendData, mSendData.length, 0);
	    Log.e("=== serial ===", "=== SendCheckSleepMode ===");
	}
}
