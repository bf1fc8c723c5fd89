/*
 * Robolectric tests of the static entry points Unity calls. Each test calls an ICCSDK method,
 * plays the page's answer through SdkTestSupport.answer, and then compares either the ordered
 * messages Unity received or the last script run on the page. setUp resets the shared SDK state
 * and starts it again, so each test sees only its own messages.
 */
package com.SOLVIBEX;

import static com.melrodor.sdk.SdkTestSupport.answer;
import static com.melrodor.sdk.SdkTestSupport.scripts;
import static com.melrodor.sdk.SdkTestSupport.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.melrodor.sdk.SdkTestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Unity's calls into the SDK and what comes back to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class ICCSDKTest {
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        SdkTestSupport.start();
    }

    @Test
    public void loginSuccessReachesUnityTwice() {
        ICCSDK.Initilize();
        ICCSDK.Login();
        // A successful login sends Unity two messages: the relogin callback with only the token,
        // then loginCallback with the page's full JSON.
        answer("login", "{\"sdk_result\":0,\"sdk_token\":\"tok-1\"}");
        assertEquals(Arrays.asList("__ICCSDK.reloginSuccessCallback(tok-1)",
                "__ICCSDK.loginCallback({\"sdk_result\":0,\"sdk_token\":\"tok-1\"})"), unity());
    }

    @Test
    public void loginCancelAndFailReachOnlyLoginCallback() {
        ICCSDK.Initilize();
        ICCSDK.Login();
        // -3102, which the helper tests treat as cancel, and failure code 5 both reach Unity only
        // through loginCallback, with the page's JSON unchanged.
        answer("login", "{\"sdk_result\":-3102}");
        ICCSDK.Login();
        answer("login", "{\"sdk_result\":5,\"sdk_message\":\"bad\"}");
        assertEquals(Arrays.asList("__ICCSDK.loginCallback({\"sdk_result\":-3102})",
                "__ICCSDK.loginCallback({\"sdk_result\":5,\"sdk_message\":\"bad\"})"), unity());
    }

    @Test
    public void logoutAndExitReachUnityOnlyOnSuccess() {
        ICCSDK.Logout();
        answer("logout", "{\"sdk_result\":-3102}");
        ICCSDK.Logout();
        answer("logout", "{\"sdk_result\":0}");
        ICCSDK.Exit();
        answer("exit", "{\"sdk_result\":1}");
        ICCSDK.Exit();
        answer("exit", "{\"sdk_result\":0}");
        // Only the two answers with sdk_result 0 produce messages. The cancel and failure answers
        // for logout and exit send Unity nothing.
        assertEquals(Arrays.asList("__ICCSDK.logoutSuccessCallback()", "__ICCSDK.exitSuccessCallback()"), unity());
    }

    @Test
    public void payAsksThePageAndReachesUnity() {
        ICCSDK.Pay("{\"productIdentifier\":\"gem\"}");
        // The callback id the SDK attached to this request is read back so the expected script can
        // be built around it.
        String id = SdkTestSupport.lastCallbackId("pay");
        // The order JSON reaches the page as an escaped string literal, followed by the callback
        // id.
        assertEquals("window.MELRODOR_PASSPORT.pay(\"{\\\"productIdentifier\\\":\\\"gem\\\"}\", " + id + ");", last());
        answer("pay", "{\"sdk_result\":0,\"trade_no\":\"T1\"}");
        assertEquals(Arrays.asList("__ICCSDK.payCallback({\"sdk_result\":0,\"trade_no\":\"T1\"})"), unity());
    }

    @Test
    public void submitRoleDataNeedsEventType() {
        ICCSDK.SubmitRoleData("{\"eventType\":3,\"roleId\":\"r1\",\"lv\":\"10\"}");
        // eventType is taken out of the role JSON and passed on its own as the second argument, 3.
        assertEquals("window.MELRODOR_PASSPORT.putAcctData(\"{\\\"lv\\\":\\\"10\\\",\\\"roleId\\\":\\\"r1\\\"}\", 3);", last());
        int sent = scripts().size();
        // Without eventType the call throws NullPointerException, and the unchanged script count
        // shows that nothing reached the page first.
        assertThrows(NullPointerException.class, () -> ICCSDK.SubmitRoleData("{\"roleId\":\"r1\"}"));
        assertEquals(sent, scripts().size());
    }

    @Test
    public void callbackErrorPutsCodeAndMessageInItsText() {
        ICCSDK.CallbackError("errorCallback", 3, "x");
        // The text sent to errorCallback uses single quotes around keys and the message.
        assertEquals(Arrays.asList("__ICCSDK.errorCallback({'code':3,'msg':'x'})"), unity());
    }

    private static String last() {
        return scripts().get(scripts().size() - 1);
    }
}
