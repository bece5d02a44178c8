/*
 * Holds a mobile operator identity (MCC, MNC, combined operator string, name, country) tagged with
 * whether it came from the SIM or the network, and converts it to and from JSON. Setters return
 * this so calls can be chained. setOperator also parses the string into mcc and mnc, while
 * getOperator rebuilds the string from those numbers once they are valid. An identity is valid
 * when mcc is above 0 and mnc is 0 or more, and equals only matches a valid argument.
 */
package com.tm.network;

import com.tm.consent.Logger;
import com.tm.monitoring.Monitor;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorIdentity
{
	/**
	 * The code is what toJson writes under "type"; fromCode maps any unlisted number to UNKNOWN.
	 */
	public enum OperatorSource
	{
		UNKNOWN(-1),
		SIM(0),
		NETWORK(1);

		private final int code;

		OperatorSource(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}

		public static OperatorSource fromCode(int code)
		{
			switch (code)
			{
				case 0:
					return SIM;
				case 1:
					return NETWORK;
				default:
					return UNKNOWN;
			}
		}
	}

	private OperatorSource type;

	private int mcc;
	private int mnc;
	private String operator;
	private String operatorName;
	private String country;


	public OperatorIdentity(OperatorSource t)
	{
		// -1 marks a number that has not been set.
		mcc = -1;
		mnc = -1;
		operator = "";
		operatorName = "";
		country = "";

		type = t;
	}

	public int getMcc()
	{
		return mcc;
	}

	public OperatorIdentity setMcc(int mcc)
	{
		this.mcc = mcc;
		return this;
	}

	public int getMnc()
	{
		return mnc;
	}

	public OperatorIdentity setMnc(int mnc)
	{
		this.mnc = mnc;
		return this;
	}

	public String getOperator()
	{
		// Rebuilt from the numbers whenever both are set, so the stored string is overwritten; mnc
		// 5 gives "26205", the same as getMccMnc.
		if (mcc > 0 && mnc >= 0)
		{
			operator = getMccMnc();
		}
		return operator;
	}

	public OperatorIdentity setOperator(String operator)
	{
		// null is ignored, so the previous operator and numbers are kept.
		if (operator != null)
		{
			this.operator = operator;
			parseOperator(this.operator);
		}
		return this;
	}

	private void parseOperator(String op)
	{
		try
		{
			// The first three characters are the MCC and the rest the MNC: "26201" gives mcc 262
			// and mnc 1. Strings shorter than 4 characters change nothing, and "262ab" sets mcc
			// 262 before the MNC parse fails and is logged.
			if (op.length() >= 4)
			{
				this.mcc = Integer.parseInt(op.substring(0, 3));
				this.mnc = Integer.parseInt(op.substring(3));
			}
		}
		catch (Exception e)
		{
			Logger.logErrorFor(OperatorIdentity.class, e);
		}
	}

	public String getOperatorName()
	{
		return operatorName;
	}

	public OperatorIdentity setOperatorName(String operatorName)
	{
		if (operatorName != null)
		{
			this.operatorName = operatorName;
		}
		return this;
	}

	public String getCountry()
	{
		return country;
	}

	public OperatorIdentity setCountry(String country)
	{
		// Unlike the other string setters, this stores null as given.
		this.country = country;
		return this;
	}

	/**
	 * Returns the MCC followed by the MNC padded to at least two digits,
	 * or an empty string if the identity is not valid.
	 */
	public String getMccMnc()
	{
		String sMccMnc = "";

		if (mcc > 0 && mnc >= 0)
		{

			sMccMnc = String.valueOf(mcc);
			// mcc 310 with mnc 7 gives "31007", and with mnc 260 gives "310260".
			if (mnc < 10)
			{
				sMccMnc = sMccMnc + "0" + mnc;
			}
			else
			{
				sMccMnc = sMccMnc + String.valueOf(mnc);

			}
		}
		return sMccMnc;

	}

	public boolean isValid()
	{
		return (mcc > 0 && mnc >= 0);
	}

	@Override
	public boolean equals(Object o)
	{
		OperatorIdentity oi = o instanceof OperatorIdentity ? (OperatorIdentity) o : null;

		// The operator field is compared as stored, not rebuilt through getOperator, and mcc and
		// mnc are not compared on their own.
		return (oi != null && oi.isValid() &&
				oi.type.equals(this.type) &&
				oi.operator.equals(this.operator) &&
				oi.operatorName.equals(this.operatorName) &&
				oi.country.equals(this.country));
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, folded in turn with the multipliers 2, 3, 5 and 7.
		int hashCode = 1;
		hashCode = 2 * hashCode + operator.hashCode();
		hashCode = 3 * hashCode + operatorName.hashCode();
		hashCode = 5 * hashCode + country.hashCode();
		hashCode = 7 * hashCode + type.hashCode();
		return hashCode;
	}

	public JSONObject toJson()
	{
		JSONObject o = new JSONObject();
		try
		{
			o.put("type", this.type.getCode());
			o.put("mcc", this.mcc);
			o.put("mnc", this.mnc);
			// Goes through getOperator, so valid numbers take precedence over the stored string.
			o.put("op", this.getOperator());
			o.put("opName", this.operatorName);
			o.put("cc", this.country);
		}
		catch (JSONException e)
		{
			Monitor.logError(e);
		}
		return o;
	}

	public static OperatorIdentity fromJson(String jsonStr)
	{
		// Null, empty or unparsable input gives an UNKNOWN identity with -1 numbers; missing keys
		// get the same defaults, and fields are set directly, without setOperator's parsing.
		OperatorIdentity oi = new OperatorIdentity(OperatorSource.UNKNOWN);
		if (jsonStr != null && jsonStr.length() > 0)
		{
			try
			{
				JSONObject o = new JSONObject(jsonStr);
				oi.type = OperatorSource.fromCode(o.optInt("type", -1));
				oi.mcc = o.optInt("mcc", -1);
				oi.mnc = o.optInt("mnc", -1);
				oi.operator = o.optString("op", "");
				oi.operatorName = o.optString("opName", "");
				oi.country = o.optString("cc", "");
			}
			catch (JSONException e)
			{
				Monitor.logError(e);
			}
		}
		return oi;
	}
}
