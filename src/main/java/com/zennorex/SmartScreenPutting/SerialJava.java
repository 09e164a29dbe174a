/*
 * Static wrapper around a single serial instance, so callers such as MainActivity can send mode
 * frames and poll received frames without holding a reference. Every call first checks for an open
 * instance. Without one, it returns a default: 0 from GetIndex, GetByte and SendData, and 1 from
 * the rest.
 */
package com.zennorex.SmartScreenPutting;

public class SerialJava 
{	
	static serial mSerial = null;

    SerialJava()
    {
    }
    
    public static int serialOpen( String portName, int baudrate, int flags )
    {
    	if(mSerial == null)
    	{
    		mSerial = new serial();
    	}
    	
    	// On a 0 result the instance is closed and cleared, so a later serialOpen starts from a
    	// new object.
    	int nResult = mSerial.serialOpen(portName, baudrate, flags);
    	if( nResult == 0 )
    	{
    		serialClose();
    	}

    	return nResult;
    }
    
    public static int serialClose()
    {
    	if(mSerial != null)
    		mSerial.serialClose();
    	
    	mSerial = null;
    	
    	return 1;
    }

    public static int GetIndex()
    {
    	if(mSerial != null)
    		return mSerial.GetIndex();
    	
		return 0;
    }

    public static byte GetByte(int nIndex)
    {
    	if(mSerial != null)
    		return mSerial.GetByte(nIndex);
    	
		return 0;
    }

    public static int RemoveFirst()
    {
    	if(mSerial != null)
    		mSerial.RemoveFirst();
    	
    	return 1;
    }
    
	public static int SendData(byte[] buf, int size, int posStart)
	{
		if(mSerial != null)
			return mSerial.SendData(buf, size, posStart);
		
		return 0;		
	}

	public static int SendChangeNormalMode()
	{
		if(mSerial != null)
			mSerial.SendChangeNormalMode();
		
		return 1;		
	}

	public static int SendChangeSleepMode()
	{
		if(mSerial != null)
			mSerial.SendChangeSleepMode();
		
		return 1;		
	}

	public static int SendCheckSleepMode()
	{
		if(mSerial != null)
			mSerial.SendCheckSleepMode();
		
		return 1;		
	}
}
