/*
 * Stand-in data server (HTTP): the endpoints the app's data queries call. Part of the stand-in server
 * program (see StandInServer).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

final class DataServer {

	private DataServer() {
	}

	static void register(HttpServer http) {
		ControlData.register(http);
		FlightData.register(http);
		AirportData.register(http);
	}
}
