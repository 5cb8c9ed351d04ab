package almerix.lib.sports.dispatch.network;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {

	private String identifier;

	public LogUtil(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Based on the helper identifier provided, get a logger out intended to capture
	 * debugging related to event delta.
	 * @param identifier unique identifier of log. I.e. soccer, dart etc.
	 * @return the logger
	 */
	public static Logger getLogger(String identifier) {
		return LoggerFactory.getLogger("debugStaleState." + identifier);
	}
}
