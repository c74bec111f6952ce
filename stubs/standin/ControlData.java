/*
 * Stand-in data server: the control file and the airline, airport and aircraft data sets. Part of the stand-in server program (see StandInServer).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

final class ControlData {

	private ControlData() {
	}

	static void register(HttpServer http) {
	}
}
