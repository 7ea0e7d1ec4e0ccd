package app.settings.support;

public class NativeAdCallback extends a.c.b.a.a.c {

    public final NativeAdHelper helper;

    public final a.c.b.a.a.l ad;

    public NativeAdCallback(NativeAdHelper nativeAdHelper, a.c.b.a.a.l ad) {
        this.helper = nativeAdHelper;
        this.ad = ad;
    }

    @Override // a.c.b.a.a.c
    public void h() {
        // ad.e() is called only while the helper's adReady flag is true; otherwise the call does
        // nothing.
        if (this.helper.adReady) {
            this.ad.e();
        }
    }
}
