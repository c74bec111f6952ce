/*
 * Stand-in data server: the delay summary, FAA and APD delay data, the FIDS airport list and boards, and the weather. Part of the stand-in server program (see StandInServer).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

final class AirportData {

	private AirportData() {
	}

	static void register(HttpServer http) {
	}
}
