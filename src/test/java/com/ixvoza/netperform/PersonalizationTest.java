package com.ixvoza.netperform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.ixvoza.standin.LandingZone;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Personalized measurement: startPersonalized, updatePhoneNumber, stopPersonalized, isPersonalized
 * and the codes of an upload answer that switch it off remotely.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class PersonalizationTest {

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    @Before
    public void started() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        SdkStandIn.waitFor(NetPerformContext::isDataCollectionActive);
    }

    /** Leaves the shared SDK not personalized for the next test. */
    @After
    public void notPersonalized() throws Exception {
        // Stops only when personalized, so the next test starts in the same state as this one
        // expects at its start.
        if (NetPerformContext.isPersonalized()) {
            StateEvents events = new StateEvents();
            NetPerformContext.stopPersonalized(events);
            SdkStandIn.waitFor(() -> events.has("onPersonalizedStopped"));
        }
    }

    @Test
    public void startUpdateAndStopPersonalized() throws Exception {
        String userId = NetPerformContext.getUserID();

        StateEvents events = new StateEvents();
        NetPerformContext.startPersonalized(events, "+4917012345678");
        SdkStandIn.waitFor(() -> events.has("onPersonalizedStarted"));
        assertTrue(NetPerformContext.isPersonalized());

        // Started again while personalized: reported at once, nothing changes.
        StateEvents again = new StateEvents();
        // The second number differs, yet the listener is still told onPersonalizedStarted.
        NetPerformContext.startPersonalized(again, "+4917099999999");
        SdkStandIn.waitFor(() -> again.has("onPersonalizedStarted"));

        NetPerformContext.updatePhoneNumber(events, "+4917087654321");
        SdkStandIn.waitFor(() -> events.has("onPersonalizationUpdated"));
        assertTrue(NetPerformContext.isPersonalized());

        // A personalized measurement keeps its user id.
        AtomicReference<NetPerformContext.UserIdChangeListener.Error> error = new AtomicReference<>();
        // error is read right after the call without waiting, so the PERSONALIZED error arrives
        // before resetUserId returns.
        NetPerformContext.resetUserId(new NetPerformContext.UserIdChangeListener() {
            @Override
            public void onUserIDChanged(String newId) {
            }

            @Override
            public void onError(Error reason) {
                error.set(reason);
            }
        });
        assertEquals(NetPerformContext.UserIdChangeListener.Error.PERSONALIZED, error.get());

        NetPerformContext.stopPersonalized(events);
        SdkStandIn.waitFor(() -> events.has("onPersonalizedStopped"));
        assertFalse(NetPerformContext.isPersonalized());
        // A stop without a reset of the identifier keeps the user id it had before personalizing.
        assertEquals(userId, NetPerformContext.getUserID());
    }

    @Test
    public void stopWithResetIdentifierGivesANewUserId() throws Exception {
        StateEvents events = new StateEvents();
        // A null phone number is accepted for starting.
        NetPerformContext.startPersonalized(events, null);
        SdkStandIn.waitFor(() -> events.has("onPersonalizedStarted"));
        String userId = NetPerformContext.getUserID();

        // true asks for a reset of the identifier on stop, so a new user id follows.
        NetPerformContext.stopPersonalized(events, true);
        SdkStandIn.waitFor(() -> events.has("onPersonalizedStopped"));
        assertFalse(NetPerformContext.isPersonalized());
        assertNotEquals(userId, NetPerformContext.getUserID());
    }

    @Test
    public void notPersonalizedCalls() throws Exception {
        assertFalse(NetPerformContext.isPersonalized());

        // Stopping is reported at once; updating the number does nothing.
        StateEvents events = new StateEvents();
        NetPerformContext.stopPersonalized(events);
        // Read before any looper idling, so the stop callback is delivered synchronously when not
        // personalized.
        assertEquals("[onPersonalizedStopped]", events.events.toString());
        NetPerformContext.updatePhoneNumber(events, "+4917012345678");
        // Idles the main looper so that a queued update callback would show up in events.
        ShadowLooper.idleMainLooper();
        assertEquals("[onPersonalizedStopped]", events.events.toString());
        assertFalse(NetPerformContext.isPersonalized());
    }

    @Test
    public void aListenerIsRequired() {
        assertThrows(NetPerformException.class, () -> NetPerformContext.startPersonalized(null, "+4917012345678"));
        assertThrows(NetPerformException.class, () -> NetPerformContext.updatePhoneNumber(null, "+4917012345678"));
        assertThrows(NetPerformException.class, () -> NetPerformContext.stopPersonalized(null));
        assertFalse(NetPerformContext.isPersonalized());
    }

    /**
     * An upload answer's config id 1992022801 switches personalization off remotely and keeps the
     * user id; 1992022802 also clears the ids. The SDK hears the answers after a user id reset too.
     */
    @Test
    public void answerCodesSwitchPersonalizationOff() throws Exception {
        LandingZone zone = LandingZone.of(SdkStandIn.server());
        AtomicReference<String> resetId = new AtomicReference<>();
        // Resets the user id first, so the answer codes below are checked after a reset as well.
        NetPerformContext.resetUserId(new NetPerformContext.UserIdChangeListener() {
            @Override
            public void onUserIDChanged(String newId) {
                resetId.set(newId);
            }

            @Override
            public void onError(Error reason) {
                resetId.set("error " + reason);
            }
        });
        SdkStandIn.waitFor(() -> resetId.get() != null);
        String userId = NetPerformContext.getUserID();
        // The id the listener receives is the one getUserID returns afterwards.
        assertEquals(userId, resetId.get());

        personalizeAndAnswer(zone, 1992022801L);
        assertEquals(userId, NetPerformContext.getUserID());

        personalizeAndAnswer(zone, 1992022802L);
        assertNotEquals(userId, NetPerformContext.getUserID());
    }

    /** Waits until the landing zone got no message for half a second. */
    private static void settle(LandingZone zone) throws Exception {
        // Starting at -1 forces at least one round. The loop ends after the first 500 ms sleep
        // during which the message count stayed unchanged.
        int count = -1;
        while (count != zone.messages().size()) {
            count = zone.messages().size();
            ShadowLooper.idleMainLooper();
            Thread.sleep(500);
        }
    }

    /** Personalizes, then updates the number; the update's upload is answered with the code. */
    private static void personalizeAndAnswer(LandingZone zone, long code) throws Exception {
        StateEvents events = new StateEvents();
        NetPerformContext.startPersonalized(events, "+4917012345678");
        SdkStandIn.waitFor(() -> events.has("onPersonalizedStarted"));
        try {
            // Every upload answer carries the code until it is set back.
            zone.handOutConfigId(code);
            NetPerformContext.updatePhoneNumber(events, "+4917087654321");
            SdkStandIn.waitFor(() -> events.has("onPersonalizationUpdated"));
            SdkStandIn.waitFor(() -> !NetPerformContext.isPersonalized());
        } finally {
            // In finally, so a failed wait still keeps the code out of later answers in this and
            // other tests.
            zone.handOutConfigId(0);
        }
        // The switch-off's own upload was answered with the code too; it finds nothing left to
        // switch off once its answer is handled.
        settle(zone);
        // Switched off remotely: the app's listener is not told.
        assertFalse(events.has("onPersonalizedStopped"));
    }
}
