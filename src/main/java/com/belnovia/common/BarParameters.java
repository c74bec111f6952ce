/*
 * Turns three percentage strings into layout weights and labels for a three-part
 * on-time/delay/major-delay bar, then applies them to the departure and arrival bar views. The
 * constructor derives bar weights as fractions of 1 and separate text weights, lifting any tiny
 * segment's label to a 1% floor and taking the difference from the widest segment's label.
 * setupDelaysBars looks up every view under one anchor and chooses, for each direction, either a
 * placeholder message or the bar graph. For each direction that has traffic, it builds a
 * BarParameters from the airport's three delay values.
 */
package com.belnovia.common;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovia.delayxml.ApdAirport;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;

public class BarParameters {
	/**
	 * Bar weights are the parsed percentages divided by 100, so "80" becomes 0.8; they size the
	 * coloured images.
	 */
	public float ontime;
	public float delay;
	public float majorDelay;
	
	/**
	 * Text weights start equal to the bar weights and differ only after the 1% adjustment below.
	 */
	public float ontimeTextWeight;
	public float delayTextWeight;
	public float majorDelayTextWeight;
	
	/**
	 * Labels are the input strings with a percent sign appended, so "12.5" shows as "12.5%" with
	 * no rounding.
	 */
	public String onTimeText;
	public String delayText;
	public String majorDelayText;
	
	/**
	 * Each argument must parse as a float: null throws NullPointerException and non-numeric text
	 * throws NumberFormatException before any weight is set.
	 */
	public BarParameters(String ontime, String delay, String majorDelay) {
		this.onTimeText = ontime + "%";
		this.ontime = (Float.parseFloat(ontime) / 100.0f);
    	this.ontimeTextWeight = this.ontime;
    	this.delayText = delay + "%";
    	this.delay = (Float.parseFloat(delay) / 100.0f);
    	this.delayTextWeight = this.delay;
    	this.majorDelayText = majorDelay + "%";
    	this.majorDelay = (Float.parseFloat(majorDelay) / 100.0f);
    	this.majorDelayTextWeight = this.majorDelay;

	    // If a bar is smaller than 1%, its text weight is raised to 1%
    	// and the widest bar's text weight is shrunk to compensate.
	    float offsetValue = 0;
	    final float offsetTrigger = .01f;
	    
	    // Index of the widest bar: 0 = on time, 1 = delay, 2 = major delay
		int widestBar = 2;
		// Ties go to the later bar: when delay equals ontime the else branch runs, and an equal
		// delay and majorDelay keep widestBar at 2. For example, 80, 15, 5 gives delay < ontime
		// and majorDelay < ontime, so widestBar is 0.
		if(this.delay < this.ontime) {
    		widestBar = 2;
    		if(this.majorDelay < this.ontime)
    			widestBar = 0;
    	} else {
    		widestBar = 2;
    		if(this.majorDelay < this.delay)
    			widestBar = 1;
    	}
    	
    	// Raises the on-time label to 1% and subtracts the shortfall from the widest bar's label.
    	// If the on-time bar is itself the widest, the default case subtracts nothing.
    	if(this.ontime < offsetTrigger) {
    		offsetValue = (offsetTrigger - this.ontime);
    		this.ontimeTextWeight = offsetTrigger;
    		switch(widestBar) {
    		case 2:
    			this.majorDelayTextWeight -= offsetValue;
    			break;
    		case 1:
    			this.delayTextWeight -= offsetValue;
    			break;
    		default:
    			break;
    		}
    	}
    	
    	// Same adjustment for the delay label: 90, 0.4, 9.6 gives widestBar 0 and an offset of
    	// 0.006, so delayTextWeight becomes 0.01 and ontimeTextWeight becomes 0.9 - 0.006 = 0.894.
    	if(this.delay < offsetTrigger) {
    		offsetValue = (offsetTrigger - this.delay);
    		this.delayTextWeight = offsetTrigger;
    		switch(widestBar) {
    		case 2:
    			this.majorDelayTextWeight -= offsetValue;
    			break;
    		case 0:
    			this.ontimeTextWeight -= offsetValue;
    			break;
    		default:
    			break;
    		}
    	}
    	
    	// Same adjustment for the major-delay label. Each check reads the original fractions but
    	// adjusts the running text weights, so two tiny segments both draw from the widest label:
    	// 99.2, 0.5, 0.3 leaves the on-time label at 0.992 - 0.005 - 0.007 = 0.98.
    	if(this.majorDelay < offsetTrigger) {
    		offsetValue = (offsetTrigger - this.majorDelay);
    		this.majorDelayTextWeight = offsetTrigger;
    		switch(widestBar) {
    		case 1:
    			this.delayTextWeight -= offsetValue;
    			break;
    		case 0:
    			this.ontimeTextWeight -= offsetValue;
    			break;
    		default:
    			break;
    		}
    	}
	}
	
