/*
 * Maps known itag numbers to a fixed video format description (width, height, container, audio
 * codec, video codec) plus a quality level, and hands out copies of those descriptions on each
 * call. The table is filled once by the static initializer and afterwards only read by forItag.
 * Because the constructors are private, instances come only from the table or from forItag.
 * writeTo extends the inherited report with the quality code.
 */
package com.tm.speedtest.video;

import com.tm.speedtest.QualityTypes.QualityLevel;
import com.tm.message.JsonBuilder;

import java.util.HashMap;

final class ItagFormat extends VideoFormat
{
    /**
     * Keyed by itag number. The entries are templates: forItag only copies them and never returns
     * one directly.
     */
    private static HashMap<Integer, ItagFormat> formatsByItag = new HashMap<>();
    /**
     * Stays UNKNOWN for formats made by the no-argument constructor, which forItag returns for
     * unlisted itags.
     */
    private QualityLevel                        quality       = QualityLevel.UNKNOWN;


    /**
     * Each entry passes width, height, container, audio codec, video codec and quality, in that
     * order. Quality follows resolution throughout the table: up to 480x360 is LD, 640x480 is SD,
     * 1280x720 and 1920x1080 are HD, 2048x1080 is HD_2K, 2560x1440 is QHD and 3840x2160 is UHD_4K.
     * Keeping that mapping for new entries keeps the reported levels comparable.
     */
    static
    {
        formatsByItag.put( 5,
                new ItagFormat( 320, 240, "FLV", "MP3", "H.263", QualityLevel.LD ) );

        // Itags 13 and 17 describe the same format.
        formatsByItag.put( 13,
                new ItagFormat( 176, 144, "3GPP", "AAC", "MPEG", QualityLevel.LD ) );

        formatsByItag.put( 17,
                new ItagFormat( 176, 144, "3GPP", "AAC", "MPEG", QualityLevel.LD ) );

        formatsByItag.put( 18,
                new ItagFormat( 480, 320, "MP4", "AAC", "H.264", QualityLevel.LD ) );

        formatsByItag.put( 22,
                new ItagFormat( 1280, 720, "MP4", "AAC", "H.264", QualityLevel.HD ) );

        formatsByItag.put( 34,
                new ItagFormat( 480, 360, "FLV", "AAC", "H.264", QualityLevel.LD ) );

        formatsByItag.put( 35,
                new ItagFormat( 640, 480, "FLV", "AAC", "H.264", QualityLevel.SD ) );

        formatsByItag.put( 36,
                new ItagFormat( 320, 240, "3GPP", "AAC", "MPEG-4", QualityLevel.LD ) );

        formatsByItag.put( 37,
                new ItagFormat( 1920, 1080, "MP4", "AAC", "H.264", QualityLevel.HD ) );

        formatsByItag.put( 38,
                new ItagFormat( 2048, 1080, "MP4", "AAC", "H.264", QualityLevel.HD_2K ) );

        formatsByItag.put( 43,
                new ItagFormat( 480, 360, "WebM", "Vorbis", "VP8", QualityLevel.LD ) );

        formatsByItag.put( 44,
                new ItagFormat( 640, 480, "WebM", "Vorbis", "VP8", QualityLevel.SD ) );

        formatsByItag.put( 45,
                new ItagFormat( 1280, 720, "WebM", "Vorbis", "VP8", QualityLevel.HD ) );

        formatsByItag.put( 46,
                new ItagFormat( 1920, 1080, "WebM", "Vorbis", "VP8", QualityLevel.HD ) );

        formatsByItag.put( 59,
                new ItagFormat( 640, 480, "MP4", "AAC", "H.264", QualityLevel.SD ) );

        formatsByItag.put( 78,
                new ItagFormat( 640, 480, "MP4", "AAC", "H.264", QualityLevel.SD ) );

        formatsByItag.put( 82,
                new ItagFormat( 480, 360, "MP4", "AAC", "H.264", QualityLevel.LD ) );

        formatsByItag.put( 83,
                new ItagFormat( 640, 480, "MP4", "AAC", "H.264", QualityLevel.SD ) );

        formatsByItag.put( 84,
                new ItagFormat( 1280, 720, "MP4", "AAC", "H.264", QualityLevel.HD ) );

        formatsByItag.put( 85,
                new ItagFormat( 1920, 1080, "MP4", "AAC", "H.264", QualityLevel.HD ) );

        formatsByItag.put( 100,
                new ItagFormat( 480, 360, "WebM", "Vorbis", "VP8", QualityLevel.LD ) );

        formatsByItag.put( 101,
                new ItagFormat( 640, 480, "WebM", "Vorbis", "VP8", QualityLevel.SD ) );

        formatsByItag.put( 102,
                new ItagFormat( 1280, 720, "WebM", "Vorbis", "VP8", QualityLevel.HD ) );

        // Several entries from here on carry "No" as audio codec and "-" as video codec: 133 to
        // 137, 160, 264, 266, 298 and 299.
        formatsByItag.put( 133,
                new ItagFormat( 320, 240, "MP4", "No", "-", QualityLevel.LD ) );

        formatsByItag.put( 134,
                new ItagFormat( 480, 360, "MP4", "No", "-", QualityLevel.LD ) );

        formatsByItag.put( 135,
                new ItagFormat( 640, 480, "MP4", "No", "-", QualityLevel.SD ) );

        formatsByItag.put( 136,
                new ItagFormat( 1280, 720, "MP4", "No", "-", QualityLevel.HD ) );

        formatsByItag.put( 137,
                new ItagFormat( 1920, 1080, "MP4", "No", "-", QualityLevel.HD ) );

        formatsByItag.put( 160,
                new ItagFormat( 256, 144, "MP4", "No", "-", QualityLevel.LD ) );

        formatsByItag.put( 242,
                new ItagFormat( 320, 240, "WebM", "Vorbis", "VP8", QualityLevel.LD ) );

        formatsByItag.put( 243,
                new ItagFormat( 480, 360, "WebM", "Vorbis", "VP8", QualityLevel.LD ) );

        formatsByItag.put( 244,
                new ItagFormat( 640, 480, "WebM", "Vorbis", "VP8", QualityLevel.SD ) );

        formatsByItag.put( 245,
                new ItagFormat( 640, 480, "WebM", "Vorbis", "VP8", QualityLevel.SD ) );

        formatsByItag.put( 246,
                new ItagFormat( 640, 480, "WebM", "Vorbis", "VP8", QualityLevel.SD ) );

        formatsByItag.put( 247,
                new ItagFormat( 1280, 720, "WebM", "Vorbis", "VP8", QualityLevel.HD ) );

        formatsByItag.put( 248,
                new ItagFormat( 1920, 1080, "WebM", "Vorbis", "VP8", QualityLevel.HD ) );

        formatsByItag.put( 264,
                new ItagFormat( 2560, 1440, "MP4", "No", "-", QualityLevel.QHD ) );

        formatsByItag.put( 266,
                new ItagFormat( 3840, 2160, "MP4", "No", "-", QualityLevel.UHD_4K ) );

        formatsByItag.put( 271,
                new ItagFormat( 2560, 1440, "WebM", "Vorbis", "VP8", QualityLevel.QHD ) );

        formatsByItag.put( 272,
                new ItagFormat( 3840, 2160, "WebM", "Vorbis", "VP8", QualityLevel.UHD_4K ) );

        formatsByItag.put( 278,
                new ItagFormat( 256, 144, "WebM", "Vorbis", "VP8", QualityLevel.LD ) );

        formatsByItag.put( 298,
                new ItagFormat( 1280, 720, "MP4", "No", "-", QualityLevel.HD ) );

        formatsByItag.put( 299,
                new ItagFormat( 1920, 1080, "MP4", "No", "-", QualityLevel.HD ) );

        formatsByItag.put( 302,
                new ItagFormat( 1280, 720, "WebM", "Vorbis", "VP8", QualityLevel.HD ) );

        formatsByItag.put( 303,
                new ItagFormat( 1920, 1080, "WebM", "Vorbis", "VP8", QualityLevel.HD ) );

        formatsByItag.put( 313,
                new ItagFormat( 3840, 2160, "WebM", "Vorbis", "VP8", QualityLevel.UHD_4K ) );
    }


