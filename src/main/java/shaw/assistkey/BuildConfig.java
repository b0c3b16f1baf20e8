package shaw.assistkey;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
