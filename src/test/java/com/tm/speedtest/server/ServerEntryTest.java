package com.tm.speedtest.server;

import static org.junit.Assert.assertTrue;

import com.tm.message.JsonBuilder;

import org.junit.Test;

public class ServerEntryTest {

    /** The report names the configured url as base url beside the url the entry resolved to. */
    @Test
    public void theReportKeepsTheConfiguredUrlBesideTheResolvedOne() {
        ServerEntry entry = new ServerEntry(0, "http://st[SERVER_IDX].example.test", 1, "de");
        entry.resolveUrl();

        String report = new JsonBuilder().putWritable("server", entry).toString();

        assertTrue(report, report.contains("baseUrl{http://st[SERVER_IDX].example.test}"));
        assertTrue(report, report.contains("targetUrl{http://st1.example.test}"));
    }
}
