/*
 * Manages one static RFCOMM socket to a telescope. openConnection connects to the saved address,
 * or otherwise tries paired devices in turn until one connects. doTelescopeCommand writes a
 * command on that socket and reads the reply byte by byte, and closeConnection releases it. btSock
 * is shared by all these methods; a null value means no open connection.
 */
package com.norvelin.skysafari.scope;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norvelin.skysafari.SkySafariActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnection 
{
    static BluetoothSocket btSock;
    public static String BT_ADAPTER_NAME_KEY ="BTAdapterName";
    public static String BT_ADAPTER_ADDR_KEY ="BTAdapterAddr";
    
    public static BluetoothSocket openConnection()
    {    	
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		try {
			if (ba != null) {
    			// The current activity serves as the Context for reading the default preferences.
    			Context context = SkySafariActivity.currentInstance;
    			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    			String addr = sp.getString(BT_ADAPTER_ADDR_KEY, null);
    			
    			if (addr != null) {
    				BluetoothDevice bd = ba.getRemoteDevice(addr);
    				openSocket(bd);
    			}
    			else {
			        Set<BluetoothDevice> pairedDevices = ba.getBondedDevices();
			        // Stops at the first device that connects, because each failed attempt resets
			        // btSock to null.
			        for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); btSock == null && it.hasNext(); )
			        {
			            BluetoothDevice bd = it.next();
			            openSocket(bd);
			        }		
    			}
			}
		}
		catch (Exception e) {
			btSock = null;
	    	e.printStackTrace();
	    }
    	
    	return btSock;
    }
    
    private static void openSocket(BluetoothDevice bd)
    {
        try {
        	// Tries the service-record socket first; if creating or connecting it throws, the
        	// socket is closed and a direct channel socket is tried.
        	btSock = bd.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        	if (btSock != null)
        		btSock.connect();
        }
        catch (Exception e) {
        	closeQuietly();
        	e.printStackTrace();
	        try {
	        	// The fallback calls createRfcommSocket through reflection and connects on channel
	        	// 1.
	        	java.lang.reflect.Method m = bd.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
	        	if (m != null) {
	        		btSock = (BluetoothSocket) m.invoke(bd, 1);
	        		if (btSock != null)
	        			btSock.connect();
	        	}
	        }
	        catch(Exception ex) {
	        	closeQuietly();
	        	ex.printStackTrace();
	        }		        	
        }
    }

	/**
	 * Returns 0 on success, -9 if the write fails, -8 if a stream or read fails, and -13 on
	 * timeout. The whole array is written, and cmdLen is only checked for being positive. The
	 * timeout counts from the last byte received: with 1000 ms and bytes arriving every 500 ms,
	 * reading continues until maxRespLen bytes arrive or the eos byte is seen (0 turns eos off).
	 */
	public static int doTelescopeCommand(byte[] cmdString, int cmdLen, byte[] resp, int maxRespLen, byte eos, int timeout)
	{
		long lastTime;
		byte[] buf = new byte[256];
		int br = 0;
		int status = 0;
		
		OutputStream os;
		InputStream is;
		
		try {
	    	status = -8;
			os = btSock.getOutputStream();
			is = btSock.getInputStream();
			
			//clear any bytes in input stream
	    	while (cmdString != null) {
				int n = is.available();
				if (n < 1)
					break;
				
				is.read(buf, 0, (n < 256)? n : 256);
			}
				
	    	status = -9;
			if (cmdLen > 0 && cmdString != null) {
				os.write(cmdString);
				os.flush();
			}
			
	    	status = 0;
			// With no room for a reply, the command is sent and nothing is read.
			if (maxRespLen < 1)
				return status;
			
			lastTime = System.currentTimeMillis() + timeout;
			// a failure while reading the response reports -8
			status = -8;
			while (true) {
				if (System.currentTimeMillis() >= lastTime) {
			    	status = -13;
					break;
				}
				
				if (is.available() < 1) {
					Thread.sleep(1);
					continue;
				}

				br += is.read(resp, br, 1);
				lastTime = System.currentTimeMillis() + timeout;
	
				if (br >= maxRespLen || (eos != 0 && resp[br - 1] == eos))
					break;
			}
			
			// resp is zero-terminated after the last byte read, so it needs room for maxRespLen
			// plus one bytes; on timeout the partial reply is kept.
			resp[br] = 0;
			
			if (status == -13)
				return status;
			return 0;
		} 
		catch (Exception e1) {
			return status;
		}
	}
	
	/**
	 * Closes both streams and then the socket; after an IOException, closeQuietly still closes the
	 * socket and clears btSock.
	 */
	public static void closeConnection()
	{
		if (btSock == null)
			return;
		
		try {
			btSock.getInputStream().close();
			btSock.getOutputStream().close();
	    	btSock.close();
	    	btSock = null;
		}
		catch (IOException e) {
			closeQuietly();
		}
	}

	private static void closeQuietly()
	{
		try {
			if (btSock != null)
				btSock.close();
		}
		catch (IOException e) {
		}
		btSock = null;
	}
}
