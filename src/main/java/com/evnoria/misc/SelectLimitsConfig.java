package com.evnoria.misc;

import com.evnoria.data.XData;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;

/**
 * Record limits for selects, from conf/record_limits.conf of the configuration layers:
 * <pre>
 *   &lt;recordLimits&gt;&lt;pageSize&gt;50&lt;/pageSize&gt;&lt;/recordLimits&gt;
 * </pre>
 */
public class SelectLimitsConfig {
	static Logger logger = LoggerFactory.getLogger(SelectLimitsConfig.class);

	public static final String CONFIG_FILE = "record_limits.conf";
	/** Used when the file or its pageSize is missing */
	public static final long DEFAULT_PAGE_SIZE = 50;

	/**
	 * The number of records to select. A negative request asks for the default page size;
	 * other requests are returned unchanged. A result of 0 or less means all records.
	 */
	public static long getPageSize(long requested) {
		// 0 is returned as is and means all records. A negative request reads the file again on
		// every call.
		if (requested >= 0) {
			return requested;
		}
		long pageSize = DEFAULT_PAGE_SIZE;
		try {
			// Without a file the default is used, and no warning is logged.
			NorbelioConfigFile file = TtConfig.findConfigFile("conf", CONFIG_FILE);
			if (file != null) {
				XData config = XData.loadXDataFromFile(file.getPath(), false, true);
				// A missing pageSize reads as "", which Long.parseLong rejects, so the default is
				// used with a warning.
				String value = config.getText("/*/pageSize").trim();
				pageSize = Long.parseLong(value);
			}
		} catch (Exception e) {
			logger.warn("Cannot read conf/" + CONFIG_FILE + ", using page size " + DEFAULT_PAGE_SIZE + ": " + e);
		}
		return pageSize;
	}
}
