/*
 * Looks for signs that the Android device is rooted: test-keys in the build tags, su or root-tool
 * paths that exist, installed root-manager packages, ro.debuggable or ro.secure values read
 * through getprop, and system directories mounted read-write according to the mount command.
 * isRooted resets errorCode, tries the checks in that fixed order and records the code of the
 * first one that matches, so the later checks do not run after a hit. getErrorCode reports the
 * outcome of the most recent isRooted call.
 */
package com.obberex.mhc.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Checks whether the device appears rooted. isRooted runs the checks in order and stops at the
 * first one that finds something; getErrorCode then tells which check it was (ROOT_NONE when
 * nothing was found or isRooted has not run).
 */
public class RootCheckUtil {
    private static final String TAG = "RootCheckUtil";

    /**
     * The codes follow the order in which isRooted tries the checks, and ROOT_NONE means no check
     * matched.
     */
    public static final int ROOT_NONE = 0;
    public static final int ROOT_TEST_KEYS = 1;
    public static final int ROOT_SU_BINARY = 2;
    public static final int ROOT_MANAGEMENT_APP = 3;
    public static final int ROOT_DANGEROUS_PROPS = 4;
    public static final int ROOT_RW_SYSTEM = 5;

    /**
     * The existence of any one of these paths, whether a file or a directory, counts as root.
     */
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/system/xbin/daemonsu",
            "/system/sbin/su",
            "/system/bin/failsafe/su",
            "/system/sd/xbin/su",
            "/system/usr/we-need-root/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su",
            "/cache/su",
            "/data/su",
            "/dev/su",
            "/vendor/bin/su",
            "/odm/bin/su",
            "/product/bin/su",
            "/system_ext/bin/su",
            "/apex/com.android.runtime/bin/su",
            "/sbin/.magisk",
            "/data/adb/magisk",
            "/data/adb/ksu",
            "/data/adb/ap"
    };

    /**
     * Finding any one of these package names through PackageManager counts as a root manager.
     */
    private static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "com.zhiqupk.root.global",
            "me.weishu.kernelsu",
            "me.bmax.apatch"
    };

    /**
     * A mount entry counts as root only when its mount point equals one of these exactly and its
     * options include rw.
     */
    private static final String[] SYSTEM_MOUNT_POINTS = {
            "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc"
    };

    private final Context context;
    /**
     * Only isRooted writes this field, so it reads ROOT_NONE until the first call.
     */
    private int errorCode = ROOT_NONE;

    public RootCheckUtil(Context context) {
        this.context = context;
    }

    public boolean isRooted() {
        // Reset first so that a code from an earlier call does not survive a run in which nothing
        // matches.
        errorCode = ROOT_NONE;

        if (hasTestKeys()) {
            errorCode = ROOT_TEST_KEYS;
        } else if (hasSuBinary()) {
            errorCode = ROOT_SU_BINARY;
        } else if (hasRootManagementApp()) {
            errorCode = ROOT_MANAGEMENT_APP;
        } else if (hasDangerousProps()) {
            errorCode = ROOT_DANGEROUS_PROPS;
        } else if (hasWritableSystemMount()) {
            errorCode = ROOT_RW_SYSTEM;
        }

        return errorCode != ROOT_NONE;
    }

    /**
     * The check that found root in the last isRooted call, one of the ROOT_ constants.
     */
    public int getErrorCode() {
        return errorCode;
    }

    private boolean hasTestKeys() {
        String tags = Build.TAGS;
        // A null tag string counts as no match.
        return tags != null && tags.contains("test-keys");
    }

    private boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasRootManagementApp() {
        // Without a context this check reports nothing, while the other checks still run.
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        for (String packageName : ROOT_PACKAGES) {
            try {
                // Flag 0 asks for no extra data, since only success matters: a package that is not
                // installed throws NameNotFoundException and the loop moves on.
                pm.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            } catch (Exception e) {
                // package visibility or a dead package manager: treat as not found
            }
        }
        return false;
    }

    /**
     * ro.debuggable=1 or ro.secure=0 on a release build means the system image allows root.
     */
    private boolean hasDangerousProps() {
        String debuggable = readSystemProperty("ro.debuggable");
        String secure = readSystemProperty("ro.secure");
        // Either value alone is enough. A null from a failed getprop equals neither "1" nor "0",
        // so it does not match.
        return "1".equals(debuggable) || "0".equals(secure);
    }

    private boolean hasWritableSystemMount() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("mount");
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // "<device> on <mount point> type <fs> (<options>)" or "<device> <mount point> <fs> <options> ..."
                String[] parts = line.split(" ");
                String mountPoint = null;
                String options = null;
                // For the line "/dev/block/dm-0 on /system type ext4 (rw,seclabel)", "on" is token
                // 1, which gives mount point /system and options "(rw,seclabel)". The form
                // "/dev/block/dm-0 /system ext4 ro,seclabel 0 0" instead takes tokens 1 and 3.
                if (parts.length >= 6 && "on".equals(parts[1])) {
                    mountPoint = parts[2];
                    options = parts[5];
                } else if (parts.length >= 4) {
                    mountPoint = parts[1];
                    options = parts[3];
                }
                // A line with fewer than four tokens fits neither form and is skipped.
                if (mountPoint == null || options == null) {
                    continue;
                }
                // Removing the parentheses lets "(rw,seclabel)" split into rw and seclabel. Only
                // an exact rw token matches, so ro or relatime never trigger.
                options = options.replace("(", "").replace(")", "");
                for (String systemPoint : SYSTEM_MOUNT_POINTS) {
                    if (mountPoint.equals(systemPoint)) {
                        for (String option : options.split(",")) {
                            if (option.equals("rw")) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure to start the command or read its output counts as not rooted.
            return false;
        } finally {
            if (process != null) {
                // Runs on every exit path, whether the loop returned early, finished or threw, so
                // the child process is always destroyed.
                process.destroy();
            }
        }
        return false;
    }

    private String readSystemProperty(String name) {
        Process process = null;
        try {
            // Passing an array runs getprop with name as a single argument. Only the first output
            // line is used: it is trimmed, an empty line gives an empty string, and no output at
            // all gives null.
            process = Runtime.getRuntime().exec(new String[]{"getprop", name});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String value = in.readLine();
            return value == null ? null : value.trim();
        } catch (Exception e) {
            // A failure yields null, which hasDangerousProps treats as no match.
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
