/*
 * Loads and saves the data and voice plan lists as JSON array strings in two preference entries,
 * passing each element through PlanSerializer.
 */
package com.tm.quota;

import com.tm.monitoring.Monitor;
import com.tm.prefs.PrefsKeys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlanStorage
{
    /**
     * One serializer, created with the storage, serves every load and save.
     */
    private PlanSerializer serializer;

    PlanStorage()
    {
        this.serializer = new PlanSerializer();
    }

    List<DataPlan> loadDataPlans()
    {
        List<DataPlan> result = new ArrayList<>();
        // parseJsonArray never returns null: a missing, empty or unparsable string yields an empty
        // array, so loading gives an empty list.
        JSONArray jsonArray = parseJsonArray(PrefsKeys.getLimitsData());
        try
        {
            result = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++)
            {
                // If an element is not a JSON object the loop stops and the plans read so far are
                // returned; only JSONException is caught, so other exceptions from the serializer
                // propagate.
                result.add(serializer.dataPlanFromJson(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException ex)
        {
            Monitor.logError(ex);
        }

        return result;
    }


    List<VoicePlan> loadVoicePlans()
    {
        List<VoicePlan> result = new ArrayList<>();
        JSONArray jsonArray = parseJsonArray(PrefsKeys.getLimitsVoice());

        try
        {
            result = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++)
            {
                result.add(serializer.voicePlanFromJson(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException ex)
        {
            Monitor.logError(ex);
        }

        return result;
    }

    private JSONArray parseJsonArray(String json)
    {
        JSONArray result = new JSONArray();

        if (json != null && json.length() > 0)
        {
            try
            {
                result = new JSONArray(json);
            } catch (JSONException ex)
            {
                Monitor.logError(ex);
            }
        }

        return result;
    }

    void saveDataPlans(List<DataPlan> plans)
    {
        // An empty list is written as an empty array, so deleting the last plan clears the stored
        // array.
        if (plans != null)
        {
            // Save to preferences
            JSONArray array = new JSONArray();
            for (DataPlan plan : plans)
            {
                JSONObject planJson = serializer.dataPlanToJson(plan);
                array.put(planJson);
            }

            // Replaces the whole stored array, so the list passed in must hold every data plan,
            // not only the changed ones.
            PrefsKeys.setLimitsData(array.toString());
        }
    }


    void saveVoicePlans(List<VoicePlan> plans)
    {
        // A null list leaves the stored value unchanged.
        if (plans != null)
        {
            // Save to preferences
            JSONArray array = new JSONArray();
            for (VoicePlan plan : plans)
            {
                JSONObject planJson = serializer.voicePlanToJson(plan);
                array.put(planJson);
            }

            PrefsKeys.setLimitsVoice(array.toString());
        }
    }
}
