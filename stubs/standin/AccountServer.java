/*
 * Stand-in account server (HTTPS): the UserDbApi commands and the push-registration calls. Part of the
 * stand-in server program (see StandInServer).
 */
package standin;

import com.sun.net.httpserver.HttpsServer;

final class AccountServer {

	private AccountServer() {
	}

	static void register(HttpsServer https) {
		// the account server's contexts go here
	}
}
