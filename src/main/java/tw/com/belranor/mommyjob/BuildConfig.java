package tw.com.belranor.mommyjob;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
