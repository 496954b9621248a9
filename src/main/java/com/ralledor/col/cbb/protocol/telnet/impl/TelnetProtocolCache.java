/*
 * Holds one TelnetProtocol for each key built from a device's address and login settings, so
 * callers share a logged-in session and refer to it by the returned key. A Timer started at class
 * load checks the cache every TIMEOUT_CHECKOUT_INTERVAL. It removes and disconnects sessions idle
 * for longer than that interval, after which their keys give NOT_IN_CACHE until addProtocol runs
 * again.
 */
package com.ralledor.col.cbb.protocol.telnet.impl;

import com.ralledor.col.cbb.protocol.exception.CommException;
import com.ralledor.col.cbb.protocol.restproxy.telnet.model.TelParam;
import com.ralledor.col.cbb.protocol.util.Encrytor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Telnet协议实例缓存
 * 
 * 
 */
public class TelnetProtocolCache {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TelnetProtocolCache.class);

	// 缓存telnet实例
	private static Map<String, TelnetProtocol> proCaches = new ConcurrentHashMap<String, TelnetProtocol>();

	// 定时清理线程
	static {
		// The no-argument Timer runs its task on a non-daemon thread. The first run comes after
		// one interval.
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					LOGGER.info("begin clean useless telnet.");
					// Idle keys are collected first and removed in a second pass.
					Set<String> cleanKeys = new HashSet<String>();
					for (Map.Entry<String, TelnetProtocol> entry : proCaches
							.entrySet()) {
						if (entry.getValue().isUseless()) {
							cleanKeys.add(entry.getKey());
						}
					}

					for (String key : cleanKeys) {
						TelnetProtocol tel = proCaches.remove(key);
						LOGGER.warn("remove telnet key={} from cache.", key);
						// If a disconnect throws, the loop stops, and any remaining idle keys stay
						// cached until the next run.
						tel.disconnect();
					}
				} catch (Exception ex) {
					LOGGER.error("Error happend when clean useless telnet.", ex);
				} finally {
					LOGGER.info("finish clean useless telnet.");
				}
			}
		}, TelnetProtocol.TIMEOUT_CHECKOUT_INTERVAL,
				TelnetProtocol.TIMEOUT_CHECKOUT_INTERVAL);
	}

	/**
	 * 创建TelnetProtocol实例，并缓存
	 * 
	 * @param comuParam
	 *            网元信息
	 * @return telnet实例key
	 * @throws CommException
	 */
	public static String addProtocol(TelParam comuParam) throws CommException {
		String key = TelnetProtocolUtil.getTelnetKey(comuParam);
		if (proCaches.containsKey(key)) {
			LOGGER.warn("Not need create new. curr telnet key already exit.");
			return key;
		}

		// Construction connects and logs in, so it can take time and throw. Two threads may both
		// build a session; putIfAbsent keeps the first, and the other disconnects its own. The key
		// is returned either way.
		TelnetProtocol telnet = new TelnetProtocol(comuParam, new Encrytor());
		TelnetProtocol oldTelnet = proCaches.putIfAbsent(key, telnet);
		if (oldTelnet != null) {
			LOGGER.warn("old telnet already exit.");
			telnet.disconnect();
		}
		return key;
	}

	/**
	 * 执行命令
	 * 
	 * @param key
	 *            telnet实例key
	 * @param cmd
	 *            命令
	 * @return 命令执行结果
	 * @throws CommException
	 */
	public static String execCmdLine(String key, String cmd,
			Map<String, String> repEx, boolean needLogCmd) throws CommException {
		// An unknown or evicted key fails here without any connection attempt.
		TelnetProtocol pro = proCaches.get(key);
		if (pro == null) {
			throw new CommException(88888888, "NOT_IN_CACHE");
		}
		return pro.retryExecCmdLine(cmd,repEx,needLogCmd);
	}

}
