package com.tm.autotest;

import org.json.JSONObject;

import com.tm.message.JsonBuilder;
import com.tm.monitoring.Monitor;
import com.tm.speedtest.SpeedTestSettings;
import com.tm.speedtest.config.TestTrigger;

/**
 * Contains configuration for automatic speed test
 *
 */
public class SpeedTestAutoConfig extends SpeedTestSettings {
	
	/** @param json object representation of this class */
	public SpeedTestAutoConfig(JSONObject json) {
		// fromJson is called on a not-yet-complete subclass instance, and a null json would throw
		// inside fromJson.
		fromJson(json);
	}

	/** default constructor */
	public SpeedTestAutoConfig(){
		super();
	}


	/** @return AUTOMATIC */
	@Override
	public TestTrigger getType() {
		return TestTrigger.AUTOMATIC;
	}

	/** @return battery limit for test execution (0% for execution on low battery
	 * 100% for execution only on charging)*/
	public int getBatteryLimit() {
		// -1 means no battery limit, and it then passes isBatteryOk for any non-negative level.
		return getInt("core.st.auto.battlimit", -1);
	}

	/** @param batLimit the battery limit */
	public void setBatteryLimit(int batLimit) {

		put("core.st.auto.battlimit", batLimit);
	}

	/** @return true: if test execution is allowed while the display is on, else false */
	public boolean getDisplayOn() {
		return getBoolean("core.st.auto.display.on", false);
	}

	/** @param displayOn allow test execution while the display is on */
	public void setDisplayOn(boolean displayOn) {
		put("core.st.auto.display.on", displayOn);
	}

	/** @return the longest time in ms the enabled download, upload and video steps may take
	 * (their timeouts and the video duration); the other steps are not limited by a setting */
	public long getMaxDuration() {
		long duration = 0;
		if (getDl()) {
			duration += getDlTimeoutMs();
		}
		if (getUl()) {
			duration += getUlTimeoutMs();
		}
		if (getVideo()) {
			duration += getVideoDur();
		}
		return duration;
	}

	/* (non-Javadoc)
	 * @see com.tm.speedtest.SpeedTestSettings#fromJson(org.json.JSONObject) */
	@Override
	public void fromJson(JSONObject rootNode) {
		// The base settings load first, then the auto-test keys are applied on top.
		super.fromJson(rootNode);
		
		if ( rootNode.has("core.st.auto.battlimit") ) {
			setBatteryLimit(rootNode.optInt("core.st.auto.battlimit", -1));
		}

		if ( rootNode.has("core.st.auto.display.on") ) {

			// The display flag arrives as an int and only 1 means true; any other number, or a
			// missing value, gives false.
			setDisplayOn(rootNode.optInt("core.st.auto.display.on", 0) == 0x01);
		}

	}

	/* (non-Javadoc)
	 * @see com.tm.speedtest.SpeedTestSettings#toJson() */
	@Override
	public JSONObject toJson() {
		// The base result may be null, in which case null is returned without the auto-test keys.
		JSONObject result = super.toJson();
		
		if (result != null)
		{
			try {
				result.put("core.st.auto.battlimit", getBatteryLimit());
				// The flag is written as 1 or 0 to match the int form fromJson reads back.
				result.put("core.st.auto.display.on", getDisplayOn() ? 0x01:0x00);
			} catch (Exception e) {
				Monitor.logError(e);
			}
		}
		
		return result;
	}

	/**
	 * The report uses short keys; the auto-eval values go in as longs.
	 */
	void appendToReport(JsonBuilder report) {

		final JsonBuilder stCfg = new JsonBuilder();
		stCfg.putInt("bl", getBatteryLimit()).putString("vUrl", getVideoUrl())
				.putLong("ulMin", getAutoUlEval())
				.putLong("pingMin", getAutoPingEval()).putLong("webMin", getAutoWebEval())
				.putLong("videoMin", getAutoVideoEval())
				.putBoolean("displayOn", getDisplayOn());
		report.putObject("stCfg", stCfg);
	}
	
}
