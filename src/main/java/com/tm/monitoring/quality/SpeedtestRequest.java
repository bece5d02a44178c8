/*
 * Builds a location and country query, encodes it with a checksum, and fetches feedback JSON on a
 * new thread, passing the result to the listener. Only SPEEDTEST has a public entry point, while
 * buildQuery and performRequest also handle the other request types. Listener callbacks run on
 * that background thread, not on the caller's.
 */
package com.tm.monitoring.quality;

import com.tm.config.NetPerformConfig;
import com.tm.connectivity.LocationUtil;
import com.tm.consent.DataCodec;
import com.tm.diagnostics.HttpUtil;
import com.tm.monitoring.Monitor;

import org.json.JSONObject;

public class SpeedtestRequest {

    public enum RequestType {
        SPEEDTEST,
        SPEEDTEST_OTHERS,
        NETWORK_QUALITY
    }


    public interface ResultListener {

        void onResult(JSONObject pResult);

        void onError();
    }

    public interface QualityResultListener extends ResultListener {

        void onQualityFeedback(QualityFeedback feedback);
    }




    public void requestSpeedtest(ResultListener listener, double latitude, double longitude, int time){

        final String request = buildQuery(latitude, longitude,  RequestType.SPEEDTEST, null, null);
        sendAsync(request, RequestType.SPEEDTEST, listener,time);

    }


    private String buildQuery(double latitude, double longitude, RequestType type, String cc, String nwt){

        switch (type) {
            case SPEEDTEST:
                return buildSpeedtestQuery(latitude, longitude);

            case SPEEDTEST_OTHERS:
                return buildOthersQuery(latitude, longitude, cc, nwt);

            default:
                // NETWORK_QUALITY and any other type get an empty query.
                return "";
        }
    }

    private static String buildSpeedtestQuery(double lat, double lon) {

        return "?" + new String(encodeParams(lat, lon, null, null, null, null));
    }


    private static String buildOthersQuery(double lat, double lon, String cc, String nwt) {

        // cc fills the ct= slot and nwt fills the ns= slot, both lowercased.
        return "?" + new String(encodeParams(lat, lon, null, null , cc, nwt));
    }

    /**
     * Builds the encoded query parameters of a request
     *
     */
    private static byte[] encodeParams(double latitude, double longitude, Integer interval, String cellProvider,
            String connectionType, String networkState) {
        // Before encoding, lat 48.1, lon 11.5 and country "DE" give "lat=48.1;lon=11.5;cc=DE;".
        // Optional fields follow only when present.
        final StringBuilder buffer = new StringBuilder();

        // lat lon
        buffer.append("lat=");
        buffer.append(latitude);
        buffer.append(";");
        buffer.append("lon=");
        buffer.append(longitude);
        buffer.append(";");

        // country code
        String countryCode = LocationUtil.getCountryCode();
        // Any code that is not exactly two characters, including null, becomes two spaces.
        if ((countryCode == null) || (countryCode.length() != 2)) {
            countryCode = "  ";
        }
        buffer.append("cc=");
        buffer.append(countryCode);
        buffer.append(";");

        // interval
        if (interval != null) {
            buffer.append("it=");
            buffer.append(interval);
            buffer.append(";");
        }

        // mno
        if (cellProvider != null && cellProvider.length() > 0) {
            buffer.append("pv=");
            buffer.append(cellProvider.toLowerCase());
            buffer.append(";");
        }

        // connection type
        if (connectionType != null && connectionType.length() > 0) {
            buffer.append("ct=");
            buffer.append(connectionType.toLowerCase());
            buffer.append(";");
        }

        // network state
        if (networkState != null && networkState.length() > 0) {
            buffer.append("ns=");
            buffer.append(networkState.toLowerCase());
            buffer.append(";");
        }

        return DataCodec.base64WithChecksum(buffer.toString());
    }



    private static void sendAsync(final String request, final RequestType requestType, final ResultListener listener , final int time) {

        // Each request gets its own thread, and time is passed through unchanged to HttpUtil.
        final Runnable task = ()->performRequest(requestType, request,time, listener);

        final Thread thread = new Thread(task);
        thread.start();
    }

    private static void performRequest(RequestType type, String cmd,int time, ResultListener listener) {

        try {

            final NetPerformConfig cfg = Monitor.getConfiguration();
            // Without a configuration the method returns silently, and neither listener callback
            // fires.
            if (cfg == null)
                return;

            String urlStr = null;

            switch (type) {
                case SPEEDTEST:
                    // The URL is a type-specific base, then the feedback service path, then a
                    // fixed suffix.
                    urlStr = cfg.getFbkQoSUrl() + cfg.getFeedbackServiceUrl() + "s2";
                    break;

                case SPEEDTEST_OTHERS:
                    urlStr = cfg.getSpeedOthersUrl() + cfg.getFeedbackServiceUrl() + "sr2";
                    break;

                case NETWORK_QUALITY:
                    urlStr = cfg.getFbkAppUrl() + cfg.getFeedbackServiceUrl() + "a";
                    break;
                default:
                    break;
            }

            if (urlStr == null)
                return;

            byte[] buffer = null;
            // NETWORK_QUALITY sends the query as a POST body; the other types send it with GET.
            if (type == RequestType.NETWORK_QUALITY) {
                buffer = HttpUtil.postRequest(urlStr, cmd,time);
            } else
                buffer = HttpUtil.getRequest(urlStr, cmd,time);

            // A null or empty response ends the request with no callback.
            if (buffer != null && buffer.length > 0) {

                // The response is unescaped before parsing. A parse failure is caught below and
                // reported through onError.
                String str = DataCodec.unescapeJson(new String(buffer));
                final JSONObject json = new JSONObject(str);

                listener.onResult(json);
            }

        } catch (final Exception e) {
            Monitor.logError(e);
            // Also runs if onResult itself throws, so a listener can see onResult followed by
            // onError.
            listener.onError();
        }
    }

}
