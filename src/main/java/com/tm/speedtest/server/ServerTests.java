package com.tm.speedtest.server;

import com.tm.net.probe.PingParser;
import com.tm.speedtest.SpeedTestSettings;

/**
 * The server entries of the single test steps. Each is a copy of the entry picked for its step,
 * so it equals that entry; its target url gives way to the custom url of the settings while that
 * url is enabled for the step.
 */
public final class ServerTests
{

    /**
     * Only a holder for the nested entry types of the test steps.
     */
    private ServerTests()
    {
    }


    public static class DownlinkTest extends ServerEntry
    {
        private final SpeedTestSettings settings;


        /**
         * Without settings, getTargetUrl always falls back to the plain target url of the entry.
         */
        DownlinkTest()
        {
            super();
            this.settings = null;
        }


        DownlinkTest( SpeedTestSettings settings, ServerEntry server )
        {
            // Only these four values and the target url are taken over. The settings are kept as a
            // reference, and the custom url is looked up on every call, not at construction.
            super( server.getMccRange(), server.getInitialUrl(), server.getServerCount(),
                    server.getCountryCode() );
            // Set directly because the super constructor takes no target url.
            this.targetUrl = server.getTargetUrl();
            this.settings = settings;
        }


        @Override
        public String getTargetUrl()
        {
            // The custom url wins whenever it is enabled, even when it is empty.
            if ( this.settings != null && this.settings.isDlCustEnabled() )
            {
                return this.settings.getDlCustUrl();
            }
            return super.getTargetUrl();
        }
    }


    public static class UplinkTest extends ServerEntry
    {
        private final SpeedTestSettings settings;


        UplinkTest()
        {
            super();
            this.settings = null;
        }


        UplinkTest( SpeedTestSettings settings, ServerEntry server )
        {
            super( server.getMccRange(), server.getInitialUrl(), server.getServerCount(),
                    server.getCountryCode() );
            this.targetUrl = server.getTargetUrl();
            this.settings = settings;
        }


        @Override
        public String getTargetUrl()
        {
            // Each step checks only its own enable flag, so the downlink custom url has no effect
            // here.
            if ( this.settings != null && this.settings.isUlCustEnabled() )
            {
                return this.settings.getUlCustUrl();
            }
            return super.getTargetUrl();
        }
    }


    /**
     * ping takes a host, so only the host of the server url is given out; the custom ICMP target
     * already is a host name.
     */
    public static class IcmpPingTest extends ServerEntry
    {
        private final SpeedTestSettings settings;


        IcmpPingTest()
        {
            super();
            this.settings = null;
        }


        IcmpPingTest( SpeedTestSettings settings, ServerEntry server )
        {
            super( server.getMccRange(), server.getInitialUrl(), server.getServerCount(),
                    server.getCountryCode() );
            this.targetUrl = server.getTargetUrl();
            this.settings = settings;
        }


        @Override
        public String getTargetUrl()
        {
            if ( this.settings != null && this.settings.isPingIcmpCustEnabled() )
            {
                return this.settings.getPingIcmpUrl();
            }
            String url = super.getTargetUrl();
            // An empty url is returned as it is, without calling extractHost.
            return url.length() > 0 ? PingParser.extractHost( url ) : url;
        }
    }


    public static class HttpPingTest extends ServerEntry
    {
        private final SpeedTestSettings settings;


        HttpPingTest()
        {
            super();
            this.settings = null;
        }


        HttpPingTest( SpeedTestSettings settings, ServerEntry server )
        {
            super( server.getMccRange(), server.getInitialUrl(), server.getServerCount(),
                    server.getCountryCode() );
            this.targetUrl = server.getTargetUrl();
            this.settings = settings;
        }


        @Override
        public String getTargetUrl()
        {
            // Unlike IcmpPingTest, the server url is returned whole, not reduced to its host.
            if ( this.settings != null && this.settings.isPingHttpCustEnabled() )
            {
                return this.settings.getPingHttpUrl();
            }
            return super.getTargetUrl();
        }
    }


    public static class WebsiteTest extends ServerEntry
    {
        private final SpeedTestSettings settings;


        WebsiteTest()
        {
            super();
            this.settings = null;
        }


        WebsiteTest( SpeedTestSettings settings, ServerEntry server )
        {
            super( server.getMccRange(), server.getInitialUrl(), server.getServerCount(),
                    server.getCountryCode() );
            this.targetUrl = server.getTargetUrl();
            this.settings = settings;
        }


        @Override
        public String getTargetUrl()
        {
            if ( this.settings != null && this.settings.isWebCustEa() )
            {
                return this.settings.getWebCust();
            }
            return super.getTargetUrl();
        }
    }
}
