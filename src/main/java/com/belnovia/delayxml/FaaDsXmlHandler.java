package com.belnovia.delayxml;

import android.os.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the FAA delay status (t=FAADSXML):
 * <pre>
 * &lt;FaaDelayStatus&gt;
 *   &lt;NationalStatus updated="2024-05-01T14:05:00"/&gt;   (UTC)
 *   &lt;Airport code="BOS" status="MINOR DELAYS" advisory="" departureDelay="..." arrivalDelay="..."/&gt;
 * &lt;/FaaDelayStatus&gt;
 * </pre>
 * When it reads only an element named by the caller inside a larger document, it hands the reader
 * back to the parent handler at that element's end.
 */
public class FaaDsXmlHandler extends DefaultHandler {

	private static final String UPDATEDFORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private String mElement;
	private XMLReader mReader;
	private ContentHandler mParent;
	private FaaDelayStatus mFaaDelayStatus = new FaaDelayStatus();

	/**
	 * @param element the element this handler reads, "" for the whole document
	 * @param reader the reader that runs it
	 * @param parent the handler to give the reader back to, or null
	 * @param handler the query's handler; parsing sends it nothing, the query reports when done
	 */
	public FaaDsXmlHandler(String element, XMLReader reader, ContentHandler parent, Handler handler) {
		mElement = element;
		mReader = reader;
		mParent = parent;
	}

	public FaaDelayStatus getFaaDelayStatus() {
		return mFaaDelayStatus;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("NationalStatus")) {
			SimpleDateFormat f = new SimpleDateFormat(UPDATEDFORMAT, Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				mFaaDelayStatus.setNationalStatus(new FaaDelayStatus.NationalStatus(f.parse(atts.getValue("updated"))));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else if (name.equals("Airport")) {
			mFaaDelayStatus.addAirport(new FaaDsAirport(atts.getValue("code"), atts.getValue("status"),
					atts.getValue("advisory"), atts.getValue("departureDelay"), atts.getValue("arrivalDelay")));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		if (mParent != null && name.equals(mElement)) {
			mReader.setContentHandler(mParent);
		}
	}
}
