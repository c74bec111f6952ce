/*
 * Downloads an airport list with an HTTP GET, which may come back gzip-compressed, hands the list
 * line to Util.setFidsAirports and writes the parsed list to the airport database. The constructor
 * starts the work at once: on the caller's thread when no Handler is given, otherwise on a new
 * thread. Callers wait for empty message 0 and then read getSuccess, getOffline and getAirports.
 */
package com.belnovia.flightview;

import android.content.Context;
import android.os.Handler;

import com.belnovia.db.AirportDbHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class FIDSAirportQuery implements Runnable
{	
	private Thread mThread = null;
	private Handler mHandler = null;
	private Context mCtx = null;
	private String mUrl = null;
	private boolean mRunning = false;
	private String []mAirports = null;
	private boolean mSuccess = false;
	private boolean mOffline = false;
	private boolean mStopThread = false;
	
	public FIDSAirportQuery(Context ctx,String url,Handler handler)
	{
		mCtx = ctx;
		mUrl = url;		
		mHandler = handler;
		
		// With no handler, nothing could be notified, so the query runs synchronously and its
		// results are ready when the constructor returns.
		if (mHandler == null)
		{
			run();
		}
		else
		{
			mThread = new Thread(this);
			
			mThread.start();
		}
	}
	
	public void setHandler(Handler handler)
	{
		mHandler = handler;
	}
	
	public void run()
	{
		// Cleared first so that a stop request left over from an earlier run does not silence this
		// one.
		mStopThread = false;
		
		if (mUrl == null)
		{
			if (mHandler != null)
				mHandler.sendEmptyMessage(0);
			return;
		}
	
		if (mCtx != null)
		{
			if (!Util.checkNetwork(mCtx))
			{
				mOffline = true;
				if (mHandler != null)
					mHandler.sendEmptyMessage(0);
				return;
			}
		}
		
		HttpURLConnection conn = null;
		try
		{
			mRunning = true;
			
			URL url = new URL(mUrl);
			
			conn = (HttpURLConnection)url.openConnection();

			conn.setDoInput(true);
			conn.setRequestMethod("GET");

			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            
            conn.connect();

            InputStream in = conn.getInputStream();
            
            if (conn.getHeaderField("Content-encoding") != null && 
                	conn.getHeaderField("Content-encoding").trim().toLowerCase().equals("gzip"))
            {
           		in = new GZIPInputStream(in);
            }
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            
                		
        	String resp = null;
        	String str = null;
        	
            while (true)
            {
            	try
            	{
        			// Reading ends at the first blank line or at end of stream, and lines starting
        			// with # are skipped. The first remaining line is kept as a header, and the
        			// next line is split on tabs: for example, a header followed by "JFK\tLAX"
        			// gives {"JFK","LAX"}.
        			if ((str = reader.readLine()) == null || str.equals(""))
        				break;
        			
        			if (str.startsWith("#"))
        				continue;
            			
        			if (resp == null)
        				resp = str.trim();
        			else if (mAirports == null)
        			{
        				mSuccess = true;
        					
        				Util.setFidsAirports(mCtx,str);
        					
						mAirports = str.split("\t");
        				break;
        			}
            	}
            	catch (Exception e)
            	{
            		e.printStackTrace();
            		break;
            	}
        		
        		if (str == null || str.equals(""))
        			break;
            }
            
            reader.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			// Any connection or read failure is reported as offline, even if a network was
			// detected above.
			mOffline = true;
		}
		if (conn != null)
			conn.disconnect();
		
		if (mAirports != null)
		{
			AirportDbHelper db = new AirportDbHelper(mCtx); 
					
			db.open();
			db.updateFIDS(mAirports);
			db.close();
		}
		
		mRunning = false;
		
		// When a handler is set, this sends message 0 unless stop() was called during the request.
		if (mHandler != null && !mStopThread)
			mHandler.sendEmptyMessage(0);
	}
	
	public boolean isRunning()
	{
		return mRunning;
	}
	
	public void stop()
	{
		// Only sets a flag, which suppresses the final message; the request itself still runs to
		// the end.
		if (mRunning)
			mStopThread = true;
	}
	
	public boolean getSuccess()
	{
		return mSuccess;
	}
	
	public boolean getOffline()
	{
		return mOffline;
	}
	
	public String []getAirports()
	{
		return mAirports;
	}
}
