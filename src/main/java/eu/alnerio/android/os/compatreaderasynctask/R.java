package eu.alnerio.android.os.compatreaderasynctask;

public final class R {
}
