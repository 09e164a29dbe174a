/*
 * Static wrapper holding one serialForCoin instance, separate from the one MainActivity opens.
 * Each call does nothing and returns its default when no port is open.
 */
package com.zennorex.SmartScreenPutting;

public class SerialJavaForCoin 
{	
	static serialForCoin mSerial = null;

    SerialJavaForCoin()
    {
    }
    
    public static int serialOpen( String portName, int baudrate, int flags )
    {
    	if(mSerial == null)
    	{
    		mSerial = new serialForCoin();
    	}
    	
    	int nResult = mSerial.serialOpen(portName, baudrate, flags);

    	// A failed open, result 0, closes and clears the instance so the next call starts fresh.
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

	public static int SendData(byte[] buf, int size, int posStart)
	{
		if(mSerial != null)
			return mSerial.SendData(buf, size, posStart);
		
		return 0;		
	}

	public static int Send1000WonMode()
	{
		if(mSerial != null)
			mSerial.SendAllMode();
		
		return 1;		
	}
}
