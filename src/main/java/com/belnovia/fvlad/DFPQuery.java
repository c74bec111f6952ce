package com.belnovia.fvlad;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.Log;

import com.belnovia.flightview.Util;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DFPQuery implements Runnable {

    private static final String TAG        = DFPQuery.class.getSimpleName();

    private Thread              mThread    = null;
    private Map<String, String> mDict      = null;
    private Handler             mHandler   = null;
    private Context             mCtx       = null;
    private String              mHtml      = null;
    private String              mHtmlBaseUrl = null;
    private DFPJSONResponse     mDfpJson   = null;
    private int                 mInstance;
    private Timer               mFallbackTimer = null;
    private String              mUserAgent;

    public DFPQuery(Map<String, String> dict, Handler handler, Context ctx,
            int instance, String userAgent) {

        Log.d("AdRequest.DFPQuery", "Created DFPQuery");
        mDict = dict;
        mHandler = handler;
        mCtx = ctx;
        mInstance = instance;
        mUserAgent = userAgent;

        // Set up a timer which, if the add hasn't loaded, 
        // will call the fallback handler.
        mFallbackTimer = new Timer();
        // The timer is set to 10 seconds, but is cancelled when/if the ad loads
        mFallbackTimer.schedule(new DFPQuery.FallbackTimerTask(),
                                new Date(System.currentTimeMillis() + 10000L));
        
        mThread = new Thread(this);
        mThread.start();
    }

    public void run() {
        // Build the request URL; when done, the handler is notified
        StringBuilder url = new StringBuilder(); 
        url.append(mCtx.getString(Util.getDFPUrl(mCtx,mInstance)));
        url.append("&t=");
        // Need to format the targeting data as a query string with '%3D' taking the place
        // of the '=', and each paramter separated by '%26'. (Yes, the entire thing is 
        // double-encoded.)
        if (mDict != null) {
            for (Iterator<Map.Entry<String, String>> it = mDict.entrySet().iterator(); 
                    it.hasNext();) {
                Map.Entry<String, String> entry = it.next();
                url.append(entry.getKey());
                url.append("%3D");
                // Spaces need to be double-url-escaped
                url.append(entry.getValue().replaceAll(" ", "%2520"));
                if (it.hasNext()) {
                    url.append("%26");
                }
            }
        } 
        // Current time in milliseconds, so the request isn't served from a cache
        url.append("&c=");
        Calendar cal = new GregorianCalendar();
        url.append(cal.getTimeInMillis());

        // Do query sync
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            Log.d(TAG, "url=" + url.toString());
            
            URL serverAddress = new URL(url.toString());
            // Set up the initial connection
            connection = (HttpURLConnection) serverAddress.openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            if(mUserAgent != null){
                connection.setRequestProperty("User-Agent", mUserAgent);
                Log.d("DFPQuery", "User agent for DFP request: "+mUserAgent);
            }
        
            connection.connect();

            input = connection.getInputStream();
            if (connection.getHeaderField("Content-encoding") != null
                    && connection.getHeaderField("Content-encoding").trim()
                            .toLowerCase().equals("gzip")) {
                input = new GZIPInputStream(input);
            }
            // create an output stream to an in-memory buffer
            // (because we can't know the length of the
            // input stream)
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Read from the in stream and write to
            // the out stream.

            int bufLen = 16384;
            byte[] buf = new byte[bufLen];
            int n = input.read(buf);
            while (n != -1) {
                baos.write(buf, 0, n);
                n = input.read(buf);
            }
            baos.flush();

            String str = baos.toString();
            if ((str != null) && (!str.equals(""))) {
                Log.d("DFPQuery", "Query result " + str);
                // We attempt to parse the response as a JSON object. 
                // If that fails, we then try to parse it as HTML.
                Log.d("DFPQuery", "Allocating Gson");
                Gson gson = new Gson();
                Log.d("DFPQuery", "Done allocating Gson");
                try {
                    mDfpJson = gson.fromJson(str, DFPJSONResponse.class);
                    Log.d("DFPQuery", "JSON cid = "+mDfpJson.cid);
                } catch (Exception e) {
                    Log.d("DFPQuery", "Not JSON");
                    mDfpJson = null;
                    Log.d("DFPQuery", "Attempting to parse HTML");
                    mHtml = "<html><body topmargin=\"0\" leftmargin=\"0\" rightmargin=\"0\">" + str
                                + "</body></html>";
                    try {
                        // Parse out the base URL (the "src" of the first script)

                        // Escape ampersands so the markup parses as XML
                        mHtml = mHtml.replace("&", "&amp;");
                        Html.fromHtml(mHtml);

                        Log.d(TAG, "valid DHTML");
                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        SAXParser sp = spf.newSAXParser();
                        XMLReader xr = sp.getXMLReader();
                        HtmlHandler handler = new HtmlHandler();
                        xr.setContentHandler(handler);
                        xr.parse(new InputSource(new StringReader(mHtml)));
                        mHtmlBaseUrl = handler.getBaseUrl();
                    } catch (Exception e2) {
                        Log.d(TAG, "not DHTML");
                        mHtml = null;
                    }
                }
            } else {
                Log.d("DFPQuery", "Received empty response from DFP");
                mHtml = null;
                mDfpJson = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (mFallbackTimer != null) {
            Log.d("DFPQuery", "cancelling fallback timer");
            mFallbackTimer.cancel();
            mFallbackTimer.purge();
            mFallbackTimer = null;
        }
        // Call back to the handler with an 'I finished' message.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(0);
        }
    }

    public DFPJSONResponse getDfpJson() {
        return mDfpJson;
    }

    public String getHtml() {
        return mHtml;
    }
    public String getHtmlBaseUrl() {
        return mHtmlBaseUrl;
    }

    private class HtmlHandler extends DefaultHandler {
        protected StringBuffer  mContent;
        private boolean         mInScript = false;
        private String          mBaseUrl = "";

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes)
                throws SAXException {
            mContent = new StringBuffer();

            if (!mInScript) {
                if ((localName.length() > 0 ? localName : name).equalsIgnoreCase("script")) {
                    mInScript = true;

                    // We also want to grab the "src" attribute
                    if (attributes != null) {
                        if ((mBaseUrl == null) || (mBaseUrl.equals(""))) {
                            mBaseUrl = attributes.getValue("src");
                        }

                    }
                }
            }
        }

        @Override
        public void characters(char[] ch, int begin, int length) {
            mContent.append(ch, begin, length);
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXParseException {
            if (mInScript) {
                if ((localName.length() > 0 ? localName : name).equalsIgnoreCase("script")) {
                    mInScript = false;
                }
            }
        }

        public String getBaseUrl() {
            return mBaseUrl;
        }
    }

    private class FallbackTimerTask extends TimerTask {
        FallbackTimerTask() {
        }

        public void run() {
            Log.d("AdRequest.DFPQuery", "FallbackTimerTask.run()");
            if (mHandler != null) {
                mHandler.sendEmptyMessage(0);
            }
        }
    }
}
