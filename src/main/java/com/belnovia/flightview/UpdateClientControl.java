/*
 * Refreshes the app's server-driven client control data. The constructor claims the
 * "controlversion" row in the FlightView database as a busy marker. run() then downloads the
 * control XML and applies its xconfig values to preferences. When the server lists newer airline
 * or airport revisions than the local databases hold, run() also downloads and stores those data
 * sets. run() executes on the caller's thread when no Handler is given and on a new thread
 * otherwise, and either way it ends by sending an empty message 0 to the Handler. The finally
 * block releases the marker by writing "1.0", and a counter in AppPreferences turns a third
 * consecutive failure into RESULT_GIVEUP.
 */
package com.belnovia.flightview;

import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.belnovia.common.AppPreferences;
import com.belnovia.controlxml.ClientControl;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fvxml.Flight;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Constructing an instance starts the work, so no other call is needed. getResult is meaningful
 * once the Handler message arrives or, without a Handler, once the constructor returns.
 */
public class UpdateClientControl implements Runnable {
    private static final String TAG = "UpdateClientControl";

    /**
     * RESULT_SUCCESS equals the int default 0. If the control row is missing, neither constructor
     * branch runs, so getResult reports 0.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR = -1;
    public static final int RESULT_ALREADY = -2;
    public static final int RESULT_GIVEUP = -3;

    private Context mCtx = null;
    private Handler mHandler = null;
    /**
     * Set to RESULT_ALREADY by the constructor or set by run. When several downloads happen in one
     * run, the last one to finish decides between success and error, and the finally block may
     * then change an error into RESULT_GIVEUP.
     */
    private int mResult;

    private ClientControl control = null;

    private FlightViewDbHelper mDbHelper = null;
    private AirlineDbHelper mAirlineDbHelper = null;
    private AirportDbHelper mAirportDbHelper = null;

    /**
     * Holds the version read before the row is overwritten with "updating". run writes it back
     * when the control document parses to null.
     */
    private String mControlVersion = null;

