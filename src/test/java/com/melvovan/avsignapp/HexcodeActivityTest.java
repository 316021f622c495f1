package com.melvovan.avsignapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.melvovan.avsignapp.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HexcodeActivityTest {
    @Rule
    public TemporaryFolder run = new TemporaryFolder();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(run.getRoot());
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void launcherShowsTheVersion() {
        Activity activity = host.launch();
        assertEquals(HexcodeActivity.class, activity.getClass());
        assertEquals("version: 7.4.A", ((TextView) activity.findViewById(R.id.version_code_tv)).getText().toString());
    }
}
