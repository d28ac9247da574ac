/*
 * Holds the build environment in a static constant, fixed to PRD when the class initializes; each
 * constant's toString returns its label.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common;

public class PFXBuildConfigure {
    public static enum PFXBuildEnv {
        DEV("DEV"),
        STG("STG"),
        PRD("PRD");

        private final String label;

        PFXBuildEnv(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }

    /**
     * This is final and assigned only in the static block, so changing the environment means
     * editing that block.
     */
    public static final PFXBuildConfigure.PFXBuildEnv currentEnv;

    static {
        currentEnv = PFXBuildConfigure.PFXBuildEnv.PRD;
    }

    public PFXBuildConfigure() {
    }
}
