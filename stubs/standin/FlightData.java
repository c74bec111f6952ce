/*
 * Stand-in data server: flight status queries and the flight map image. Part of the stand-in
 * server program (see StandInServer). Stands in for the flight-status service behind the app's
 * Util.getQuery URLs and the map service behind map_url_large/map_url_regular.
 *
 * GET /flight?acid=AA1422&depdate=20240415[&depap=BOS][&arrap=ORD]   (or arrdate=)
 * GET /flight?depap=BOS&arrap=ORD[&al=AA]&depdate=20240415[&dephr=0800]   (or arrdate=)
 * GET /flight?acid=random&simplestatus=A&numberofflights=1[&al=B6]
 *   answer: the <FlightResults> XML that com.belnovia.fvxml.FlightXmlHandler reads, each flight's
 *   status and times computed by Schedule for its date as of now. No date means today.
 * GET /map?size=large|regular&acid=..&depap=..&arrap=..&depdate=..&imgheight=..&imgwidth=..&pctcomplete=..
 *   answer: a PNG of the requested size with the route and the aircraft's position on it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class FlightData {

	/** Flight.DATECOMPAREFORMAT of the app: wall-clock times. */
	static final DateTimeFormatter COMPARE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter QUERYDATE = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final Pattern ACID = Pattern.compile("^([A-Za-z0-9]{2,3}?)(\\d{1,4})$");
	private static final Random RANDOM = new Random();

	private FlightData() {
	}

	static void register(HttpServer http) {
		http.createContext("/flight", ex -> {
			try {
				StandInServer.reply(ex, 200, "text/xml; charset=utf-8", results(flights(StandInServer.query(ex), Instant.now()), Instant.now()));
			} catch (Exception e) {
				StandInServer.reply(ex, 500, "text/plain", String.valueOf(e));
			}
		});
		http.createContext("/map", FlightData::map);
	}

	/** The legs a flight query asks for, in departure order. */
	static List<Schedule.Leg> flights(Map<String, String> q, Instant now) {
		List<Schedule.Leg> out = new ArrayList<>();
		String acid = q.getOrDefault("acid", "");
		String al = q.getOrDefault("al", "");
		if (acid.equalsIgnoreCase("random")) {
			return random(al, "A".equals(q.get("simplestatus")), parseInt(q.get("numberofflights"), 1), now);
		}
		List<Schedule.Route> routes;
		if (!acid.isEmpty()) {
			Matcher m = ACID.matcher(acid);
			routes = m.matches() ? Schedule.byNumber(m.group(1), m.group(2)) : new ArrayList<>();
		} else {
			routes = Schedule.byRoute(q.getOrDefault("depap", ""), q.getOrDefault("arrap", ""), al);
		}
		boolean byArrival = q.containsKey("arrdate") && !q.containsKey("depdate");
		String date = byArrival ? q.get("arrdate") : q.get("depdate");
		for (Schedule.Route r : routes) {
			if (!acid.isEmpty() && (!matches(q.get("depap"), r.from) || !matches(q.get("arrap"), r.to))) {
				continue;
			}
			ZoneId zone = Schedule.AIRPORTS.get(byArrival ? r.to : r.from).zone;
			LocalDate day = date == null || date.isEmpty() ? LocalDate.now(zone) : LocalDate.parse(date, QUERYDATE);
			if (byArrival) {
				// the leg that arrives on that day departs on it or the day before
				for (LocalDate d : new LocalDate[] {day.minusDays(1), day}) {
					Schedule.Leg l = Schedule.leg(r, d, now);
					if (l.schedArrive.toLocalDate().equals(day)) {
						out.add(l);
					}
				}
			} else {
				Schedule.Leg l = Schedule.leg(r, day, now);
				if (nearHour(l, q.get("dephr"))) {
					out.add(l);
				}
			}
		}
		out.sort(Comparator.comparing(l -> l.schedDepart.toInstant()));
		return out;
	}

	private static boolean matches(String want, String code) {
		return want == null || want.isEmpty() || want.equalsIgnoreCase(code);
	}

	/** A time-of-day choice (HHmm) takes the flights departing within three hours of it. */
	private static boolean nearHour(Schedule.Leg l, String dephr) {
		if (dephr == null || dephr.length() != 4) {
			return true;
		}
		LocalTime t = LocalTime.of(parseInt(dephr.substring(0, 2), 0), parseInt(dephr.substring(2), 0));
		long minutes = Math.abs(Duration.between(t, l.schedDepart.toLocalTime()).toMinutes());
		return Math.min(minutes, 24 * 60 - minutes) <= 180;
	}

	/**
	 * Sample flights of today: of airline al when it flies any, else of all airlines; in the air
	 * ones first when simplestatus=A asks for active flights.
	 */
	private static List<Schedule.Leg> random(String al, boolean active, int count, Instant now) {
		List<Schedule.Leg> legs = new ArrayList<>();
		for (Schedule.Route r : Schedule.ROUTES) {
			if (al.isEmpty() || r.airline.equalsIgnoreCase(al)) {
				legs.add(Schedule.leg(r, LocalDate.now(Schedule.AIRPORTS.get(r.from).zone), now));
			}
		}
		if (legs.isEmpty() && !al.isEmpty()) {
			return random("", active, count, now);
		}
		Collections.shuffle(legs, RANDOM);
		if (active) {
			legs.sort(Comparator.comparing(l -> !l.status.startsWith("In Air")));
		}
		return new ArrayList<>(legs.subList(0, Math.min(Math.max(count, 1), legs.size())));
	}

	/** The <FlightResults> answer for legs (also the FIDS board's answer). */
	static String results(List<Schedule.Leg> legs, Instant now) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FlightResults>\n");
		for (Schedule.Leg l : legs) {
			Schedule.Route r = l.route;
			s.append("<Flight>");
			el(s, "AirlineCode", r.airline);
			el(s, "FlightNumber", r.number);
			el(s, "CodeShareAirline", "");
			el(s, "Status", l.status);
			el(s, "AircraftType", r.aircraft);
			el(s, "Duration", hoursMinutes(Duration.between(l.depart, l.arrive)));
			if (l.status.startsWith("In Air")) {
				el(s, "Remaining", hoursMinutes(Duration.between(now, l.arrive.toInstant())));
				el(s, "Altitude", "35000 feet");
				el(s, "Speed", "460 mph");
			}
			Schedule.Leg prev = previous(l, now);
			if (prev != null) {
				el(s, "PreviousAirlineCode", prev.route.airline);
				el(s, "PreviousFlightNumber", prev.route.number);
				el(s, "PreviousSchedArrive", COMPARE.format(prev.schedArrive));
			}
			end(s, "Departure", r.from, l.schedDepart, l.depart, !now.isBefore(l.depart.toInstant()), l, r.depGate, null);
			end(s, "Arrival", r.to, l.schedArrive, l.arrive, !now.isBefore(l.arrive.toInstant()), l, r.arrGate, r.baggage);
			s.append("</Flight>\n");
		}
		return s.append("</FlightResults>\n").toString();
	}

	private static void end(StringBuilder s, String name, String code, ZonedDateTime sched, ZonedDateTime latest,
			boolean happened, Schedule.Leg l, String gate, String baggage) {
		s.append('<').append(name).append('>');
		el(s, "AirportCode", code);
		el(s, "Scheduled", COMPARE.format(sched));
		el(s, "ScheduledUtc", COMPARE.format(sched.withZoneSameInstant(ZoneOffset.UTC)));
		if (!"Cancelled".equals(l.status) && (happened || l.delayMinutes > 0)) {
			String kind = happened ? "Actual" : "Estimated";
			el(s, kind, COMPARE.format(latest));
			el(s, kind + "Utc", COMPARE.format(latest.withZoneSameInstant(ZoneOffset.UTC)));
		}
		el(s, "TerminalGate", gate);
		if (baggage != null) {
			el(s, "Baggage", baggage);
		}
		s.append("</").append(name).append('>');
	}

	/** The airline's latest leg that lands at this leg's departure airport before it leaves. */
	private static Schedule.Leg previous(Schedule.Leg l, Instant now) {
		Schedule.Leg best = null;
		for (Schedule.Route r : Schedule.ROUTES) {
			if (r != l.route && r.airline.equals(l.route.airline) && r.to.equals(l.route.from)) {
				for (LocalDate d : new LocalDate[] {l.date.minusDays(1), l.date}) {
					Schedule.Leg p = Schedule.leg(r, d, now);
					if (p.schedArrive.isBefore(l.schedDepart) && (best == null || p.schedArrive.isAfter(best.schedArrive))) {
						best = p;
					}
				}
			}
		}
		return best;
	}

	private static String hoursMinutes(Duration d) {
		long m = Math.max(d.toMinutes(), 0);
		return (m / 60) + " hr " + (m % 60) + " min";
	}

	private static void el(StringBuilder s, String name, String text) {
		s.append('<').append(name).append('>');
		for (char c : (text == null ? "" : text).toCharArray()) {
			s.append(c == '<' ? "&lt;" : c == '&' ? "&amp;" : c == '>' ? "&gt;" : String.valueOf(c));
		}
		s.append("</").append(name).append('>');
	}

	static int parseInt(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	/** The map: the two airports, the route between them and the aircraft at pctcomplete. */
	private static void map(HttpExchange ex) throws java.io.IOException {
		Map<String, String> q = StandInServer.query(ex);
		int w = Math.min(Math.max(parseInt(q.get("imgwidth"), 320), 1), 4000);
		int h = Math.min(Math.max(parseInt(q.get("imgheight"), 240), 1), 4000);
		Schedule.Airport dep = Schedule.AIRPORTS.get(q.getOrDefault("depap", "").toUpperCase());
		Schedule.Airport arr = Schedule.AIRPORTS.get(q.getOrDefault("arrap", "").toUpperCase());
		if (dep == null || arr == null) {
			StandInServer.reply(ex, 404, "text/plain", "unknown airport");
			return;
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xAFCFE8));
		g.fillRect(0, 0, w, h);
		int top = Math.min(parseInt(q.get("imgoffsety"), 0), h / 2);
		// the route's box with a margin, longitude across and latitude up
		double minLon = Math.min(dep.lon, arr.lon), maxLon = Math.max(dep.lon, arr.lon);
		double minLat = Math.min(dep.lat, arr.lat), maxLat = Math.max(dep.lat, arr.lat);
		double span = Math.max(Math.max(maxLon - minLon, maxLat - minLat), 1) * 1.3;
		double cLon = (minLon + maxLon) / 2, cLat = (minLat + maxLat) / 2;
		double scale = Math.min(w, h - top) / span;
		int x1 = (int) (w / 2 + (dep.lon - cLon) * scale), y1 = (int) (top + (h - top) / 2 - (dep.lat - cLat) * scale);
		int x2 = (int) (w / 2 + (arr.lon - cLon) * scale), y2 = (int) (top + (h - top) / 2 - (arr.lat - cLat) * scale);
		g.setStroke(new BasicStroke(Math.max(2f, w / 160f)));
		g.setColor(new Color(0x2060A0));
		g.drawLine(x1, y1, x2, y2);
		int r = Math.max(4, w / 60);
		g.setColor(new Color(0x1B5E20));
		g.fillOval(x1 - r, y1 - r, 2 * r, 2 * r);
		g.setColor(new Color(0xB71C1C));
		g.fillOval(x2 - r, y2 - r, 2 * r, 2 * r);
		String pct = q.getOrDefault("pctcomplete", "");
		if (!pct.isEmpty()) {
			double p = Math.min(Math.max(parseInt(pct, 0), 0), 100) / 100.0;
			int px = (int) (x1 + (x2 - x1) * p), py = (int) (y1 + (y2 - y1) * p);
			g.setColor(Color.WHITE);
			g.fillRect(px - r, py - r, 2 * r, 2 * r);
		}
		g.setColor(Color.BLACK);
		g.drawString(dep.code, x1 + r, y1 - r);
		g.drawString(arr.code, x2 + r, y2 - r);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		StandInServer.reply(ex, 200, "image/png", out.toByteArray());
	}
}
