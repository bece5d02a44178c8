package com.ixvoza.netperform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The user id: getUserID and resetUserId with its listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class UserIdTest {

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    @Before
    public void started() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        SdkStandIn.waitFor(NetPerformContext::isDataCollectionActive);
    }

    @Test
    public void resetGivesANewUserId() throws Exception {
        String userId = NetPerformContext.getUserID();
        // A user id is 16 hexadecimal digits.
        assertTrue(userId, userId.matches("[0-9a-fA-F]{16}"));
        // Repeated calls return the same id until a reset.
        assertEquals(userId, NetPerformContext.getUserID());

        AtomicReference<String> newId = new AtomicReference<>();
        AtomicReference<NetPerformContext.UserIdChangeListener.Error> error = new AtomicReference<>();
        NetPerformContext.resetUserId(new NetPerformContext.UserIdChangeListener() {
            @Override
            public void onUserIDChanged(String id) {
                newId.set(id);
            }

            @Override
            public void onError(Error reason) {
                error.set(reason);
            }
        });
        // The reset completes asynchronously; the wait ends only on onUserIDChanged.
        SdkStandIn.waitFor(() -> newId.get() != null);

        assertNull(error.get());
        // The new id must differ from the old one and be what getUserID returns from then on.
        assertNotEquals(userId, newId.get());
        assertEquals(newId.get(), NetPerformContext.getUserID());
        // A reset leaves data collection active.
        assertTrue(NetPerformContext.isDataCollectionActive());
    }

    @Test
    public void resetNeedsAListener() {
        // A null listener is refused with a NetPerformException.
        assertThrows(NetPerformException.class, () -> NetPerformContext.resetUserId(null));
    }
}
