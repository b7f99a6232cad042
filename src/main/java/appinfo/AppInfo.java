/*
 * Holds the app's self-description as final fields set only by the constructor. Each getter
 * returns what was passed in, so an instance never changes after it is built.
 */
package appinfo;

/**
 * What the app knows of itself: its package's version and name, and whether it runs as a store
 * demo, in which locale (null when the launch named none).
 */
public final class AppInfo {
    private final String versionName;
    private final long versionCode;
    private final String packageName;
    private final boolean storeDemo;
    private final String storeDemoLocale;

    /**
     * No argument is checked. A null version name, package name or locale passes straight through
     * to its getter.
     */
    public AppInfo(String versionName, long versionCode, String packageName, boolean storeDemo,
            String storeDemoLocale) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.packageName = packageName;
        this.storeDemo = storeDemo;
        this.storeDemoLocale = storeDemoLocale;
    }

    public String getVersionName() {
        return versionName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean getStoreDemo() {
        return storeDemo;
    }

    public String getStoreDemoLocale() {
        return storeDemoLocale;
    }
}
