/*
 * Computes a disk cache size from the filesystem that holds a given directory.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import android.os.StatFs;

import java.io.File;

public class PFXDeviceUtil {
    public enum PFXDeviceInfo {
        IDFA(0),
        OPTOUT(1);

        PFXDeviceInfo(int code) {
            this.code = code;
        }
        private final int code;
    }

    public static long calculateDiskCacheSize(File dir) {
        long size = 0;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // This uses total capacity, not free space. The cast makes the product long, so large
            // volumes don't overflow int.
            long available = ((long) statFs.getBlockCount()) * statFs.getBlockSize();
            size = available / 90;
        } catch (IllegalArgumentException e) {
            // Default
        }

        // The result is clamped to between 4 MiB and 10 MiB. A 16 GiB volume gives about 182 MiB,
        // which is capped to 10485760. If StatFs threw, size stays 0 and the method returns
        // 4194304.
        return Math.max(Math.min(size, 10485760L), 4194304L);
    }
}
