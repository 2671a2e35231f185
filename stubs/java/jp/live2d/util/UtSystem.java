package jp.live2d.util;

/**
 * Stand-in for the Live2D renderer's clock.
 */
public class UtSystem {
    public static long getUserTimeMSec() {
        return System.currentTimeMillis();
    }
}
