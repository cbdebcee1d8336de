/*
 * Checks PlatformDetector's unique device ID, device model, debug.xml loading and CPU-info parsing
 * under Robolectric. It shapes the shadowed telephony, Wi-Fi, Build and settings values and
 * re-runs PlatformDetector.init before each read. The ID is tested as a chain of sources: each
 * source is set up or made unacceptable in turn, so the next one is expected to win. Wi-Fi reads
 * are counted through a custom shadow so that a wait on Wi-Fi fails the test instead of hanging.
 */
package com.raltevik.crt.ext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.raltevik.crt.ext.host.HostDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlatformDetectorTest {
    /**
     * A plain activity built in setUp; the detector reads services, settings, files and
     * preferences through it.
     */
    Activity activity;

    @Before
    public void setUp() {
        HostDevice.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Build.SERIAL is set reflectively by the tests and would otherwise carry over to the next
        // test in the sandbox.
        serial(Build.UNKNOWN);
    }

    String uniqueId() {
        // init runs again on every call, so each ID is computed from the values as they are now.
        PlatformDetector.init(activity, null);
        return PlatformDetector.getUniqueDeviceId();
    }

    static void serial(String serial) {
        // Build.SERIAL is a static final field, so it can only be set through reflection.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
    }

    @Test
    public void uniqueIdTakesFirstAcceptedSource() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("a0:b1:c2:d3:e4:f5");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        shadowOf(tm).setDeviceId("490154203237518");
        // A 15-digit device ID is accepted and gives "I_" plus its first 14 digits:
        // 490154203237518 becomes I_49015420323751.
        assertEquals("I_49015420323751", uniqueId());
        // Each of these device IDs is expected to be rejected, so the Wi-Fi MAC wins, upper-cased
        // and prefixed with "W_".
        for (String rejected : new String[] {"352005048247251", "0234567890123", "02345678901234", "4901542032375Z"}) {
            shadowOf(tm).setDeviceId(rejected);
            assertEquals(rejected, "W_A0:B1:C2:D3:E4:F5", uniqueId());
        }
        shadowOf(wifi).setMacAddress(null);
        // With no MAC, the serial comes next, upper-cased and prefixed with "S_".
        serial("r58m12345x");
        assertEquals("S_R58M12345X", uniqueId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // These serials are expected to be rejected, so the Android ID is used, upper-cased and
        // prefixed with "A_".
        for (String rejected : new String[] {"1234567", "msm8960abc", "0123456789ABCDEF"}) {
            serial(rejected);
            assertEquals(rejected, "A_0123456789ABCDEF", uniqueId());
        }
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // With this Android ID rejected as well, no source is left and the ID is "UNKNOWN".
        assertEquals("UNKNOWN", uniqueId());
    }

    /** Counts Wi-Fi state reads, so a wait for a change that never comes fails instead of hanging. */
    @Implements(WifiManager.class)
    public static class CountingWifi extends ShadowWifiManager {
        /**
         * Number of isWifiEnabled calls so far; the 1000th call fails the test.
         */
        int reads;

        @Implementation
        protected boolean isWifiEnabled() {
            assertTrue("waits for a Wi-Fi change", ++reads < 1000);
            return super.isWifiEnabled();
        }
    }

    @Test
    @Config(shadows = CountingWifi.class)
    public void refusedWifiChangeIsNotWaitedFor() {
        WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wm.getConnectionInfo()).setMacAddress(null);
        // With Wi-Fi not modifiable and no MAC, detection must fall through to the serial without
        // waiting for Wi-Fi.
        shadowOf(wm).setWifiModifiable(false);
        serial("r58m12345x");
        assertEquals("S_R58M12345X", uniqueId());
        // The first probe stores 0 under this preference; the default of -1 would mean nothing was
        // stored.
        assertEquals(0, activity.getPreferences(0).getInt("PlatformDetector_WiFiMac", -1));

        // an earlier probe allowed changes; Wi-Fi is off with no MAC and turning it on is refused
        activity.getPreferences(0).edit().putInt("PlatformDetector_WiFiMac", 1).commit();
        shadowOf(wm).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        assertEquals("S_R58M12345X", uniqueId());
        // Wi-Fi stays off because turning it on was refused.
        assertFalse(wm.isWifiEnabled());
    }

    @Test
    public void deviceModelCpuAndDebugConfig() throws IOException {
        // The manufacturer is prefixed to a model that does not start with it, so LGE and Nexus 5
        // give "LGE Nexus 5".
        ShadowBuild.setManufacturer("LGE");
        ShadowBuild.setModel("Nexus 5");
        File xml = new File(activity.getExternalFilesDir(null), "debug.xml");
        try (FileWriter out = new FileWriter(xml)) {
            out.write("<?xml version=\"1.0\"?><!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
                    + "<properties><entry key=\"droidapp\">host:1</entry></properties>");
        }
        PlatformDetector.init(activity, null);
        assertEquals("LGE Nexus 5", PlatformDetector.getDeviceModel());
        // debug.xml in the external files dir is loaded as a Properties XML file.
        assertEquals("host:1", PlatformDetector.debugProperties.getProperty("droidapp"));

        ShadowBuild.setManufacturer("samsung");
        // A model that already starts with the manufacturer is not prefixed again; its first
        // letter is capitalised, giving "Samsung SM-G900".
        ShadowBuild.setModel("samsung SM-G900");
        try (FileWriter out = new FileWriter(xml)) {
            // A truncated XML file leaves debugProperties empty rather than making init fail.
            out.write("<properties>");
        }
        PlatformDetector.init(activity, null);
        assertEquals("Samsung SM-G900", PlatformDetector.getDeviceModel());
        assertTrue(PlatformDetector.debugProperties.isEmpty());

        // A Features line listing neon gives true; a Features line without neon gives false.
        assertTrue(PlatformDetector._initIsNeonSupported("Processor\t: ARMv7 (v7l)\nFeatures\t: swp half thumb neon vfpv3\n"));
        assertFalse(PlatformDetector._initIsNeonSupported("Features\t: fp asimd evtstrm\n"));
        // Only the ARMv7 processor line with architecture 7 gives true; an ARMv6 processor line,
        // AArch64 and architecture 6 all give false.
        assertTrue(PlatformDetector._initIsARMv7("Processor\t: ARMv7 Processor rev 0 (v7l)\nCPU architecture: 7\n"));
        assertFalse(PlatformDetector._initIsARMv7("Processor\t: ARMv6-compatible rev 7 (v6l)\nCPU architecture: 7\n"));
        assertFalse(PlatformDetector._initIsARMv7("CPU architecture: AArch64\n"));
        assertFalse(PlatformDetector._initIsARMv7("CPU architecture: 6\n"));
    }
}
