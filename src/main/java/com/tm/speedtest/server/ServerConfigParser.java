/*
 * Turns configured server strings into ServerEntry objects keyed by their encoded mcc range,
 * keeping configuration order. Malformed strings are logged or skipped instead of stopping the
 * parse.
 */
package com.tm.speedtest.server;

import com.tm.monitoring.Monitor;

import java.util.LinkedHashMap;

class ServerConfigParser
{

    static LinkedHashMap<Integer, ServerEntry> parseServerList( String[] config )
    {
        LinkedHashMap<Integer, ServerEntry> serverMap = new LinkedHashMap<>();
        if ( config != null && config.length > 0 )
        {
            for ( String urlConfig : config )
            {
                ServerEntry server = parseServer( urlConfig );
                // Entries with a missing or unparsable range get -1 and are dropped here. A
                // repeated range replaces the earlier entry's value but keeps its first position.
                if ( server != null && server.getMccRange() >= 0 )
                {
                    serverMap.put( server.getMccRange(), server );
                }
            }
        }
        return serverMap;
    }


    // format: mccRange;url;serverCount;countryCode
    static ServerEntry parseServer( String urlConfig )
    {
        ServerEntry result = null;
        try
        {
            // The -1 limit keeps trailing empty fields, so "0;url;;" still has four fields. Its
            // empty count parses to -1, which ServerEntry raises to 0.
            String[] args = urlConfig.split( ";", -1 );
            if ( args.length > 3 )
            {
                int mcc_range = parseIntOrDefault( args[0] );
                String url = args[1];
                int serverCount = parseIntOrDefault( args[2] );
                String cc = args[3];
                result = new ServerEntry( mcc_range, url,
                        serverCount, cc );
            }
        }
        catch ( Exception e )
        {
            Monitor.logError( e );
        }
        return result;
    }


    private static int parseIntOrDefault( String num )
    {
        int value = -1;
        if ( num != null && num.length() > 0 )
        {
            try
            {
                value = Integer.parseInt( num );
            }
            catch ( Exception e )
            {
                // use default value
            }
        }
        return value;
    }
}
