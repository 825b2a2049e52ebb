/*
 * Holds an Android client's network settings in one enum instance: persisted on/off switches,
 * per-module JSON configs kept by environment and version, server address lists and a remembered
 * best address. saveEnvVersion stores a config body and puts its version first in a newest-first
 * list. getJsonConfig later parses the first version for the module's current environment and
 * caches it. Each typed getter reads one key from that object and returns a Constants default when
 * the key or config is missing. Address lists, the best address and the report string are cached
 * in maps or fields, which updateConfig, setCurrentEnv and clearJsonCache empty so the next call
 * rebuilds them from the global preference store.
 */
package com.tencent.teg.util;

import android.os.Build;

import com.tencent.teg.device.DeviceUtil;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.preference.IPreference;
import com.tencent.teg.preference.PreferenceHelper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置参数工具类
 */

public enum ConstantUtil {
	/**
	 * The only instance; enum construction runs the constructor once, so every caller shares the
	 * caches below.
	 */
	INSTANTCE;

	/**
	 * Maps a module name such as "tcp" or "http" to the parsed JSON of its newest stored version
	 * in its current environment; when no version exists an empty JSONObject is cached, so getters
	 * then use their defaults.
	 */
	private Map<String, JSONObject> jsonCache;

	// 当前环境参数的缓存
	private Map<String, String> currentEnvCache;

	/**
	 * Keyed by the full preference key of an address list, for example the tcp prefix plus "cm";
	 * getAddresses fills each key once, and updateConfig and setCurrentEnv empty the map.
	 */
	private Map<String, List<InetSocketAddress>> addressListCache;

	/**
	 * Keyed by the Wi-Fi or operator/network-type key built in getOptimalAddress; holds only
	 * entries that were younger than the optimal timeout when they were loaded.
	 */
	private Map<String, InetSocketAddress> optimalAddressCache;

	/**
	 * Cached report string; the empty string means getReportConfigInfo must rebuild it on its next
	 * call.
	 */
	private String reportConfigInfo;

	/**
	 * Cached copy of teg_service_open as written by setServiceOpen.
	 */
	private static String serviceOpen = null;

	/**
	 * Cached string for teg_log_default_open; while it is null or empty, isLogDefaultOpen reads it
	 * from preferences.
	 */
	private static String logDefaultOpen = null;

	/**
	 * The log report and HTTP cache switches use the same scheme: the setter writes the preference
	 * and the field together, and the reader loads the preference only while the field is empty.
	 */
	private static String logReportOpen = null;
	private static String httpCacheOpen = null;

	/**
	 * Every map is a ConcurrentHashMap, so single get and put calls may come from several threads;
	 * multi-step work such as loading a config is done under the ConstantUtil.class lock instead.
	 */
	private ConstantUtil() {
		jsonCache = new ConcurrentHashMap<String, JSONObject>();
		currentEnvCache = new ConcurrentHashMap<String, String>();
		addressListCache = new ConcurrentHashMap<String, List<InetSocketAddress>>();
		optimalAddressCache = new ConcurrentHashMap<String, InetSocketAddress>();
		reportConfigInfo = "";
	}

	/**
	 * Stores the flag as its decimal string, so 1 becomes "1"; the preference is written first, so
	 * if that write throws, the cached field keeps its old value.
	 */
	public static void setServiceOpen(int open) throws Exception {
		IPreference mPreference = AndroidUtil
				.getPreferenceManager(AndroidUtil.context);
		mPreference.putGlobal("teg_service_open", open + "");
		ConstantUtil.serviceOpen = open + "";
	}

	public static void setLogReportOpen(int open) throws Exception {
		IPreference mPreference = AndroidUtil
				.getPreferenceManager(AndroidUtil.context);
		mPreference.putGlobal("teg_log_report_open", open + "");
		ConstantUtil.logReportOpen = open + "";
	}

