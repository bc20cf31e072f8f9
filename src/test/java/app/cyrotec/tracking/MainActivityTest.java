/*
 * Checks that a MainActivity built through Robolectric exposes a bridge with the Atualizador
 * plugin registered and the androidBridge JavaScript interface attached to its WebView.
 */
package app.cyrotec.tracking;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void abreOBridgeComOAtualizador() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getBridge().getPlugin("Atualizador"));
        assertNotNull(shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"));
    }
}
