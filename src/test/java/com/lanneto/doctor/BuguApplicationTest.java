/*
 * Checks that BuguApplication keeps JPush and Bugly off until privacy consent: before agreeYinSi
 * is stored the registration id is empty and the crash app id differs from the configured one, and
 * after storing the flag and calling initThird both have started.
 */
package com.lanneto.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.SPUtils;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuguApplicationTest {
    @Test
    public void pushAndCrashReportingStartOnlyAfterPrivacyConsent() {
        BuguApplication app = (BuguApplication) RuntimeEnvironment.getApplication();
        assertEquals("", JPushInterface.getRegistrationID(app));
        assertNotEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());

        SPUtils.getInstance().put("agreeYinSi", true);
        app.initThird();
        assertNotEquals("", JPushInterface.getRegistrationID(app));
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
    }
}
