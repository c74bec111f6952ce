/*
 * Stand-in data server: flight status queries and the flight map image. Part of the stand-in server program (see StandInServer).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

final class FlightData {

	private FlightData() {
	}

	static void register(HttpServer http) {
	}
}
