// Stand-in for the app's persons/vehicles web service (getPersonOnEmail, getPerson, getVehicle,
// getVehiclesOnPerson, searchOwner, syncPerson, syncVehicle): keeps what it is sent in memory, starting empty.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Serves the context /ws/ . */
public final class WebService implements HttpHandler {

	public static final String CONTEXT = "/ws/";

	/** Same field names as the app's domain.Person. */
	static final class Person {
		int Id;
		String Name;
		String Email;
		String Phone;
	}

	/** Same field names as the app's domain.Vehicle. */
	static final class Vehicle {
		int Id;
		String VIN;
		String REG;
		String Make;
		String Model;
		int PersonId;
	}

	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private final Map<Integer, Person> persons = new TreeMap<>();
	private final Map<Integer, Vehicle> vehicles = new TreeMap<>();
	private int nextPersonId = 1;
	private int nextVehicleId = 1;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String rest = ex.getRequestURI().getRawPath().substring(CONTEXT.length());
		int slash = rest.indexOf('/');
		String op = slash < 0 ? rest : rest.substring(0, slash);
		String arg = slash < 0 ? null : Http.decode(rest.substring(slash + 1));
		boolean get = ex.getRequestMethod().equalsIgnoreCase("GET");
		boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
		try {
			JsonElement result;
			switch (op) {
			case "getPersonOnEmail":
				if (!get || arg == null) {
					throw new BadRequest();
				}
				result = tree(personOnEmail(arg));
				break;
			case "getPerson":
				if (!get || arg == null) {
					throw new BadRequest();
				}
				result = tree(person(number(arg)));
				break;
			case "getVehicle":
				if (!get || arg == null) {
					throw new BadRequest();
				}
				result = tree(vehicle(number(arg)));
				break;
			case "getVehiclesOnPerson":
				if (!get || arg == null) {
					throw new BadRequest();
				}
				result = tree(vehiclesOnPerson(number(arg)));
				break;
			case "searchOwner":
				if (!get || arg == null) {
					throw new BadRequest();
				}
				result = tree(searchOwner(arg));
				break;
			case "syncPerson":
				if (!post || arg != null) {
					throw new BadRequest();
				}
				result = new JsonPrimitive(syncPerson(read(Http.body(ex), Person.class)));
				break;
			case "syncVehicle":
				if (!post || arg != null) {
					throw new BadRequest();
				}
				result = new JsonPrimitive(syncVehicle(read(Http.body(ex), Vehicle.class)));
				break;
			default:
				Http.sendText(ex, 404, "Unknown operation " + op);
				return;
			}
			JsonObject answer = new JsonObject();
			answer.add(op + "Result", result);
			Http.sendJson(ex, 200, gson.toJson(answer));
		} catch (BadRequest e) {
			Http.sendText(ex, 400, "Bad request");
		} catch (RuntimeException e) {
			Http.sendText(ex, 500, "Error: " + e);
		}
	}

	private static final class BadRequest extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private JsonElement tree(Object o) {
		return o == null ? JsonNull.INSTANCE : gson.toJsonTree(o);
	}

	private static int number(String s) throws BadRequest {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new BadRequest();
		}
	}

	private <T> T read(String body, Class<T> type) throws BadRequest {
		try {
			T t = gson.fromJson(body, type);
			if (t == null) {
				throw new BadRequest();
			}
			return t;
		} catch (JsonParseException e) {
			throw new BadRequest();
		}
	}

	private static String normalizedReg(String reg) {
		return reg == null ? null : reg.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
	}

	synchronized Person personOnEmail(String email) {
		String wanted = email.trim();
		for (Person p : persons.values()) {
			if (p.Email != null && p.Email.trim().equalsIgnoreCase(wanted)) {
				return p;
			}
		}
		return null;
	}

	synchronized Person person(int id) {
		return persons.get(id);
	}

	synchronized Vehicle vehicle(int id) {
		return vehicles.get(id);
	}

	synchronized List<Vehicle> vehiclesOnPerson(int personId) {
		List<Vehicle> list = new ArrayList<>();
		for (Vehicle v : vehicles.values()) {
			if (v.PersonId == personId) {
				list.add(v);
			}
		}
		return list;
	}

	synchronized Person searchOwner(String reg) {
		String wanted = normalizedReg(reg);
		for (Vehicle v : vehicles.values()) {
			if (wanted.equals(normalizedReg(v.REG))) {
				return persons.get(v.PersonId);
			}
		}
		return null;
	}

	/** Id -1: stored as new with the next id; a known Id: replaced; any other Id: false. */
	synchronized boolean syncPerson(Person p) {
		if (p.Id == -1) {
			p.Id = nextPersonId++;
		} else if (!persons.containsKey(p.Id)) {
			return false;
		}
		persons.put(p.Id, p);
		return true;
	}

	/** Same rule as syncPerson; the PersonId must be a known person. */
	synchronized boolean syncVehicle(Vehicle v) {
		if (!persons.containsKey(v.PersonId)) {
			return false;
		}
		if (v.Id == -1) {
			v.Id = nextVehicleId++;
		} else if (!vehicles.containsKey(v.Id)) {
			return false;
		}
		vehicles.put(v.Id, v);
		return true;
	}
}
