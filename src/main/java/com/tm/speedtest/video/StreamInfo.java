/*
 * Holds the url, title and format of one stream and reports them; VideoStream fills these fields
 * directly.
 */
package com.tm.speedtest.video;

import android.net.Uri;

import com.tm.monitoring.Monitor;
import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;

public class StreamInfo implements Reportable
{
    String      url    = "";
    String      title  = "";
    VideoFormat format = new VideoFormat();


    public StreamInfo setUrl( String url )
    {
        this.url = url;
        return this;
    }


    public Uri getUri()
    {
        // Null when the url is null or empty, or when parsing throws, in which case the error is
        // logged.
        Uri uri = null;
        try
        {
            if ( this.url != null && this.url.length() > 0 )
            {
                uri = Uri.parse( this.url );
            }
        }
        catch ( Exception e )
        {
            Monitor.logError( e );
        }
        return uri;
    }


    public VideoFormat getFormat()
    {
        return this.format;
    }


    public void setTitle( String name )
    {
        this.title = name;
    }


    public String getTitle()
    {
        return this.title;
    }


    @Override
    public void writeTo( JsonBuilder builder )
    {
        builder.putString( "url", this.url );
        builder.putString( "title", this.title );
        // The format is reported as a nested object under key res.
        builder.putWritable( "res", this.format );
    }
}
