/*
 * Filters library log output by one process-wide level: setDebugLevel stores it in a static field,
 * and each package-private log method checks it before passing tag and message to AppLog.
 */
package com.pax.gl.baifutong.api;

public class GLBaiFuTongDebug {
	public static enum EDebugLevel {
		/**
		 * 不使用DEBUG功能
		 */
		DEBUG_LEVEL_NONE,
		/**
		 * 使用全部DEBUG功能
		 */
		DEBUG_LEVEL_ALL,
		/**
		 * 仅使用W级别
		 */
		DEBUG_LEVEL_W,
		/**
		 * 仅使用E级别
		 */
		DEBUG_LEVEL_E;
	}

	private static EDebugLevel debugLevel = EDebugLevel.DEBUG_LEVEL_W;

	/**
	 * 设置DEBUG输出级别，默认DEBUG级别为DEBUG_LEVEL_W
	 *
	 * @param level
	 */
	public static void setDebugLevel(EDebugLevel level) {
		// A null level matches no check, so it silences all three log methods, just like
		// DEBUG_LEVEL_NONE.
		debugLevel = level;
	}

	static void logDebug(String tag, String msg) {
		if (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)
			AppLog.gld(tag, msg);
	}

	static void logWarn(String tag, String msg) {
		if (debugLevel == EDebugLevel.DEBUG_LEVEL_W || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)
			AppLog.glw(tag, msg);
	}

	static void logError(String tag, String msg) {
		// Only DEBUG_LEVEL_NONE hides errors; the E, W and ALL levels all print them.
		if (debugLevel == EDebugLevel.DEBUG_LEVEL_E || debugLevel == EDebugLevel.DEBUG_LEVEL_W
				|| debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)
			AppLog.gle(tag, msg);
	}
}
