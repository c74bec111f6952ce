/*
 * Builds a FlightResults from a flight status answer while a SAX parser reads it. startElement
 * clears the text buffer and opens a new Flight or points at the flight's Departure or Arrival.
 * characters collects element text. endElement stores the trimmed text in the field named by the
 * element: on the current Airport inside Departure or Arrival, otherwise on the Flight. At the
 * closing Flight tag the flight joins the results, so getFlightResults is read once parsing has
 * ended.
 */
package com.belnovia.fvxml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a flight status answer:
 * <pre>
 * &lt;FlightResults&gt;
 *   &lt;Flight&gt;
 *     &lt;AirlineCode&gt;AA&lt;/AirlineCode&gt; &lt;FlightNumber&gt;1422&lt;/FlightNumber&gt; &lt;CodeShareAirline/&gt;
 *     &lt;Status&gt;In Air&lt;/Status&gt; &lt;AircraftType&gt;A321&lt;/AircraftType&gt;
 *     &lt;Duration&gt;2 hr 45 min&lt;/Duration&gt; &lt;Remaining&gt;1 hr 5 min&lt;/Remaining&gt;
 *     &lt;Altitude&gt;35000 feet&lt;/Altitude&gt; &lt;Speed&gt;450 mph&lt;/Speed&gt;
 *     &lt;PreviousAirlineCode/&gt; &lt;PreviousFlightNumber/&gt; &lt;PreviousSchedArrive/&gt;
 *     &lt;Departure&gt; (and &lt;Arrival&gt;)
 *       &lt;AirportCode&gt;BOS&lt;/AirportCode&gt;
 *       &lt;Scheduled&gt;2024-04-15 06:30:00&lt;/Scheduled&gt; &lt;ScheduledUtc&gt;...&lt;/ScheduledUtc&gt;
 *       &lt;Estimated&gt; or &lt;Actual&gt;, with &lt;EstimatedUtc&gt; or &lt;ActualUtc&gt;
 *       &lt;TerminalGate&gt;B-B31&lt;/TerminalGate&gt; &lt;Baggage&gt;7&lt;/Baggage&gt;
 *     &lt;/Departure&gt;
 *   &lt;/Flight&gt;
 * &lt;/FlightResults&gt;
 * </pre>
 * Times are wall-clock times in Flight.DATECOMPAREFORMAT. Unknown elements are ignored.
 */
public class FlightXmlHandler extends DefaultHandler {

	private final FlightResults mResults = new FlightResults();
	/**
	 * Null outside a Flight element; endElement ignores everything while it is null.
	 */
	private Flight mFlight;
	/**
	 * Refers to the current flight's own departure or arrival object, so values set through it
	 * land directly in that flight.
	 */
	private Flight.Airport mAirport;
	/**
	 * Cleared at every start and end tag, so a leaf element's value is only the text between its
	 * own tags, without the whitespace before it.
	 */
	private final StringBuilder mText = new StringBuilder();

	public FlightResults getFlightResults() {
		return mResults;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Parsers that are not namespace-aware may leave localName empty and give only qName.
		String name = localName == null || localName.length() == 0 ? qName : localName;
		mText.setLength(0);
		if (name.equals("Flight")) {
			// Each new Flight starts with its own empty departure and arrival Airport.
			mFlight = new Flight();
		} else if (mFlight != null && name.equals("Departure")) {
			// Departure and Arrival only count inside a Flight.
			mAirport = mFlight.mDeparture;
		} else if (mFlight != null && name.equals("Arrival")) {
			mAirport = mFlight.mArrival;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Appends because a parser may hand one value over in pieces, for example "2024-04-15 "
		// and then "06:30:00".
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName == null || localName.length() == 0 ? qName : localName;
		// Trimming drops indentation; an empty element such as CodeShareAirline gives "" rather
		// than null.
		String text = mText.toString().trim();
		mText.setLength(0);
		if (mFlight == null) {
			return;
		}
		if (name.equals("Flight")) {
			// A flight is added only at its end tag, so a Flight that never closes is never added.
			mResults.addFlight(mFlight);
			mFlight = null;
		} else if (name.equals("Departure") || name.equals("Arrival")) {
			// After the airport block closes, the following leaf elements go to the Flight again.
			mAirport = null;
		} else if (mAirport != null) {
			// Inside Departure or Arrival only the names below are used; any other element there,
			// such as Status, is dropped rather than stored on the Flight.
			if (name.equals("AirportCode")) mAirport.mAirportCode = text;
			else if (name.equals("Scheduled")) mAirport.mScheduled = text;
			else if (name.equals("ScheduledUtc")) mAirport.mScheduledUtc = text;
			else if (name.equals("Estimated") || name.equals("Actual")) {
				// Estimated and Actual share one field; the one that comes later wins, and
				// mLatestKind records which it was.
				mAirport.mLatest = text;
				mAirport.mLatestKind = name;
			}
			else if (name.equals("EstimatedUtc") || name.equals("ActualUtc")) mAirport.mLatestUtc = text;
			else if (name.equals("TerminalGate")) mAirport.mTerminalGate = text;
			else if (name.equals("Baggage")) mAirport.mBaggage = text;
		} else if (name.equals("AirlineCode")) mFlight.mAirlineCode = text;
		else if (name.equals("FlightNumber")) mFlight.mFlightNumber = text;
		else if (name.equals("CodeShareAirline")) mFlight.mCodeShareAirline = text;
		else if (name.equals("Status")) mFlight.mFlightStatus = text;
		else if (name.equals("AircraftType")) mFlight.mAircraftType = text;
		else if (name.equals("Duration")) mFlight.mDuration = text;
		else if (name.equals("Remaining")) mFlight.mRemaining = text;
		else if (name.equals("Altitude")) mFlight.mAltitude = text;
		else if (name.equals("Speed")) mFlight.mSpeed = text;
		else if (name.equals("PreviousAirlineCode")) mFlight.mPreviousAirline = text;
		else if (name.equals("PreviousFlightNumber")) mFlight.mPreviousFlightNumber = text;
		else if (name.equals("PreviousSchedArrive")) mFlight.mPreviousSchedArrive = text;
	}
}
