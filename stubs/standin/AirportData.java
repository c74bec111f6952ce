/*
 * Stand-in data server: the delay summary, FAA and APD delay data, the FIDS airport list and boards, and the weather. Part of the stand-in server program (see StandInServer).
 *
 * Everything is computed from the schedule (airports.txt, flights.txt through Schedule) and the
 * weather data (weather.txt) as of the request:
 * - /delay?appid=..&appVer=..&t=SUMMARY|FAADSXML|APDXMLv2 : each airport's departures and arrivals
 *   of its local today give the shares on time (late 15 minutes or less), delayed (16-44) and
 *   majorly delayed (45 or more, or cancelled), and a category: LowTraffic (no flights), MajorDelay
 *   (a quarter or more majorly delayed), Delay (a quarter or more late), else OnTime. SUMMARY lists
 *   the airports with a Delay or MajorDelay category, a line each; FAADSXML gives the status of the
 *   United States airports; APDXMLv2 the statistics of every airport.
 * - /fids?dev=..&ver=.. : the FIDS airport list (text); with &apt=CODE&dir=Arrivals|Departures the
 *   airport's board of today, as flight results in the flight data server's format.
 * - /weather?apt=CODE&t=current|combined : current conditions, and with "combined" the seven-day
 *   forecast too.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AirportData {

	/** The UTC time stamps of the delay and weather documents. */
	static final DateTimeFormatter UPDATED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

	/** The forecast pattern after today: day phrase, icon, night phrase, icon, precipitation %, change of high and low. */
	private static final String[][] FORECAST = {
			{ "Sunny", "01", "Clear", "33", "0", "2" },
			{ "Partly Sunny", "03", "Partly Cloudy", "35", "10", "3" },
			{ "Mostly Cloudy", "06", "Mostly Cloudy", "38", "20", "-1" },
			{ "Showers", "12", "Showers", "12", "60", "-4" },
			{ "Thunderstorms", "15", "Thunderstorms", "15", "70", "-2" },
			{ "Partly Sunny", "03", "Clear", "33", "15", "1" },
	};

	private AirportData() {
	}

	static void register(HttpServer http) {
		http.createContext("/delay", ex -> {
			String t = StandInServer.query(ex).getOrDefault("t", "");
			Instant now = Instant.now();
			if (t.equals("SUMMARY")) {
				StandInServer.reply(ex, 200, "text/plain", summary(now));
			} else if (t.equals("FAADSXML")) {
				StandInServer.reply(ex, 200, "text/xml", faa(now));
			} else if (t.equals("APDXMLv2")) {
				StandInServer.reply(ex, 200, "text/xml", apd(now));
			} else {
				StandInServer.reply(ex, 400, "text/plain", "unknown t=" + t);
			}
		});
		http.createContext("/fids", AirportData::fids);
		http.createContext("/weather", ex -> {
			Map<String, String> q = StandInServer.query(ex);
			StandInServer.reply(ex, 200, "text/xml",
					weather(q.getOrDefault("apt", ""), "combined".equals(q.get("t")), Instant.now()));
		});
	}

	// ---- delays

	/** The shares and category of an airport's departures or arrivals of its local today. */
	static final class Stats {
		int flights, onTime, late, major, cancelled, lateMinutes;
		String category;

		String percent(int n) {
			return String.format(Locale.US, "%.1f", flights == 0 ? 0.0 : 100.0 * n / flights);
		}
	}

	static Stats stats(Schedule.Airport a, boolean arrivals, Instant now) {
		Stats s = new Stats();
		for (Schedule.Leg l : Schedule.board(a.code, arrivals, LocalDate.ofInstant(now, a.zone), now)) {
			s.flights++;
			if (l.status.equals("Cancelled")) {
				s.major++;
				s.cancelled++;
			} else if (l.delayMinutes >= 45) {
				s.major++;
				s.lateMinutes += l.delayMinutes;
			} else if (l.delayMinutes > 15) {
				s.late++;
				s.lateMinutes += l.delayMinutes;
			} else {
				s.onTime++;
			}
		}
		if (s.flights == 0) {
			s.category = "LowTraffic";
		} else if (4 * s.major >= s.flights) {
			s.category = "MajorDelay";
		} else if (4 * (s.late + s.major) >= s.flights) {
			s.category = "Delay";
		} else {
			s.category = "OnTime";
		}
		return s;
	}

	static boolean delayed(Stats s) {
		return s.category.equals("Delay") || s.category.equals("MajorDelay");
	}

	static String summary(Instant now) {
		StringBuilder b = new StringBuilder("# airports with delays: code, departures, arrivals\n");
		for (Schedule.Airport a : Schedule.AIRPORTS.values()) {
			Stats dep = stats(a, false, now);
			Stats arr = stats(a, true, now);
			if (delayed(dep) || delayed(arr)) {
				b.append(a.code).append('\t').append(dep.category).append('\t').append(arr.category).append('\n');
			}
		}
		return b.toString();
	}

	static String faa(Instant now) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FaaDelayStatus>\n");
		b.append("  <NationalStatus updated=\"").append(UPDATED.format(now.truncatedTo(ChronoUnit.MINUTES))).append("\"/>\n");
		for (Schedule.Airport a : Schedule.AIRPORTS.values()) {
			if (!a.country.equals("United States")) {
				continue;
			}
			Stats dep = stats(a, false, now);
			Stats arr = stats(a, true, now);
			String status = "NORMAL";
			if (dep.category.equals("MajorDelay") || arr.category.equals("MajorDelay")) {
				status = "MAJOR DELAYS";
			} else if (delayed(dep) || delayed(arr)) {
				status = "MINOR DELAYS";
			}
			String advisory = dep.cancelled + arr.cancelled > 0
					? (dep.cancelled + arr.cancelled) + " cancelled flight(s) today" : "";
			b.append("  <Airport code=\"").append(a.code).append("\" status=\"").append(status)
					.append("\" advisory=\"").append(advisory)
					.append("\" departureDelay=\"").append(delayText(dep))
					.append("\" arrivalDelay=\"").append(delayText(arr)).append("\"/>\n");
		}
		return b.append("</FaaDelayStatus>\n").toString();
	}

	/** "No delays", or the average delay of the late flights and the number cancelled. */
	static String delayText(Stats s) {
		List<String> parts = new ArrayList<>();
		int late = s.late + s.major - s.cancelled;
		if (late > 0) {
			parts.add("Average " + (s.lateMinutes / late) + " minutes");
		}
		if (s.cancelled > 0) {
			parts.add(s.cancelled + " cancelled");
		}
		return parts.isEmpty() ? "No delays" : String.join(", ", parts);
	}

	static String apd(Instant now) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AirportDelays updated=\"")
				.append(UPDATED.format(now.truncatedTo(ChronoUnit.MINUTES))).append("\">\n");
		for (Schedule.Airport a : Schedule.AIRPORTS.values()) {
			b.append("  <Airport code=\"").append(a.code).append("\">\n");
			statistics(b, "Departures", stats(a, false, now));
			statistics(b, "Arrivals", stats(a, true, now));
			b.append("  </Airport>\n");
		}
		return b.append("</AirportDelays>\n").toString();
	}

	private static void statistics(StringBuilder b, String name, Stats s) {
		b.append("    <").append(name).append(" category=\"").append(s.category).append("\">\n");
		b.append("      <DelayValue index=\"1\" value=\"").append(s.percent(s.onTime)).append("\"/>\n");
		b.append("      <DelayValue index=\"2\" value=\"").append(s.percent(s.late)).append("\"/>\n");
		b.append("      <DelayValue index=\"3\" value=\"").append(s.percent(s.major)).append("\"/>\n");
		b.append("    </").append(name).append(">\n");
	}

	// ---- FIDS

	private static void fids(HttpExchange ex) throws IOException {
		Map<String, String> q = StandInServer.query(ex);
		String apt = q.get("apt");
		if (apt == null || apt.isEmpty()) {
			List<String> codes = new ArrayList<>();
			for (Schedule.Airport a : Schedule.AIRPORTS.values()) {
				if (a.fids) {
					codes.add(a.code);
				}
			}
			StandInServer.reply(ex, 200, "text/plain", "# FIDS airports\nOK\n" + String.join("\t", codes) + "\n");
			return;
		}
		Schedule.Airport a = Schedule.AIRPORTS.get(apt.toUpperCase(Locale.US));
		Instant now = Instant.now();
		List<Schedule.Leg> legs = new ArrayList<>();
		if (a != null && a.fids) {
			legs = Schedule.board(a.code, "Arrivals".equalsIgnoreCase(q.get("dir")), LocalDate.ofInstant(now, a.zone), now);
		}
		StandInServer.reply(ex, 200, "text/xml", FlightData.results(legs, now));
	}

	// ---- weather

	static String weather(String code, boolean forecast, Instant now) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Weather>\n");
		Schedule.Airport a = Schedule.AIRPORTS.get(code.toUpperCase(Locale.US));
		String[] w = null;
		for (String[] r : StandInServer.rows("weather.txt")) {
			if (r[0].equalsIgnoreCase(code)) {
				w = r;
			}
		}
		if (a != null && w != null) {
			int temp = Integer.parseInt(w[3]);
			int humidity = Integer.parseInt(w[4]);
			int wind = Integer.parseInt(w[6]);
			b.append("  <Location code=\"").append(a.code).append("\" updated=\"")
					.append(UPDATED.format(now.truncatedTo(ChronoUnit.MINUTES))).append("\">\n");
			b.append("    <Current conditions=\"").append(w[1]).append("\" icon=\"").append(w[2])
					.append("\" temp=\"").append(temp).append("\" realFeel=\"").append(realFeel(temp, humidity, wind))
					.append("\" windDirection=\"").append(w[5]).append("\" windSpeed=\"").append(wind)
					.append("\" humidity=\"").append(humidity).append("\" pressure=\"").append(w[7])
					.append("\" visibility=\"").append(w[8]).append("\"/>\n");
			if (forecast) {
				LocalDate today = LocalDate.ofInstant(now, a.zone);
				int high = Integer.parseInt(w[9]);
				int low = Integer.parseInt(w[10]);
				for (int n = 0; n < 7; n++) {
					// today keeps the airport's own conditions; the later days follow the pattern
					String[] f = n == 0 ? new String[] { w[1], w[2], w[1], w[2], w[11], "0" } : FORECAST[n - 1];
					high += Integer.parseInt(f[5]);
					low += Integer.parseInt(f[5]);
					b.append("    <Day date=\"").append(today.plusDays(n)).append("\" phrase=\"").append(f[0])
							.append("\" icon=\"").append(f[1]).append("\" high=\"").append(high)
							.append("\" realFeelHigh=\"").append(realFeel(high, humidity, wind))
							.append("\" precip=\"").append(f[4]).append("\" nightPhrase=\"").append(f[2])
							.append("\" nightIcon=\"").append(f[3]).append("\" low=\"").append(low)
							.append("\" realFeelLow=\"").append(realFeel(low, humidity, wind))
							.append("\" nightPrecip=\"").append(f[4]).append("\"/>\n");
				}
			}
			b.append("  </Location>\n");
		}
		return b.append("</Weather>\n").toString();
	}

	/** Colder with wind below 50 F, warmer with humidity above 80 F, else the temperature. */
	static int realFeel(int temp, int humidity, int wind) {
		if (temp < 50) {
			return temp - wind / 3;
		}
		if (temp > 80) {
			return temp + Math.max(humidity - 40, 0) / 5;
		}
		return temp;
	}
}
