package com.belnovia.weather;

import android.content.Context;

import java.util.Vector;

/**
 * Downloads the current weather combined with the seven-day forecast of a list of airports
 * (t=combined), and stores both in the local weather cache. Otherwise as GetCurrentWeather.
 */
public class GetCombined7DaysWeatherForecast extends GetCurrentWeather {

	public GetCombined7DaysWeatherForecast(Context ctx, Vector<String> airportCodes) {
		super(ctx, airportCodes);
	}

	@Override
	protected String getWeatherType() {
		return "combined";
	}
}
