/*
 * Describes one video stream parsed either from query-string text or from a JSON object, recording
 * the quality label, itag, type, url and, for the text form, a fallback host. Whenever an itag of
 * 0 or more is found, the inherited format is replaced by the ItagFormat for it, which also gives
 * the stream its quality level. writeTo adds these fields to the StreamInfo report.
 */
package com.tm.speedtest.video;

import com.tm.speedtest.QualityTypes.QualityLevel;
import com.tm.monitoring.Monitor;
import com.tm.message.JsonBuilder;

import java.net.URLDecoder;

import org.json.JSONObject;

public class VideoStream extends StreamInfo
{
    private String quality      = "";
    private String fallbackHost = "";
    private String type         = "";
    private int    itag         = -1;


    public String getQuality()
    {
        return this.quality;
    }


    public static VideoStream fromQueryString(
            String urlQuery, String videoName )
    {
        VideoStream stream = new VideoStream();
        stream.setTitle( videoName );
        stream.quality = extractParam( "quality", urlQuery );
        try
        {
            // A missing itag makes extractParam return null and Integer.valueOf throw
            // NumberFormatException, so the itag stays -1 and the format stays a plain
            // VideoFormat.
            stream.itag = Integer.valueOf(
                    extractParam( "itag", urlQuery ) );
        }
        catch ( NumberFormatException e )
        {
            // not a number, keep the default itag
        }
        stream.type = extractParam( "type", urlQuery );
        stream.url = extractParam( "url", urlQuery );
        stream.fallbackHost = extractParam( "fallback_host", urlQuery );
        if ( stream.itag > -1 )
        {
            stream.format = ItagFormat.forItag( stream.itag );
        }
        return stream;
    }


    public static VideoStream fromJson( JSONObject itag, String name )
    {
        VideoStream stream = new VideoStream();
        stream.setTitle( name );
        // optString gives an empty string for a missing key. fallbackHost is not read here and
        // stays empty.
        stream.quality = decodeUrlComponent( itag.optString( "quality" ) );
        stream.itag = itag.optInt( "itag", -1 );
        stream.type = decodeUrlComponent( itag.optString( "type" ) );
        stream.url = decodeUrlComponent( itag.optString( "url" ) );
        if ( stream.itag > -1 )
        {
            stream.format = ItagFormat.forItag( stream.itag );
        }
        return stream;
    }


    private static String decodeUrlComponent( String s )
    {
        if ( s != null )
        {
            try
            {
                // On a malformed escape the error is logged and the raw string is returned.
                return URLDecoder.decode( s, "UTF-8" );
            }
            catch ( Exception e )
            {
                Monitor.logError( e );
            }
        }
        return s;
    }


    // the value ends at the first plain or escaped '&', ',' or '\"' after the name
    private static String extractParam( String paramName, String qs )
    {
        String searchString = paramName + "=";
        // A missing name gives -1, which the later indexOf calls treat as 0; the final check then
        // yields null.
        int start = qs.indexOf( searchString );
        final int endOfValueQs = qs.indexOf( "&", start );
        final int endOfValueQsEsc = qs.indexOf( "\\&", start );
        // An escaped \& holds a plain & one character later, so when it comes first it is picked
        // and the backslash stays out of the value.
        int end = endOfValueQsEsc != -1 && endOfValueQsEsc < endOfValueQs
                ? endOfValueQsEsc
                : endOfValueQs;
        final int endOfValueJs = qs.indexOf( ",", start );
        final int endOfValueJsEsc = qs.indexOf( "\\\"", start );
        int end2 = endOfValueJsEsc != -1 && endOfValueJsEsc < endOfValueJs
                ? endOfValueJsEsc : endOfValueJs;

        // Example: for quality=hd720&itag=22 and name quality, start is 0, end is 13 and there is
        // no comma, so end2 becomes 13 and the value is hd720. With no separator at all, the value
        // runs to the end of the string.
        if ( end == -1 && end2 == -1 )
        {
            end2 = qs.length();
        }
        else if ( ( end < end2 && end != -1 ) || end2 == -1 )
        {
            end2 = end;
        }

        // An empty value, as in itag=&, also yields null.
        String value = start > -1 && end2 > -1 && start
                + searchString.length() < end2
                        ? qs.substring( start + searchString.length(), end2 ) : null;
        return decodeUrlComponent( value );
    }


    QualityLevel getQualityLevel()
    {
        // Without an itag the format is a plain VideoFormat, whose level is unknown.
        return this.format instanceof ItagFormat ? ( (ItagFormat) this.format ).getQuality()
                : QualityLevel.UNKNOWN;
    }


    @Override
    public void writeTo( JsonBuilder builder )
    {
        super.writeTo( builder );
        // Keys: itag, qal for the quality label, fb for the fallback host and ty for the type.
        builder.putInt( "itag", this.itag ).putString( "qal",
                this.quality ).putString( "fb",
                        this.fallbackHost ).putString( "ty",
                                this.type );
    }
}
