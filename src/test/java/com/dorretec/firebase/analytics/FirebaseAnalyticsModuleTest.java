/*
 * Calls the LT-FirebaseAnalytics module through a fresh UniHost and reads what reached Firebase
 * Analytics from the FirebaseAnalytics log tag. There, each logged event shows as one line with
 * its params, user id and user properties. setUp clears the log so each test sees only its own
 * lines.
 */
package com.dorretec.firebase.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.dorretec.ai.UniHost;
import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsModuleTest {
    private static final String ANALYTICS = "LT-FirebaseAnalytics";
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        host = new UniHost();
        ShadowLog.clear();
    }

    private JSONObject call(String method, String args) throws Exception {
        // A null args string parses to a null JSONObject, which the module must answer with an
        // error.
        List<Object> answers = host.call(ANALYTICS, method, JSONObject.parseObject(args));
        assertEquals(1, answers.size());
        return (JSONObject) answers.get(0);
    }

    private List<ShadowLog.LogItem> events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics");
    }

    @Test
    public void logEventSendsStringNumberAndBooleanParams() throws Exception {
        assertEquals("success", call("logEvent", "{name:'open',params:{s:'x',n:3,b:true,nested:{a:1}}}").getString("code"));
        assertEquals(1, events().size());
        // Only string, number and boolean params get through: the nested object is dropped, and 3
        // arrives as the double 3.0.
        assertTrue(events().get(0).msg, events().get(0).msg.startsWith("event open params={b=true, n=3.0, s=x} "));
    }

    @Test
    public void setUserIdReachesLaterEvents() throws Exception {
        assertEquals("success", call("setUserId", "{userId:'u-7'}").getString("code"));
        call("logEvent", "{name:'e'}");
        assertTrue(events().get(0).msg, events().get(0).msg.contains("userId=u-7"));
    }

    @Test
    public void setUserPropertyReachesLaterEvents() throws Exception {
        assertEquals("success", call("setUserProperty", "{name:'plan',value:'pro'}").getString("code"));
        call("logEvent", "{name:'e'}");
        assertTrue(events().get(0).msg, events().get(0).msg.contains("plan=pro"));
    }

    @Test
    public void disabledCollectionDropsEvents() throws Exception {
        assertEquals("success", call("setAnalyticsCollectionEnabled", "{enabled:false}").getString("code"));
        call("logEvent", "{name:'dropped'}");
        // With collection off the event never reaches the log; switching it back on lets later
        // events through.
        assertTrue(events().isEmpty());
        call("setAnalyticsCollectionEnabled", "{enabled:true}");
        call("logEvent", "{name:'kept'}");
        assertEquals(1, events().size());
    }

    @Test
    public void errorsWithoutFirebaseOrOptions() throws Exception {
        JSONObject missing = call("logEvent", null);
        assertEquals("error", missing.getString("code"));

        // With Firebase's apps cleared, the module finds no default app, and each method answers
        // with the message below.
        FirebaseApp.clearInstancesForTest();
        JSONObject res = call("setUserId", "{userId:'u'}");
        assertEquals("error", res.getString("code"));
        assertEquals("Firebase not initialized", res.getString("message"));
        assertEquals("Firebase not initialized", call("logEvent", "{name:'e'}").getString("message"));
    }
}
