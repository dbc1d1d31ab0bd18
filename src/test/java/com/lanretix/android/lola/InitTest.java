package com.lanretix.android.lola;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    @Test
    public void initWithDevelopSettings() {
        TestSupport.initDevelop();
    }

    @Test
    public void releaseWithoutPrefix() {
        TestSupport.setMetaData("release", "");
        assertEquals(0, new auIdLoginLOLa().init(RuntimeEnvironment.getApplication(), TestSupport.CLIENT_ID).getCode());
    }
}
