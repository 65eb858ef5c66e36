package eu.alnerio.android.os.readerasynctask;

public final class R {
}
