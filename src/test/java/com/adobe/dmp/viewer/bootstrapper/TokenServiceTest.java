/*
 * Checks how a token set through the bound ITokenService reaches the viewer over the bridge.
 * Request 9 asks for the pending token and gets 109 with a username and a token, or 110 when none
 * is pending; request 10 acknowledges it. With no bridge client, the token is stored in the
 * prefsTokens preferences and delivered on the next check.
 */
package com.adobe.dmp.viewer.bootstrapper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.adobe.auth.ITokenService;
import com.adobe.auth.TokenService;
import com.adobe.auth.TokenServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The sign-in app binds the token service; the viewer checks and acknowledges the token. */
@RunWith(RobolectricTestRunner.class)
public class TokenServiceTest {
    private Host host;
    private ServiceController<TokenService> service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        service = Robolectric.buildService(TokenService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** Binds the service as the sign-in app does. */
    private ITokenService bind() {
        // onBind is called directly on the created service, and asInterface wraps the binder it
        // returns.
        return ITokenService.Stub.asInterface(service.get().onBind(new Intent()));
    }

    private String readToken() throws Exception {
        assertEquals(109, host.readCode());
        // The two UTF fields after 109, username then token, are joined with a slash for
        // comparison.
        return host.in.readUTF() + "/" + host.in.readUTF();
    }

    private int check() throws Exception {
        host.request(9);
        return host.readCode();
    }

    @Test
    public void aNewTokenReachesTheBridgeUntilItsAckClearsIt() throws Exception {
        host.connect("androidMarket", 0);
        // clearPendingToken is static, so this drops any token another test left behind.
        TokenServiceImpl.clearPendingToken();
        assertEquals(110, check());

        ITokenService tokenService = bind();
        // setUserInfo pushes a 109 reply with no request; each request 9 repeats it until request
        // 10 acknowledges it.
        tokenService.setUserInfo("reader", "t0k3n");
        assertEquals("reader/t0k3n", readToken());
        host.request(9);
        assertEquals("reader/t0k3n", readToken());
        host.request(10);
        assertEquals(110, check());

        // Logging out pushes an empty username and token, which read back as a lone slash.
        tokenService.logout();
        assertEquals("/", readToken());
    }

    @Test
    public void withoutABridgeTheTokenWaitsForTheNextCheck() throws Exception {
        // With no bridge client, setUserInfo can only store the values in the preferences.
        TokenServiceImpl.setBridgeClient(null);
        bind().setUserInfo("reader", "later");
        SharedPreferences tokens = service.get().getSharedPreferences("prefsTokens", Context.MODE_PRIVATE);
        assertEquals("reader/later", tokens.getString("username", null) + "/" + tokens.getString("token", null));

        host.connect("androidMarket", 0);
        host.request(9);
        assertEquals("reader/later", readToken());
    }
}
