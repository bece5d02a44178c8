package com.tm.speedtest.video;

import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;

/**
 * Container type, codecs and resolution of a video stream; a format made without values has an
 * empty type and codecs and a 0x0 resolution until the player reports its size.
 */
public class VideoFormat implements Reportable
{
    private int    width      = 0;
    private int    height     = 0;
    private String type       = "";
    private String audioCodec = "";
    private String videoCodec = "";


    /**
     * Package-private, so formats are made only inside this package.
     */
    VideoFormat()
    {
    }


    VideoFormat( int width, int height, String type, String audioCodec, String videoCodec )
    {
        this.width = width;
        this.height = height;
        this.type = type;
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
    }


    public int getWidth()
    {
        return this.width;
    }


    public int getHeight()
    {
        return this.height;
    }


    public String getType()
    {
        return this.type;
    }


    public String getAudioCodec()
    {
        return this.audioCodec;
    }


    public String getVideoCodec()
    {
        return this.videoCodec;
    }


    /**
     * Only the resolution can change after construction; the type and codecs stay as made.
     */
    public void setResolution( int width, int height )
    {
        this.width = width;
        this.height = height;
    }


    @Override
    public void writeTo( JsonBuilder builder )
    {
        // All five keys are always written, so an unset format reports w 0, h 0 and empty strings.
        builder.putInt( "w", this.width ).putInt( "h", this.height ).putString( "ty",
                this.type ).putString( "ac", this.audioCodec ).putString( "vc",
                        this.videoCodec );
    }
}
