/*
 * Downloads a map bitmap for one UtilFlight off the UI thread. The subclass's calculateMapSize
 * sets mWidth and mHeight first; getMap asks HybridMapHelper for a URL at full size, or halved
 * when the pixel count is too large, and decodes the HTTP stream. onPostExecute hides the progress
 * bar and toggles the image and message views in mActivity, doubling a half-size map back up.
 */
package com.belnovia.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class DownloadFlightMapTask extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Compared against mWidth * mHeight, a pixel count; MAX_BYTES_7 is the tighter limit on
	 * seven-inch tablets.
	 */
	private static final int MAX_BYTES = 1100000;
	private static final int MAX_BYTES_7 = 800000;	// 7-inch tablet may need smaller dimension
	
	private final String LOG_TAG = DownloadFlightMapTask.class.getSimpleName();

    protected int mHeight = 0;
    protected int mWidth = 0;
    private Activity mActivity = null;
    private UtilFlight mFlight = null;
	
    /**
     * DownloadFlightMapTask constructor
     * @param act - Activity from which map request is made
     * @param flight - flight for which map is requested
     */
    public DownloadFlightMapTask(Activity act, UtilFlight flight) {
        mActivity = act;
        mFlight = flight;
    }
    
    protected abstract void calculateMapSize();
    
    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    protected Bitmap doInBackground(String... p) {
    	Bitmap newMapBmp = null;

        Log.d(LOG_TAG, "doInBackground() - begin");
        
        // Must set mWidth and mHeight, since every size check and URL below reads them.
        calculateMapSize();
        
    	newMapBmp = getMap();
    	// && binds tighter than ||, so one refetch happens when the height differs and isn't 1000,
    	// or when the width differs. Expecting 800x600 and getting 800x1000 keeps the bitmap; the
    	// refetched bitmap is returned unchecked.
    	if (newMapBmp != null && (mWidth * mHeight) <= MAX_BYTES) {
    		if (mHeight != newMapBmp.getHeight() && newMapBmp.getHeight() != 1000 || mWidth != newMapBmp.getWidth()) {
    			Log.d(LOG_TAG, "bitmap size mismatch, refetching");
    			newMapBmp = getMap();
    		}
    		else {
    	        Log.d(LOG_TAG, "bitmap size match");
    		}
    	}

        Log.d(LOG_TAG, "doInBackground() - end");
        
        return(newMapBmp);
    }
    
    private Bitmap getMap() {
        Log.d(LOG_TAG, "getMap() - begin");
        
    	Bitmap newMapBmp = null;
    	
        try {
        	String mapurl = null;
        	// Full size needs the area within MAX_BYTES and, on a seven-inch tablet, also within
        	// MAX_BYTES_7; otherwise each side is halved and scale 0.5 is requested.
        	if ((mWidth * mHeight) <= MAX_BYTES && (!Util.isSevenInchTablet(mActivity) || (mWidth * mHeight) <= MAX_BYTES_7)) {
    	    	mapurl = HybridMapHelper.getMapURL(mActivity, mFlight, mWidth, mHeight, 1.0f);
        	}
        	else {
        		int height = mHeight / 2;
        		int width = mWidth / 2;
        		if (height * width > MAX_BYTES) {
        			// The long cast avoids int overflow. For 3000x2000, halving gives 1500x1000 =
        			// 1,500,000 > 1,100,000, so height = sqrt(2000*1100000/3000) = 856 and width =
        			// 3000*856/2000 = 1284, about 1,099,104 pixels.
        			height = (int)Math.sqrt((mHeight * (long) MAX_BYTES) / mWidth);
        			width = (mWidth * height) / mHeight;
        		}
    	    	mapurl = HybridMapHelper.getMapURL(mActivity, mFlight, width, height, 0.5f);
        	}
	    	if (mapurl != null) {
		        Log.d(LOG_TAG, "retrieving map");
	            // A decode or stream failure is caught by the inner handler; URL and connection
	            // failures reach the outer one, which returns null.
	            HttpURLConnection conn = (HttpURLConnection) new URL(mapurl).openConnection();
	        	
	        	BufferedInputStream bis = null;
	        	try {
	        		bis = new BufferedInputStream(conn.getInputStream());
		        	Log.d(LOG_TAG, "before decode");
	                newMapBmp = BitmapFactory.decodeStream(bis);
	    			Log.d(LOG_TAG, "after decode");
		        	Log.d(LOG_TAG, "new bitmap is " + String.valueOf(newMapBmp));
		        	
		        	if (newMapBmp != null) {
		                int mapWidth = newMapBmp.getWidth();
		                int mapHeight = newMapBmp.getHeight();
			        	Log.d(LOG_TAG, "mMapBmp dimension are " + mapWidth + " x " + mapHeight);
		        	}
	        	} catch (Exception e) {
	        		e.printStackTrace();
	            } finally {
	            	if (bis != null) {
	            		try {
	            			bis.close();
	            		} catch (Exception e) {
	            			e.printStackTrace();
	            		}
	            	}
	            	// Runs in finally, so the connection is released whether or not decoding
	            	// succeeded.
	            	conn.disconnect();
	            }
	    	}
	    	else {
		        Log.d(LOG_TAG, "map url not returned - no map to retrieve");
	    	}
        } catch (Exception e) {
            Log.d(LOG_TAG, "Exception acessing internet for flight info");
        	newMapBmp = null;
            e.printStackTrace();
        }
        
        Log.d(LOG_TAG, "getMap() - end");
        
        return(newMapBmp);
    }

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        
        Log.d(LOG_TAG, "Entering onPostExecute()");
        
        
        ImageView mapBmp = (ImageView)mActivity.findViewById(R.id.mapimage);
        TextView mapMsg = (TextView)mActivity.findViewById(R.id.nomap);
        TextView mapMsgConnectivity = (TextView)mActivity.findViewById(R.id.nomapconnectivity);
        ProgressBar progressBar = (ProgressBar)mActivity.findViewById(R.id.progress);

        if (progressBar != null) {
        	progressBar.setVisibility(View.GONE);
        }
        
		// Checked before the result, so a downloaded map is still hidden when the flight status
		// forbids display.
		if (HybridMapHelper.canDisplayMap(mFlight) == false) {
			Log.d(LOG_TAG, "cannot display map for current flight status");
            mapBmp.setVisibility(View.GONE);
            mapMsg.setVisibility(View.VISIBLE);
            mapMsgConnectivity.setVisibility(View.GONE);
			
		}
        else if (mapBmp != null) {
			if (result != null) {
				Log.d(LOG_TAG, "displaying map for flight");
	            mapBmp.setVisibility(View.VISIBLE);
	            mapMsg.setVisibility(View.GONE);
	            mapMsgConnectivity.setVisibility(View.GONE);
	
				int neww = result.getWidth();
				int newh = result.getHeight();
				Log.d(LOG_TAG, "mMapBmp is valid, dimensions are " + neww + " x " + newh);
				// Overwritten with the expected size only for the next log line.
				neww = mWidth;
				newh = mHeight;
				Log.d(LOG_TAG, "expected dimensions are (mWidth x mHeight) " + neww + " x " + newh);
				
				if (result != null && result.isRecycled() == false) {
		            mapBmp.setVisibility(View.VISIBLE);
		            mapMsg.setVisibility(View.GONE);
		            mapMsgConnectivity.setVisibility(View.GONE);
	            
					// A map shorter than expected that came from the half-size fetch is doubled
					// back. The original is recycled only once the scaled copy exists.
					if (result.getHeight() < mHeight && !((mWidth * mHeight) <= MAX_BYTES && (!Util.isSevenInchTablet(mActivity) || (mWidth * mHeight) <= MAX_BYTES_7))) {
						Bitmap scaledBmp = Bitmap.createScaledBitmap(result, 2 * result.getWidth(), 2 * result.getHeight(), false);
						if (scaledBmp != null) {
							result.recycle();
							result = scaledBmp;
						}
					}
					mapBmp.setImageBitmap(result);
	
		            // A 1000-pixel-tall map keeps its aspect ratio, aligned to the start; any
		            // other height is stretched to fill the view.
		            if (result.getHeight() == 1000) {
		            	mapBmp.setScaleType(ScaleType.FIT_START);
		            }
		            else {
		            	mapBmp.setScaleType(ScaleType.FIT_XY);
		            }
					
				}
		        else {
					Log.d(LOG_TAG, "bitmap is recycled");
					mapBmp.setVisibility(View.GONE);
					mapMsgConnectivity.setVisibility(View.GONE);
					mapMsg.setVisibility(View.VISIBLE);
		        }
			}
			else {
				Log.d(LOG_TAG, "no map to display for flight");
	            mapBmp.setVisibility(View.GONE);
	            mapMsg.setVisibility(View.VISIBLE);
	            mapMsgConnectivity.setVisibility(View.GONE);
			}
		}
    }
}
