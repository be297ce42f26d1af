package ae.zenriren.iqraali;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
