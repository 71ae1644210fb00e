/*
 * Keeps the current screen id and a multi-scan flag in static fields that any activity can read
 * and write. The constants are the values meant for currentScreen.
 */
package net.raltavo.intellitrack;

/**
 * Инфо о экранах, чтобы потом не путаться
 */
public class ScreenInfo {

    public static final int SCREEN_DELIVER_PACKAGE = 1;
    public static final int SCREEN_TAKE_PACKAGE = 2;
    public static final int SCREEN_PACKAGE_INFO = 3;
    public static final int SCREEN_CURRENT_TP = 4;
    public static final int SCREEN_FAILED_DELIVERY = 5;

    /**
     * Starts at 0, which matches none of the constants until a setter runs.
     */
    private static int currentScreen;

    /**
     * Starts as false. Both shown callers set it to true just before opening the scanner.
     */
    private static boolean multiScan;

    public static int getCurrentScreen() {
        return currentScreen;
    }

    public static void setCurrentScreen(int currentScreen) {
        ScreenInfo.currentScreen = currentScreen;
    }

    public static boolean isMultiScan() {
        return multiScan;
    }

    public static void setMultiScan(boolean multiScan) {
        ScreenInfo.multiScan = multiScan;
    }

}
