/*
 * Part of the backend stand-in (see Backend): the houses. Seeded from houses.json (its landlords,
 * district names and houses, each seed house with generated placeholder photos), plus what users
 * publish. Answers the buyers' searches, the map's points and the place search for communities.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class Houses {

	final Accounts accounts;
	final Files files;
	/** Houses by id, each a HouseInfo as the app reads it. */
	public final Map<Integer, Map<String, Object>> houses = new LinkedHashMap<>();
	final Map<String, String> cities = new LinkedHashMap<>();
	final Map<String, String> districts = new LinkedHashMap<>();
	/** Comments in the order written; a reply carries its top comment's id in commentid. */
	public final List<Map<String, Object>> comments = new ArrayList<>();
	/** Feedback and reports, each with its user. */
	public final List<Map<String, Object>> feedback = new ArrayList<>();
	/** Calls to landlords, call-back requests and after-call reasons, each with its form. */
	public final List<Map<String, Object>> calls = new ArrayList<>();
	/** The communities' uids, by name, as the map and the place search give them. */
	final Map<String, String> communities = new LinkedHashMap<>();
	int nextId = 1;

	@SuppressWarnings("unchecked")
	Houses(File dataFile, Accounts accounts, Files files) throws IOException {
		this.accounts = accounts;
		this.files = files;
		Map<String, Object> seed = new ObjectMapper().readValue(dataFile, Map.class);
		for (Map<String, Object> u : (List<Map<String, Object>>) seed.get("users"))
			accounts.register((String) u.get("name"), (String) u.get("mobile"), (String) u.get("password"));
		cities.putAll((Map<String, String>) seed.get("cities"));
		districts.putAll((Map<String, String>) seed.get("districts"));
		for (Map<String, Object> h : (List<Map<String, Object>>) seed.get("houses")) {
			List<String> photos = new ArrayList<>();
			int pictures = (Integer) h.remove("pictures");
			for (int i = 0; i < pictures; i++)
				photos.add(String.valueOf(files.store(picture(houses.size() * 3 + i))));
			h.put("images", String.join(",", photos) + ";;");
			add(h);
		}
	}

	/** A plain photo stand-in: a small image in one colour. */
	private static byte[] picture(int n) throws IOException {
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(Color.getHSBColor((n * 0.13f) % 1, 0.4f, 0.9f));
		g.fillRect(0, 0, 160, 120);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** Stores a house with the fields the server keeps itself. */
	public synchronized Map<String, Object> add(Map<String, Object> h) {
		h.put("id", nextId++);
		h.putIfAbsent("isdel", 0);
		h.putIfAbsent("ishidden", 0);
		String name = String.valueOf(h.get("viliagename"));
		communities.putIfAbsent(name, "c" + (communities.size() + 1));
		h.put("uid", communities.get(name));
		Map<String, Object> business = new LinkedHashMap<>();
		business.put("district", districts.get(String.valueOf(h.get("region"))));
		business.put("business", h.remove("business"));
		h.put("business", business);
		houses.put((Integer) h.get("id"), h);
		return h;
	}

	/** The house as the app reads it, with its landlord. */
	Map<String, Object> shown(Map<String, Object> h) {
		Map<String, Object> copy = new LinkedHashMap<>(h);
		Map<String, Object> owner = accounts.users.get(h.get("userid"));
		copy.put("user", owner == null ? null : Accounts.shown(owner));
		return copy;
	}

	static int num(Object v) {
		return v == null ? -1 : ((Number) v).intValue();
	}

	static double dbl(Object v) {
		return v == null ? -1 : ((Number) v).doubleValue();
	}

	/** Whether the house lies in the region: a district, a city (…00) or a province (…0000); 0 is anywhere. */
	static boolean inRegion(Map<String, Object> h, int region) {
		int r = num(h.get("region"));
		return region <= 0 || r == region || (region % 100 == 0 && r / 100 == region / 100)
				|| (region % 10000 == 0 && r / 10000 == region / 10000);
	}

	static List<Integer> optionIds(Object options) {
		List<Integer> ids = new ArrayList<>();
		if (options != null)
			for (String s : String.valueOf(options).split("\\D+"))
				if (!s.isEmpty())
					ids.add(Integer.valueOf(s));
		return ids;
	}

	/** Whether the house meets a buyer's condition (SearchHouseRequestSerializer's fields). */
	static boolean matches(Map<String, Object> h, Map<String, Object> c) {
		if (num(h.get("isdel")) == 1)
			return false;
		if (c.containsKey("status") && num(h.get("status")) != num(c.get("status")))
			return false;
		if (!inRegion(h, c.containsKey("region") ? num(c.get("region")) : 0))
			return false;
		String keyword = (String) c.get("keyword");
		if (keyword != null && !String.valueOf(h.get("title")).contains(keyword)
				&& !String.valueOf(h.get("viliagename")).contains(keyword))
			return false;
		// the 室 option's id: the room count for 1 to 6, and 27 to 29 for 7 to 9, so 4室以上 holds them
		int rooms = optionIds(h.get("options")).get(0);
		int bedrooms = num(c.get("bedroomnum"));
		if (bedrooms > 0 && (bedrooms < 5 ? rooms != bedrooms : rooms <= 4))
			return false;
		int price = num(h.get("price"));
		if (c.containsKey("minPrice") && price < num(c.get("minPrice")) || c.containsKey("maxPrice") && price > num(c.get("maxPrice")))
			return false;
		double size = dbl(h.get("housesize"));
		if (c.containsKey("minhousesize") && size < dbl(c.get("minhousesize"))
				|| c.containsKey("maxhousesize") && size > dbl(c.get("maxhousesize")))
			return false;
		List<Integer> has = optionIds(h.get("options"));
		return has.subList(4, has.size()).containsAll(optionIds(c.get("options")));
	}

	@SuppressWarnings("unchecked")
	synchronized Object answer(Backend.Call call) throws IOException {
		switch (call.path) {
		case "services/util/utilsvr/getHousesByCond":
			return byCondition((Map<String, Object>) call.json().get("houseCondition"), call);
		case "services/util/utilsvr/getbycity":
			return mapPoints((Map<String, Object>) call.json().get("mapSearch"));
		case "services/util/utilsvr/getHousesByUids": {
			List<String> uids = (List<String>) ((Map<String, Object>) call.json().get("houseCondition")).get("uids");
			List<Object> found = houses.values().stream()
					.filter(h -> uids.contains(h.get("uid")) && num(h.get("status")) == 5 && num(h.get("isdel")) != 1)
					.map(this::shown).collect(Collectors.toList());
			Map<String, Object> reply = Backend.map("houseMap", List.of(Backend.map("houses", found)));
			reply.put("size", found.size());
			reply.put("uid", uids.isEmpty() ? "" : uids.get(0));
			return reply;
		}
		case "services/util/utilsvr/gethotcitys":
			return hotCities();
		case "v2/search": // the place search, /place/v2/search
			return placeSearch(call.param("query"), call.param("region"));
		case "services/usr/usersvr/dial2mobile":
		case "services/usr/usersvr/callback2mobile":
		case "services/house/housesvr/submitfeedback2": {
			Map<String, Object> record = new LinkedHashMap<>(call.params);
			record.put("call", call.path.substring(call.path.lastIndexOf('/') + 1));
			calls.add(record);
			return envelope(Backend.result(true));
		}
		case "services/util/utilsvr/getcomments":
			return comments(num(((Map<String, Object>) call.json().get("houseCondition")).get("houseid")));
		default:
			return userCall(call);
		}
	}

	/** HttpUtils' envelope for a POST: its data is the reply's JSON in Base64. */
	private static Object envelope(Object data) throws IOException {
		Map<String, Object> envelope = Backend.map("code", 0);
		envelope.put("text", "");
		envelope.put("data", java.util.Base64.getEncoder().encodeToString(new ObjectMapper().writeValueAsBytes(data)));
		return envelope;
	}

	/** The calls made for a logged-in user. */
	@SuppressWarnings("unchecked")
	private Object userCall(Backend.Call call) throws IOException {
		String name = call.path.substring(call.path.lastIndexOf('/') + 1);
		if (!List.of("addcomment", "add2favorites", "del2favorites", "all4favorites", "submitfeedback", "pub4house",
				"updateByFields", "del2house", "upload4house").contains(name))
			return null;
		Map<String, Object> user = accounts.sessionUser(call);
		if (user == null)
			return Backend.fault("NOT_LOGGED_IN_RESTRICTION", "请先登录");
		List<Integer> favorites = (List<Integer>) user.get("favorites");
		switch (name) {
		case "addcomment":
			return Backend.map("comment", addComment((Map<String, Object>) call.json().get("comment"), user));
		case "add2favorites":
			if (!favorites.contains(call.intParam("houseid")) && houses.containsKey(call.intParam("houseid")))
				favorites.add(call.intParam("houseid"));
			return Backend.result(favorites.contains(call.intParam("houseid")));
		case "del2favorites":
			return Backend.result(favorites.remove((Integer) call.intParam("houseid")));
		case "pub4house":
		case "updateByFields": {
			Map<String, Object> form = new LinkedHashMap<>((Map<String, Object>) call.json().get("house"));
			Map<String, Object> h = houses.get(num(form.get("id")));
			form.put("userid", user.get("id"));
			form.put("uploaddate", Backend.now());
			form.put("images", ";;"); // the app uploads every photo again after this call
			if (h != null && h.get("userid").equals(user.get("id"))) {
				String oldName = String.valueOf(h.get("viliagename"));
				h.putAll(form);
				if (!oldName.equals(h.get("viliagename"))) {
					communities.putIfAbsent(String.valueOf(h.get("viliagename")), "c" + (communities.size() + 1));
					h.put("uid", communities.get(String.valueOf(h.get("viliagename"))));
				}
				return Backend.map("house", shown(h));
			}
			form.remove("id");
			form.put("status", name.equals("pub4house") ? 1 : 0); // published: to review; saved: a draft
			form.put("business", "");
			return Backend.map("house", shown(add(form)));
		}
		case "upload4house": {
			Map<String, byte[]> parts = call.parts();
			Map<String, Object> h = houses.get(call.intParam("houseid"));
			int type = call.intParam("type");
			byte[] content = parts.get(type == 1 ? "file" : "file" + (type - 1));
			if (h == null || !h.get("userid").equals(user.get("id")) || content == null || type < 1 || type > 3)
				return Backend.fault("UPLOAD_FAIL", "上传失败");
			String[] groups = (h.get("images") + " ").split(";");
			String[] images = { "", "", "" };
			for (int i = 0; i < groups.length && i < 3; i++)
				images[i] = groups[i].trim();
			images[type - 1] += (images[type - 1].isEmpty() ? "" : ",") + files.store(content);
			h.put("images", String.join(";", images));
			return Backend.result(true);
		}
		case "del2house": {
			Map<String, Object> h = houses.get(call.intParam("houseid"));
			if (h == null || !h.get("userid").equals(user.get("id")))
				return Backend.result(false);
			h.put("isdel", 1);
			return Backend.result(true);
		}
		case "all4favorites":
			return Backend.map("house", favorites.stream().map(houses::get).filter(h -> num(h.get("isdel")) != 1)
					.map(this::shown).collect(Collectors.toList()));
		default: // submitfeedback, from the feedback and the report screens
			Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) call.json().get("feedback"));
			item.put("userid", user.get("id"));
			feedback.add(item);
			return Backend.result(true);
		}
	}

	public Map<String, Object> addComment(Map<String, Object> form, Map<String, Object> user) {
		Map<String, Object> c = new LinkedHashMap<>();
		c.put("id", comments.size() + 1);
		c.put("houseid", num(form.get("houseid")));
		c.put("content", form.get("content"));
		c.put("createtime", Backend.now());
		c.put("replyid", user.get("id"));
		c.put("replyname", user.get("name"));
		c.put("photoid", user.get("photo"));
		boolean reply = form.get("commentid") != null && num(form.get("commentid")) > 0;
		c.put("commentid", reply ? num(form.get("commentid")) : 0);
		c.put("level", reply ? 2 : 1);
		Map<String, Object> replied = reply ? accounts.users.get(num(form.get("repliedid"))) : null;
		c.put("repliedid", replied == null ? 0 : replied.get("id"));
		c.put("repliedname", replied == null ? "" : replied.get("name"));
		comments.add(c);
		return c;
	}

	/** A house's top comments, newest first, each with its replies in order. */
	private Object comments(int houseid) {
		List<Object> top = new ArrayList<>();
		for (int i = comments.size() - 1; i >= 0; i--) {
			Map<String, Object> c = comments.get(i);
			if (num(c.get("houseid")) == houseid && num(c.get("commentid")) == 0) {
				Map<String, Object> shown = new LinkedHashMap<>(c);
				shown.put("comments", comments.stream().filter(r -> r.get("commentid").equals(c.get("id"))).collect(Collectors.toList()));
				top.add(shown);
			}
		}
		Map<String, Object> list = Backend.map("size", top.size());
		list.put("comments", top);
		return Backend.map("comment", list);
	}

	private Object byCondition(Map<String, Object> c, Backend.Call call) {
		List<Map<String, Object>> found;
		if (c.containsKey("userid")) {
			Map<String, Object> user = accounts.sessionUser(call);
			if (user == null)
				return Backend.fault("NOT_LOGGED_IN_RESTRICTION", "请先登录");
			found = houses.values().stream().filter(h -> h.get("userid").equals(user.get("id")) && num(h.get("isdel")) != 1)
					.collect(Collectors.toList());
		} else {
			found = houses.values().stream().filter(h -> matches(h, c)).collect(Collectors.toList());
		}
		if (num(c.get("priceCond")) == 0)
			found.sort(Comparator.comparingInt(h -> num(h.get("price"))));
		else if (num(c.get("onepriceCond")) == 0)
			found.sort(Comparator.comparingDouble(h -> num(h.get("price")) / dbl(h.get("housesize"))));
		else if (num(c.get("isdesc")) == 0)
			found.sort(Comparator.comparing(h -> String.valueOf(h.get("uploaddate")), Comparator.reverseOrder()));
		int size = num(c.get("pagesize"));
		int page = Math.max(num(c.get("pagenum")), 1);
		List<Object> shown = found.stream().skip(size > 0 ? (long) (page - 1) * size : 0).limit(size > 0 ? size : found.size())
				.map(this::shown).collect(Collectors.toList());
		Map<String, Object> houseMap = Backend.map("houses", shown);
		houseMap.put("size", found.size());
		Map<String, Object> reply = Backend.map("houseMap", houseMap);
		reply.put("size", shown.size());
		reply.put("uid", "");
		return reply;
	}

	/**
	 * The map's points in the region: below zoom 14 one per district (a tap zooms to 14), from zoom
	 * 14 one per community (a tap lists its houses); each at the mean position of its houses.
	 */
	private Object mapPoints(Map<String, Object> search) {
		boolean communityLevel = num(search.get("level")) >= 14;
		Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
		for (Map<String, Object> h : houses.values())
			if (num(h.get("status")) == 5 && num(h.get("isdel")) != 1 && inRegion(h, num(search.get("region"))))
				groups.computeIfAbsent(communityLevel ? (String) h.get("uid") : "d" + h.get("region"), k -> new ArrayList<>()).add(h);
		List<Object> points = new ArrayList<>();
		groups.forEach((uid, list) -> {
			Map<String, Object> point = Backend.map("uid", uid);
			point.put("nextlevel", communityLevel ? 0 : 14);
			point.put("lat", list.stream().mapToDouble(h -> dbl(h.get("lat"))).average().getAsDouble());
			point.put("lnt", list.stream().mapToDouble(h -> dbl(h.get("lnt"))).average().getAsDouble());
			point.put("size", list.size());
			point.put("name", communityLevel ? list.get(0).get("viliagename") : districts.get(String.valueOf(list.get(0).get("region"))));
			points.add(point);
		});
		return Backend.map("houseMap", points);
	}

	/** The cities with approved houses, most first. */
	private Object hotCities() {
		Map<String, Long> counts = houses.values().stream().filter(h -> num(h.get("status")) == 5)
				.collect(Collectors.groupingBy(h -> String.valueOf(num(h.get("region")) / 100 * 100), Collectors.counting()));
		List<Object> list = counts.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).map(e -> {
			Map<String, Object> city = Backend.map("divId", Integer.valueOf(e.getKey()));
			city.put("name", cities.get(e.getKey()));
			return city;
		}).collect(Collectors.toList());
		return Backend.map("mAdminDivision", list);
	}

	/** A map service's place search, over the communities of the houses in the named city. */
	private Object placeSearch(String query, String city) {
		Map<String, Map<String, Object>> results = new LinkedHashMap<>();
		for (Map<String, Object> h : houses.values()) {
			String name = String.valueOf(h.get("viliagename"));
			String cityName = cities.get(String.valueOf(num(h.get("region")) / 100 * 100));
			if (query == null || !name.contains(query) || city != null && cityName != null && !cityName.startsWith(city)
					&& !city.startsWith(cityName) || results.containsKey(name))
				continue;
			Map<String, Object> place = Backend.map("name", name);
			place.put("address", h.get("address"));
			place.put("uid", h.get("uid"));
			Map<String, Object> location = Backend.map("lat", h.get("lat"));
			location.put("lng", h.get("lnt"));
			place.put("location", location);
			results.put(name, place);
		}
		Map<String, Object> reply = Backend.map("status", 0);
		reply.put("message", "ok");
		reply.put("total", results.size());
		reply.put("results", new ArrayList<>(results.values()));
		return reply;
	}
}
