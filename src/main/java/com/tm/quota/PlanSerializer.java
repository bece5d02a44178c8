/*
 * Converts plans to and from org.json objects: a shared part writes the common Plan fields, with
 * enums as ordinals and flags as 0 or 1, and each plan kind adds its own keys on top. Reading
 * builds the concrete plan from the stored "type" ordinal, fills the shared fields, and the caller
 * then casts it and reads its own keys, so a record's type must match the method used to read it.
 */
package com.tm.quota;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.usage.TimeAligner;

import org.json.JSONException;
import org.json.JSONObject;

class PlanSerializer
{
    private final String directionKey = "dir";
    private final String txFilterKey = "tf";
    private final String txNameKey = "tn";
    private final String limitKey = "limit";
    private final String offsetKey = "off";
    private final String directionTypeKey = "dir";
    private final String connectionKey = "con";
    private final String limitValueKey = "lim";
    private final String offsetValueKey = "off";

    private JSONObject basePlanToJson(Plan plan) throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("type", plan.getTracker().ordinal());
        result.put("loc", plan.getRoamingType().ordinal());
        result.put("bs", plan.getPeriodType().ordinal());
        result.put("startts", plan.getStartTime());
        // "numday" is taken from getElapsedDays, so for MONTH and WEEK plans it holds the derived
        // period length rather than the numDays field.
        result.put("numday", plan.getElapsedDays());
        result.put("id", plan.getId());
        result.put("warnperc", plan.getWarnPercent());
        result.put("warnreached", (plan.isWarnReached() ? 1 : 0));
        result.put("limitreached", (plan.isLimitReached() ? 1 : 0));
        result.put("subId", plan.getSubscriberId());
        return result;
    }

    private Plan basePlanFromJson(JSONObject json)
    {
        Plan result = null;
        // A missing "type" loads as DATA; an ordinal outside the enum throws
        // ArrayIndexOutOfBoundsException, which PlanStorage does not catch.
        Plan.PlanType t = Plan.PlanType.values()[json.optInt("type", 0)];

        switch (t)
        {
            case DATA ->
            {
                result = new DataPlan();
            }
            case VOICE ->
            {
                result = new VoicePlan();
            }
        }

        result.setRoamingType(Plan.RoamingType.values()[json.optInt("loc", 0)]);
        result.setPeriodType(Plan.PeriodType.values()[json.optInt("bs", 0)]);
        result.setStartTime(json.optLong("startts", 0));
        // Keys read without a default, such as "numday" and "warnperc", become 0 when missing, and
        // a warning percentage of 0 turns off the warning checks in PlanTracker.
        result.setNumDays(json.optInt("numday"));
        result.setId(json.optLong("id", 0));
        result.setWarnPercent(json.optInt("warnperc"));
        result.setWarnReached((json.optInt("warnreached", 0) == 1 ? true : false));
        result.setLimitReached((json.optInt("limitreached", 0) == 1 ? true : false));
        result.setSubscriberId(json.optInt("subId", -1));

        return result;
    }

    JSONObject voicePlanToJson(VoicePlan plan)
    {
        JSONObject result = new JSONObject();
        try
        {
            // If the shared part throws, the empty object created above is returned; a later
            // failure returns the object as filled so far.
            result = basePlanToJson(plan);
            // "dir" is also used by data plans but indexes CallDirection here, and the voice limit
            // goes under "limit" where data plans use "lim".
            result.put("dir", plan.getCallDirection().ordinal());
            result.put("limit", plan.getLimit());
            result.put("off", plan.getOffset());

            TimeAligner tc = plan.getCounter();
            result.put("tf", tc.getBaseUnit());
            result.put("tn", tc.getStepUnit());
        } catch (JSONException e)
        {
            Monitor.logError(e);
        }
        return result;
    }

    VoicePlan voicePlanFromJson(JSONObject json)
    {
        // Throws ClassCastException if the record's "type" is DATA.
        VoicePlan result = (VoicePlan) basePlanFromJson(json);

        result.setCallDirection(VoicePlan.CallDirection.values()[json.optInt("dir", 0)]);
        result.setLimit(json.optLong("limit", 0));
        result.setOffset(json.optLong("off", 0));

        // getCounter returns the plan's own TimeAligner, so these setters change the plan in
        // place.
        TimeAligner tc = result.getCounter();
        tc.setBaseUnit(json.optInt("tf", 0));
        tc.setStepUnit(json.optInt("tn", 0));

        return result;
    }

    JSONObject dataPlanToJson(DataPlan plan)
    {
        JSONObject result = new JSONObject();
        try
        {
            result = basePlanToJson(plan);
            result.put("dir", plan.getDirection().ordinal());
            result.put("con", plan.getNetwork().ordinal());
            result.put("lim", plan.getLimit());
            result.put("off", plan.getOffset());
        } catch (JSONException e)
        {
            Monitor.logError(e);
        }
        return result;
    }

    DataPlan dataPlanFromJson(JSONObject json)
    {
        DataPlan result = (DataPlan) basePlanFromJson(json);
        result.setDirection(DataPlan.TrafficDirection.values()[json.optInt("dir", 0)]);
        result.setNetwork(DataPlan.NetworkType.values()[json.optInt("con", 0)]);
        // A missing limit loads as -1, the DataPlan default, whereas a missing voice limit loads
        // as 0, which isExhausted treats as exhausted.
        result.setLimit(json.optLong("lim", -1));
        result.setOffset(json.optLong("off", 0));
        return result;
    }
}
