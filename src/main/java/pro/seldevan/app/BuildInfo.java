/*
 * Holds the application version as a single string constant.
 */
package pro.seldevan.app;

public final class BuildInfo {
    private BuildInfo() {}
    /** Версия приложения. */
    public static final String VERSION = "1.0.65";
}
