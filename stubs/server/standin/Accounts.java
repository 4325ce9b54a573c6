/*
 * Part of the backend stand-in (see Backend): accounts. Validation keys (random, per mobile, printed
 * as an SMS gateway would send them), users with passwords, a session cookie, and the calls of the
 * account screens, in memory.
 */
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class Accounts {

	static final String SESSION = "SESSION";
	final SecureRandom random = new SecureRandom();
	final Files files;
	/** Users by id; each a UserInfo as the app reads it, with its password. */
	public final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
	/** The last validation key sent to each mobile. */
	public final Map<String, String> keys = new HashMap<>();
	final Map<String, Integer> sessions = new HashMap<>();
	/** Told of each new user, e.g. to make its chat account (mobile / chatpass). */
	public Consumer<Map<String, Object>> onRegister = user -> {
	};
	private int nextId = 1;

	Accounts(Files files) {
		this.files = files;
	}

	public synchronized Map<String, Object> byMobile(String mobile) {
		for (Map<String, Object> user : users.values())
			if (user.get("mobile").equals(mobile))
				return user;
		return null;
	}

	/** The user of the call's session, or null. */
	synchronized Map<String, Object> sessionUser(Backend.Call call) {
		Integer id = sessions.get(call.cookie(SESSION));
		return id == null ? null : users.get(id);
	}

	public synchronized Map<String, Object> register(String name, String mobile, String password) {
		Map<String, Object> user = new LinkedHashMap<>();
		user.put("id", nextId++);
		user.put("usertype", 0);
		user.put("favorites", new ArrayList<Integer>());
		user.put("password", password);
		user.put("isdel", 0);
		user.put("mobile", mobile);
		user.put("name", name);
		user.put("photo", 0);
		user.put("status", 0);
		user.put("faillogin", 0);
		user.put("firstlogin", 1);
		user.put("sex", 0);
		user.put("createtime", Backend.now());
		user.put("chatpass", Long.toHexString(random.nextLong()));
		users.put((Integer) user.get("id"), user);
		onRegister.accept(user);
		return user;
	}

	/** The user as the app sees it: without the password. */
	static Map<String, Object> shown(Map<String, Object> user) {
		Map<String, Object> copy = new LinkedHashMap<>(user);
		copy.put("password", "");
		return copy;
	}

	static boolean passwordPatternOk(String password) {
		return password != null && password.length() >= 6 && password.length() <= 20;
	}

	private boolean keyOk(String mobile, String key) {
		return key != null && key.equals(keys.get(mobile));
	}

	synchronized Object answer(Backend.Call call) throws java.io.IOException {
		switch (call.path) {
		case "services/util/utilsvr/genValidationKey": {
			String mobile = call.param("mobile");
			boolean exists = byMobile(mobile) != null;
			if ("true".equals(call.param("isExist")) && !exists)
				return Backend.fault("MOBILE_NOT_EXISTED", "该手机号还未注册");
			if ("false".equals(call.param("isExist")) && exists)
				return Backend.fault("USER_EXISTED", "该手机号已注册");
			String key = String.format("%06d", random.nextInt(1000000));
			keys.put(mobile, key);
			System.out.println("SMS to " + mobile + ": 验证码 " + key);
			return Backend.result(true);
		}
		case "services/util/utilsvr/validateKey":
			return Backend.result(keyOk(call.param("mobile"), call.param("key")));
		case "services/auth/authsvr/registerUser": {
			@SuppressWarnings("unchecked")
			Map<String, Object> form = (Map<String, Object>) call.json().get("user");
			String mobile = String.valueOf(form.get("mobile"));
			if (byMobile(mobile) != null)
				return Backend.fault("USER_EXISTED", "该手机号已注册");
			if (!passwordPatternOk((String) form.get("password")))
				return Backend.fault("PASSWORD_PATTERN_FAIL", "密码长度为6-20位");
			Map<String, Object> user = shown(register((String) form.get("name"), mobile, (String) form.get("password")));
			user.put("favorites", 0);
			return Backend.map("user", user);
		}
		case "services/auth/authsvr/login": {
			Map<String, Object> user = byMobile(call.param("mobile"));
			if (user == null || !user.get("password").equals(call.param("password")))
				return Backend.fault("LOGIN_FAIL", "手机号或密码错误");
			String session = UUID.randomUUID().toString();
			sessions.put(session, (Integer) user.get("id"));
			call.setCookie(SESSION, session);
			return Backend.map("user", shown(user));
		}
		case "services/auth/authsvr/getUser": {
			Map<String, Object> user = users.get(call.intParam("userId"));
			return user == null ? Backend.fault("USER_NOT_EXISTED", "用户不存在") : Backend.map("user", shown(user));
		}
		case "services/auth/authsvr/logout":
			sessions.remove(call.cookie(SESSION));
			return Backend.result(true);
		case "services/util/utilsvr/resetPwdByKey": {
			Map<String, Object> user = byMobile(call.param("mobile"));
			if (user == null || !keyOk(call.param("mobile"), call.param("key")))
				return Backend.fault("KEY_WRONG", "验证码错误");
			if (!passwordPatternOk(call.param("password")))
				return Backend.fault("PASSWORD_PATTERN_FAIL", "密码长度为6-20位");
			user.put("password", call.param("password"));
			keys.remove(call.param("mobile"));
			return Backend.result(true);
		}
		default:
			return loggedIn(call);
		}
	}

	/** The calls that need a session. */
	private Object loggedIn(Backend.Call call) {
		if (!call.path.startsWith("services/usr/usersvr/"))
			return null;
		Map<String, Object> user = sessionUser(call);
		if (user == null)
			return Backend.fault("NOT_LOGGED_IN_RESTRICTION", "请先登录");
		switch (call.path.substring("services/usr/usersvr/".length())) {
		case "updateByOldPassword":
			if (!user.get("password").equals(call.param("oldPassword")))
				return Backend.fault("OLD_PASSWORD_WRONG", "原密码错误");
			if (!passwordPatternOk(call.param("newPassword")))
				return Backend.fault("PASSWORD_PATTERN_FAIL", "密码长度为6-20位");
			user.put("password", call.param("newPassword"));
			return Backend.result(true);
		case "update2mobile":
			if (!keyOk(call.param("mobile"), call.param("key")))
				return Backend.result(false);
			keys.remove(call.param("mobile"));
			user.put("mobile", call.param("mobile"));
			return Backend.result(true);
		case "update2photo":
			user.put("photo", call.intParam("photo"));
			return Backend.result(files.get(call.intParam("photo")) != null);
		default:
			return null;
		}
	}
}
