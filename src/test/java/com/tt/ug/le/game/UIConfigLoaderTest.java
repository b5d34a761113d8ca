/*
 * Checks that UIConfigLoader returns an instance of the host class UIConfigImpl, and the same
 * object on a second call; it runs as plain JUnit without Robolectric.
 */
package com.tt.ug.le.game;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.bytedance.ug.sdk.luckycat.api.depend.ILuckyCatUIConfig;
import com.bytedance.ug.sdk.luckycat.keep.impl.UIConfigImpl;

public class UIConfigLoaderTest {

    @Test
    public void loadsTheHostsUIConfigOnce() {
        ILuckyCatUIConfig config = UIConfigLoader.getUIConfig();
        assertTrue(config instanceof UIConfigImpl);
        assertSame(config, UIConfigLoader.getUIConfig());
    }
}
