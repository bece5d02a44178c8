/*
 * Chooses, for each speed test, the server entry whose mobile country code range contains the
 * device's current country code, and builds the downlink, uplink, ICMP ping, HTTP ping and website
 * tests from those entries. Server lists come from the settings at construction and may be
 * replaced by loadFromBundle. createTests must run afterwards; until then the getters return the
 * tests made by the no-argument constructors. Each per-test list leans on the default list: its
 * "copy" entries borrow the default entry with the same range, and a list with no match falls back
 * to the chosen default server. writeTo reports the five tests.
 */
package com.tm.speedtest.server;

import android.os.Bundle;

import com.tm.connectivity.NetworkUtil;
import com.tm.monitoring.Monitor;
import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;
import com.tm.speedtest.SpeedTestSettings;
import com.tm.speedtest.server.ServerTests.DownlinkTest;
import com.tm.speedtest.server.ServerTests.HttpPingTest;
import com.tm.speedtest.server.ServerTests.IcmpPingTest;
import com.tm.speedtest.server.ServerTests.UplinkTest;
import com.tm.speedtest.server.ServerTests.WebsiteTest;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServerConfig implements Reportable
{
    /**
     * Every map is keyed by encoded mcc range and kept in configuration order; the order matters
     * because findServerForMcc takes the first entry whose range matches.
     */
    LinkedHashMap<Integer, ServerEntry> defaultServers   = new LinkedHashMap<>();
    /**
     * Chosen in createTests from defaultServers; it is the last fallback for every per-test list
     * that has neither a matching range nor a range-0 entry.
     */
    private ServerEntry        defaultServer     = new ServerEntry();
    LinkedHashMap<Integer, ServerEntry> downlinkServers  = new LinkedHashMap<>();
    private DownlinkTest       downlinkTest      = new DownlinkTest();
    LinkedHashMap<Integer, ServerEntry> uplinkServers    = new LinkedHashMap<>();
    private UplinkTest         uplinkTest        = new UplinkTest();
    LinkedHashMap<Integer, ServerEntry> pingServers      = new LinkedHashMap<>();
    private IcmpPingTest       icmpPingTest      = new IcmpPingTest();
    private HttpPingTest       httpPingTest      = new HttpPingTest();
    LinkedHashMap<Integer, ServerEntry> websiteServers   = new LinkedHashMap<>();
    private WebsiteTest        websiteTest       = new WebsiteTest();
    final SpeedTestSettings    speedTest;


    public ServerConfig( SpeedTestSettings settings )
    {
        super();
        this.speedTest = settings;
        // initMaps reads speedTest, so the settings must be assigned first.
        initMaps();
    }


    private void initMaps()
    {
        // The four per-test maps are separate LinkedHashMaps but hold the same ServerEntry objects
        // as defaultServers, so a change made to an entry through one map shows in all of them.
        Map<Integer, ServerEntry> serverMap = this.defaultServers = ServerConfigParser
                .parseServerList( this.speedTest.getUrls() );
        this.downlinkServers.putAll( serverMap );
        this.uplinkServers.putAll( this.defaultServers );
        this.pingServers.putAll( this.defaultServers );
        this.websiteServers.putAll( this.defaultServers );
    }


    public void loadFromBundle( Bundle config )
    {
        // A missing key makes getStringArray return null, which parses to an empty map, and
        // createTests then falls back to the default server for that test. The default list is
        // parsed first because every per-test list resolves its "copy" entries against it.
        this.defaultServers = ServerConfigParser
                .parseServerList( config.getStringArray( "speedtest_server_url" ) );
        this.downlinkServers = loadServers( config,
                "speedtest_server_url_downlink", this.defaultServers );
        this.uplinkServers = loadServers( config,
                "speedtest_server_url_uplink", this.defaultServers );
        // Ping entries that copy a default entry also get the small test file path appended to
        // their url.
        this.pingServers = loadPingServers( config,
                "speedtest_server_url_ping", this.defaultServers );
        this.websiteServers = loadServers( config, "speedtest_server_url_website",
                this.defaultServers );
    }


    private static LinkedHashMap<Integer, ServerEntry> loadPingServers( Bundle config, String key,
            Map<Integer, ServerEntry> defaults )
    {

        return loadServerMap( config, key, defaults, true );
    }


    private static LinkedHashMap<Integer, ServerEntry> loadServers( Bundle config, String key,
            Map<Integer, ServerEntry> defaults )
    {
        return loadServerMap( config, key, defaults, false );
    }


    private static LinkedHashMap<Integer, ServerEntry> loadServerMap(
            Bundle config, String key, Map<Integer, ServerEntry> defaults,
            boolean ping )
    {
        LinkedHashMap<Integer, ServerEntry> servers = ServerConfigParser
                .parseServerList( config.getStringArray( key ) );
        copyServers( servers, defaults, ping );
        return servers;
    }


    private static void copyServers( Map<Integer, ServerEntry> servers,
            Map<Integer, ServerEntry> defaults, boolean ping )
    {
        for ( Map.Entry<Integer, ServerEntry> entry : servers.entrySet() )
        {
            resolveCopyServer( entry.getValue(), defaults, ping );
        }
    }


    // entries whose url is "copy" take over the default entry of the same mcc range
    private static void resolveCopyServer( ServerEntry server, Map<Integer, ServerEntry> serverMap,
            boolean ping )
    {
        // Lookup is by exact range key, so a copy entry for 200299 does not match a default for
        // 262262, even though 262 lies in both ranges. If no default shares the key, the entry
        // keeps "copy" as its url.
        ServerEntry srv = serverMap.get( server.getMccRange() );
        if ( srv != null && server.getTargetUrl().equals( "copy" ) )
        {
            server.setTargetUrl( srv.getTargetUrl() );
            server.setInitialUrl( srv.getInitialUrl() );
            // The count is taken over so resolveUrl has the default's number of servers to pick
            // from when it fills a [SERVER_IDX] placeholder in the copied url.
            server.setServerCount( srv.getServerCount() );
            if ( ping )
            {
                appendTestFile( server );
            }
        }
    }


    private static void appendTestFile( ServerEntry server )
    {
        String url = server.getTargetUrl();
        String path = "/testfolder/smallfile.gif";
        // The check keeps the path from being added twice. Example: a url "base" becomes
        // "base/testfolder/smallfile.gif" for both the target and the initial url.
        if ( !url.contains( path ) )
        {
            String pingUrl = url + path;
            server.setTargetUrl( pingUrl );
            server.setInitialUrl( pingUrl );
        }
    }


    public void createTests()
    {
        try
        {
            // A country code of 0, which is what a failed lookup returns, only matches ranges
            // whose minimum is 0.
            int simId = getNetworkId();
            // The default server is chosen first because every per-test lookup below uses it as
            // its last fallback. If defaultServers has neither a match nor key 0, an empty entry
            // with range -1 is used.
            this.defaultServer = findServerOrDefault( simId, this.defaultServers,
                    new ServerEntry() );
            this.downlinkTest = new DownlinkTest( this.speedTest, findServerOrDefault( simId,
                    this.downlinkServers, this.defaultServer ) );
            // ensureUrl draws a server index for a chosen url, or, when the entry has no url, uses
            // the custom url from the settings.
            ensureUrl( this.downlinkTest, this.speedTest.getDlCustUrl() );
            this.uplinkTest = new UplinkTest( this.speedTest, findServerOrDefault( simId,
                    this.uplinkServers, this.defaultServer ) );
            ensureUrl( this.uplinkTest, this.speedTest.getUlCustUrl() );
            this.icmpPingTest = new IcmpPingTest( this.speedTest, findServerOrDefault( simId,
                    this.pingServers, this.defaultServer ) );
            ensureUrl( this.icmpPingTest, this.speedTest.getPingIcmpUrl() );
            // Both ping tests draw from the same pingServers list and so pick the same entry.
            this.httpPingTest = new HttpPingTest( this.speedTest, findServerOrDefault( simId,
                    this.pingServers, this.defaultServer ) );
            ensureUrl( this.httpPingTest, this.speedTest.getPingHttpUrl() );
            this.websiteTest = new WebsiteTest( this.speedTest, findServerOrDefault( simId,
                    this.websiteServers, this.defaultServer ) );
            ensureUrl( this.websiteTest, this.speedTest.getWebCust() );
            // Runs last so that the tests already built can be compared with the default server.
            propagateServer( this.defaultServer );
        }
        catch ( Exception e )
        {
            // Any exception ends setup early. Tests not yet rebuilt keep their previous objects,
            // and the error is only logged.
            Monitor.logError( e );
        }
    }


    private void propagateServer( ServerEntry server )
    {
        // The default server gets its index drawn here, or an empty url if it has none. Each test
        // equal to it (same server count, range, country code and initial url) then takes this
        // url, so they share one drawn server instead of keeping the index drawn for them in
        // createTests.
        ensureUrl( server, "" );
        if ( this.downlinkTest.equals( server ) )
        {
            this.downlinkTest.setTargetUrl( server.getTargetUrl() );
        }
        if ( this.uplinkTest.equals( server ) )
        {
            this.uplinkTest.setTargetUrl( server.getTargetUrl() );
        }
        if ( this.icmpPingTest.equals( server ) )
        {
            this.icmpPingTest.setTargetUrl( server.getTargetUrl() );
        }
        if ( this.httpPingTest.equals( server ) )
        {
            this.httpPingTest.setTargetUrl( server.getTargetUrl() );
        }
        if ( this.websiteTest.equals( server ) )
        {
            this.websiteTest.setTargetUrl( server.getTargetUrl() );
        }
    }


    public ServerEntry getDefaultServer()
    {
        return this.defaultServer;
    }


    public DownlinkTest getDownlinkTest()
    {
        return this.downlinkTest;
    }


    public UplinkTest getUplinkTest()
    {
        return this.uplinkTest;
    }


    public IcmpPingTest getIcmpPingTest()
    {
        return this.icmpPingTest;
    }


    public HttpPingTest getHttpPingTest()
    {
        return this.httpPingTest;
    }


    public WebsiteTest getWebsiteTest()
    {
        return this.websiteTest;
    }


    private int getNetworkId()
    {
        int sim = 0;
        try
        {
            sim = NetworkUtil.getNetworkIdentity().getMcc();
            // A non-positive network country code falls back to the SIM's country code.
            if ( sim <= 0 )
            {
                sim = NetworkUtil.getSimIdentity().getMcc();
            }
        }
        catch ( Exception e )
        {
            Monitor.logError( e );
        }
        // Negative results are clamped to 0. An exception from the first lookup also yields 0; one
        // from the second keeps the network value, clamped.
        return sim > -1 ? sim : 0;
    }


    private void ensureUrl( ServerEntry server, String customUrl )
    {
        if ( server.hasTargetUrl() )
        {
            server.resolveUrl();
        }
        else
        {
            server.setTargetUrl( customUrl );
        }
    }


    private ServerEntry findServerOrDefault( int mcc,
            LinkedHashMap<Integer, ServerEntry> serverMap,
            ServerEntry aDefault )
    {

        // Example: with mcc 262 and entries 200299 and 0 in that order, 200299 matches. With mcc
        // 310 neither range matches, so the key-0 entry is used, and without one, aDefault.
        ServerEntry server = findServerForMcc( mcc, serverMap );
        return server == null ? pickFallbackServer( serverMap, aDefault )
                : server;
    }


    private ServerEntry findServerForMcc( int mcc,
            LinkedHashMap<Integer, ServerEntry> serverMap )
    {
        // Null values are skipped, and the map's order decides which of several overlapping ranges
        // wins.
        for ( ServerEntry server : serverMap.values() )
        {
            if ( server != null && server.matchesMcc( mcc ) )
            {
                return server;
            }
        }
        return null;
    }


    private static ServerEntry pickFallbackServer( Map<Integer, ServerEntry> serverMap,
            ServerEntry defaultServer )
    {
        // Key 0 is the range-0 entry, which acts as the list's catch-all.
        ServerEntry fallback = serverMap.get( 0 );
        if ( fallback != null )
        {
            return fallback;
        }
        return defaultServer;
    }


    @Override
    public void writeTo( JsonBuilder builder )
    {
        // The default server itself is not reported; only the five tests are, each under its own
        // key.
        builder.putWritable( "downlink", this.downlinkTest ).putWritable( "uplink",
                this.uplinkTest ).putWritable( "icmpPing", this.icmpPingTest ).putWritable( "httpPing",
                        this.httpPingTest ).putWritable( "website", this.websiteTest );
    }
}
