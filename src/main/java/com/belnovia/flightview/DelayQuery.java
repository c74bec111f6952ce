/*
 * Fetches airport delay data over HTTP and parses it into one of three results chosen by type: a
 * summary string of airport codes, an FaaDelayStatus, or AirportDelayResults. The constructor
 * builds the request URL. It then runs the query on the caller's thread when no Handler is given,
 * or on a new thread otherwise. run checks the network, downloads with gzip support and parses the
 * reply. It then posts message 1 carrying the summary string when one was built, or an empty
 * message 0 otherwise. Callers read the parsed result through the getters, and isRunning and
 * isOffline report state.
 */
package com.belnovia.flightview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belnovia.delayxml.AirportDelayResults;
import com.belnovia.delayxml.ApdXmlHandler;
import com.belnovia.delayxml.FaaDelayStatus;
import com.belnovia.delayxml.FaaDsXmlHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DelayQuery implements Runnable
{
	/**
	 * These select both the t value in the URL and the parser that run applies.
	 */
	public static final int TYPE_SUMMARY = 1;
	public static final int TYPE_FAA = 2;
	public static final int TYPE_APDXML = 3;
	
	/**
	 * Record the stage of run that failed: retrieval, parsing, or neither.
	 */
	public static final int EXCEPTION_TYPE_NONE = -1;
	public static final int EXCEPTION_TYPE_RETRIEVE = 0;
	public static final int EXCEPTION_TYPE_PARSE = 1;
	
	private static final String LOG_TAG = DelayQuery.class.getSimpleName();
	
	private Context mCtx = null;
	private Handler mHandler = null;
	private Thread mThread = null;
	private boolean mRunning = false;
	private boolean mSuccess = false;
	private String mUrl = null;
	private String mUrlParameters = null;
	private Exception mException = null;
	private int mExceptionType = EXCEPTION_TYPE_NONE;
	private String mExceptionUrl = "";
	private boolean mOffline = false;
	private StringBuilder mCurrentQueryInfo = null;
	private int mType;
	
	/**
	 * Non-null only after a TYPE_SUMMARY reply reached parsing; run uses it to choose between
	 * posting message 1 and message 0.
	 */
	private String mDelaySummary = null;
	private FaaDelayStatus mFaaDelayStatus = null;
	private AirportDelayResults mAirportDelayResults = null;
	
	public DelayQuery(Context ctx, int type, Handler handler)
	{
		// Set before any thread starts, so isRunning is already true when the constructor returns.
		mRunning = true;
		mCtx = ctx;
		mType = type;
		mHandler = handler;
		mUrl = mCtx.getString(R.string.delay_data_url);
		// For TYPE_FAA, the delay_data_url resource is followed by appid, appVer and t=FAADSXML; a
		// type outside the three constants leaves t empty.
		mUrl += "appid=" + Util.getAppId(mCtx);
		mUrl += "&appVer=" + Util.getAppVersion(mCtx);
		mUrl += "&t=";
		switch (mType) {
			case TYPE_SUMMARY:
				mUrl += "SUMMARY";
				break;
			case TYPE_FAA:
				mUrl += "FAADSXML";
				break;
			case TYPE_APDXML:
				mUrl += "APDXMLv2";
				break;
		}

		// Without a handler the whole query blocks the caller, so the results are ready when the
		// constructor returns.
		if (mHandler == null) { run(); }
		else {
            mThread = new Thread(this);
            mThread.start();
        }		
	}
	
	@Override
	public void run()
	{	
		mRunning = true;
		if(mUrl==null) {
			if (mHandler != null) { mHandler.sendEmptyMessage(0); }
			mRunning = false;
			return;
		}
    	
    	// When offline, nothing is fetched: isOffline becomes true and the handler, if any, gets
    	// message 0.
    	if(!Util.checkNetwork(mCtx)) {
    		mOffline = true;
    		if (mHandler != null) { mHandler.sendEmptyMessage(0); }
    		mRunning = false;
    		return;
    	}
    	
    	mOffline = false;
        mSuccess = false;
        mException = null;
        mExceptionType = EXCEPTION_TYPE_NONE;
        InputStream iStream = null;
        HttpURLConnection connection = null;
        
        try {
            mCurrentQueryInfo = new StringBuilder(200);
            mCurrentQueryInfo.append(new Date()).append("\n");
            Log.d(LOG_TAG, "mUrl=" + mUrl);
            URL url = new URL(mUrl);
            // The query string is kept so that a failure can record it in mExceptionUrl.
            mUrlParameters = url.getQuery();
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            // Asks for compressed data, but only a Content-encoding of gzip, in any letter case
            // and with surrounding spaces trimmed, gets the stream unzipped; any other value
            // leaves the stream as it is.
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();
            iStream = connection.getInputStream();
            if (connection.getHeaderField("Content-encoding") != null
                    && connection.getHeaderField("Content-encoding")
                    .trim().toLowerCase().equals("gzip") == true) {
                iStream = new GZIPInputStream(iStream);
            }
        } catch (Exception e) {
            mException = e;
            mExceptionType = EXCEPTION_TYPE_RETRIEVE;
            mExceptionUrl = mUrlParameters;
            e.printStackTrace();
        }
        
        try
        {
        	if (iStream != null && mException == null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();

                switch (mType) {
                    case TYPE_SUMMARY:
                        InputStreamReader ins = new InputStreamReader(iStream);
                        BufferedReader reader2 = new BufferedReader(ins);
                        String line;
                        mDelaySummary = "";
                        // Each line is split on a space or tab, and only a first token of exactly
                        // three characters is kept. For example, BOS 45 min followed by ORD 30 min
                        // gives BOS|ORD|, while a blank line yields one empty token and is
                        // skipped.
                        while ((line = reader2.readLine()) != null) {
                            String[] parts = line.split("[ \t]");
                            if (parts[0].length() == 3) //just make sure it's airport code
                            {
                                mDelaySummary += parts[0]+"|";
                            }
                        }
                        mSuccess = true;
                        break;
                    case TYPE_FAA:
                        // The result is taken from the content handler only after parse returns
                        // without throwing.
                        FaaDsXmlHandler fhandler = new FaaDsXmlHandler("", reader, null, mHandler);
                        reader.setContentHandler(fhandler);
                        reader.parse(new InputSource(iStream));
                        mFaaDelayStatus = fhandler.getFaaDelayStatus();
                        mSuccess = true;
                        break;
                    case TYPE_APDXML:
                        ApdXmlHandler apdHandler = new ApdXmlHandler("", reader, null, mHandler);
                        reader.setContentHandler(apdHandler);
                        reader.parse(new InputSource(iStream));
                        mAirportDelayResults = apdHandler.getAirportDelayResults();
                        mSuccess = true;
                        break;
                }
            }
        } catch (Exception e) {
            mException = e;
            mExceptionType = EXCEPTION_TYPE_PARSE;
            mExceptionUrl = mUrlParameters;
            e.printStackTrace();
        }

        // Stream and connection are released whether retrieval or parsing failed or not.
        if (iStream != null) {
            try { iStream.close(); } catch (Exception e) { e.printStackTrace(); }
        }
        if (connection != null) { connection.disconnect(); }

        if (mHandler != null) {
            // Only TYPE_SUMMARY sets mDelaySummary, so FAA and APD queries always post message 0
            // and the caller must use the getters. The summary is set to an empty string before
            // reading, so a read that fails partway still posts message 1 with the codes gathered
            // so far.
            if (mDelaySummary != null) {
                Message message = new Message();
                message.what = 1;
                message.obj = mDelaySummary;
                mHandler.sendMessage(message);
            }
            else {
                mHandler.sendEmptyMessage(0);
            }
        }
	    mRunning = false;
	}

	public String getSummary()
	{
		return(mDelaySummary);
	}

	public FaaDelayStatus getFaaDelayStatus()
	{
		return(mFaaDelayStatus);
	}

	public AirportDelayResults getAirportDelayResults()
	{
		return(mAirportDelayResults);
	}
	
	public boolean isRunning() { return mRunning; }
	public boolean isOffline() { return mOffline; }
}
