package dk.gartania.madplan.android;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmpCoreSmoke {
    @Test
    public void setupOpens() {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.setup_ok));
    }
}
