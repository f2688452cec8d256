// Stand-in for the ShareSDK social-share service (not served): hands out platforms by name and
// records what was shared, so tests can read it.
package cn.sharesdk.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareSDK {

    /** Every ShareParams passed to Platform.share, oldest first. */
    public static final List<Platform.ShareParams> shared = new ArrayList<>();

    /** The last ShareParams shared to each platform, keyed by platform name (e.g. Wechat.NAME). */
    public static final Map<String, Platform.ShareParams> lastShared = new HashMap<>();

    /** Returns a new platform each call, so a listener set for one share does not stick. */
    public static Platform getPlatform(String name) {
        return new Platform(name);
    }

    /** Clears the record of shares (for tests). */
    public static void reset() {
        shared.clear();
        lastShared.clear();
    }

    static void record(String platformName, Platform.ShareParams params) {
        shared.add(params);
        lastShared.put(platformName, params);
    }
}