    /**
     * Constructor
     *
     * @param ctx context
     * @param handler will be posted a message when the async task is completed
     */
    public UpdateClientControl(Context ctx, Handler handler) {
        mCtx = ctx;
        mHandler = handler;

        // fetch flightview info from database
        // the check and update of the control version below are not atomic,
        // so simultaneous updates are only made less likely, not prevented
        if (mDbHelper == null) {
            mDbHelper = new FlightViewDbHelper(mCtx);
            mDbHelper.open();
        }
        // A null or empty cursor skips both branches below. run then never starts and the Handler
        // is not messaged.
        Cursor c = mDbHelper.fetchControl();
        if (c != null && c.getCount() > 0) {
            mControlVersion = c.getString(c.getColumnIndexOrThrow("controlversion"));
            // a version with more than eight trailing dots is treated as a stale update marker
            if (mControlVersion != null && (mControlVersion.startsWith("updating") == false || mControlVersion.startsWith("updating........"))) {
                mDbHelper.updateControl("controlversion", "updating");
                c.close();
                c = null;
                // Closed here because run opens a fresh FlightViewDbHelper for each of its writes
                // and never reuses this one.
                mDbHelper.close();
                mDbHelper = null;

                // Without a Handler, run executes synchronously and the constructor blocks for the
                // whole download, including any ten-second waits inside run.
                if (mHandler == null) {
                    // run method execution in the same thread
                    run();
                } else {
                    // run method execution in new separate thread
                    (new Thread(this)).start();
                }
            } else {
                // signal error on normal thread
                mResult = RESULT_ALREADY;

                Util.log(mCtx, "UpdateClientControl", "Attempting to update control file when update is already occurring - " + mControlVersion + ".");
                // Each refused attempt lengthens the marker by one dot. The startsWith test above
                // uses this count to break a stuck update.
                mDbHelper.updateControl("controlversion", mControlVersion + ".");
                c.close();
                c = null;
                mDbHelper.close();
                mDbHelper = null;
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(0);
                }
            }
        }
        // Cleanup for the paths above that leave the cursor or helper open, such as when the
        // control row is missing.
        if (c != null) {
            c.close();
            c = null;
        }
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    /**
     * Fetch the control XML and set up the ClientControl class
     * and install it.
     */
    @Override
    public void run() {
        Document xmlControlDoc = null;
        Document xmlAirlinesDoc = null;
        Document xmlAirportsDoc = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        DocumentBuilderFactory dbf;
        DocumentBuilder db;

        Log.d(TAG, "run() - begin");

        try {
            // get controlxml_url android property
            String url = mCtx.getString(R.string.controlxml_url);
            StringBuilder sb = new StringBuilder(url);
            // The app version is appended straight after the resource text with no separator. It
            // is sent again as the av parameter below.
            sb.append(Util.getAppVersion(mCtx));
            // add dv parameter
            sb.append("&dv=");
            sb.append(Build.PRODUCT);
            // add os parameter
            sb.append("&os=android_");
            sb.append(Build.VERSION.SDK_INT);
            // add av parameter
            sb.append("&av=");
            sb.append(Util.getAppVersion(mCtx));
            // add ae parameter
            sb.append("&ae=FV");
            // Edition letter: free is checked first, so an app reporting both sends "FVF". An app
            // that is neither sends plain "FV".
            if (Util.isFree(mCtx)) sb.append("F");
            else if (Util.isElite(mCtx)) sb.append("E");
            // add ls parameter
            sb.append("&ls=");
            LocationManager locMgr = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsOn = false;
            boolean networkLocationOn = false;
            // Each provider is queried in its own try block, so an exception from one only leaves
            // that flag false and does not abort the request.
            try {
                gpsOn = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                // treat as disabled
            }
            try {
                networkLocationOn = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                // treat as disabled
            }
            // ls is Y when GPS or network location is enabled. It is N when both are off or both
            // queries threw.
            if (gpsOn || networkLocationOn) {
                sb.append("Y");
            } else {
                sb.append("N");
            }
            // add lang parameter
            sb.append("&lang=");
            // Language and country come from the default locale, e.g. "en" and "US". getCountry()
            // can return an empty string, which sends an empty reg value.
            sb.append(Locale.getDefault().getLanguage());
            // add reg parameter
            sb.append("&reg=");
            sb.append(Locale.getDefault().getCountry());
            // add lgn parameter
            sb.append("&lgn=");
            if (Util.loggedIn(mCtx)) sb.append("Y");
            else sb.append("N");

            // output url string for debugging
            String urlString = sb.toString();
            URL uObject = new URL(urlString);
            // Prints the full request URL, including the locale and login flag, to standard
            // output.
            System.out.println("CONTROLXML: " + uObject.toString());

            // fetch control xml file from server
            conn = (HttpURLConnection)uObject.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod("GET"); // default is GET
            conn.connect();
            is = conn.getInputStream();

            // parse ControlXml Data
            dbf = DocumentBuilderFactory.newInstance();
            db = dbf.newDocumentBuilder();

            // parse reads the whole response body. A malformed body throws, and the outer catch
            // records RESULT_ERROR without reaching the null check below.
            xmlControlDoc = db.parse(is);
            if (xmlControlDoc == null) {
                // fail, restore the previous control version
                mResult = RESULT_ERROR;
                mDbHelper = new FlightViewDbHelper(mCtx);
                mDbHelper.open();
                mDbHelper.updateControl("controlversion", mControlVersion);
                mDbHelper.close();
                mDbHelper = null;
            } else {
                // success
                mResult = RESULT_SUCCESS;
                // parse document
                Node n = xmlControlDoc.getFirstChild();
                // lastNode marks where the sibling scan stops. The variable is reused later for
                // the airline and airport documents.
                Node lastNode = xmlControlDoc.getLastChild();
                // loop over children
                Node childNode = null;
                Node airlinesUrlNode = null;
                Node airportsUrlNode = null;
                String airlinesVersion = null;
                String airportsVersion = null;
                String airlinesUrl = null;
                String airportsUrl = null;
                // Scans the top-level nodes for the first fvClientControl element. The breaks
                // leave n on that element, or on the document's last child when none is found, and
                // n is later passed to ClientControl.
                while (n != null) {
                    // only the first fvClientControl node is used
                    if (n.getNodeName().equals("fvClientControl") == true) {
                        childNode = n.getFirstChild();
                        Node lastChildNode = n.getLastChild();
                        while (childNode != null) {
                            // dataSet entries carry set, url and revision attributes. A later
                            // entry for the same set overwrites the values of an earlier one, and
                            // a missing attribute leaves the earlier value or null.
                            if (childNode.getNodeName().equals("dataSet") == true) {
                                Node dataSetSet = childNode.getAttributes().getNamedItem("set");
                                if ( (dataSetSet != null) &&
                                     (dataSetSet.getNodeValue().equals("airlines") == true) ) {
                                    airlinesUrlNode = childNode.getAttributes().getNamedItem("url");
                                    if (airlinesUrlNode != null) {
                                        airlinesUrl = airlinesUrlNode.getNodeValue();
                                    }
                                    Node revisionNode = childNode.getAttributes().getNamedItem("revision");
                                    if (revisionNode != null) {
                                        airlinesVersion = revisionNode.getNodeValue();
                                    }
                                } else if ( (dataSetSet != null) &&
                                     (dataSetSet.getNodeValue().equals("airports") == true) ) {
                                    airportsUrlNode = childNode.getAttributes().getNamedItem("url");
                                    if (airportsUrlNode != null) {
                                        airportsUrl = airportsUrlNode.getNodeValue();
                                    }
                                    Node revisionNode = childNode.getAttributes().getNamedItem("revision");
                                    if (revisionNode != null) {
                                        airportsVersion = revisionNode.getNodeValue();
                                    }
                                }

                            } else if(childNode.getNodeName().equals("xconfig") == true){
                                // apply xconfig values
                                Node childValues= childNode.getFirstChild();
                                while(childValues!=null) {
                                    // Each add element needs both key and value attributes. A
                                    // missing attribute or a non-numeric value throws, which ends
                                    // the whole run in the catch with RESULT_ERROR. Unknown keys
                                    // are ignored.
                                    if(childValues.getNodeName().equals("add") == true){
                                        Node addKey = childValues.getAttributes().getNamedItem("key");
                                            Node addValue = childValues.getAttributes().getNamedItem("value");
                                            String configKey = addKey.getNodeValue();
                                            String configValue = addValue.getNodeValue();
                                            if (configKey.equals("FVUA_ProfileRequestIntervalMinimumSeconds")) {
                                                int val = Integer.parseInt(configValue);
                                                // Each recognised key does its own read-modify-write
                                                // of the preference set, so values applied earlier
                                                // in the loop are kept.
                                                Util.FVPreferences prefs = Util.readPreferences(mCtx);
                                                prefs.mProfileRequestIntervalMinimumSeconds = val;
                                                Util.writePreferences(mCtx,prefs);
                                            } else if (configKey.equals("FVUA_ProfileAttemptIntervalMinimumSeconds")) {
                                                int val = Integer.parseInt(configValue);
                                                Util.FVPreferences prefs = Util.readPreferences(mCtx);
                                                prefs.mProfileAttemptIntervalMinimumSeconds = val;
                                                Util.writePreferences(mCtx,prefs);
                                            } else if (configKey.equals("FVUA_ProfileAttemptCountMaximum")) {
                                                int val = Integer.parseInt(configValue);
                                                Util.FVPreferences prefs = Util.readPreferences(mCtx);
                                                prefs.mProfileAttemptCountMaximum = val;
                                                Util.writePreferences(mCtx,prefs);
                                            } else if (configKey.equals("FVItin_AutoSyncSeconds")) {
                                                int val = Integer.parseInt(configValue);
                                                Util.FVPreferences prefs = Util.readPreferences(mCtx);
                                                prefs.mItinAutoSyncSeconds = val;
                                                Util.writePreferences(mCtx,prefs);
                                            }
                                    }
                                    childValues = childValues.getNextSibling();
                                }
                            }
                            // Stopping at the recorded last child ends the loop without relying on
                            // getNextSibling returning null.
                            if (childNode == lastChildNode) {
                                break;
                            }
                            childNode = childNode.getNextSibling();
                        }
                        break;
                    }
                    if (n == lastNode) {
                        break;
                    }
                    n = n.getNextSibling();
                }

                // determine if it is time to download new airlines or airports xml
                boolean shouldGetAirlinesXmlControl = false;
                boolean shouldGetAirportsXmlControl = false;
                String airlinesVersionFromDB = null;
                String airportsVersionFromDB = null;

                // Local revisions are read first. If either database has no stored revision, that
                // data set is not downloaded.
                mAirportDbHelper = new AirportDbHelper(mCtx);
                mAirportDbHelper.open();
                airportsVersionFromDB = mAirportDbHelper.fetchAirportRevision();
                mAirportDbHelper.close();

                mAirlineDbHelper = new AirlineDbHelper(mCtx);
                mAirlineDbHelper.open();
                airlinesVersionFromDB = mAirlineDbHelper.fetchAirlineRevision();
                mAirlineDbHelper.close();

                Log.d(TAG, "airlinesVersion=" + airlinesVersion +
                        ", airlinesUrl=" + airlinesUrl);
                Log.d(TAG, "airlinesDBVersion=" + airlinesVersionFromDB);
                Log.d(TAG, "airportsVersion=" + airportsVersion +
                        ", airportsUrl=" + airportsUrl);
                Log.d(TAG, "airportsDBVersion=" + airportsVersionFromDB);

                // Revisions are compared as strings, so the order is lexicographic. For example,
                // "2" counts as newer than "10" because '2' is greater than '1', and a server
                // revision "10" over a stored "9" is not fetched.
                if (    (airlinesVersionFromDB != null) &&
                        (airlinesVersion != null) &&
                        (airlinesUrl != null) &&
                        (airlinesVersion.compareTo(airlinesVersionFromDB) > 0)
                ) {
                    shouldGetAirlinesXmlControl = true;
                }
                if (    (airportsVersionFromDB != null) &&
                        (airportsVersion != null) &&
                        (airportsUrl != null) &&
                        (airportsVersion.compareTo(airportsVersionFromDB) > 0)
                ) {
                    shouldGetAirportsXmlControl = true;
                }
 
                // get the airlines xml
                xmlAirlinesDoc = null;
                if (shouldGetAirlinesXmlControl) {
                    Log.d(TAG, "Fetching new airlines control file");
                    // get and build airlines xml data object
                    urlString = airlinesUrl;
                    uObject = new URL(urlString);
                    // Closes the previous stream and connection before the same variables are
                    // reused for the next request.
                    closeConnection(is, conn);
                    conn = (HttpURLConnection)uObject.openConnection();
                    conn.setDoOutput(false);
                    conn.setDoInput(true);
                    conn.setRequestMethod("GET");
                    conn.connect();
    
                    is = conn.getInputStream();
                    dbf = DocumentBuilderFactory.newInstance();
                    db = dbf.newDocumentBuilder();
                    xmlAirlinesDoc = db.parse(is);
                    // mResult is overwritten here. A failed airline fetch followed by a successful
                    // airport fetch therefore ends as success.
                    if (xmlAirlinesDoc != null) {
                        Log.d(TAG, "Success fetching airlines control file");
                        mResult = RESULT_SUCCESS;
                    } else {
                        Log.d(TAG, "Network error fetching airlines control file");
                        mResult = RESULT_ERROR;
                    }
                }
                // find the dataSet node
                Node airlinesNode = null;
                // Finds the top-level dataSet element of the airline file. If there is none, the
                // node becomes null and ClientControl receives null for airlines.
                if(null != xmlAirlinesDoc) {
                    airlinesNode = xmlAirlinesDoc.getFirstChild();

                    lastNode = xmlAirlinesDoc.getLastChild();
                    while (airlinesNode != null) {
                        if (airlinesNode.getNodeName().equals("dataSet")) {
                            break;
                        }
                        if (airlinesNode == lastNode) {
                            airlinesNode = null;
                            break;
                        }
                        airlinesNode = airlinesNode.getNextSibling();
                    }

                }

                // get the airports xml
                xmlAirportsDoc = null;
                if (shouldGetAirportsXmlControl) {
                    Log.d(TAG, "Fetching new airports control file");
                    urlString = airportsUrl;
                    uObject = new URL(urlString);
                    closeConnection(is, conn);
                    conn = (HttpURLConnection)uObject.openConnection();
                    conn.setDoOutput(false);
                    conn.setDoInput(true);
                    conn.setRequestMethod("GET");
                    conn.connect();

                    is = conn.getInputStream();
                    dbf = DocumentBuilderFactory.newInstance();
                    db = dbf.newDocumentBuilder();
                    xmlAirportsDoc = db.parse(is);
                    if (xmlAirportsDoc != null) {
                        Log.d(TAG, "Success fetching airports control file");
                        mResult = RESULT_SUCCESS;
                    } else {
                        Log.d(TAG, "Network error fetching airports control file");
                        mResult = RESULT_ERROR;
                    }
                }
                Node airportsNode = null;
                // Same search for the airport file's top-level dataSet element, with null passed
                // on when it is absent.
                if(null != xmlAirportsDoc) {
                    airportsNode = xmlAirportsDoc.getFirstChild();
    
                    // find the dataSet node
                    lastNode = xmlAirportsDoc.getLastChild();
                    while (airportsNode != null) {
                        if (airportsNode.getNodeName().equals("dataSet")) {
                            break;
                        }
                        if (airportsNode == lastNode) {
                            airportsNode = null;
                            break;
                        }
                        airportsNode = airportsNode.getNextSibling();
                    }
                }

                Log.d(TAG, "Updating control messages");
                // Messages from the control document are stored after every successful parse, even
                // when no data set is downloaded.
                control = new ClientControl(n, airlinesNode, airportsNode);
                mDbHelper = new FlightViewDbHelper(mCtx);
                mDbHelper.open();
                mDbHelper.updateMessages(control.getMessages());
                mDbHelper.close();

                // The databases are written only when at least one data file was downloaded. Each
                // write also requires ClientControl to return a non-empty list.
                if (xmlAirlinesDoc != null || xmlAirportsDoc != null) {
                    Log.d(TAG, "Updating airlines, airports, or both");

                    if (    (control.getAirlines() != null) &&
                                (control.getAirlines().size() > 0)) {
                        Log.d(TAG, "Updating airlines");
                        mAirlineDbHelper.updateAirlines(airlinesVersion, control.getAirlines());
                    }
                    // Each pause is ten seconds, so this block always sleeps twenty seconds in
                    // total, on the caller's thread when there is no Handler.
                    Thread.sleep(10000);

                    if (    (control.getAirports() != null) &&
                                (control.getAirports().size() > 0)) {
                        Log.d(TAG, "Updating airports");
                        mDbHelper = new FlightViewDbHelper(mCtx);
                        mAirportDbHelper.updateAirports(airportsVersion, control.getAirports());
                    }
                    Thread.sleep(10000);

                    // store last check date and time
                    mDbHelper = new FlightViewDbHelper(mCtx);
                    mDbHelper.open();
                    Date now = new Date();
                    mDbHelper.updateControl("lastcheck", Flight.DATECOMPAREFORMAT.format(now));
                    mDbHelper.close();
                }
            }
        } catch (Exception e) {
            // Any failure in building the URL, fetching, parsing or storing lands here. The stack
            // trace is printed and the run counts as an error.
            mResult = RESULT_ERROR;
            e.printStackTrace();
        } finally {
            closeConnection(is, conn);
            mDbHelper = new FlightViewDbHelper(mCtx);
            mDbHelper.open();
            // Always releases the "updating" marker, whatever happened, so the next constructor
            // call can claim it at once.
            mDbHelper.updateControl("controlversion", "1.0");
            if (mResult == RESULT_SUCCESS) {
                AppPreferences.setControlErrorCount(mCtx, 0);
                Date now = new Date();
                mDbHelper.updateControl("lastcheck", Flight.DATECOMPAREFORMAT.format(now));
                Log.d(TAG, "successful control file update setting last check time to: " + Flight.DATECOMPAREFORMAT.format(now));
            } else {
                int iErrorCount = AppPreferences.getControlErrorCount(mCtx);
                Log.d(TAG, "error count:" + iErrorCount);
                // Failure counter trace: a stored 0 becomes 1, then 2. The third consecutive
                // failure finds 2, resets the counter to 0, reports RESULT_GIVEUP and stamps
                // lastcheck with the current time. Any success resets the counter to 0.
                if (iErrorCount < 2) {
                    AppPreferences.setControlErrorCount(mCtx, ++iErrorCount);
                } else {
                    AppPreferences.setControlErrorCount(mCtx, 0);
                    mResult = RESULT_GIVEUP;
                    Date now = new Date();
                    mDbHelper.updateControl("lastcheck", Flight.DATECOMPAREFORMAT.format(now));
                    Log.d(TAG, "not able to update control file, error count exceeded, giving up. Setting last check time to: " + Flight.DATECOMPAREFORMAT.format(now));
                }
            }
            mDbHelper.close();
            mDbHelper = null;
        }
        // The Handler gets message 0 for every outcome, so the receiver must call getResult to
        // tell them apart.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(0);
        }
        Log.d(TAG, "run() - end");
    }

    /**
     * Getter for result
     *
     * @return one of the RESULT_ codes
     */
    public int getResult() {
        return mResult;
    }

    /**
     * Accepts null arguments. The stream is closed first, ignoring any exception, and the
     * connection is disconnected second. It is used between downloads and in run's finally block.
     */
    private static void closeConnection(InputStream is, HttpURLConnection conn) {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                // ignore
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
    }
}
