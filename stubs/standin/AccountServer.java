/*
 * Stand-in account server (HTTPS): the UserDbApi commands and the push-registration calls. Part of the
 * stand-in server program (see StandInServer). It stands in for the app's account service (userdb_url,
 * facebookuserdb_url) and its push-registration service (fnas_url), which can't be reached here.
 *
 * Accounts, sessions, trips and push registrations live in memory; every answer is computed from the
 * request and that state. Errors are JSON {Code, Reason} bodies with an error status, as UserDbApi and
 * its callers read them: 100 password rules, 101 wrong password, 102 no valid session (forced log-out),
 * 305 no such user, 400 DATA_SYNC_ERROR, 404 no such trip or flight, 405 PASSWORD_REQUIRED, 500
 * DUPLICATE_EMAIL_ADDRESS.
 *
 * Facebook log-in: the account is derived from the access token the Facebook stand-in hands the app. A
 * token that a test or run declared with facebookUser() carries that name and e-mail; any other non-empty
 * token is an identity keyed by the token itself, with no name or e-mail.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AccountServer {

	/**
	 * Name of the cookie that carries a session id. session() looks for "FVSESSION=" among the
	 * Cookie header's semicolon-separated parts, and userdb sets it on any reply whose Answer
	 * carries a session.
	 */
	static final String SESSION = "FVSESSION";
	/**
	 * Sent by the passwordrules command and with register's strength error. passwordOk checks the
	 * same rule.
	 */
	static final String PASSWORD_RULES = "Passwords must be 6 to 20 characters long and contain at least one letter and one number.";
	/** Server times (CreatedUtc, UpdatedUtc): UTC, to the millisecond. */
	static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

	/**
	 * An account is held in EMAILS under its lower-cased primary address and again under each
	 * alternate. salt and hash stay null for an account made by Facebook registration until a
	 * reset sets a password, so profile reports PasswordDefined false for it.
	 */
	static final class Account {
		String salt, hash;
		String first, last, email, homeAirport, airline, country, state, allowOffers, birthday, gender;
		String created, updated;
		/**
		 * Alternate addresses, kept in the case they were sent. indexOf matches them ignoring
		 * case, and primaryEmail swaps entries in place, so their order is kept.
		 */
		final List<String> alternates = new ArrayList<>();
		/**
		 * facebookToken is the access token an account is linked to, and linked() scans for it.
		 * facebookEmail decides which address profile marks with FacebookLogin true.
		 */
		String facebookToken, facebookEmail;
		/**
		 * Keyed by TripId in insertion order, so lists come back in creation order. A deleted trip
		 * stays here with IsDeleted true.
		 */
		final Map<String, Trip> trips = new LinkedHashMap<>();
	}

	/**
	 * json is the very object sent back in answers, so later edits to it show in later answers.
	 * modified is the server instant of the last change, which the modified-trips list filters on.
	 */
	static final class Trip {
		JsonObject json;
		Instant modified;
	}

	/**
	 * Lower-cased address to account. Several keys can lead to one account.
	 */
	private static final Map<String, Account> EMAILS = new HashMap<>();
	/**
	 * Session id to account. Each log-in adds a fresh id, and earlier ids keep working.
	 */
	private static final Map<String, Account> SESSIONS = new HashMap<>();
	/**
	 * Token to {first, last, email}, as declared by facebookUser.
	 */
	private static final Map<String, String[]> FACEBOOK = new HashMap<>();
	/**
	 * Lower-cased address to the text of the last reset mail. Each reset overwrites it.
	 */
	private static final Map<String, String> MAIL = new HashMap<>();
	/**
	 * Push token to the flight ids registered for it, in registration order.
	 */
	private static final Map<String, Set<String>> PUSH = new HashMap<>();
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A reply: status and JSON body, plus the session cookie to set. */
	private static final class Answer {
		int status;
		JsonElement body;
		/**
		 * When non-null, userdb adds a Set-Cookie header for it. Register, login and the Facebook
		 * log-ins set it on success.
		 */
		String session;

		Answer(int status, JsonElement body) {
			this.status = status;
			this.body = body;
		}
	}

	private AccountServer() {
	}

	/**
	 * Both account prefixes share one handler. The command is the path minus the context path, so
	 * the same commands are served under both.
	 */
	static void register(HttpsServer https) {
		https.createContext("/userdb/", AccountServer::userdb);
		https.createContext("/fbuserdb/", AccountServer::userdb);
		https.createContext("/fnas", AccountServer::fnas);
	}

	// ---- hooks for tests and the start command ----

	/** Declares what Facebook says about the holder of {@code token}. */
	public static synchronized void facebookUser(String token, String first, String last, String email) {
		// A later call for the same token replaces the earlier one.
		FACEBOOK.put(token, new String[] {first, last, email});
	}

	/** The last mail the server sent to {@code email} (a reset password), or null. */
	public static synchronized String mail(String email) {
		// The lookup ignores case because the keys are stored lower-cased.
		return MAIL.get(email.toLowerCase());
	}

	/** The flights ({@code fltid}) registered for alerts to a push token. */
	public static synchronized Set<String> pushRegistrations(String devtok) {
		Set<String> s = PUSH.get(devtok);
		// Returns a copy, so later registrations don't change the caller's set. An unknown token
		// gives an empty set.
		return s == null ? new LinkedHashSet<>() : new LinkedHashSet<>(s);
	}

	/** The trips the server holds for an account, as the trips list returns them. */
	public static synchronized String trips(String email) {
		// Deleted trips are included, with IsDeleted true and no flights. An unknown address gives
		// "[]".
		Account a = EMAILS.get(email.toLowerCase());
		JsonArray out = new JsonArray();
		if (a != null) {
			for (Trip t : a.trips.values()) {
				out.add(t.json.deepCopy());
			}
		}
		return out.toString();
	}

	// ---- the account service ----

	private static void userdb(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		// For example, /userdb/TripService.svc/trip/abc gives "TripService.svc/trip/abc". The path
		// is raw, so percent escapes survive, and trip/<id> decodes them itself.
		String command = path.substring(ex.getHttpContext().getPath().length());
		Answer a;
		try {
			// in stays null for any non-POST request, and dispatch and trips read null as a read
			// (profile get, trip lists). An empty POST body becomes an empty object, which still
			// counts as a write.
			JsonObject in = null;
			if ("POST".equals(ex.getRequestMethod())) {
				in = new JsonObject();
				String text = StandInServer.body(ex);
				if (!text.isBlank()) {
					in = JsonParser.parseString(text).getAsJsonObject();
				}
			}
			synchronized (AccountServer.class) {
				// session() takes the same lock again; Java monitors are reentrant.
				a = dispatch(command, in, session(ex));
			}
		} catch (RuntimeException e) {
			// Malformed JSON, a body that is not an object, or a missing member that a command
			// dereferences (such as TripData) all end here as 400 BAD_REQUEST.
			a = error(400, 400, "BAD_REQUEST");
		}
		if (a.session != null) {
			ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + a.session + "; Path=/; Secure; HttpOnly");
		}
		StandInServer.reply(ex, a.status, "application/json; charset=utf-8", a.body.toString());
	}

	/**
	 * Commands in the first switch need no session. Any other command needs a valid cookie, so an
	 * unknown command sent without a session gets 401 code 102 rather than 404.
	 */
	private static Answer dispatch(String command, JsonObject in, Account user) {
		switch (command) {
			case "RegistrationService.svc/register":
				return register(in);
			case "LoginHandler.ashx":
				return login(in);
			case "RegistrationService.svc/resetpassword":
				return resetPassword(in);
			case "MessageService.svc/passwordrules":
				return new Answer(200, new JsonPrimitive(PASSWORD_RULES));
			case "RegistrationService.svc/facebookloginnocreate":
				return facebookLogin(in);
			case "RegistrationService.svc/unlockfacebooklogin":
				return facebookUnlock(in);
			case "RegistrationService.svc/registerfacebook":
				return facebookRegister(in);
			default:
				break;
		}
		if (user == null) {
			return error(401, 102, "FORCE_LOGOUT");
		}
		if (command.startsWith("TripService.svc/")) {
			// Strips the prefix, so "TripService.svc/trip/update" becomes "trip/update".
			return trips(command.substring("TripService.svc/".length()), in, user);
		}
		switch (command) {
			case "ProfileService.svc/profile":
				// A GET reads the profile and a POST updates it.
				return in == null ? new Answer(200, profile(user)) : updateProfile(in, user);
			case "ProfileService.svc/password":
				return changePassword(in, user);
			case "ProfileService.svc/addaltemail":
				return addEmail(in, user);
			case "ProfileService.svc/setprimaryemail":
				return primaryEmail(in, user);
			case "ProfileService.svc/deleteemail":
				return deleteEmail(in, user);
			case "AppDeviceInfoService.svc/appdeviceinfo":
				// Device info is acknowledged without being stored.
				return success();
			default:
				return error(404, 404, "UNKNOWN_COMMAND");
		}
	}

	/**
	 * The checks run in this order: address, duplicate, password. A taken address with a weak
	 * password therefore reports 500 duplicate. A successful register also logs the account in.
	 */
	private static Answer register(JsonObject in) {
		String email = str(in, "EmailAddress");
		String password = str(in, "Password");
		if (email == null || !email.contains("@")) {
			return detailed(400, 400, "INVALID_EMAIL_ADDRESS", "Please enter a valid e-mail address.");
		}
		if (EMAILS.containsKey(email.toLowerCase())) {
			return detailed(500, 500, "DUPLICATE_EMAIL_ADDRESS", "An account with the e-mail address " + email + " already exists.");
		}
		if (!passwordOk(password)) {
			return detailed(400, 100, "FAILED_PASSWORD_STRENGTH_CHECK", PASSWORD_RULES);
		}
		Account a = new Account();
		a.email = email;
		a.created = now();
		setPassword(a, password);
		profileFields(a, in);
		EMAILS.put(email.toLowerCase(), a);
		Answer ok = success();
		ok.session = newSession(a);
		return ok;
	}

	/**
	 * Alternates are keys in EMAILS, so they log in as well. An account without a password always
	 * fails with 101, because passwordMatches needs a hash.
	 */
	private static Answer login(JsonObject in) {
		String email = str(in, "Email");
		Account a = email == null ? null : EMAILS.get(email.toLowerCase());
		if (a == null) {
			return error(404, 305, "USER_DOES_NOT_EXIST");
		}
		if (!passwordMatches(a, str(in, "Password"))) {
			return error(401, 101, "AUTHENTICATION_FAILED");
		}
		Answer ok = success();
		ok.session = newSession(a);
		return ok;
	}

	/**
	 * The temporary password is "fv" plus six digits from 100000 to 999999. It replaces the old
	 * password at once and also gives a password to a Facebook-only account. The mail is filed
	 * under the address the request used, which may be an alternate.
	 */
	private static Answer resetPassword(JsonObject in) {
		String email = str(in, "EmailAddress");
		Account a = email == null ? null : EMAILS.get(email.toLowerCase());
		if (a == null) {
			Answer e = error(404, 305, "USER_DOES_NOT_EXIST");
			// This error body also carries Success false and a Message, unlike the other errors.
			e.body.getAsJsonObject().addProperty("Success", false);
			e.body.getAsJsonObject().addProperty("Message", "No account uses the e-mail address " + email + ".");
			return e;
		}
		String temporary = "fv" + Integer.toString(100000 + RANDOM.nextInt(900000));
		setPassword(a, temporary);
		MAIL.put(email.toLowerCase(), "Your new flightview password is " + temporary);
		Answer ok = success();
		ok.body.getAsJsonObject().addProperty("Message", "A new password has been sent to " + email + ".");
		return ok;
	}

	private static Answer changePassword(JsonObject in, Account user) {
		// The existing password must match before the new one is checked. A weak new password gets
		// code 100 without register's detailed text.
		if (!passwordMatches(user, str(in, "ExistingPassword"))) {
			return error(401, 101, "AUTHENTICATION_FAILED");
		}
		String password = str(in, "NewPassword");
		if (!passwordOk(password)) {
			return error(400, 100, "FAILED_PASSWORD_STRENGTH_CHECK");
		}
		setPassword(user, password);
		user.updated = now();
		return success();
	}

	private static Answer updateProfile(JsonObject in, Account user) {
		String email = str(in, "EmailAddress");
		// An empty address, or the current one in any case, leaves the address alone.
		if (email != null && !email.isEmpty() && !email.equalsIgnoreCase(user.email)) {
			Account other = EMAILS.get(email.toLowerCase());
			// other == user lets a user promote one of their own alternates. For primary a@x with
			// alternate b@x, sending b@x drops the a@x key, removes b@x from the alternates and
			// makes b@x primary; a@x is not kept as an alternate.
			if (other != null && other != user) {
				return error(500, 500, "DUPLICATE_EMAIL_ADDRESS");
			}
			EMAILS.remove(user.email.toLowerCase());
			user.alternates.remove(email);
			user.email = email;
			EMAILS.put(email.toLowerCase(), user);
		}
		profileFields(user, in);
		return success();
	}

	private static Answer addEmail(JsonObject in, Account user) {
		String email = str(in, "EmailAddress");
		if (email == null || !email.contains("@")) {
			return error(400, 400, "INVALID_EMAIL_ADDRESS");
		}
		if (EMAILS.containsKey(email.toLowerCase())) {
			return error(500, 500, "DUPLICATE_EMAIL_ADDRESS");
		}
		// Appended last. The address becomes a log-in key for this account as well.
		user.alternates.add(email);
		EMAILS.put(email.toLowerCase(), user);
		user.updated = now();
		return success();
	}

	private static Answer primaryEmail(JsonObject in, Account user) {
		String email = str(in, "EmailAddress");
		// Only alternates qualify. For primary a with alternates [b, c], choosing c gives primary
		// c and alternates [b, a]; EMAILS needs no change, since both keys already lead to this
		// user.
		int i = indexOf(user.alternates, email);
		if (i < 0) {
			return error(404, 404, "EMAIL_ADDRESS_NOT_FOUND");
		}
		String old = user.email;
		user.email = user.alternates.get(i);
		user.alternates.set(i, old);
		user.updated = now();
		return success();
	}

	private static Answer deleteEmail(JsonObject in, Account user) {
		String email = str(in, "EmailAddress");
		// The primary address is not in the list, so it can't be deleted (404).
		int i = indexOf(user.alternates, email);
		if (i < 0) {
			return error(404, 404, "EMAIL_ADDRESS_NOT_FOUND");
		}
		// Dropping the key frees the address for register or addEmail.
		EMAILS.remove(user.alternates.remove(i).toLowerCase());
		user.updated = now();
		return success();
	}

	// ---- Facebook log-in ----

	/** Facebook's name and e-mail for a token: {first, last, email}; null for an empty token. */
	private static String[] facebook(String token) {
		// An unknown non-empty token gives three empty strings, so callers test fb[2].isEmpty()
		// for "no e-mail".
		if (token == null || token.isEmpty()) {
			return null;
		}
		String[] known = FACEBOOK.get(token);
		return known != null ? known : new String[] {"", "", ""};
	}

	private static Account linked(String token) {
		// The copy to a set visits each account once, even though it sits under several keys.
		for (Account a : new LinkedHashSet<>(EMAILS.values())) {
			if (token.equals(a.facebookToken)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * If the token is linked, this logs in with the profile. Otherwise, when Facebook's address
	 * belongs to an account the answer is 405 (unlock with a password), and else 404/305. Both
	 * failures carry Facebook's name and address as UserProfile.
	 */
	private static Answer facebookLogin(JsonObject in) {
		String token = str(in, "AccessToken");
		String[] fb = facebook(token);
		if (fb == null) {
			return error(400, 400, "INVALID_ACCESS_TOKEN");
		}
		Account a = linked(token);
		if (a != null) {
			return facebookSession(a);
		}
		Answer e = fb[2].isEmpty() || !EMAILS.containsKey(fb[2].toLowerCase())
				? error(404, 305, "USER_DOES_NOT_EXIST") : error(405, 405, "PASSWORD_REQUIRED");
		if (e.status == 405) {
			// Replaces the numeric Code with the string "405" for this case only.
			e.body.getAsJsonObject().addProperty("Code", "405");
		}
		JsonObject p = new JsonObject();
		p.addProperty("FirstName", fb[0]);
		p.addProperty("LastName", fb[1]);
		p.addProperty("EmailAddress", fb[2]);
		e.body.getAsJsonObject().addProperty("Success", false);
		e.body.getAsJsonObject().add("UserProfile", p);
		return e;
	}

	private static Answer facebookUnlock(JsonObject in) {
		String token = str(in, "AccessToken");
		String[] fb = facebook(token);
		if (fb == null) {
			return error(400, 400, "INVALID_ACCESS_TOKEN");
		}
		// Finds the account by Facebook's address, primary or alternate. An empty address finds
		// nothing and gives 404.
		Account a = EMAILS.get(fb[2].toLowerCase());
		if (a == null) {
			return error(404, 305, "USER_DOES_NOT_EXIST");
		}
		if (!passwordMatches(a, str(in, "Password"))) {
			return error(401, 101, "AUTHENTICATION_FAILED");
		}
		// Links only after the password check, and later log-ins with this token then go straight
		// through.
		a.facebookToken = token;
		a.facebookEmail = fb[2];
		return facebookSession(a);
	}

	private static Answer facebookRegister(JsonObject in) {
		String token = str(in, "AccessToken");
		String[] fb = facebook(token);
		// Profile is optional. A missing one, or one that is not an object, acts as an empty
		// profile.
		JsonObject p = in.has("Profile") && in.get("Profile").isJsonObject() ? in.getAsJsonObject("Profile") : new JsonObject();
		if (fb == null) {
			return error(400, 400, "INVALID_ACCESS_TOKEN");
		}
		if (linked(token) != null) {
			return facebookSession(linked(token));
		}
		String email = str(p, "EmailAddress");
		if (email == null || !email.contains("@")) {
			// The address sent in the profile is used if it has "@", else Facebook's. If neither
			// has one, the result is 400.
			email = fb[2];
		}
		if (!email.contains("@")) {
			return error(400, 400, "INVALID_EMAIL_ADDRESS");
		}
		if (EMAILS.containsKey(email.toLowerCase())) {
			// An existing address gives 405 with Code as a string, as in facebookLogin.
			Answer e = error(405, 405, "PASSWORD_REQUIRED");
			e.body.getAsJsonObject().addProperty("Code", "405");
			return e;
		}
		Account a = new Account();
		a.email = email;
		a.created = now();
		a.facebookToken = token;
		// Falls back to the chosen address, so profile marks it FacebookLogin.
		a.facebookEmail = fb[2].isEmpty() ? email : fb[2];
		a.first = fb[0];
		a.last = fb[1];
		// Facebook's names come first; Profile keys that are present then override them.
		profileFields(a, p);
		EMAILS.put(email.toLowerCase(), a);
		return facebookSession(a);
	}

	/**
	 * Unlike register and login, this success also carries the full profile.
	 */
	private static Answer facebookSession(Account a) {
		Answer ok = success();
		ok.body.getAsJsonObject().add("UserProfile", profile(a));
		ok.session = newSession(a);
		return ok;
	}

	// ---- profile ----

	private static void profileFields(Account a, JsonObject in) {
		a.first = str(in, "FirstName", a.first);
		a.last = str(in, "LastName", a.last);
		a.homeAirport = str(in, "HomeAirport", a.homeAirport);
		a.airline = str(in, "PreferredAirline", a.airline);
		a.country = str(in, "HomeCountry", a.country);
		a.state = str(in, "HomeState", a.state);
		a.allowOffers = str(in, "AllowOffers", a.allowOffers);
		a.birthday = str(in, "Birthday", a.birthday);
		a.gender = str(in, "Gender", a.gender);
		a.updated = now();
	}

	/**
	 * Null and empty fields are both sent as JSON null through value(). For primary a, alternates
	 * [b] and facebookEmail "B", AlternateEmails is [b] and AlternateEmails2 is [{a, false}, {b,
	 * true}].
	 */
	private static JsonObject profile(Account a) {
		JsonObject p = new JsonObject();
		p.add("FirstName", value(a.first));
		p.add("LastName", value(a.last));
		p.add("EmailAddress", value(a.email));
		JsonArray alternates = new JsonArray();
		JsonArray alternates2 = new JsonArray();
		for (String e : a.alternates) {
			alternates.add(e);
		}
		List<String> all = new ArrayList<>(a.alternates);
		all.add(0, a.email);
		for (String e : all) {
			JsonObject o = new JsonObject();
			o.addProperty("Email", e);
			o.addProperty("FacebookLogin", e.equalsIgnoreCase(a.facebookEmail));
			alternates2.add(o);
		}
		p.add("AlternateEmails", alternates);
		p.add("AlternateEmails2", alternates2);
		p.add("HomeAirport", value(a.homeAirport));
		p.add("PreferredAirline", value(a.airline));
		p.add("HomeCountry", value(a.country));
		p.add("HomeState", value(a.state));
		p.add("AllowOffers", value(a.allowOffers));
		p.add("Birthday", value(a.birthday));
		p.add("Gender", value(a.gender));
		p.add("CreatedUtc", value(a.created));
		p.add("UpdatedUtc", value(a.updated));
		p.addProperty("PasswordDefined", a.hash != null);
		return p;
	}

	// ---- trips ----

	private static Answer trips(String command, JsonObject in, Account user) {
		// "trips" lists all trips, deleted ones included. "trips/<stamp>" lists trips changed at
		// or after the stamp, so a trip changed exactly then is included. A stamp that doesn't
		// parse gives all trips.
		if (in == null && (command.equals("trips") || command.startsWith("trips/"))) {
			Instant since = command.equals("trips") ? null : since(command.substring("trips/".length()));
			JsonArray out = new JsonArray();
			for (Trip t : user.trips.values()) {
				if (since == null || !t.modified.isBefore(since)) {
					out.add(t.json);
				}
			}
			return new Answer(200, out);
		}
		if (in == null && command.startsWith("trip/")) {
			// The id is percent-decoded. A deleted trip answers 404, like a missing one.
			Trip t = user.trips.get(StandInServer.decode(command.substring("trip/".length())));
			return t == null || deleted(t) ? error(404, 404, "TRIP_NOT_FOUND") : new Answer(200, t.json);
		}
		// These are the writes. A GET for one of them reaches them with a null in and ends as 400
		// BAD_REQUEST.
		switch (command) {
			case "trip":
				return createTrip(in, user);
			case "trip/update":
				return updateTrip(in, user);
			case "trip/delete":
				return deleteTrip(in, user);
			case "trip/addflight":
			case "trip/updflight":
				return putFlight(in, user, command.equals("trip/addflight"));
			case "trip/delflight":
				return deleteFlight(in, user);
			case "trip/merge":
				return merge(in, user);
			default:
				return error(404, 404, "UNKNOWN_COMMAND");
		}
	}

	/**
	 * On create, each field is copied, and an absent one becomes null. On update, only the fields
	 * present are copied.
	 */
	private static final String[] TRIP_FIELDS = {"Name", "Notes", "StartDate", "EndDate", "Source", "RecordLocator"};

	/**
	 * The client may choose the id; otherwise a random UUID is used. Reusing a deleted trip's id
	 * replaces that trip with new stamps.
	 */
	private static Answer createTrip(JsonObject in, Account user) {
		JsonObject data = in.getAsJsonObject("TripData");
		String id = str(data, "TripId");
		if (id == null || id.isEmpty()) {
			id = UUID.randomUUID().toString();
		}
		if (user.trips.containsKey(id) && !deleted(user.trips.get(id))) {
			return error(400, 400, "DUPLICATE_TRIP_ID");
		}
		Trip t = new Trip();
		t.json = new JsonObject();
		t.json.addProperty("TripId", id);
		for (String f : TRIP_FIELDS) {
			t.json.add(f, data.has(f) ? data.get(f) : JsonNull.INSTANCE);
		}
		String stamp = now();
		t.json.addProperty("CreatedUtc", stamp);
		t.json.addProperty("UpdatedUtc", stamp);
		t.json.addProperty("IsDeleted", false);
		JsonArray flights = new JsonArray();
		if (data.has("Flights") && data.get("Flights").isJsonArray()) {
			for (JsonElement f : data.getAsJsonArray("Flights")) {
				// Every flight gets the trip's creation stamp. A flight that is not an object
				// throws and becomes 400.
				flights.add(flight(f.getAsJsonObject(), null, stamp));
			}
		}
		t.json.add("Flights", flights);
		// modified is kept apart from the UpdatedUtc text, and both are set here.
		t.modified = Instant.now();
		user.trips.put(id, t);
		return new Answer(200, t.json);
	}

	/**
	 * The client sends the UpdatedUtc it last read. Leaving it out skips the staleness check.
	 */
	private static Answer updateTrip(JsonObject in, Account user) {
		JsonObject data = in.getAsJsonObject("TripData");
		Trip t = user.trips.get(str(data, "TripId"));
		String sent = str(data, "UpdatedUtc");
		// a trip the server no longer has, or one changed since this client last read it
		if (t == null || deleted(t) || (sent != null && !sent.equals(str(t.json, "UpdatedUtc")))) {
			return error(400, 400, "DATA_SYNC_ERROR");
		}
		for (String f : TRIP_FIELDS) {
			if (data.has(f)) {
				t.json.add(f, data.get(f));
			}
		}
		// The new stamp makes any client still holding the old one fail with DATA_SYNC_ERROR until
		// it re-reads.
		t.json.addProperty("UpdatedUtc", now());
		t.modified = Instant.now();
		return new Answer(200, t.json);
	}

	/** Deleting a trip or flight the server doesn't hold (any more) succeeds: it is gone either way. */
	private static Answer deleteTrip(JsonObject in, Account user) {
		// The delete is soft: the trip stays stored with no flights and still shows in the trips
		// lists.
		Trip t = user.trips.get(str(in, "TripId"));
		if (t != null && !deleted(t)) {
			t.json.addProperty("IsDeleted", true);
			t.json.add("Flights", new JsonArray());
			t.json.addProperty("UpdatedUtc", now());
			t.modified = Instant.now();
		}
		return success();
	}

	/**
	 * A flight is matched by TripFlightId. An add with an id that is already present replaces that
	 * flight, and an add without an id gets a random one. An update keeps the original CreatedUtc.
	 * The trip's UpdatedUtc is left as it was, and only modified moves, so the trip appears in
	 * modified-trips lists.
	 */
	private static Answer putFlight(JsonObject in, Account user, boolean add) {
		Trip t = user.trips.get(str(in, "TripId"));
		if (t == null || deleted(t)) {
			return error(404, 404, "TRIP_NOT_FOUND");
		}
		JsonObject data = in.getAsJsonObject("FlightData");
		JsonArray flights = t.json.getAsJsonArray("Flights");
		String id = str(data, "TripFlightId");
		int i = flightIndex(flights, id);
		if (!add && i < 0) {
			return error(404, 404, "FLIGHT_NOT_FOUND");
		}
		JsonObject f = flight(data, i < 0 ? null : str(flights.get(i).getAsJsonObject(), "CreatedUtc"), now());
		if (i < 0) {
			flights.add(f);
		} else {
			flights.set(i, f);
		}
		t.modified = Instant.now();
		return new Answer(200, t.json);
	}

	private static Answer deleteFlight(JsonObject in, Account user) {
		Trip t = user.trips.get(str(in, "TripId"));
		// A deleted trip has no flights, so this finds nothing. An unknown flight still succeeds.
		if (t != null) {
			JsonArray flights = t.json.getAsJsonArray("Flights");
			int i = flightIndex(flights, str(in, "TripFlightId"));
			if (i >= 0) {
				flights.remove(i);
				t.modified = Instant.now();
			}
		}
		return success();
	}

	/**
	 * Builds a new trip with a fresh id through createTrip and then soft-deletes both originals.
	 * Notes, Source and RecordLocator come out null, and an absent TripName gives a null Name.
	 */
	private static Answer merge(JsonObject in, Account user) {
		Trip one = user.trips.get(str(in, "TripId1"));
		Trip two = user.trips.get(str(in, "TripId2"));
		// one == two rules out merging a trip with itself.
		if (one == null || two == null || deleted(one) || deleted(two) || one == two) {
			return error(404, 404, "TRIP_NOT_FOUND");
		}
		JsonObject data = new JsonObject();
		data.addProperty("TripId", UUID.randomUUID().toString());
		data.add("Name", value(str(in, "TripName")));
		// Dates are compared as strings, which follows time order only when both use the same
		// fixed-width format.
		data.add("StartDate", value(min(str(one.json, "StartDate"), str(two.json, "StartDate"), true)));
		data.add("EndDate", value(min(str(one.json, "EndDate"), str(two.json, "EndDate"), false)));
		// Copies of both trips' flights go through flight(), so they keep their TripFlightId but
		// get the new trip's CreatedUtc.
		JsonArray flights = one.json.getAsJsonArray("Flights").deepCopy();
		flights.addAll(two.json.getAsJsonArray("Flights").deepCopy());
		data.add("Flights", flights);
		JsonObject create = new JsonObject();
		create.add("TripData", data);
		Answer merged = createTrip(create, user);
		for (JsonObject d : List.of(one.json, two.json)) {
			JsonObject del = new JsonObject();
			del.add("TripId", d.get("TripId"));
			deleteTrip(del, user);
		}
		return merged;
	}

	/** A stored flight: the keys the app sent, with its id and the server's times. */
	private static JsonObject flight(JsonObject data, String created, String stamp) {
		// The copy keeps the stored flight from sharing objects with the request.
		JsonObject f = data.deepCopy();
		String id = str(f, "TripFlightId");
		f.addProperty("TripFlightId", id == null || id.isEmpty() ? UUID.randomUUID().toString() : id);
		f.addProperty("CreatedUtc", created != null ? created : stamp);
		f.addProperty("UpdatedUtc", stamp);
		f.remove("IsDeleted");
		return f;
	}

	private static int flightIndex(JsonArray flights, String id) {
		// A null id matches nothing.
		for (int i = 0; id != null && i < flights.size(); i++) {
			if (id.equals(str(flights.get(i).getAsJsonObject(), "TripFlightId"))) {
				return i;
			}
		}
		return -1;
	}

	private static boolean deleted(Trip t) {
		// createTrip sets IsDeleted on every stored trip, so the member is always present.
		return t.json.get("IsDeleted").getAsBoolean();
	}

	/**
	 * The time of a modified-trips request: digits yyyyMMddHHmmss, a UTC time (the app writes its
	 * last-sync stamp as UTC, UserDbApi:982, and carries those digits into the path). Text that
	 * isn't such a time gives all trips.
	 */
	private static Instant since(String raw) {
		try {
			// A wrong length or an out-of-range field throws DateTimeParseException, a
			// RuntimeException, which gives null.
			return LocalDateTime.parse(raw, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).toInstant(ZoneOffset.UTC);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * A null side yields the other. lower picks the smaller string, otherwise the larger: ("A",
	 * "B") gives "A" with true and "B" with false. Ties give a.
	 */
	private static String min(String a, String b, boolean lower) {
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		return (a.compareTo(b) <= 0) == lower ? a : b;
	}

	// ---- push registration (fnas_url) ----

	private static void fnas(HttpExchange ex) throws IOException {
		Map<String, String> q = StandInServer.query(ex);
		if ("POST".equals(ex.getRequestMethod())) {
			// Form fields in the body override query parameters of the same name.
			q.putAll(StandInServer.parse(StandInServer.body(ex)));
		}
		String action = q.get("action");
		String fltid = q.get("fltid");
		String devtok = q.get("devtok");
		if (fltid == null || fltid.isEmpty() || devtok == null || devtok.isEmpty()
				|| !("register".equals(action) || "unregister".equals(action))) {
			StandInServer.reply(ex, 400, "text/plain", "ERROR: action, fltid and devtok are required");
			return;
		}
		synchronized (AccountServer.class) {
			// Adds and removes are set operations, so repeats change nothing. Unregistering on an
			// unknown token leaves an empty set behind.
			Set<String> flights = PUSH.computeIfAbsent(devtok, k -> new LinkedHashSet<>());
			if ("register".equals(action)) {
				flights.add(fltid);
			} else {
				flights.remove(fltid);
			}
		}
		StandInServer.reply(ex, 200, "text/plain", "OK");
	}

	// ---- helpers ----

	private static Account session(HttpExchange ex) {
		// No cookie, or an id not in SESSIONS, gives null, which dispatch treats as logged out.
		// The first FVSESSION part wins.
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null) {
			return null;
		}
		for (String part : cookie.split(";")) {
			String p = part.trim();
			if (p.startsWith(SESSION + "=")) {
				synchronized (AccountServer.class) {
					return SESSIONS.get(p.substring(SESSION.length() + 1));
				}
			}
		}
		return null;
	}

	private static String newSession(Account a) {
		String id = UUID.randomUUID().toString();
		SESSIONS.put(id, a);
		return id;
	}

	static boolean passwordOk(String p) {
		// For example, "abc123" passes, "abcdef" fails for want of a digit, and anything over 20
		// characters fails.
		return p != null && p.length() >= 6 && p.length() <= 20 && p.matches(".*[A-Za-z].*") && p.matches(".*[0-9].*");
	}

	private static void setPassword(Account a, String password) {
		// A fresh salt on each set gives the same password a different hash.
		a.salt = UUID.randomUUID().toString();
		a.hash = hash(a.salt, password);
	}

	private static boolean passwordMatches(Account a, String password) {
		return a.hash != null && password != null && a.hash.equals(hash(a.salt, password));
	}

	private static String hash(String salt, String password) {
		try {
			// SHA-256 of salt followed by password in UTF-8, written as 64 lower-case hex digits.
			byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int indexOf(List<String> list, String email) {
		// Matching ignores case. A null address gives -1.
		for (int i = 0; email != null && i < list.size(); i++) {
			if (list.get(i).equalsIgnoreCase(email)) {
				return i;
			}
		}
		return -1;
	}

	private static String now() {
		// UTC with milliseconds and no zone suffix, in the UTC pattern above.
		return LocalDateTime.now(ZoneOffset.UTC).format(UTC);
	}

	/** A string member; null when absent or JSON null. */
	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		// A number or boolean comes back as its text (42 gives "42"). An object or array comes
		// back as its JSON text.
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static String str(JsonObject o, String key, String keep) {
		// An absent key keeps the old value, while a key present with null clears it.
		return o.has(key) ? str(o, key) : keep;
	}

	private static JsonElement value(String s) {
		// Empty text is sent as JSON null too.
		return s == null || s.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(s);
	}

	private static Answer success() {
		JsonObject o = new JsonObject();
		o.addProperty("Success", true);
		return new Answer(200, o);
	}

	/**
	 * status is the HTTP status and code is the body's Code that the app reads. They can differ:
	 * forced log-out is 401 with code 102.
	 */
	private static Answer error(int status, int code, String reason) {
		JsonObject o = new JsonObject();
		o.addProperty("Code", code);
		o.addProperty("Reason", reason);
		return new Answer(status, o);
	}

	private static Answer detailed(int status, int code, String reason, String detail) {
		Answer a = error(status, code, reason);
		// Register uses this extra member for text that can be shown to the user.
		a.body.getAsJsonObject().addProperty("DetailedInformation", detail);
		return a;
	}
}
