/*
 * Stand-in data server: the control file and the airline and airport data sets. Part of the
 * stand-in server program (see StandInServer). Stands in for the control-file service behind the
 * app's controlxml_url. Data: control.txt (data-set revisions, messages, xconfig settings, extra
 * airports), airlines.txt, and airports.txt (the airports the schedule uses).
 *
 * GET /control?ver=..&dv=..&os=..&av=..&ae=FV|FVF|FVE&ls=..&lang=..&reg=..&lgn=..
 *   answer: <fvClientControl> with a <dataSet set=".." url=".." revision=".."/> per data set, the
 *   <message id=".." title="..">text</message>s for the edition asked (ae), and
 *   <xconfig><add key=".." value=".."/></xconfig>.
 * GET /control/airlines, /control/airports
 *   answer: <dataSet set=".." revision=".."> with a <row data="a|b|.."/> per row, the first row
 *   naming the columns (the format of the app's bundled airlines.xml and airports.xml).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ControlData {

	static final String AIRLINE_COLUMNS = "code|label|useForRandom|phoneFree|phoneOther|isRegionalOnly|typeaheadHelper";
	static final String AIRPORT_COLUMNS = "code|locationCity|locationState|locationCountry|labelBrief|labelFull|priority|listOnlyLookup|latitude|longitude";

	/** Data-set revisions, by set name; kept in memory for the server's life. */
	private static final Map<String, String> sRevisions = new LinkedHashMap<>();

	private ControlData() {
	}

	static void register(HttpServer http) {
		for (String[] r : StandInServer.rows("control.txt")) {
			if (r[0].equals("revision")) {
				sRevisions.put(r[1], r[2]);
			}
		}
		http.createContext("/control", ex -> {
			try {
				String path = ex.getRequestURI().getPath();
				String body;
				if (path.equals("/control/airlines")) {
					body = dataSet("airlines", AIRLINE_COLUMNS, airlines());
				} else if (path.equals("/control/airports")) {
					body = dataSet("airports", AIRPORT_COLUMNS, airports());
				} else if (path.equals("/control") || path.equals("/control/")) {
					body = control(ex, StandInServer.query(ex));
				} else {
					StandInServer.reply(ex, 404, "text/plain", "no such data set");
					return;
				}
				StandInServer.reply(ex, 200, "text/xml; charset=utf-8", body);
			} catch (Exception e) {
				StandInServer.reply(ex, 500, "text/plain", String.valueOf(e));
			}
		});
	}

	/** The control file for the app edition in the request (ae=). */
	static String control(HttpExchange ex, Map<String, String> q) {
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/control/";
		String edition = q.getOrDefault("ae", "FV");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fvClientControl>\n");
		for (Map.Entry<String, String> e : sRevisions.entrySet()) {
			sb.append("  <dataSet set=\"").append(e.getKey()).append("\" url=\"").append(xml(base + e.getKey()))
					.append("\" revision=\"").append(e.getValue()).append("\"/>\n");
		}
		StringBuilder config = new StringBuilder();
		for (String[] r : StandInServer.rows("control.txt")) {
			if (r[0].equals("message") && (r[2].equals("*") || Arrays.asList(r[2].split(",")).contains(edition))) {
				sb.append("  <message id=\"").append(xml(r[1])).append("\" title=\"").append(xml(r[3])).append("\">")
						.append(xml(r[4])).append("</message>\n");
			} else if (r[0].equals("config")) {
				config.append("    <add key=\"").append(xml(r[1])).append("\" value=\"").append(xml(r[2])).append("\"/>\n");
			}
		}
		sb.append("  <xconfig>\n").append(config).append("  </xconfig>\n</fvClientControl>\n");
		return sb.toString();
	}

	/** The airline rows (airlines.txt), columns as AIRLINE_COLUMNS. */
	static List<String[]> airlines() {
		return StandInServer.rows("airlines.txt");
	}

	/**
	 * The airport rows, columns as AIRPORT_COLUMNS: those of airports.txt (code|name|city|state|
	 * country|lat|lon|tz|fids; the brief label is the name without "Airport", the FIDS airports
	 * come first) and the airport rows of control.txt.
	 */
	static List<String[]> airports() {
		List<String[]> out = new ArrayList<>();
		for (String[] a : StandInServer.rows("airports.txt")) {
			String brief = a[1].replace(" Airport", "").replace("International", "Intl");
			out.add(new String[] {a[0], a[2], a[3], a[4], brief, a[1], "1".equals(a[8]) ? "10" : "5", "0", a[5], a[6]});
		}
		for (String[] r : StandInServer.rows("control.txt")) {
			if (r[0].equals("airport")) {
				out.add(Arrays.copyOfRange(r, 1, r.length));
			}
		}
		return out;
	}

	static String dataSet(String set, String columns, List<String[]> rows) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dataSet set=\"")
				.append(set).append("\" revision=\"").append(sRevisions.get(set)).append("\">\n");
		sb.append("  <row data=\"").append(xml(columns)).append("\"/>\n");
		for (String[] r : rows) {
			sb.append("  <row data=\"").append(xml(String.join("|", r))).append("\"/>\n");
		}
		return sb.append("</dataSet>\n").toString();
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