	// Common method for setting up departure/arrival delay bars
    public static void setupDelaysBars(View anchorView, ApdAirport airport, String asOfTime, boolean loading) {
    	TextView departuresLowTraffic = (TextView) anchorView.findViewById(R.id.departures_lowtraffic);
    	View departuresBarGraph = anchorView.findViewById(R.id.departures_bargraph);
    	TextView arrivalsLowTraffic = (TextView) anchorView.findViewById(R.id.arrivals_lowtraffic);
    	View arrivalsBarGraph = anchorView.findViewById(R.id.arrivals_bargraph);
    	ImageView departuresGreen = (ImageView) anchorView.findViewById(R.id.departures_green);
    	TextView departuresPercentGreen = (TextView) anchorView.findViewById(R.id.departures_percent_green);
    	ImageView departuresYellow = (ImageView) anchorView.findViewById(R.id.departures_yellow);
    	TextView departuresPercentYellow = (TextView) anchorView.findViewById(R.id.departures_percent_yellow);
    	ImageView departuresRed = (ImageView) anchorView.findViewById(R.id.departures_red);
    	TextView departuresPercentRed = (TextView) anchorView.findViewById(R.id.departures_percent_red);
    	ImageView arrivalsGreen = (ImageView) anchorView.findViewById(R.id.arrivals_green);
    	TextView arrivalsPercentGreen = (TextView) anchorView.findViewById(R.id.arrivals_percent_green);
    	ImageView arrivalsYellow = (ImageView) anchorView.findViewById(R.id.arrivals_yellow);
    	TextView arrivalsPercentYellow = (TextView) anchorView.findViewById(R.id.arrivals_percent_yellow);
    	ImageView arrivalsRed = (ImageView) anchorView.findViewById(R.id.arrivals_red);
    	TextView arrivalsPercentRed = (TextView) anchorView.findViewById(R.id.arrivals_percent_red);
    	TextView airportDelaysAsOf = (TextView) anchorView.findViewById(R.id.airportdelays_asof);
    	View delays = anchorView.findViewById(R.id.delays);
    	View airportDelaysGroup = anchorView.findViewById(R.id.airportdelays_group);

    	// With no airport, both directions show a text message instead of bars: the loading string
    	// while loading is true, otherwise the no-data string.
    	if(airport == null) {
            delays.setVisibility(View.VISIBLE);
            airportDelaysGroup.setVisibility(View.VISIBLE);
			departuresLowTraffic.setVisibility(View.VISIBLE);
			if(loading) departuresLowTraffic.setText(anchorView.getContext().getString(R.string.loading));
			else departuresLowTraffic.setText(anchorView.getContext().getString(R.string.nodataavailable));
			// GONE on tablets releases the graph's space, while INVISIBLE on other devices keeps
			// that space reserved in the layout.
			if (Util.isTablet(anchorView.getContext()))
				departuresBarGraph.setVisibility(View.GONE);
			else
				departuresBarGraph.setVisibility(View.INVISIBLE);
			arrivalsLowTraffic.setVisibility(View.VISIBLE);
			if(loading) arrivalsLowTraffic.setText(anchorView.getContext().getString(R.string.loading));
			else arrivalsLowTraffic.setText(anchorView.getContext().getString(R.string.nodataavailable));
			if (Util.isTablet(anchorView.getContext()))
				arrivalsBarGraph.setVisibility(View.GONE);
			else
				arrivalsBarGraph.setVisibility(View.INVISIBLE);
			if(airportDelaysAsOf != null) {
				airportDelaysAsOf.setVisibility(View.VISIBLE);
				airportDelaysAsOf.setText(anchorView.getContext().getString(R.string.unavailable));
			}
    	} else {
            delays.setVisibility(View.VISIBLE);
            airportDelaysGroup.setVisibility(View.VISIBLE);
    		// A "LowTraffic" category, matched case-insensitively, replaces this direction's bars
    		// with a message.
    		if(airport.getDeparturesStatistics().getCategory().equalsIgnoreCase("LowTraffic")) {
    			departuresLowTraffic.setVisibility(View.VISIBLE);
    			departuresLowTraffic.setText(anchorView.getContext().getString(R.string.lowtraffic_message));
				if (Util.isTablet(anchorView.getContext()))
					departuresBarGraph.setVisibility(View.GONE);
				else departuresBarGraph.setVisibility(View.INVISIBLE);
    		} else {
    			departuresLowTraffic.setVisibility(View.GONE);
    			departuresBarGraph.setVisibility(View.VISIBLE);
				// Delay values 1, 2 and 3 feed the on-time, delay and major-delay segments, in
				// that order.
				BarParameters params = new BarParameters(airport.getDeparturesStatistics().getDelayValue(1).getValue(),
    					airport.getDeparturesStatistics().getDelayValue(2).getValue(),
    					airport.getDeparturesStatistics().getDelayValue(3).getValue());
    	    	
				// Each image keeps the green image's current height and takes its bar fraction as
				// its LinearLayout weight with WRAP_CONTENT width, so the parent shares spare
				// width by those weights, e.g. 0.8/0.15/0.05.
				LinearLayout.LayoutParams of = (LinearLayout.LayoutParams) departuresGreen.getLayoutParams();
				departuresGreen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		    			of.height, params.ontime));
				// Labels use text weights rather than bar weights, so a segment under 1% still
				// gets a label slot.
				departuresPercentGreen.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 
		    			params.ontimeTextWeight));
				departuresPercentGreen.setText(params.onTimeText);
				departuresYellow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		    			of.height, params.delay));
				departuresPercentYellow.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 
		    			params.delayTextWeight));
				departuresPercentYellow.setText(params.delayText);
				// The middle label is centred and the last is right-aligned; the first keeps its
				// default gravity.
				departuresPercentYellow.setGravity(Gravity.CENTER);
				departuresRed.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		    			of.height, params.majorDelay));
				departuresPercentRed.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 
		    			params.majorDelayTextWeight));
				departuresPercentRed.setText(params.majorDelayText);
				departuresPercentRed.setGravity(Gravity.RIGHT);
    		}

    		if(airport.getArrivalsStatistics().getCategory().equalsIgnoreCase("LowTraffic")) {
    			arrivalsLowTraffic.setVisibility(View.VISIBLE);
    			arrivalsLowTraffic.setText(anchorView.getContext().getString(R.string.lowtraffic_message));
				if (Util.isTablet(anchorView.getContext()))
					arrivalsBarGraph.setVisibility(View.GONE);
				else
					arrivalsBarGraph.setVisibility(View.INVISIBLE);
    		} else {
    			arrivalsLowTraffic.setVisibility(View.GONE);
    			arrivalsBarGraph.setVisibility(View.VISIBLE);
    			// Arrivals repeat the departure steps using the arrival views and statistics.
    			BarParameters params = new BarParameters(airport.getArrivalsStatistics().getDelayValue(1).getValue(),
    					airport.getArrivalsStatistics().getDelayValue(2).getValue(),
        				airport.getArrivalsStatistics().getDelayValue(3).getValue());

    			LinearLayout.LayoutParams of = (LinearLayout.LayoutParams) arrivalsGreen.getLayoutParams();
				arrivalsGreen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		    			of.height, params.ontime));
				arrivalsPercentGreen.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 
		    			params.ontimeTextWeight));
				arrivalsPercentGreen.setText(params.onTimeText);
				arrivalsYellow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		    			of.height, params.delay));
				arrivalsPercentYellow.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 
		    			params.delayTextWeight));
				arrivalsPercentYellow.setText(params.delayText);
				arrivalsPercentYellow.setGravity(Gravity.CENTER);
				arrivalsRed.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		    			of.height, params.majorDelay));
				arrivalsPercentRed.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 
		    			params.majorDelayTextWeight));
				arrivalsPercentRed.setText(params.majorDelayText);
				arrivalsPercentRed.setGravity(Gravity.RIGHT);
    		}
			// The time string is shown exactly as given after "As of: ", and only when the layout
			// has that view.
			if(airportDelaysAsOf != null) {				
				airportDelaysAsOf.setVisibility(View.VISIBLE);
				airportDelaysAsOf.setText("As of: " + asOfTime);
			}		
    	}    	    	
    }

}
