/*
 * The stand-in server's schedule: airports and daily flights from airports.txt and flights.txt, and,
 * for any date, each flight's times and status computed from its schedule and the current time.
 * Shared by the flight-status, FIDS, delay and trip answers of the stand-in server.
 */
package standin;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Schedule {

	public static final class Airport {
		public String code, name, city, state, country;
		public double lat, lon;
		public ZoneId zone;
		public boolean fids;
	}

	/** A daily flight of the schedule. */
	public static final class Route {
		public String airline, number, from, to, aircraft, depGate, arrGate, baggage;
		public LocalTime depart;
		public int blockMinutes, delayMinutes;
	}

	/** One flight on one date: its times and its status at a given moment. */
	public static final class Leg {
		public Route route;
		public Airport from, to;
		public LocalDate date;
		public ZonedDateTime schedDepart, schedArrive, depart, arrive;
		public String status;
		public int delayMinutes;
	}

	public static final Map<String, Airport> AIRPORTS = new LinkedHashMap<>();
	public static final List<Route> ROUTES = new ArrayList<>();

	static {
		for (String[] r : StandInServer.rows("airports.txt")) {
			Airport a = new Airport();
			a.code = r[0];
			a.name = r[1];
			a.city = r[2];
			a.state = r[3];
			a.country = r[4];
			a.lat = Double.parseDouble(r[5]);
			a.lon = Double.parseDouble(r[6]);
			a.zone = ZoneId.of(r[7]);
			a.fids = "1".equals(r[8]);
			AIRPORTS.put(a.code, a);
		}
		for (String[] r : StandInServer.rows("flights.txt")) {
			Route f = new Route();
			f.airline = r[0];
			f.number = r[1];
			f.from = r[2];
			f.to = r[3];
			f.depart = LocalTime.parse(r[4]);
			f.blockMinutes = Integer.parseInt(r[5]);
			f.aircraft = r[6];
			f.delayMinutes = Integer.parseInt(r[7]);
			f.depGate = r[8];
			f.arrGate = r[9];
			f.baggage = r[10];
			ROUTES.add(f);
		}
	}

	private Schedule() {
	}

	/** The flight of {@code route} that departs on {@code date} (local to its departure airport), as of {@code now}. */
	public static Leg leg(Route route, LocalDate date, Instant now) {
		Leg l = new Leg();
		l.route = route;
		l.from = AIRPORTS.get(route.from);
		l.to = AIRPORTS.get(route.to);
		l.date = date;
		l.schedDepart = ZonedDateTime.of(date, route.depart, l.from.zone);
		l.schedArrive = l.schedDepart.plusMinutes(route.blockMinutes).withZoneSameInstant(l.to.zone);
		l.delayMinutes = Math.max(route.delayMinutes, 0);
		l.depart = l.schedDepart.plusMinutes(l.delayMinutes);
		l.arrive = l.schedArrive.plusMinutes(l.delayMinutes);
		l.status = status(l, route.delayMinutes < 0, now);
		return l;
	}

	private static String status(Leg l, boolean cancelled, Instant now) {
		if (cancelled) {
			return "Cancelled";
		}
		Instant dep = l.depart.toInstant();
		Instant arr = l.arrive.toInstant();
		if (now.isAfter(arr.plus(Duration.ofMinutes(10)))) {
			return "Arrived";
		}
		if (now.isAfter(arr)) {
			return "Landed";
		}
		if (now.isAfter(dep.plus(Duration.ofMinutes(15)))) {
			return "In Air";
		}
		if (now.isAfter(dep)) {
			return "Departed";
		}
		return l.delayMinutes > 15 ? "Delayed" : "Scheduled";
	}

	/** The daily flights of an airline and number. */
	public static List<Route> byNumber(String airline, String number) {
		List<Route> out = new ArrayList<>();
		for (Route r : ROUTES) {
			if (r.airline.equalsIgnoreCase(airline) && r.number.equals(number)) {
				out.add(r);
			}
		}
		return out;
	}

	/** The daily flights between two airports, of one airline when {@code airline} is not empty. */
	public static List<Route> byRoute(String from, String to, String airline) {
		List<Route> out = new ArrayList<>();
		for (Route r : ROUTES) {
			if (r.from.equalsIgnoreCase(from) && r.to.equalsIgnoreCase(to)
					&& (airline == null || airline.isEmpty() || r.airline.equalsIgnoreCase(airline))) {
				out.add(r);
			}
		}
		return out;
	}

	/** The flights that arrive at ({@code arrivals}) or depart from an airport on its local date. */
	public static List<Leg> board(String airport, boolean arrivals, LocalDate date, Instant now) {
		List<Leg> out = new ArrayList<>();
		for (Route r : ROUTES) {
			if (airport.equalsIgnoreCase(arrivals ? r.to : r.from)) {
				out.add(leg(r, date, now));
			}
		}
		return out;
	}
}
