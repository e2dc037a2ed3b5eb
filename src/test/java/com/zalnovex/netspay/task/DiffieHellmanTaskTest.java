/*
 * Runs DiffieHellmanTask and application login against a StubServer on loopback that serves only
 * "APP1". Each case resets the SDK singletons, initializes NetspayService with the server's URL,
 * starts the task with a Result callback and waits through SdkTestSupport.await until it reports.
 * The checks compare what the service stored with the instances and sessions the server recorded.
 */
package com.zalnovex.netspay.task;

import static org.junit.Assert.*;

import android.content.Context;

import com.quamera.nofsdk.stub.StubServer;
import com.zalnovex.netspay.SdkTestSupport;
import com.zalnovex.netspay.SdkTestSupport.Result;
import com.zalnovex.netspay.api.NetspayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class DiffieHellmanTaskTest {

    Context context;
    StubServer host;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        host = new StubServer(0, "APP1");
    }

    @After
    public void tearDown() {
        host.stop();
        SdkTestSupport.reset();
    }

    Result exchange() throws Exception {
        Result result = new Result();
        new DiffieHellmanTask(result).execute();
        SdkTestSupport.await(() -> result.done);
        return result;
    }

    @Test
    public void keyExchangeThenApplicationLogin() throws Exception {
        NetspayService service = NetspayService.initialize(context, host.url(), "APP1");
        // A needUpdate flag left from earlier must be removed by a successful exchange.
        service.store("needUpdate", "t");

        Result result = exchange();

        assertEquals("00", result.success);
        assertNull(result.failure);
        assertTrue(host.instances.containsKey(service.get("KEY_INSTANCE_ID")));
        assertEquals(32, service.get("KEY_WRAPPED_TK").length());
        assertNull(service.get("needUpdate"));
        StubServer.Session session = host.sessions.get(service.get("APPLICATION_SESSION_ID"));
        assertEquals(service.get("KEY_INSTANCE_ID"), session.instanceId());
        // The service stores the Base64 of the server's clear session keys, although the server
        // sends them encrypted under the instance's transport key, so the client decrypts them
        // before storing.
        assertEquals(Base64.getEncoder().encodeToString(session.encKey()), service.get("SESSION_ENC_KEY"));
        assertEquals(Base64.getEncoder().encodeToString(session.macKey()), service.get("SESSION_MAC_KEY"));
    }

    @Test
    public void applicationThatTheHostDoesNotServeIsFlagged() throws Exception {
        // The server answers "96" for an application it does not serve; the task reports
        // SDK_ERROR, sets needUpdate with the application ID and stores no instance.
        NetspayService service = NetspayService.initialize(context, host.url(), "APP2");

        assertEquals("SDK_ERROR", exchange().failure);
        assertEquals("t", service.get("needUpdate"));
        assertEquals("APP2", service.get("needUpdate_AppID"));
        assertNull(service.get("KEY_INSTANCE_ID"));
    }

    @Test
    public void notStartedOrHostUnreachable() throws Exception {
        // Without initialize, and again with the server stopped, the task fails with SDK_ERROR
        // instead of throwing.
        assertEquals("SDK_ERROR", exchange().failure);

        NetspayService.initialize(context, host.url(), "APP1");
        host.stop();
        assertEquals("SDK_ERROR", exchange().failure);
    }

    @Test
    public void loginForAnInstanceThatTheHostDoesNotKnow() throws Exception {
        // An instance ID that the server never issued gets response code "12", which login passes
        // to failure unchanged.
        NetspayService.initialize(context, host.url(), "APP1").store("KEY_INSTANCE_ID", "0011223344556677");
        Result result = new Result();

        TaskManager.getInstance().applicationLogin(result);
        SdkTestSupport.await(() -> result.done);

        assertEquals("12", result.failure);
    }
}
