package com.ixvoza.netperform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.ixvoza.netperform.tariff.TariffCollector;
import com.ixvoza.netperform.tariff.TariffInfo;
import com.ixvoza.netperform.tariff.TariffInfo.ContractRegion;
import com.ixvoza.netperform.tariff.TariffInfo.ContractType;
import com.ixvoza.netperform.tariff.TariffInfoData;
import com.ixvoza.netperform.tariff.TariffInfoSMS;
import com.ixvoza.netperform.tariff.TariffInfoVoice;
import com.tm.monitoring.Monitor;
import com.tm.personalization.PermissionModule;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TariffCollector.addTariffInformation: the app's tariff balances go with the next upload as the
 * shared message "ti". Shared messages are kept only where the config allows external data
 * (core.permissions, flag.ext.data), so the test turns it on before the host initializes the SDK
 * and puts back what it found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class TariffTest {

    private static boolean allowed;

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
        allowed = new PermissionModule().isExtData();
        allowExternalData(true);
    }

    @AfterClass
    public static void configBack() throws Exception {
        allowExternalData(allowed);
    }

    /** What the config's core.permissions object does with the flag (ConfigParser). */
    private static void allowExternalData(boolean allowed) throws Exception {
        new PermissionModule().applyConfig(new JSONObject().put("flag.ext.data", allowed ? 1 : 0));
    }

    @Before
    public void started() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        SdkStandIn.waitFor(NetPerformContext::isDataCollectionActive);
    }

    /** The "ti" entry of the next upload's shared messages, decoded; taking it sends it. */
    private static String nextUploadTariffs() {
        StringBuilder text = new StringBuilder();
        Monitor.getInstance().getSharePointStore().appendSerialized(text);
        Matcher ti = Pattern.compile("ti\\{([A-Za-z0-9+/=]*)\\}").matcher(text);
        return ti.find() ? new String(Base64.decode(ti.group(1), Base64.NO_WRAP), StandardCharsets.UTF_8) : null;
    }

    @Test
    public void tariffsGoWithTheNextUpload() {
        TariffInfo data = new TariffInfoData(ContractType.POSTPAID, ContractRegion.NATIONAL)
                .setTotalBytes(5000000000L).setUsedBytes(1234567L).setThrottled(false)
                .setTariffName("Red M");
        TariffInfo voice = new TariffInfoVoice(ContractType.POSTPAID, ContractRegion.ROAMING)
                .setTotalMinutesOutgoing(100).setUsedMinutesOutgoing(7);
        TariffInfo sms = new TariffInfoSMS(ContractType.PREPAID, ContractRegion.NATIONAL).setUsedMessagesSent(3);
        // Equal to the first one (type, contract, region and name): left out.
        TariffInfo again = new TariffInfoData(ContractType.POSTPAID, ContractRegion.NATIONAL)
                .setUsedBytes(99L).setTariffName("Red M");

        assertTrue(TariffCollector.addTariffInformation(Arrays.asList(data, voice, again, sms)));

        String name = Base64.encodeToString("Red M".getBytes(), Base64.NO_WRAP);
        assertEquals("e0{type{1}ctType{1}ctRegion{0}name{" + name + "}tB{5000000000}uB{1234567}thr{0}}"
                        + "e1{type{0}ctType{1}ctRegion{1}tMo{100}uMo{7}}"
                        + "e2{type{2}ctType{0}ctRegion{0}uMs{3}}",
                nextUploadTariffs());
    }

    @Test
    public void oneToTenEntries() {
        assertFalse(TariffCollector.addTariffInformation(null));
        assertFalse(TariffCollector.addTariffInformation(Collections.emptyList()));
        List<TariffInfo> eleven = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            eleven.add(new TariffInfoData(ContractType.PREPAID, ContractRegion.NATIONAL).setTariffName("t" + i));
        }
        assertFalse(TariffCollector.addTariffInformation(eleven));
        assertEquals(null, nextUploadTariffs());

        assertTrue(TariffCollector.addTariffInformation(eleven.subList(0, 10)));
        assertTrue(nextUploadTariffs().startsWith("e0{type{1}ctType{0}ctRegion{0}name{"));
    }
}
