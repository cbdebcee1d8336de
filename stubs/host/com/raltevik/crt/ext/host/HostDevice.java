/*
 * Stands in for what a device's package installer records that Robolectric's package manager
 * leaves out: an installed package has a signing certificate (PackageInfo.signatures, which
 * PlatformDetector reads). The app is not signed on the host, so the certificate stands for it
 * with the bytes of its package name.
 */
package com.raltevik.crt.ext.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

public class HostDevice {
    public static void install(Application app) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info.signatures == null) {
            info.signatures = new Signature[] {new Signature(app.getPackageName().getBytes())};
        }
    }
}
