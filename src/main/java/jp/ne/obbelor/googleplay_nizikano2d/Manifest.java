/*
 * Holds the name string of the app's C2D_MESSAGE permission.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.ne.obbelor.googleplay_nizikano2d.permission.C2D_MESSAGE";
    }
}