    private ItagFormat( int width, int height, String type,
            String audioCodec, String videoCodec, QualityLevel quality )
    {
        super( width, height, type, audioCodec, videoCodec );
        this.quality = quality;
    }


    /**
     * Relies on VideoFormat's no-argument constructor; quality keeps its UNKNOWN initializer.
     */
    private ItagFormat()
    {
        // for fallback
    }


    private ItagFormat( ItagFormat template )
    {
        // Goes through the six-argument constructor, so the quality is carried over along with the
        // inherited values read through the getters.
        this( template.getWidth(), template.getHeight(), template.getType(),
                template.getAudioCodec(), template.getVideoCodec(), template.getQuality() );
    }


    public QualityLevel getQuality()
    {
        return this.quality;
    }


    @Override
    public void writeTo( JsonBuilder builder )
    {
        super.writeTo( builder );
        // Added after the inherited fields, under key rc, as the numeric code of the quality
        // level.
        builder.putInt( "rc", this.getQuality().getCode() );
    }


    /**
     * Returns a copy of the format known for the given itag number, or an
     * empty format if the itag is unknown.
     * 
     * @param itag the format number
     */
    static ItagFormat forItag( int itag )
    {
        // An itag such as 0 is not in the table and gets the empty format.
        if ( formatsByItag.containsKey( itag ) )
        {
            return new ItagFormat( formatsByItag.get( itag ) );
        }
        // A fresh object on each call, so a caller that changes it cannot affect later lookups.
        return new ItagFormat();
    }
}
