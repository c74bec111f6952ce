package com.belnovia.delayxml;

import android.os.Handler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the airport delay report (t=APDXMLv2):
 * <pre>
 * &lt;AirportDelays updated="2024-05-01T14:05:00"&gt;   (UTC)
 *   &lt;Airport code="BOS"&gt;
 *     &lt;Departures category="Delay"&gt;
 *       &lt;DelayValue index="1" value="50.0"/&gt; (on time %) index 2: delayed %, index 3: major delay %
 *     &lt;/Departures&gt;
 *     &lt;Arrivals category="OnTime"&gt;...&lt;/Arrivals&gt;
 *   &lt;/Airport&gt;
 * &lt;/AirportDelays&gt;
 * </pre>
 * When it reads only an element named by the caller inside a larger document, it hands the reader
 * back to the parent handler at that element's end.
 */
public class ApdXmlHandler extends DefaultHandler {

	private String mElement;
	private XMLReader mReader;
	private ContentHandler mParent;
	private AirportDelayResults mAirportDelayResults = new AirportDelayResults();
	private ApdAirport mAirport = null;
	private ApdAirport.Statistics mStatistics = null;

	/**
	 * @param element the element this handler reads, "" for the whole document
	 * @param reader the reader that runs it
	 * @param parent the handler to give the reader back to, or null
	 * @param handler the query's handler; parsing sends it nothing, the query reports when done
	 */
	public ApdXmlHandler(String element, XMLReader reader, ContentHandler parent, Handler handler) {
		mElement = element;
		mReader = reader;
		mParent = parent;
	}

	public AirportDelayResults getAirportDelayResults() {
		return mAirportDelayResults;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("AirportDelays")) {
			mAirportDelayResults.setUpdated(atts.getValue("updated"));
		} else if (name.equals("Airport")) {
			mAirport = new ApdAirport(atts.getValue("code"));
		} else if (mAirport != null && (name.equals("Departures") || name.equals("Arrivals"))) {
			mStatistics = new ApdAirport.Statistics(atts.getValue("category"));
			if (name.equals("Departures"))
				mAirport.setDeparturesStatistics(mStatistics);
			else
				mAirport.setArrivalsStatistics(mStatistics);
		} else if (mStatistics != null && name.equals("DelayValue")) {
			mStatistics.setDelayValue(Integer.parseInt(atts.getValue("index")), atts.getValue("value"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("Departures") || name.equals("Arrivals")) {
			mStatistics = null;
		} else if (name.equals("Airport") && mAirport != null) {
			mAirportDelayResults.addAirport(mAirport);
			mAirport = null;
		}
		if (mParent != null && name.equals(mElement)) {
			mReader.setContentHandler(mParent);
		}
	}
}
