/*
 * Describes one configured server: the mcc range it serves, a url that may contain a [SERVER_IDX]
 * placeholder, how many numbered servers that placeholder can stand for, and a country code. The
 * configured url is kept as the initial url, while the target url is resolved and overwritten.
 * Equality ignores the target url.
 */
package com.tm.speedtest.server;

import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;

public class ServerEntry implements Reportable
{

    private final int          mccRange;
    String                     targetUrl;
    private String             initialUrl;
    final int                  mccMin;
    final int                  mccMax;
    int                        serverCount;
    private final String       countryCode;


    ServerEntry( int mcc_range, String base_url, int serverCount, String cc )
    {
        super();
        this.mccRange = mcc_range;
        this.initialUrl = base_url;
        this.targetUrl = base_url;
        // the range is encoded as min * 1000 + max
        this.mccMin = mcc_range / 1000;
        this.mccMax = mcc_range % 1000;
        // A negative count from the parser becomes 0, which leaves the placeholder unreplaced in
        // resolveUrl.
        this.serverCount = Math.max( 0, serverCount );
        this.countryCode = cc;
    }


    ServerEntry()
    {
        // Range -1 yields min 0 and max -1 under Java's truncating division and remainder, so this
        // entry matches no mcc.
        this( -1, "", 0, "" );
    }


    public String getCountryCode()
    {
        return this.countryCode;
    }


    void resolveUrl()
    {
        String s = this.targetUrl;
        // Every [SERVER_IDX] is replaced by one random number from 1 to serverCount; for example,
        // with 3 the url gets 1, 2 or 3. The url is trimmed in either case.
        if ( this.serverCount >= 1 )
        {
            String server = String
                    .valueOf( randomBetween( 1, this.serverCount ) );
            s = s.replace( "[SERVER_IDX]", server );
        }
        this.targetUrl = s.trim();
    }


    private static int randomBetween( int aStart, int aEnd )
    {
        // Math.random lies in [0,1), so multiplying by the span and truncating gives 0 to span-1,
        // which adding aStart shifts to aStart..aEnd inclusive.
        return aStart
                + (int) ( Math.random() * ( (double) ( aEnd - aStart + 1 ) ) );
    }


    boolean matchesMcc( int mcc )
    {
        return mcc >= this.mccMin && this.mccMax >= mcc;
    }


    public String getTargetUrl()
    {
        return this.targetUrl;
    }


    void setTargetUrl( String url )
    {
        this.targetUrl = url.trim();
    }


    String getInitialUrl()
    {
        return this.initialUrl;
    }


    void setInitialUrl( String initialUrl )
    {
        this.initialUrl = initialUrl;
    }


    void setServerCount( int serverCount )
    {
        this.serverCount = serverCount;
    }


    int getServerCount()
    {
        return this.serverCount;
    }


    public boolean hasTargetUrl()
    {
        return this.targetUrl != null && this.targetUrl.trim().length() > 0;
    }


    int getMccRange()
    {
        return this.mccRange;
    }


    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( !( obj instanceof ServerEntry ) )
        {
            return false;
        }

        ServerEntry other = (ServerEntry) obj;
        // The target url is left out, so entries that drew different server indexes still compare
        // equal. hashCode uses the same four fields to stay consistent with this.
        return this.serverCount == other.serverCount
                && this.mccRange == other.mccRange
                && this.countryCode.equals( other.countryCode )
                && this.initialUrl.equals( other.initialUrl );
    }


    @Override
    public int hashCode()
    {
        int result = 1;
        result = 2 * result + this.serverCount;
        result = 3 * result + this.countryCode.hashCode();
        result = 5 * result + this.initialUrl.hashCode();
        result = 7 * result + this.mccRange;
        return result;
    }


    @Override
    public void writeTo( JsonBuilder report )
    {
        // "baseUrl" carries the configured url, "targetUrl" the current one.
        report.putString( "baseUrl",
                this.initialUrl ).putInt( "serverCount",
                        this.serverCount ).putString( "cc",
                                this.countryCode ).putInt( "mccRange",
                                        this.mccRange ).putString( "targetUrl",
                                                this.getTargetUrl() );

    }
}
