/*
 * Feeds hand-made JSON replies to a GsonRequest from UserWrapper.GetUserWithId and reads back the
 * parsed Response. One case checks that a non-zero ErrorNumber turns into a WrapperException with
 * a mapped message. The other checks that the service's date strings are read into the User value.
 */
package com.mibelor.app.networkwrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.mibelor.app.R;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.User;

import com.mibelor.app.AppHarness;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class GsonRequestTest extends AppHarness {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a 200 reply with a UTF-8 JSON body, a JSON content type and notModified false, as
     * parseNetworkResponse expects from the network.
     */
    private static NetworkResponse reply(String json) {
        return new NetworkResponse(200, json.getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), false);
    }

    @Test
    public void nonZeroErrorNumberBecomesTheMappedMessage() {
        GsonRequest<User> request = new UserWrapper(context).GetUserWithId("1", null, null);
        // ErrorNumber 7 must map to the password_invalid_exception text, even though the request
        // is for a user.
        Response<?> response = request.parseNetworkResponse(reply("{\"d\":{\"ErrorNumber\":7,\"Value\":null,\"Data\":null}}"));
        assertTrue(response.error.getCause() instanceof WrapperException);
        WrapperException cause = (WrapperException) response.error.getCause();
        assertEquals(7, cause.getErrorNumber());
        assertEquals(context.getString(R.string.password_invalid_exception), cause.getMessage());
    }

    @Test
    public void serviceDatesAreReadIntoTheValue() {
        GsonRequest<User> request = new UserWrapper(context).GetUserWithId("1", null, null);
        // The service writes dates as /Date(milliseconds)/ with escaped slashes; 1700000000000
        // must come back as that Date's getTime().
        Response<?> response = request.parseNetworkResponse(reply(
                "{\"d\":{\"ErrorNumber\":0,\"Value\":{\"UserId\":\"1\",\"Name\":\"ana\",\"CreationTime\":\"\\/Date(1700000000000)\\/\"},\"Data\":null}}"));
        User user = (User) response.result;
        assertEquals("ana", user.Name);
        assertEquals(1700000000000L, user.CreationTime.getTime());
        assertNull(response.error);
    }
}
