/*
 * Utility service shared by request handlers: it reads configuration through ConfUtil, builds
 * request parameter maps (optionally decrypted from a "jsonstr" parameter), converts between JSON,
 * maps and lists with one shared Jackson mapper, and builds the status/info result maps that
 * handlers return. decryptParams stores the decoded map and certId as request attributes,
 * jsonParams reads the "json" attribute back, and success(obj, req) encrypts replies with the
 * stored certId, so these calls must run in that order within one request. Also holds cookie,
 * client-IP, date, regex-validation and money-formatting helpers.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UtilsService {
	private static Logger LOG = LoggerFactory.getLogger(UtilsService.class);
	/**
	 * One mapper shared by every JSON helper here; Jackson's ObjectMapper can be shared across
	 * threads once it is configured.
	 */
	private static ObjectMapper jsonMapper = new ObjectMapper();
	
	/**
	 * TypeReference is abstract, so this empty subclass lets json2Map and json2List create
	 * instances that carry the generic target type.
	 */
	class typeRef<T> extends TypeReference<T> {}
	
	public String getConf(String key) {
		return ConfUtil.getConf(key);
	}
	
	public String getArgs(String key) {
		return ConfUtil.getParam(key);
	}
	
	public String getValid(String key) {
		return ConfUtil.getValid(key);
	}
	
	/**
	 * Reads the "jsonstr" parameter, decrypts it with certId and parses it; with no parameter the
	 * result is an empty map. The map, certId and userId are stored as request attributes so
	 * jsonParams and success(obj, req) can read them later in the same request.
	 */
	@SuppressWarnings({"unchecked", "deprecation"})
	@Deprecated
	public Map<String, Object> decryptParams(HttpServletRequest req, String userId, String certId) {
		String jsonStr = req.getParameter("jsonstr");
		
		Map<String, Object> params = new HashMap<String, Object>();
		if (jsonStr != null) {
			params = json2Map(Digest.decrypt(jsonStr, certId));
		}
		
		LOG.info("-> jsonStr..." + params.keySet());
		
		req.setAttribute("json", params);
		req.setAttribute("certId", certId);
		req.setAttribute("userId", userId);
		return params;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> jsonParams(HttpServletRequest req) {
		Map<String, Object> params = obj2Map(req.getAttribute("json"));
		
		// Falls back to plain request parameters only when no decoded JSON exists; parameters with
		// empty values are left out.
		if (params.isEmpty()) {
			Enumeration<String> names = req.getParameterNames();
			while (names.hasMoreElements()) {
				String key = names.nextElement();
				String val = req.getParameter(key);
				if (val.length() != 0) {
					params.put(key, val);
				}
			}
		}
		
		// Language comes from the "userLang" entry of the "user" attribute, else from the request
		// locale, and is upper-cased, e.g. "en" becomes "EN".
		if (!params.containsKey("i18n")) {
			Map<String, String> user = userSelf(req);
			
			String lang = user.get("userLang");
			if (lang == null || lang.isEmpty()) {
				lang = getLocale(req);
			}
			params.put("i18n", lang.toUpperCase());
		}
		
		// "base" is the configured "base.name" followed by baseId, e.g. "db_" and "7" give "db_7".
		if (params.containsKey("baseId")) {
			params.put("base", getConf("base.name") + params.get("baseId"));
		}
		
		return params;
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> userSelf(HttpServletRequest req) {
		return obj2Map(req.getAttribute("user"));
	}
	
	public Object getAttr(HttpServletRequest req, String key) {
		return req.getAttribute(key);
	}
	
	public <T> boolean availParams(Map<String, T> map, String key) {
		return availParams(map, new String[] {key});
	}
	
	/**
	 * An empty key array counts as satisfied even for a null map; otherwise every key must be
	 * present, though its value may be null.
	 */
	public <T> boolean availParams(Map<String, T> map, String[] keys) {
		if (keys.length == 0) {
			return true;
		}
		if (isEmpty(map)) {
			return false;
		}
		for (int i = 0; i < keys.length; i++) {
			if (!map.containsKey(keys[i])) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Running total of the digits, e.g. "123" gives [1, 3, 6]; input that fails isInteger gives an
	 * empty array.
	 */
	public int[] num2Arr(String numStr) {
		int[] num = str2num(numStr);
		for (int i = 1; i < num.length; i++) {
			num[i] += num[i - 1];
		}
		return num;
	}
	
	public int[] str2num(String numStr) {
		if (!isInteger(numStr)) {
			return new int[0];
		}
		// Splitting on "" yields one string per character, so each digit becomes one array
		// element.
		String[] arr = numStr.split("");
		int[] num = new int[arr.length];
		for (int i = 0; i < arr.length; i++) {
			num[i] = Integer.parseInt(arr[i]);
		}
		return num;
	}
	
	public String arr2Str(String[] arr) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			sb.append(arr[i]);
		}
		return sb.toString();
	}
	
	public int getInt(Map<String, Object> map, String key) {
		// String.valueOf turns a missing key into "null", so Integer.valueOf then throws
		// NumberFormatException.
		String str = String.valueOf(map.get(key));
		return Integer.valueOf(str);
	}
	
	@SuppressWarnings("unchecked")
	public <T> Map<String, T> obj2Map(Object data) {
		if (data == null) {
			return new HashMap<String, T>();
		}
		return (Map<String, T>) data;
	}
	
	@SuppressWarnings("unchecked")
	public <T> List<Map<String, T>> obj2List(Object data) {
		if (data == null) {
			return new ArrayList<Map<String, T>>();
		}
		return (List<Map<String, T>>) data;
	}
	
	/**
	 * Each value goes through String.valueOf, so a null value becomes the string "null".
	 */
	public Map<String, String> obj2Map(Map<String, Object> obj) {
		Map<String, String> map = new HashMap<String, String>();

		for (Map.Entry<String, Object> e: obj.entrySet()) {
			map.put(e.getKey(), String.valueOf(e.getValue()));
		}
		return map;
	}
	
	public Map<String, Object> map2Obj(Map<String, String> obj) {
		Map<String, Object> map = new HashMap<String, Object>();

		for (Map.Entry<String, String> e: obj.entrySet()) {
			map.put(e.getKey(), e.getValue());
		}
		return map;
	}
	
	public String obj2Str(Object obj) {
		try {
			return jsonMapper.writeValueAsString(obj);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Parses the JSON and optionally descends to the field named by path; a missing path or a
	 * parse error gives an empty map.
	 */
	public Map<String, Object> node2Obj(String jsonStr, String path) {
		try {
			if (!isEmpty(jsonStr)) {
				JsonNode node = jsonMapper.readTree(jsonStr);
				
				return node2Obj(path == null ? node : node.path(path));
			}
		} catch (Exception e) {
			LOG.error("-> node2Obj...");
			e.printStackTrace();
		}
		
		return new HashMap<String, Object>();
	}
	
	public Map<String, Object> node2Obj(String jsonStr) {
		return node2Obj(jsonStr, null);
	}
	
	/**
	 * Converts a tree recursively, keeping each scalar as its text. A scalar or an array is
	 * returned wrapped under the key "", and the parent unwraps any child whose only key is "".
	 * Example: {"a":1,"b":[2,{"c":3}]} gives {a="1", b=["2", {c="3"}]}.
	 */
	public Map<String, Object> node2Obj(JsonNode jsonNode) {
		Map<String, Object> map = new HashMap<String, Object>();
		
		if (jsonNode.isValueNode()) {
			map.put("", jsonNode.asText());
		} else if (jsonNode.isArray()) {
			List<Object> list = new ArrayList<Object>();
			
			Iterator<JsonNode> it = jsonNode.iterator();
			while (it.hasNext()) {
				Map<String, Object> child = node2Obj(it.next());
				if (child.keySet().size() == 1 && child.keySet().contains("")) {
					list.add(child.get(""));
				} else {
					list.add(child);
				}
			}
			map.put("", list);
		} else {
			Iterator<Map.Entry<String, JsonNode>> it = jsonNode.fields();
			while (it.hasNext()) {
				Map.Entry<String, JsonNode> entry = it.next();
				
				Map<String, Object> child = node2Obj(entry.getValue());
				if (child.keySet().size() == 1 && child.keySet().contains("")) {
					map.put(entry.getKey(), child.get(""));
				} else {
					map.put(entry.getKey(), child);
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Empty input or a parse error leaves the result as an empty map. The debug log shows at most
	 * the first 200 characters of the input.
	 */
	public <T> Map<String, T> json2Map(String str) {
		Map<String, T> map = new HashMap<String, T>();
		if (isEmpty(str)) {
			return map;
		}
		
		try {
			map = jsonMapper.readValue(str, new typeRef<Map<String, T>>());
		} catch (Exception e) {
			LOG.error("-> json2Map...");
			e.printStackTrace();
		}
		
		if (str.length() > 200) {
			LOG.debug("-> json2Map..." + str.substring(0, 200) + "...");
		} else {
			LOG.debug("-> json2Map..." + str);
		}
		
		return map;
	}
	
	public <T> List<Map<String, T>> json2List(String str) {
		List<Map<String, T>> list = new ArrayList<Map<String, T>>();
		if (isEmpty(str)) {
			return list;
		}
		
		try {
			list = jsonMapper.readValue(str, new typeRef<List<Map<String, T>>>());
		} catch (Exception e) {
			LOG.error("-> json2List..." + e.getMessage());
		}
		
		if (str.length() > 200) {
			LOG.debug("-> json2List..." + str.substring(0, 200) + "...");
		} else {
			LOG.debug("-> json2List..." + str);
		}
		
		return list;
	}
	
	/**
	 * Indexes the rows by the value of their key column; when two rows share a value, the later
	 * row replaces the earlier one.
	 */
	public Map<String, Map<String, String>> list2Map(
			List<Map<String, String>> list,
			String key) {
		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
		if (list == null || key == null) {
			return map;
		}
		
		for (int i = 0; i < list.size(); i++) {
			Map<String, String> item = list.get(i);
			map.put(item.get(key), item);
		}
		
		return map;
	}
	
	/**
	 * Same indexing, but keeps only the val column of each row, e.g. rows with id and name give an
	 * id to name map.
	 */
	public Map<String, String> list2Map(
			List<Map<String, String>> list,
			String key,
			String val) {
		Map<String, String> map = new HashMap<String, String>();
		if (list == null || key == null || val == null) {
			return map;
		}
		
		for (int i = 0; i < list.size(); i++) {
			Map<String, String> item = list.get(i);
			map.put(item.get(key), item.get(val));
		}
		
		return map;
	}
	
	/**
	 * Result maps use "status" "1" for success and "0" for failure, with an optional "info" entry.
	 */
	public Map<String, String> result(String status) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("status", status);
		return result;
	}
	
	public Map<String, String> result(boolean status) {
		return result(status ? "1" : "0");
	}
	
	public Map<String, String> result(String status, String info) {
		Map<String, String> result = result(status);
		if (info != null) {
			result.put("info", info);
		}
		return result;
	}
	
	/**
	 * A map that already has "status" is passed through unchanged; any other map becomes the info
	 * of a success result.
	 */
	public Object result(Map<String, String> map) {
		if (map.containsKey("status")) {
			return map;
		}
		return success(map);
	}
	
	public Map<String, String> failed(String info) {
		Map<String, String> result = result("0");
		result.put("info", info);
		return result;
	}
	
	public Map<String, String> success() {
		return result("1");
	}
	
	public Map<String, String> success(String info) {
		return result("1", info);
	}
	
	public Map<String, Object> success(Object obj) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", "1");
		result.put("info", obj);
		return result;
	}
	
	/**
	 * Serializes obj to JSON and encrypts it with the certId attribute stored by decryptParams;
	 * String.valueOf turns a missing attribute into "null".
	 */
	public Map<String, String> success(Object obj, HttpServletRequest req) {
		String cert = String.valueOf(req.getAttribute("certId"));
		String info = Digest.encrypt(obj2Str(obj), cert);
		return result("1", info);
	}
	
	public Map<String, String> newToken(
			HttpServletRequest req, HttpServletResponse rsp,
			String userId, String ip) {
		// A fresh random key encrypts the userId. The same key is returned as certId and sent as a
		// cookie along with every other entry; "uuid" repeats the token value.
		String certId = Digest.randKey();
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", Digest.encrypt(userId, certId));
		map.put("token", Digest.uuid8());
		map.put("certId", certId);
		map.put("ipAddr", ip);
		map.put("uuid", map.get("token"));
		
		LOG.info("-> newToken..." + map.get("ipAddr"));
		
		setCookies(req, rsp, map);
		
		return map;
	}
	
	public Map<String, String> findIn(
			List<Map<String, String>> list,
			String key,
			String val) {
		if (list == null || key == null || val == null) {
			return null;
		}
		
		for (int i = 0; i < list.size(); i++) {
			// val.equals handles rows that lack the key, since a null value never equals val.
			if (val.equals(list.get(i).get(key))) {
				return list.get(i);
			}
		}
		
		return null;
	}
	
	public boolean findIn(List<String> list, String str) {
		if (list == null || str == null) {
			return false;
		}
		
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equals(str)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean findIn(String[] arr, String str) {
		if (arr == null || str == null) {
			return false;
		}
		
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].equals(str)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Unlike isMatch, find succeeds when the pattern matches any substring, e.g. "ab12" against
	 * "\\d" is true.
	 */
	public boolean findIn(String str, String regex) {
		if (str == null || regex == null) {
			return false;
		}
		
		return Pattern.compile(regex).matcher(str).find();
	}
	
	public boolean isMatch(String str, String regex) {
		if (str == null || regex == null) {
			return false;
		}
		
		// matches() needs the whole string to match, so the anchors in the callers' patterns
		// change nothing.
		Pattern p = Pattern.compile(regex);
		return p.matcher(str).matches();
	}
	
	public boolean isInteger(String str) {
		return isMatch(str, "^-?\\d+$");
	}
	
	public boolean isNumeric(String str) {
		return isMatch(str, "^(-?\\d+)(\\.\\d+)?$");
	}
	
	/**
	 * Eighteen characters: 17 digits, then a digit or X in either case.
	 */
	public boolean isIdcard(String str) {
		if (isEmpty(str)) {
			return false;
		}
		return isMatch(str, "^\\d{17}[\\dXx]$");
	}
	
	/**
	 * Eleven digits starting with 1 and a second digit from 3 to 9; matches() rules out trailing
	 * characters even though the pattern has no $.
	 */
	public boolean isMobile(String str) {
		if (isEmpty(str)) {
			return false;
		}
		return isMatch(str, "^1[3-9]\\d{9}");
	}
	
	public boolean isDatetime(String str) {
		try {
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
		} catch (ParseException e) {
			return false;
		}
		return true;
	}
	
	public String timeFormat(String strTime, String fromPattern, String toPattern) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(fromPattern);
		try {
			cal.setTime(sdf.parse(strTime));
		} catch (ParseException e) {
			LOG.error("-> timeFormat...");
			e.printStackTrace();
			return null;
		}
		sdf = new SimpleDateFormat(toPattern);
		return sdf.format(cal.getTime());
	}
	
	/**
	 * Milliseconds from begin to end; the result is negative when end comes before begin.
	 */
	public long timeDiff(Date begin, Date end) {
		long millis = 0;
		Calendar cal = Calendar.getInstance();
		cal.setTime(end);
		millis = cal.getTimeInMillis();
		cal.setTime(begin);
		millis -= cal.getTimeInMillis();
		return millis;
	}
	
	/**
	 * A null end means now, a null begin gives 0, and unparseable text is logged and also gives 0.
	 */
	public long timeDiff(String begin, String end) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			if (end == null) {
				end = today("yyyy-MM-dd HH:mm:ss");
			}
			
			if (begin == null) {
				return 0;
			}
			
			return timeDiff(sdf.parse(begin), sdf.parse(end));
		} catch (ParseException e) {
			LOG.error("-> timeDiff...");
			e.printStackTrace();
		}
		
		return 0;
	}
	
	public String today(String pattern) {
		return today(pattern, Calendar.getInstance());
	}
	
	private String today(String pattern, Calendar cal) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(cal.getTime());
	}
	
	public String nextYear(String pattern, int y) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, y);
		return today(pattern, cal);
	}
	
	/**
	 * Month strings use yyyyMM and Calendar carries the year, e.g. "202312" plus 1 gives "202401";
	 * unparseable input gives null.
	 */
	public String nextMonth(String month, int m) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(sdf.parse(month));
		} catch (ParseException e) {
			LOG.error("-> nextMonth...");
			e.printStackTrace();
			return null;
		}
		cal.add(Calendar.MONTH, m);
		
		return sdf.format(cal.getTime());
	}
	
	public String nextMonth(String month) {
		return nextMonth(month, 1);
	}
	
	public String prevMonth(String month, int m) {
		return nextMonth(month, -m);
	}
	
	public String prevMonth(String month) {
		return prevMonth(month, 1);
	}
	
	public String[] getHost(String uri) {
		int idx = uri.indexOf("://");
		uri = (idx > 0) ? uri.substring(idx+3) : uri;
		
		idx = uri.indexOf('/');
		uri = (idx > 0) ? uri.substring(0, idx) : uri;
		
		return uri.split(":");
	}
	
	public String getRequestURI(HttpServletRequest req) {
		LOG.info("-> HttpRequest..." + req.getHeader("Referer"));
		
		String uri = req.getRequestURI();
		
		LOG.info("-> HttpRequest..." + uri);
		
		// Keeps only the text after the last '/', e.g. "/api/user/list" gives "list".
		return uri.substring(uri.lastIndexOf('/') + 1);
	}
	
	private String getDomain(HttpServletRequest req) {
		String ref = req.getHeader("Referer");
		LOG.info("-> host..." + ref);
		
		// Prefers the Referer host over the server name.
		String host = (ref == null) ? req.getServerName() : getHost(ref)[0];
		LOG.debug("-> getDomain..." + host);
		
		String[] arr = host.split("\\.");
		
		return (arr.length == 3) ? (arr[1] + '.' + arr[2]) : host;
	}
	
	public void setCookies(HttpServletRequest req, HttpServletResponse rsp, Map<String, String> map) {
		if (map == null) {
			return;
		}
		String domain = getDomain(req);
		
		for (Map.Entry<String, String> e: map.entrySet()) {
			// Values are URI-encoded because cookie values cannot hold some characters; getCookies
			// and getCookie decode them.
			String val = Digest.encodeURIComponent(e.getValue());
			
			Cookie c = new Cookie(e.getKey(), val);
			c.setDomain(domain);
			c.setPath("/");
			
			rsp.addCookie(c);
		}
	}
	
	public Map<String, String> getCookies(HttpServletRequest req) {
		Map<String, String> map = new HashMap<String, String>();
		
		Cookie[] cookies = req.getCookies();
		if (cookies == null) {
			return map;
		}
		
		for (Cookie c: cookies) {
			String val = Digest.decodeURIComponent(c.getValue());
			map.put(c.getName(), val);
		}
		
		return map;
	}
	
	public String getCookie(HttpServletRequest req, String key) {
		Cookie[] cookies = req.getCookies();
		
		if (cookies != null) {
			for (Cookie c: cookies) {
				if (c.getName().equals(key)) {
					return Digest.decodeURIComponent(c.getValue());
				}
			}
		}
		
		return null;
	}
	
	public void delCookie(HttpServletRequest req, HttpServletResponse rsp, String key) {
		Cookie[] cookies = req.getCookies();
		
		if (cookies != null) {
			for (Cookie c: cookies) {
				if (c.getName().equals(key)) {
					// The expired copy must carry the same domain and path that setCookies used,
					// or the browser will not replace the stored cookie. Only the first cookie
					// with a matching name is removed.
					c.setDomain(getDomain(req));
					c.setPath("/");
					c.setMaxAge(0);
					rsp.addCookie(c);
					
					break;
				}
			}
		}
	}
	
	public void clearCookies(HttpServletRequest req, HttpServletResponse rsp) {
		Cookie[] cookies = req.getCookies();
		
		if (cookies != null) {
			String domain = getDomain(req);
			
			for (Cookie c: cookies) {
				c.setDomain(domain);
				c.setPath("/");
				c.setMaxAge(0);
				rsp.addCookie(c);
			}
		}
	}
	
	public String getLocalIp() {
		String ret = "127.0.0.1";
		try {
			ret = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public String getClientIp(HttpServletRequest req) {
		String ip = req.getHeader("X-Forwarded-For");
		
		LOG.info("-> X-Forwarded-For..." + ip);
		
		if (ip == null || ip.length() == 0
				|| "unknown".equalsIgnoreCase(ip)) {
			ip = req.getRemoteAddr();
		}
		
		if (ip != null && ip.indexOf(',') > 0) {
			ip = ip.substring(0, ip.indexOf(','));
		}
		
		return ip;
	}
	
	public String getLocale(HttpServletRequest req) {
		return req.getLocale().getLanguage();
	}
	
	public final String[] getLocales() {
		return getConf("i18n.locales").split(",");
	}
	
	/**
	 * Pairs whose key or value is empty are skipped. Only values are URL-encoded, and the pair
	 * order follows the map's iteration order.
	 */
	public String buildQuery(Map<String, String> params) {
		if (params == null || params.isEmpty()) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		boolean isJoint = false;
		for (Map.Entry<String, String> e: params.entrySet()) {
			String key = e.getKey();
			String val = e.getValue();
			
			if (notEmpty(key, val)) {
				if (isJoint) {
					sb.append("&");
				} else {
					isJoint = true;
				}
				sb.append(key).append("=").append(Digest.urlEncode(val));
			}
		}
		
		return sb.toString();
	}
	
	public boolean notEmpty(String... values) {
		if (values == null || values.length == 0) {
			return false;
		}
		
		for (int i = 0; i < values.length; i++) {
			if (isEmpty(values[i])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Null, zero-length text, arrays, maps, collections and empty Optionals count as empty; any
	 * other object is non-empty. A Map-typed argument selects the overload below instead.
	 */
	public boolean isEmpty(Object obj) {
		if (obj == null) {
	        return true;
	    } if (obj instanceof CharSequence) {
	        return ((CharSequence) obj).length() == 0;
	    } if (obj.getClass().isArray()) {
	        return Array.getLength(obj) == 0;
	    } if (obj instanceof Map) {
	    	return ((Map<?, ?>) obj).isEmpty();
		} if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
	    } if (obj instanceof Optional) {
	    	return !((Optional<?>) obj).isPresent();
	    }
		
		return false;
	}
	
	public <T> boolean isEmpty(Map<String, T> map) {
		return (map == null) || map.isEmpty();
	}
	
	/**
	 * min plus step, capped at max, e.g. (90, 100, 20) gives 100.
	 */
	public int toStep(int min, int max, int step) {
		int num = min + step;
		
		if (num > max) {
			num = max;
		}
		return num;
	}
	
	/**
	 * Closes each non-null argument in order; a failure is printed and the remaining ones are
	 * still closed.
	 */
	public void close(Closeable... closeables) {
		if (closeables == null || closeables.length <= 0) {
			return;
		}
		
		for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        }
	}
	
	public String toYuan(String money) {
		return toYuan(money, null);
	}
	
	public String toYuan(String money, String blank) {
		try {
			// Input is a whole number of cents, e.g. "123456" gives "1,234.56"; bad input gives
			// blank, or "0.00" when blank is null.
			double d = Long.parseLong(money) / 100.0;
			
			return new DecimalFormat("#,##0.00").format(d);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
		
		return (blank == null) ? "0.00" : blank;
	}
	
	public String toCent(String money) {
		return toCent(money, null);
	}
	
	public String toCent(String money, String blank) {
		try {
			// Grouping commas are removed first, so "1,234.56" gives "123456"; DecimalFormat
			// rounds away tiny floating-point errors from the multiply.
			money = money.replace(",", "");
			
			double d = Double.valueOf(money) * 100;
			return new DecimalFormat("#0").format(d);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
		
		return (blank == null) ? "0" : blank;
	}

	/**
	 * Input is a whole number of cents written as digits with an optional leading minus.
	 */
	public String toRmb(String money) {
		String head = "", s = "";
		
		if (money.startsWith("-")) {
			money = money.substring(1);
			head = "负";
		}
		
		money = money.replaceAll("^0+", ""); // 去掉整数部分多余的0
		
		String[] digit = {"零","壹","贰","叁","肆","伍","陆","柒","捌","玖"};
		String[][] units = {{"分","角","元","万","亿"}, {"", "拾", "佰", "仟"}};
		
		// Digits are reversed so index 0 is fen and index 1 is jiao; from index 2 on, groups of up
		// to four digits take the group units yuan, wan and yi.
		int[] arr = str2num(new StringBuffer(money).reverse().toString());
		for (int i = 0; i < arr.length; i++) {
			if (i < 2) {
				// The first two reversed digits take the fen and jiao units directly.
				s = digit[arr[i]] + units[0][i] + s;
				continue;
			}
			
			for (int n = 2; (n < units[0].length) && (i < arr.length); n++) {
				String p = "";
				
				int j = 0;
				for (; (j < units[1].length) && (i < arr.length); i++, j++) {
					p = digit[arr[i]] + units[1][j] + p;
				}
				
				p = p.replaceAll("(零.)*零$", "").replaceAll("^$", "零"); // 去掉末尾多余的零和全是零的小节
				s = p + units[0][n] + s;
			}
		}
		
		// Trace for "100": the loop builds 壹元零角零分, zero runs collapse to 壹元零, and the trailing 零
		// becomes 整, giving 壹元整.
		s = s.replaceAll("(零.)*零元","元").replaceAll("(零.)+", "零"); // 替换掉连续的零
		return head + s.replaceAll("零$","整"); // 给出人民币数字大写
	}
	
	public String toRmb(long n) {
		return toRmb(String.valueOf(n));
	}
	
	/**
	 * Only strings that pass isIdcard are encoded; otherwise null is returned. Decoding must use
	 * the same second argument, 1, that encoding used.
	 */
	public String encodeIdcard(String str) {
		if (!isIdcard(str)) {
			return null;
		}
		return Digest.enBase62(str, 1);
	}
	
	public String decodeIdcard(String str) {
		return Digest.deBase62(str, 1);
	}
	
	/**
	 * Mobile numbers use 0 as the second argument both here and in decodeMobile.
	 */
	public String encodeMobile(String str) {
		if (!isMobile(str)) {
			return null;
		}
		return Digest.enBase62(str, 0);
	}
	
	public String decodeMobile(String str) {
		return Digest.deBase62(str, 0);
	}
}