	/**
	 * Starts from true: if the preference lookup throws, or a null value reaches equals, the
	 * exception is swallowed and true is returned. Once a non-null value is cached, only "1" gives
	 * true; any other string, such as "0" or "", gives false.
	 */
	public static boolean isLogReportOpen() {
		boolean result = true;
		try {
			if (UtilHelper.isEmpty(ConstantUtil.logReportOpen)) {
				IPreference mPreference = AndroidUtil
						.getPreferenceManager(AndroidUtil.context);
				ConstantUtil.logReportOpen = mPreference
						.getGlobal("teg_log_report_open");
			}
			result = ConstantUtil.logReportOpen.equals("1");
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Writes through the preference manager, while isLogDefaultOpen reads the same key through
	 * PreferenceHelper.
	 */
	public static void setLogDefaultOpen(int open) throws Exception {
		IPreference mPreference = AndroidUtil
				.getPreferenceManager(AndroidUtil.context);
		mPreference.putGlobal("teg_log_default_open", open + "");
		ConstantUtil.logDefaultOpen = open + "";
	}

	/**
	 * Same scheme as isLogReportOpen, but it starts from false, so a failed lookup yields false.
	 */
	public static boolean isLogDefaultOpen() {
		boolean result = false;
		try {
			if (UtilHelper.isEmpty(ConstantUtil.logDefaultOpen)) {
				ConstantUtil.logDefaultOpen = PreferenceHelper.getInstance(
						AndroidUtil.context).get("teg_log_default_open");
			}
			result = ConstantUtil.logDefaultOpen.equals("1");
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 设置是否开启http缓存
	 * 
	 * @param open
	 *            1 开启 其他 关闭
	 * @throws Exception
	 */
	public static void setHttpCacheOpen(int open) throws Exception {
		IPreference mPreference = AndroidUtil
				.getPreferenceManager(AndroidUtil.context);
		mPreference.putGlobal("teg_http_cache_open", open + "");
		ConstantUtil.httpCacheOpen = open+"";
	}

	/**
	 * 获取是否开启http缓存
	 * 
	 * @return true 开启 false 关闭
	 */
	public static boolean isHttpCacheOpen() {
		// Starts from the Constants default, so a failed lookup, including a null value reaching
		// equals, returns that default rather than false.
		boolean result = Constants.DEFAULT_HTTP_CACHE_OPEN;
		try {
			if (UtilHelper.isEmpty(ConstantUtil.httpCacheOpen)) {
				ConstantUtil.httpCacheOpen = AndroidUtil
						.getPreferenceManager(AndroidUtil.context)
						.getGlobal("teg_http_cache_open");
			}
			result = ConstantUtil.httpCacheOpen.equals("1");
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 根据网络类型返回对应的网络级别
	 * 
	 * @return 网络级别的常量
	 */
	public static int getDefaultNetworkLevel() {
		int networkType = WifiUtil.getNetworkType(AndroidUtil.context);
		int level = Constants.NETWORK_LEVEL_SLOW;
		// Types 4, 5 and 10 give the fast level; -1, 1, 2, 3 and any type without a case keep the
		// slow level set above.
		switch (networkType) {
		case -1:
			level = Constants.NETWORK_LEVEL_SLOW;
			break;
		case 1:
			level = Constants.NETWORK_LEVEL_SLOW;
			break;
		case 2:
			level = Constants.NETWORK_LEVEL_SLOW;
			break;
		case 3:
			level = Constants.NETWORK_LEVEL_SLOW;
			break;
		case 4:
			level = Constants.NETWORK_LEVEL_FAST;
			break;
		case 5:
			level = Constants.NETWORK_LEVEL_FAST;
			break;
		case 10:
			level = Constants.NETWORK_LEVEL_FAST;
			break;
		}
		return level;
	}

	/**
	 * 根据网络类型判断上传使用的网络级别
	 * 
	 * @return level 上传网络级别的常量
	 */
	public static int getUploadNetworkLevel() {
		int networkType = WifiUtil.getNetworkType(AndroidUtil.context);
		int level = Constants.UPLOAD_LEVEL_SLOW;
		// Same split as getDefaultNetworkLevel: 4, 5 and 10 give the fast upload level, and every
		// other type gives the slow one.
		switch (networkType) {
		case -1:
			level = Constants.UPLOAD_LEVEL_SLOW;
			break;
		case 1:
			level = Constants.UPLOAD_LEVEL_SLOW;
			break;
		case 2:
			level = Constants.UPLOAD_LEVEL_SLOW;
			break;
		case 3:
			level = Constants.UPLOAD_LEVEL_SLOW;
			break;
		case 4:
			level = Constants.UPLOAD_LEVEL_FAST;
			break;
		case 5:
			level = Constants.UPLOAD_LEVEL_FAST;
			break;
		case 10:
			level = Constants.UPLOAD_LEVEL_FAST;
			break;
		}
		return level;
	}

	/**
	 * 将环境和版本信息写入到配置中
	 * 
	 * @param orgName
	 *            模块名称
	 * @param env
	 *            环境名称
	 * @param version
	 *            版本号
	 */
	private static int recordVersion(String orgName, String env, String version) {
		IPreference mPreference = null;
		// Result code for saveEnvVersion: 0 after the list is written, -1 if any step throws.
		int code = -1;
		try {
			mPreference = AndroidUtil
					.getPreferenceManager(AndroidUtil.context);
			// The list key is teg_ + module + env, the same key that getStoredVersion reads and
			// storeConfig rewrites; the config body's own key puts env before module.
			String versions = mPreference.getGlobal("teg_" + orgName + env);
			versions = UtilHelper.isEmpty(versions) ? "" : versions;
			// Removes earlier entries of this version and then puts it first, keeping the list
			// newest first. Example: "" becomes "3,"; saving "4" gives "4,3,"; saving "3" again
			// gives "3,4,". Only whole entries match, so "13," stays.
			versions = versions.replaceAll("(^|,)" + Pattern.quote(version) + ",", "$1");
			versions = versions.replaceAll("(^|,)" + Pattern.quote(version) + "$", "$1");
			versions = version + "," + versions;
			mPreference.putGlobal("teg_" + orgName + env, versions);
			code = 0;
		} catch (Exception e) {
			Logger.d("put the env&name's version info error!", e);
			code = -1;
		}
		return code;
	}

	/**
	 * 将环境ENV，参数名称和版本信息写到配置中
	 * 
	 * @param orgName
	 *            名字
	 * @param env
	 *            环境
	 * @param version
	 *            版本号
	 * @param jsonStr
	 *            配置内容
	 */
	public static int saveEnvVersion(String orgName, String env, String version,
			String jsonStr) {
		int code = -1;
		IPreference mPreference = null;
		// The class lock keeps the body write and the list update together relative to
		// getJsonConfig, getStoredConfig and getStoredVersion, which take the same lock.
		synchronized (ConstantUtil.class) {
			try {
				// Any empty argument returns -1 and nothing is written.
				if (UtilHelper.isEmpty(orgName) || UtilHelper.isEmpty(env)
						|| UtilHelper.isEmpty(version) || UtilHelper.isEmpty(jsonStr)) {
					return code;
				}
				mPreference = AndroidUtil
						.getPreferenceManager(AndroidUtil.context);
				// The body is written before its version is listed, so a listed version normally
				// has a body. jsonCache is not touched here, so getJsonConfig keeps returning the
				// old object until clearJsonCache or setCurrentEnv removes it.
				mPreference.putGlobal("teg_" + env + orgName + version, jsonStr);
				return recordVersion(orgName, env, version);
			} catch (Exception e) {
				Logger.d("put env,name and version config error!", e);
			}
		}
		return code;
	}

	/**
	 * 获取缓存中的环境和版本号
	 * 
	 * @param env
	 *            环境
	 * @param orgName
	 *            参数名称
	 * @return 对应的参数值
	 */
	private static String getStoredConfig(String orgName, String env,
			String version) {
		// Reads the body that saveEnvVersion stored under teg_ + env + module + version; returns
		// an empty string when the lookup throws.
		synchronized (ConstantUtil.class) {
			try {
				IPreference mPreference = AndroidUtil
						.getPreferenceManager(AndroidUtil.context);
				return mPreference.getGlobal("teg_" + env + orgName + version);
			} catch (Exception e) {
				Logger.d("get env,name and version config error!", e);
			}
			return "";
		}
	}

	/**
	 * Overwrites the version list key (teg_ + module + env) with the given string.
	 * dropVersionAndReload uses it to persist the shortened list. Returns 0 on success and -1 if
	 * the write throws.
	 */
	private static int storeConfig(String orgName, String env, String jsonStr) {
		int code = 0;
		try {
			IPreference mPreference = AndroidUtil
					.getPreferenceManager(AndroidUtil.context);
			mPreference.putGlobal("teg_" + orgName + env, jsonStr);
		} catch (Exception e) {
			Logger.d("put the env&name's version info error!", e);
			code = -1;
		}
		return code;
	}

	/**
	 * drop the version infomation and reload the storage info
	 * 
	 * @param orgName
	 * @param env
	 * @param versions
	 * @param version
	 * @return
	 */
	private JSONObject dropVersionAndReload(String orgName, String env,
			String versions, String version) {
		// Whole entries only, as in recordVersion. This version's entry is removed, so each
		// reload pass shortens the list. Once it is empty, getJsonConfig caches an empty
		// object and the passes end.
		String replaceAllVersions = versions.replaceAll("(^|,)" + Pattern.quote(version) + ",", "$1");
		replaceAllVersions = replaceAllVersions.replaceAll("(^|,)" + Pattern.quote(version) + "$", "$1");
		storeConfig(orgName, env, replaceAllVersions);
		// getJsonConfig is re-entered while this thread still holds the class lock; Java monitors
		// are reentrant, so the nested synchronized block does not block. Example: list "5,3,"
		// whose version 5 body is missing is stored as "3,", and the next pass tries version 3.
		return getJsonConfig(orgName);
	}

	/**
	 * 获取缓存中的环境和版本信息
	 * 
	 * @param env
	 *            配置环境
	 * @param orgName
	 *            配置名称
	 * @return 缓存的版本列表
	 */
	private static String getStoredVersion(String orgName, String env) {
		// Returns the comma-separated, newest-first version list, such as "5,3,", or an empty
		// string when the lookup throws.
		synchronized (ConstantUtil.class) {
			try {
				IPreference mPreference = AndroidUtil
						.getPreferenceManager(AndroidUtil.context);
				return mPreference.getGlobal("teg_" + orgName + env);
			} catch (Exception e) {
				Logger.d("get env,name and version config error!", e);
			}
			return "";
		}
	}

	/**
	 * 更新配置
	 * 
	 * @param orgName
	 *            配置名称
	 * @param json
	 *            输入
	 * @throws Exception
	 *             异常
	 */
	public final void updateConfig(String orgName, JSONObject json)
			throws Exception {
		// Each field (cm, uc, tc, cap, domain, port) is stored under orgName followed by the field
		// name, and only when it is present and non-empty, so an absent or empty field keeps the
		// earlier value. getTcpAddresses reads the same suffixes after the prefix teg_ + env +
		// "tcp".
		if (json.has("cm")) {
			String cm = json.getString("cm");
			if (!UtilHelper.isEmpty(cm)) {
				AndroidUtil.getPreferenceManager(AndroidUtil.context)
						.putGlobal(orgName + "cm", cm);
			}
		}
		if (json.has("uc")) {
			String uc = json.getString("uc");
			if (!UtilHelper.isEmpty(uc)) {
				AndroidUtil.getPreferenceManager(AndroidUtil.context)
						.putGlobal(orgName + "uc", uc);
			}
		}
		if (json.has("tc")) {
			String tc = json.getString("tc");
			if (!UtilHelper.isEmpty(tc)) {
				AndroidUtil.getPreferenceManager(AndroidUtil.context)
						.putGlobal(orgName + "tc", tc);
			}
		}
		if (json.has("cap")) {
			String cap = json.getString("cap");
			if (!UtilHelper.isEmpty(cap)) {
				AndroidUtil.getPreferenceManager(AndroidUtil.context)
						.putGlobal(orgName + "cap", cap);
			}
		}
		if (json.has("domain")) {
			String domain = json.getString("domain");
			if (!UtilHelper.isEmpty(domain)) {
				AndroidUtil.getPreferenceManager(AndroidUtil.context)
						.putGlobal(orgName + "domain", domain);
			}
		}
		// Drops every cached address list and the remembered best address, so the next
		// getAddresses call rebuilds from preferences. getTcpAddresses reads the port value fresh
		// on each call.
		addressListCache.clear();
		clearOptimalAddress();
		if (json.has("port")) {
			String port = json.getString("port");
			if (!UtilHelper.isEmpty(port)) {
				AndroidUtil.getPreferenceManager(AndroidUtil.context)
						.putGlobal(orgName + "port", port);
			}
		}
	}

	/**
	 * 获取当前环境的参数
	 * 
	 * @param orgName
	 *            配置名称
	 * @return 配置的JSON对象
	 */
	private JSONObject getJsonConfig(String orgName) {
		// Fast path without the lock: a cached object is returned at once, including the empty one
		// cached when no version exists, so newly saved versions stay unseen until the entry is
		// removed.
		while (jsonCache.containsKey(orgName)) {
			try {
				return jsonCache.get(orgName);
			} catch (Exception e) {
				jsonCache.remove(orgName);
			}
		}
		// Slow path under the class lock: the current env selects the version list, and its first
		// entry is the newest version.
		synchronized (ConstantUtil.class) {
			JSONObject result = null;
			String env = getCurrentEnv(orgName);
			String versions = getStoredVersion(orgName, env);
			if (!UtilHelper.isEmpty(versions)) {
				// Example: "5,3," splits into ["5","3"], so version 5 is loaded.
				String latestVersion = versions.split(",")[0];
				String jsonStr = getStoredConfig(orgName, env, latestVersion);
				if (!UtilHelper.isEmpty(jsonStr)) {
					try {
						result = new JSONObject(jsonStr);
						jsonCache.put(orgName, result);
					} catch (JSONException e) {
						Logger.d("new jsonobject error!", e);
						// An unparsable body is handled like a missing one: its version is removed
						// from the stored list and loading retries with the next version, and the
						// bad object is never cached.
						result = dropVersionAndReload(orgName, env, versions,
								latestVersion);
					}
				} else {
					result = dropVersionAndReload(orgName, env, versions,
							latestVersion);
				}
			} else {
				// No versions are left, so an empty object is cached. This ends any
				// dropVersionAndReload chain, and every getter then throws on its key and uses its
				// default.
				result = new JSONObject();
				jsonCache.put(orgName, result);
			}
			return result;
		}
	}

	/**
	 * 清除缓存
	 * 
	 * @param orgName
	 *            环境的名称
	 */
	public final void clearJsonCache(String orgName) {
		// Also resets reportConfigInfo, because the report embeds each module's latest version.
		jsonCache.remove(orgName);
		reportConfigInfo = "";
	}

	/**
	 * 获取当前环境
	 * 
	 * @param orgName
	 *            配置名称
	 * @return 当前环境名称
	 */
	public final String getCurrentEnv(String orgName) {
		// Returns Constants.DEFAULT_ENV when reading throws. After the first read the value is
		// cached per module. A null stored value cannot be put into a ConcurrentHashMap, which
		// throws NullPointerException, so the default is returned and the read is tried again on
		// the next call.
		String currentEnv = Constants.DEFAULT_ENV;
		try {
			if (currentEnvCache.containsKey(orgName)) {
				try {
					currentEnv = currentEnvCache.get(orgName);
				} catch (Exception e) {
					currentEnvCache.remove(orgName);
					currentEnv = getCurrentEnv(orgName);
				}
			} else {
				currentEnvCache.put(orgName, AndroidUtil
						.getPreferenceManager(AndroidUtil.context).getGlobal(
								"teg_current_env" + orgName));
				currentEnv = currentEnvCache.get(orgName);
			}
		} catch (Exception e) {
		}
		return currentEnv;
	}

	/**
	 * 如果环境出现变化，则清除缓存
	 * 
	 * @param orgName
	 *            配置名称
	 * @param env
	 *            环境名称
	 * @return true 有变化 false 无变化
	 * @throws Exception
	 *             异常
	 */
	public final boolean setCurrentEnv(String orgName, String env)
			throws Exception {
		// Returns false without writing when the module name is empty or the env is unchanged; a
		// null env throws NullPointerException to the caller.
		if (UtilHelper.isEmpty(orgName) || env.equals(getCurrentEnv(orgName))) {
			return false;
		}
		AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
				"teg_current_env" + orgName, env);
		currentEnvCache.remove(orgName);
		// Every cache is cleared for all modules, not just orgName, so each later lookup re-reads
		// preferences.
		currentEnvCache.clear();
		reportConfigInfo = "";
		jsonCache.clear();
		addressListCache.clear();
		optimalAddressCache.clear();
		// Only the "tcp" and "all" modules also blank the stored best address and return true; any
		// other module returns false even though its env changed.
		if ("tcp".equals(orgName) || "all".equals(orgName)) {
			clearOptimalAddress();
			return true;
		}
		return false;
	}

	/**
	 * Appends one "module.env":version, pair. For example, tcp in env "test" with list "5,3,"
	 * gives "tcp.test":5, and an empty list gives 0. The version is written without quotes.
	 */
	private void appendConfig(StringBuilder info, String configName) {
		String env = getCurrentEnv(configName);
		String version = getStoredVersion(configName, env);
		String latestVersion = "0";
		if (!UtilHelper.isEmpty(version)) {
			String[] versions = version.split(",");
			latestVersion = versions[0];
		}
		info.append("\"").append(configName).append(".").append(env)
				.append("\":").append(latestVersion).append(",");
	}

	/**
	 * Built once and reused until clearJsonCache or setCurrentEnv empties it. Its shape is
	 * {"imei":"…","md":"<model>","conf":{"tcp.<env>":5,…,"patch.online":1}}. The fixed
	 * patch.online entry comes last because each appendConfig call leaves a trailing comma.
	 */
	public final String getReportConfigInfo() {
		if (UtilHelper.isEmpty(reportConfigInfo)) {
			StringBuilder info = new StringBuilder();
			info.append("{").append("\"imei\":\"")
					.append(DeviceUtil.getImei(AndroidUtil.context)).append("\",")
					.append("\"md\":\"").append(Build.MODEL).append("\",")
					.append("\"conf\":{");
			appendConfig(info, "tcp");
			appendConfig(info, "http");
			appendConfig(info, "upload");
			appendConfig(info, "download");
			info.append("\"patch.online\":1");
			info.append("}");
			info.append("}");
			reportConfigInfo = info.toString();
		}
		return reportConfigInfo;
	}

	/**
	 * 获取tcp的域名参数
	 * 
	 * @return TCP的配置参数
	 */
	public final List<InetSocketAddress> getTcpAddresses() {
		String env = getCurrentEnv("tcp");
		// Prefix for every tcp preference key; cm, uc, tc, cap, domain or port is appended to it.
		String orgName = "teg_" + env + "tcp";
		List<Integer> port = Constants.DEFAULT_TCP_PORTS;
		try {
			// A stored port list such as "8000,443" replaces the default ports. A non-numeric
			// entry throws, and the catch then falls through to the domain lookup with whatever
			// ports were parsed before it.
			String cachedPort = AndroidUtil
					.getPreferenceManager(AndroidUtil.context)
					.getGlobal(orgName + "port");
			if (!UtilHelper.isEmpty(cachedPort)) {
				port = new ArrayList<Integer>();
				String[] ports = cachedPort.split(",");
				for (String p : ports) {
					port.add(Integer.parseInt(p));
				}
			}
			List<InetSocketAddress> addressList = null;
			// On Wi-Fi one address is taken from each of the five lists. Because getAddresses
			// shuffles, get(0) is a random entry of each list, giving five addresses in cm, uc,
			// tc, cap, domain order.
			if (WifiUtil.isWifi(AndroidUtil.context)) {
				addressList = new ArrayList<InetSocketAddress>();
				addressList.add(getAddresses(orgName + "cm", port,
						Constants.DEFAULT_TCP_CM_ADDRESSES).get(0));
				addressList.add(getAddresses(orgName + "uc", port,
						Constants.DEFAULT_TCP_UC_ADDRESSES).get(0));
				addressList.add(getAddresses(orgName + "tc", port,
						Constants.DEFAULT_TCP_TC_ADDRESSES).get(0));
				addressList.add(getAddresses(orgName + "cap", port,
						Constants.DEFAULT_TCP_CAP_ADDRESSES).get(0));
				addressList.add(getAddresses(orgName + "domain", port,
						Constants.DEFAULT_TCP_DOMAIN_ADDRESSES).get(0));
				return addressList;
			} else if (WifiUtil.isMobile(AndroidUtil.context)) {
				// On mobile the whole shuffled list for the carrier code is returned: 3 reads cm,
				// 2 reads uc and 1 reads tc; any other code leaves the switch and gets the domain
				// list.
				switch (WifiUtil.getOperator(AndroidUtil.context)) {
				case 3:
					return getAddresses(orgName + "cm", port, Constants.DEFAULT_TCP_CM_ADDRESSES);
				case 2:
					return getAddresses(orgName + "uc", port, Constants.DEFAULT_TCP_UC_ADDRESSES);
				case 1:
					return getAddresses(orgName + "tc", port, Constants.DEFAULT_TCP_TC_ADDRESSES);
				}
			}
		} catch (Exception e) {
			Logger.d("get cached InetSocketAddress error!", e);
		}
		// Reached for other operator codes, for networks that are neither Wi-Fi nor mobile, and
		// after any exception.
		return getAddresses(orgName + "domain", port, Constants.DEFAULT_TCP_DOMAIN_ADDRESSES);
	}

	/**
	 * 获取Tcp的连接超时时间
	 * 
	 * @return 连接超时时间(毫秒)
	 */
	public final int getTcpConnectTimeout() {
		try {
			// The config value is in seconds, so 15 becomes 15000; the Constants defaults are
			// returned unscaled.
			return getJsonConfig("tcp").getInt("tcp_default_conn_timeout")
					* 1000;
		} catch (Exception e) {
			return WifiUtil.isMobile(AndroidUtil.context) ? Constants.DEFAULT_TCP_MOBILE_CONN_TIMEOUT
					: Constants.DEFAULT_TCP_CONN_TIMEOUT;
		}
	}

	/**
	 * 获取客户端读的超时时间
	 * 
	 * @return 超时时间
	 */
	public final int getTcpReadTimeout() {
		// Chooses the Wi-Fi or mobile key. With neither network and no exception, the method ends
		// at the mobile default below. The catch repeats the network test to pick the matching
		// default.
		try {
			if (WifiUtil.isWifi(AndroidUtil.context)) {
				return getJsonConfig("tcp").getInt("tcp_default_wifi_read_timeout")
						* 1000;
			} else if (WifiUtil.isMobile(AndroidUtil.context)) {
				return getJsonConfig("tcp").getInt("tcp_default_mobile_read_timeout")
						* 1000;
			}
		} catch (Exception e) {
			if (WifiUtil.isWifi(AndroidUtil.context)) {
				return Constants.DEFAULT_TCP_WIFI_READ_TIMEOUT;
			} else if (WifiUtil.isMobile(AndroidUtil.context)) {
				return Constants.DEFAULT_TCP_MOBILE_READ_TIMEOUT;
			}
		}
		return Constants.DEFAULT_TCP_MOBILE_READ_TIMEOUT;
	}

	/**
	 * Follows the read-timeout pattern: seconds from the config times 1000, a Wi-Fi or mobile key,
	 * and the mobile default when neither network applies.
	 */
	public final int getTcpHeartbeatInterval() {
		try {
			if (WifiUtil.isWifi(AndroidUtil.context)) {
				return getJsonConfig("tcp").getInt(
						"tcp_default_wifi_heart")
						* 1000;
			} else if (WifiUtil.isMobile(AndroidUtil.context)) {
				return getJsonConfig("tcp").getInt(
						"tcp_default_mobile_heart")
						* 1000;
			}
		} catch (Exception e) {
			if (WifiUtil.isWifi(AndroidUtil.context)) {
				return Constants.DEFAULT_TCP_WIFI_HEART;
			} else if (WifiUtil.isMobile(AndroidUtil.context)) {
				return Constants.DEFAULT_TCP_MOBILE_HEART;
			}
		}
		return Constants.DEFAULT_TCP_MOBILE_HEART;
	}

	/**
	 * 获取tcp的队列大小
	 * 
	 * @return 参数缓存中的大小
	 */
	public final int getTcpQueueCount() {
		// Queue counts are used as stored, without scaling.
		try {
			if (WifiUtil.isWifi(AndroidUtil.context)) {
				return getJsonConfig("tcp")
						.getInt("tcp_default_wifi_queue_count");
			} else if (WifiUtil.isMobile(AndroidUtil.context)) {
				return getJsonConfig("tcp")
						.getInt("tcp_default_mobile_queue_count");
			}
		} catch (Exception e) {
			if (WifiUtil.isWifi(AndroidUtil.context)) {
				return Constants.DEFAULT_TCP_WIFI_QUEUE_COUNT;
			} else if (WifiUtil.isMobile(AndroidUtil.context)) {
				return Constants.DEFAULT_TCP_MOBILE_QUEUE_COUNT;
			}
		}
		return Constants.DEFAULT_TCP_MOBILE_QUEUE_COUNT;
	}

	public final int getTcpTrafficClass() {
		try {
			return getJsonConfig("tcp").getInt("tcp_default_traffic_class");
		} catch (Exception e) {
			return Constants.DEFAULT_TCP_TRAFFIC_CLASS;
		}
	}

	/**
	 * 获取tcp写缓冲区大小
	 * 
	 * @return 字节数
	 */
	public final int getTcpWriteBufferSize() {
		try {
			// The config gives kilobytes, so 64 becomes 65536 bytes.
			return getJsonConfig("tcp").getInt("tcp_default_write_buffer_size") * 1024;
		} catch (Exception e) {
			return Constants.DEFAULT_TCP_WRITE_BUFFER_SIZE;
		}
	}

	/**
	 * 获取tcp读缓冲区大小
	 * 
	 * @return 字节数
	 */
	public final int getTcpReadBufferSize() {
		try {
			// Same kilobyte scaling as the write buffer.
			return getJsonConfig("tcp").getInt("tcp_default_read_buffer_size") * 1024;
		} catch (Exception e) {
			return Constants.DEFAULT_TCP_READ_BUFFER_SIZE;
		}
	}

	/**
	 * 获取tcp重试次数缓存参数
	 * 
	 * @return 缓存中的参数
	 */
	public final int getTcpMaxRetries() {
		try {
			return getJsonConfig("tcp").getInt("tcp_default_max_retries");
		} catch (Exception e) {
			return Constants.DEFAULT_TCP_MAX_RETRIES;
		}
	}

	/**
	 * 获取tcp重连时间递增的系数
	 * 
	 * @return 配置中的tcp_default_backoff_factor
	 */
	public final float getTcpBackoffFactor() {
		try {
			// A value that is missing or cannot be parsed as a float uses the default.
			return Float.parseFloat(getJsonConfig("tcp").getString(
					"tcp_default_backoff_factor"));
		} catch (Exception e) {
			return Constants.DEFAULT_TCP_BACKOFF_FACTOR;
		}
	}

	/**
	 * @return 配置名称对应的地址列表，无缓存配置时使用默认地址
	 */
	private List<InetSocketAddress> getAddresses(String configName,
			List<Integer> ports, String[][] domains) {
		// The defaults are rebuilt on every call from {host, port} string pairs, even when the
		// cache already holds this key; a non-numeric default port throws NumberFormatException to
		// the caller.
		List<InetSocketAddress> socketAddressList = new ArrayList<InetSocketAddress>();
		for (String[] addr : domains) {
			socketAddressList.add(new InetSocketAddress(addr[0], Integer
					.parseInt(addr[1])));
		}
		// Each key is filled only once, so ports passed on later calls are ignored until
		// updateConfig or setCurrentEnv clears addressListCache.
		if (!addressListCache.containsKey(configName)) {
			List<InetSocketAddress> addressList = null;
			try {
				String apps = AndroidUtil.getPreferenceManager(
						AndroidUtil.context).getGlobal(configName);
				if (!UtilHelper.isEmpty(apps)) {
					List<String> domainList = null;
					addressList = new ArrayList<InetSocketAddress>();
					// The stored value is a comma-separated host list. Hosts and ports are crossed
					// port by port, so "a,b" with ports [80,443] gives a:80, b:80, a:443, b:443.
					domainList = Arrays.asList(apps.split(","));
					for (int port : ports) {
						for (String domain : domainList) {
							// The InetSocketAddress(String, int) constructor tries to resolve each
							// host name here.
							addressList.add(new InetSocketAddress(domain, port));
						}
					}
				}
			} catch (Exception e) {
				Logger.d("get cached %s InetSocketAddress error!", configName,
						e);
			}
			// If the preference was empty or reading it threw, the defaults are cached under this
			// key instead.
			if (addressList != null) {
				addressListCache.put(configName, addressList);
			} else {
				addressListCache.put(configName, socketAddressList);
			}
		}
		// Each call shuffles and returns its own copy of the cached list.
		List<InetSocketAddress> shuffled = new ArrayList<InetSocketAddress>(addressListCache.get(configName));
		Collections.shuffle(shuffled);
		return shuffled;
	}

	/**
	 * 获取tcp的线程数量
	 * 
	 * @return tcp默认的线程数量
	 */
	public final int getTcpThreadCount() {
		// Type -1 creates a NetworkError and catches it at once, so it simply returns the mobile
		// default. Types 1 and 2 share the mobile key, 3, 4 and 5 have their own keys, 10 uses the
		// Wi-Fi key, and unlisted types get the mobile default.
		int networkType = WifiUtil.getNetworkType(AndroidUtil.context);
		switch (networkType) {
		case -1:
			try {
				throw new NetworkError("tcp unknow network type!");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_TCP_MOBILE_THREAD_COUNT;
		case 10:
			try {
				return getJsonConfig("tcp").getInt("tcp_default_wifi_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_TCP_WIFI_THREAD_COUNT;
		case 1:
			try {
				return getJsonConfig("tcp").getInt(
						"tcp_default_mobile_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_TCP_MOBILE_THREAD_COUNT;
		case 2:
			try {
				return getJsonConfig("tcp").getInt(
						"tcp_default_mobile_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_TCP_MOBILE_THREAD_COUNT;
		case 4:
			try {
				return getJsonConfig("tcp").getInt("tcp_default_3g_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_TCP_3G_THREAD_COUNT;
		case 3:{
			try {
				return getJsonConfig("tcp").getInt("tcp_default_2g_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_TCP_2G_THREAD_COUNT;
		}
		case 5: {
			try {
				return getJsonConfig("tcp").getInt("tcp_default_4g_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_TCP_4G_THREAD_COUNT;
		}
		default:
			return Constants.DEFAULT_TCP_MOBILE_THREAD_COUNT;
		}
	}

	/**
	 * 获取tcp的最大线程数量
	 * 
	 * @return tcp默认的最大线程数量
	 */
	public final int getTcpMaxThreadCount() {
		// Same case layout as getTcpThreadCount, applied to the max-thread keys and defaults.
		int networkType = WifiUtil.getNetworkType(AndroidUtil.context);
		switch (networkType) {
		case -1:
			try {
				throw new NetworkError("tcp unknow network type!");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_TCP_MOBILE_MAX_THREAD_COUNT;
		case 10:
			try {
				return getJsonConfig("tcp").getInt(
						"tcp_default_wifi_max_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_TCP_WIFI_MAX_THREAD_COUNT;
		case 1:
			try {
				return getJsonConfig("tcp").getInt(
						"tcp_default_mobile_max_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_TCP_MOBILE_MAX_THREAD_COUNT;
		case 2:
			try {
				return getJsonConfig("tcp").getInt(
						"tcp_default_mobile_max_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_TCP_MOBILE_MAX_THREAD_COUNT;
		case 4:
			try {
				return getJsonConfig("tcp").getInt(
						"tcp_default_3g_max_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_TCP_3G_MAX_THREAD_COUNT;
		case 3:
			try {
				return getJsonConfig("tcp").getInt(
						"tcp_default_2g_max_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_TCP_2G_MAX_THREAD_COUNT;
		case 5: {
			try {
				return getJsonConfig("tcp").getInt("tcp_default_4g_max_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_TCP_4G_MAX_THREAD_COUNT;
		}
		default:
			return Constants.DEFAULT_TCP_MOBILE_MAX_THREAD_COUNT;
		}
	}

	/**
	 * 获取发送请求的超时时间
	 * 
	 * @return 超时时间
	 */
	public final int getTcpRequestTimeout() {
		// A configured timeout (seconds times 1000) is used on every network; only when there is
		// none does the network type pick a default.
		try {
			return getJsonConfig("tcp").getInt("tcp_default_request_timeout") * 1000;
		} catch (Exception e) {
		}
		switch (WifiUtil.getNetworkType(AndroidUtil.context)) {
		case 10:
			return Constants.DEFAULT_TCP_WIFI_REQUEST_TIMEOUT;
		case 3:
			return Constants.DEFAULT_TCP_2G_REQUEST_TIMEOUT;
		case 4:
			return Constants.DEFAULT_TCP_3G_REQUEST_TIMEOUT;
		case 5:
			return Constants.DEFAULT_TCP_4G_REQUEST_TIMEOUT;
		default:
			return Constants.DEFAULT_TCP_REQUEST_TIMEOUT;
		}
	}

	/**
	 * Same case layout as getTcpThreadCount, reading from the http config.
	 */
	public final int getHttpThreadCount() {
		int networkType = WifiUtil.getNetworkType(AndroidUtil.context);
		switch (networkType) {
		case -1:
			try {
				throw new NetworkError("tcp unknow network type!");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_HTTP_MOBILE_THREAD_COUNT;
		case 10:
			try {
				return getJsonConfig("http").getInt(
						"http_default_wifi_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_HTTP_WIFI_THREAD_COUNT;
		case 1:
			try {
				return getJsonConfig("http").getInt(
						"http_default_mobile_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_HTTP_MOBILE_THREAD_COUNT;
		case 2:
			try {
				return getJsonConfig("http").getInt(
						"http_default_mobile_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_HTTP_MOBILE_THREAD_COUNT;
		case 4:
			try {
				return getJsonConfig("http").getInt("http_default_3g_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_HTTP_3G_THREAD_COUNT;
		case 3:
			try {
				return getJsonConfig("http").getInt("http_default_2g_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_HTTP_2G_THREAD_COUNT;
		case 5:
			try {
				return getJsonConfig("http").getInt("http_default_4g_thread_count");
			} catch (Exception e) {
			}
			return Constants.DEFAULT_HTTP_4G_THREAD_COUNT;
		default:
			return Constants.DEFAULT_HTTP_MOBILE_THREAD_COUNT;
		}
	}

	public final int getHttpMaxRetries() {
		try {
			return getJsonConfig("http").getInt("http_default_max_retries");
		} catch (Exception e) {
			return Constants.DEFAULT_HTTP_MAX_RETRIES;
		}
	}

	public final String getHttpReportUrl() {
		try {
			return getJsonConfig("http").getString("http_report_url");
		} catch (Exception e) {
			return Constants.DEFAULT_HTTP_REPORT_URL;
		}
	}

	/**
	 * Returns the cached address, or loads the stored "host,port,savedMillis" string; for example
	 * "h,80,1000" is kept when now minus 1000 is below the optimal timeout. A stale or missing
	 * entry is not cached, and null is returned. A cached entry is returned without checking its
	 * age again.
	 */
	private InetSocketAddress getCachedAddress(String configName)
			throws Exception {
		if (optimalAddressCache.containsKey(configName)) {
			return optimalAddressCache.get(configName);
		}
		String origin = AndroidUtil.getPreferenceManager(AndroidUtil.context)
				.getGlobal(configName);
		if (!UtilHelper.isEmpty(origin)) {
			String[] array = origin.split(",");
			// A value with fewer than three fields, or with a non-numeric field, throws to
			// getOptimalAddress, which logs it and returns null.
			if ((System.currentTimeMillis() - Long.parseLong(array[2])) < getOptimalTimeout()) {
				optimalAddressCache.put(configName, new InetSocketAddress(
						array[0], Integer.parseInt(array[1])));
			}
		}
		return optimalAddressCache.get(configName);
	}

	private int getOptimalTimeout() {
		try {
			// This value is compared directly with a millisecond age, without the times-1000
			// scaling used by the timeout getters.
			return getJsonConfig("tcp")
					.getInt("tcp_default_optip_timeout");
		} catch (Exception e) {
		}
		return Constants.DEFAULT_OPTIMAL_IP_TIMEOUT;
	}

	/**
	 * Wi-Fi entries are keyed by teg_ plus the Wi-Fi id. Mobile entries are keyed by the operator
	 * code followed by the network type, so operator 3 on type 4 gives "34". Returns null when
	 * neither network applies, when no fresh entry exists or when the lookup fails.
	 */
	public final InetSocketAddress getOptimalAddress() {
		try {
			if (WifiUtil.isWifi(AndroidUtil.context)) {
				String configName = new StringBuilder(32).append(
						"teg_").append(
						WifiUtil.getWifiId(AndroidUtil.context)).toString();
				return getCachedAddress(configName);
			} else if (WifiUtil.isMobile(AndroidUtil.context)) {
				String configName = new StringBuilder(32).append(
						WifiUtil.getOperator(AndroidUtil.context)).append(
						WifiUtil.getNetworkType(AndroidUtil.context)).toString();
				return getCachedAddress(configName);
			}
		} catch (Exception e) {
			Logger.d("get optimal inetSocketAddress error!", e);
		}
		return null;
	}

	/**
	 * Writes host,port,now under the Wi-Fi key, the mobile key or both, depending on which checks
	 * pass. It then evicts only the key computed last, so the next getCachedAddress reloads it;
	 * when neither check passes, the empty key is removed.
	 */
	public final void saveOptimalAddress(InetSocketAddress address)
			throws Exception {
		String configName = "";
		if (WifiUtil.isWifi(AndroidUtil.context)) {
			configName = new StringBuilder(32).append("teg_").append(
					WifiUtil.getWifiId(AndroidUtil.context)).toString();
			AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
					configName,
					new StringBuilder(64).append(address.getHostName())
							.append(",").append(address.getPort()).append(",")
							.append(System.currentTimeMillis()).toString());
		}
		if (WifiUtil.isMobile(AndroidUtil.context)) {
			configName = new StringBuilder(32).append(
					WifiUtil.getOperator(AndroidUtil.context)).append(
					WifiUtil.getNetworkType(AndroidUtil.context)).toString();
			AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
					configName,
					new StringBuilder(64).append(address.getHostName())
							.append(",").append(address.getPort()).append(",")
							.append(System.currentTimeMillis()).toString());
		}
		optimalAddressCache.remove(configName);
	}

	/**
	 * Blanks the stored entries for the current Wi-Fi id and the current operator/type pair;
	 * entries saved for other networks keep their values. Any error is logged and ignored.
	 */
	private void clearOptimalAddress() {
		try {
			String configName = new StringBuilder(32).append("teg_").append(
					WifiUtil.getWifiId(AndroidUtil.context)).toString();
			AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
					configName, "");
			configName = new StringBuilder(32).append(
					WifiUtil.getOperator(AndroidUtil.context)).append(
					WifiUtil.getNetworkType(AndroidUtil.context)).toString();
			AndroidUtil.getPreferenceManager(AndroidUtil.context).putGlobal(
					configName, "");
			optimalAddressCache.clear();
		} catch (Throwable e) {
			Logger.error(e, "clear optimal inetsocketaddress error");
		}
	}

	/**
	 * When the given address differs from the current one in host or port, it is written under
	 * both the Wi-Fi and the mobile key, the cache is cleared and true is returned; an equal
	 * address returns false and nothing is written.
	 */
	public final boolean updateOptimalAddress(InetSocketAddress address)
			throws Exception {
		try {
			InetSocketAddress cur = getOptimalAddress();
			if (!cur.getHostName().equals(address.getHostName())
					|| cur.getPort() != address.getPort()) {
				String configName = new StringBuilder(32).append("teg_")
						.append(WifiUtil.getWifiId(AndroidUtil.context)).toString();
				AndroidUtil.getPreferenceManager(AndroidUtil.context)
						.putGlobal(
								configName,
								new StringBuilder(64).append(
										address.getHostName()).append(",")
										.append(address.getPort()).append(",")
										.append(System.currentTimeMillis())
										.toString());
				configName = new StringBuilder(32)
						.append(WifiUtil.getOperator(AndroidUtil.context))
						.append(WifiUtil.getNetworkType(AndroidUtil.context)).toString();
				AndroidUtil.getPreferenceManager(AndroidUtil.context)
						.putGlobal(
								configName,
								new StringBuilder(64).append(
										address.getHostName()).append(",")
										.append(address.getPort()).append(",")
										.append(System.currentTimeMillis())
										.toString());
				optimalAddressCache.clear();
				return true;
			}
		} catch (Throwable e) {
			Logger.error(e, "clear optimal inetsocketaddress error");
		}
		return false;
	}

	/**
	 * 获取上传图片的域名
	 * 
	 * @return 域名
	 */
	public final String getUpPicUrl() {
		// Key prefix teg_ + upload env + "upload", the same form as the tcp prefix in
		// getTcpAddresses.
		String configName = "teg_" + getCurrentEnv("upload") + "upload";
		try {
			String apps = "";
			if (WifiUtil.isMobile(AndroidUtil.context)) {
				// 各分支不带 break，依次读取到 tc
				switch (WifiUtil.getOperator(AndroidUtil.context)) {
				case 3:
					AndroidUtil.getPreferenceManager(
							AndroidUtil.context).getGlobal(
							configName + "cm");
				case 2:
					AndroidUtil.getPreferenceManager(
							AndroidUtil.context).getGlobal(
							configName + "uc");
				case 1:
					apps = AndroidUtil.getPreferenceManager(
							AndroidUtil.context).getGlobal(
							configName + "tc");
					break;
				}
			}
			if (UtilHelper.isEmpty(apps)) {
				AndroidUtil.getPreferenceManager(AndroidUtil.context)
						.getGlobal(configName + "domain");
			}
		} catch (Exception e) {
			Logger.d("get up pic url error!", e);
		}
		return Constants.UP_PIC_URL;
	}

	/**
	 * 获取下载图片的URL
	 * 
	 * @return 域名
	 */
	public final String getDownPicUrl() {
		// Key prefix teg_ + download env + "download", built like the upload prefix.
		String configName = "teg_" + getCurrentEnv("download") + "download";
		try {
			String apps = "";
			if (WifiUtil.isMobile(AndroidUtil.context)) {
				// 各分支不带 break，依次读取到 tc
				switch (WifiUtil.getOperator(AndroidUtil.context)) {
				case 3:
					AndroidUtil.getPreferenceManager(
							AndroidUtil.context).getGlobal(
							configName + "cm");
				case 2:
					AndroidUtil.getPreferenceManager(
							AndroidUtil.context).getGlobal(
							configName + "uc");
				case 1:
					apps = AndroidUtil.getPreferenceManager(
							AndroidUtil.context).getGlobal(
							configName + "tc");
					break;
				}
			}
			if (UtilHelper.isEmpty(apps)) {
				AndroidUtil.getPreferenceManager(AndroidUtil.context)
						.getGlobal(configName + "domain");
			}
		} catch (Exception e) {
			Logger.d("get down pic url error!", e);
		}
		return Constants.DOWN_PIC_URL;
	}

	/**
	 * Each fragment getter reads one int from the upload config and uses it unscaled, falling back
	 * to the matching Constants default.
	 */
	public final int getUpload2gFragment() {
		try {
			return getJsonConfig("upload")
					.getInt("upload_2g_fragment");
		} catch (Exception e) {
			return Constants.DEFAULT_UPLOAD_2G_FRAGMENT;
		}
	}

	public final int getUpload3gFragment() {
		try {
			return getJsonConfig("upload")
					.getInt("upload_3g_fragment");
		} catch (Exception e) {
			return Constants.DEFAULT_UPLOAD_3G_FRAGMENT;
		}
	}

	public final int getUpload4gFragment() {
		try {
			return getJsonConfig("upload")
					.getInt("upload_4g_fragment");
		} catch (Exception e) {
			return Constants.DEFAULT_UPLOAD_4G_FRAGMENT;
		}
	}

	public final int getUploadWifiFragment() {
		try {
			return getJsonConfig("upload").getInt("upload_wifi_fragment");
		} catch (Exception e) {
			return Constants.DEFAULT_UPLOAD_WIFI_FRAGMENT;
		}
	}
}
