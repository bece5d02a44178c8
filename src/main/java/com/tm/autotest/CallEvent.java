/*
 * Records one call-related event, with its time, its kind, an optional value and the call it
 * belongs to. toString renders it as a JSON array of single-key objects in a fixed order.
 */
package com.tm.autotest;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tm.monitoring.Monitor;

public class CallEvent {

	public enum EventType {
		CALL_STATE_CHANGED,
		CALL_RIL_ALERT,
		CALL_RIL_CONNECT,
		APC_INVOKE_CALL_START,
		APC_INVOKE_CALL_END,
		UNDEFINED
	}
	
	/**
	 * Pattern with millisecond precision, applied in the device's default time zone.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
	private long epochMillis = 0;
	private EventType type = EventType.UNDEFINED;
	private String value;
	private CallTicket call;

	public CallEvent(EventType _type, long _epochMillis, CallTicket _call)
	{
		epochMillis = _epochMillis;
		type = _type;
		value = null;
		call = _call;
	}
	
	public CallEvent(EventType _type, long _epochMillis, String _value,  CallTicket _call)
	{
		epochMillis = _epochMillis;
		type = _type;
		value = _value;
		call = _call;
	}
	
	@Override
	public String toString()
	{
		String _event = "";
		try {
			JSONArray _arr = new JSONArray();
			_arr.put(new JSONObject().put("v", 1));
			_arr.put(new JSONObject().put("t_epoch", String.valueOf(epochMillis)));
			_arr.put(new JSONObject().put("t_human", timeFormat.format(epochMillis)));
			_arr.put(new JSONObject().put("event", type.toString()));
			// A null or empty value leaves out the "event_val" entry entirely.
			if (value != null && value.length() > 0)
				_arr.put(new JSONObject().put("event_val", value));

			// The call's taskInitTime identifies the call; without a call the string "-1" is
			// written.
			if (call != null)
				_arr.put(new JSONObject().put("call_id", call.taskInitTime));
			else
				_arr.put(new JSONObject().put("call_id", "-1"));
			
			// If building the array throws, the error is logged and an empty string is returned.
			_event = _arr.toString();
		} catch (JSONException e) 
		{
			Monitor.logError(e);
		}

		return _event;
	}

}
