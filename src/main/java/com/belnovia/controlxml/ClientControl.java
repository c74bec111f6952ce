package com.belnovia.controlxml;

import android.content.ContentValues;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.Map;
import java.util.Vector;

/**
 * The control file (root fvClientControl) and the airline and airport data sets it pointed
 * to. The control file's messages are its {@code <message id="..." title="...">text</message>}
 * children; the data sets' rows are in the format of the bundled airlines.xml and airports.xml.
 */
public class ClientControl extends ControlXmlElement {
    private final Vector<ContentValues> mMessages = new Vector<ContentValues>();
    private Vector<Airline> mAirlines = null;
    private Vector<Airport> mAirports = null;

    /**
     * @param clientControl the fvClientControl element
     * @param airlines the airlines dataSet element, null if none was downloaded
     * @param airports the airports dataSet element, null if none was downloaded
     */
    public ClientControl(Node clientControl, Node airlines, Node airports) {
        if (clientControl != null) {
            NodeList children = clientControl.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node n = children.item(i);
                if (n.getNodeName().equals("message")) {
                    ContentValues m = new ContentValues();
                    m.put("messageid", getAttribute(n, "id"));
                    m.put("title", getAttribute(n, "title"));
                    m.put("message", n.getTextContent().trim());
                    mMessages.add(m);
                }
            }
        }
        if (airlines != null) {
            mAirlines = new Vector<Airline>();
            for (Map<String, String> r : getRows(airlines)) {
                mAirlines.add(new Airline(r.get("code"), r.get("label"), r.get("useForRandom"),
                        r.get("phoneFree"), r.get("phoneOther"), r.get("isRegionalOnly"),
                        r.get("typeaheadHelper")));
            }
        }
        if (airports != null) {
            mAirports = new Vector<Airport>();
            for (Map<String, String> r : getRows(airports)) {
                int priority = 0;
                try {
                    priority = Integer.parseInt(r.get("priority"));
                } catch (Exception e) {
                    // no priority: 0
                }
                mAirports.add(new Airport(r.get("code"), r.get("locationCity"), r.get("locationState"),
                        r.get("locationCountry"), r.get("labelBrief"), r.get("labelFull"), priority,
                        r.get("listOnlyLookup"), r.get("latitude"), r.get("longitude")));
            }
        }
    }

    /** The control file's messages: keys messageid, title, message. */
    public Vector<ContentValues> getMessages() {
        return mMessages;
    }

    /** The downloaded airlines, null if none were downloaded. */
    public Vector<Airline> getAirlines() {
        return mAirlines;
    }

    /** The downloaded airports, null if none were downloaded. */
    public Vector<Airport> getAirports() {
        return mAirports;
    }
}
