package cisl.ma;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
