package app.gradient;

// A view that clips its children to a rounded rectangle of a locked width and height.
public interface OutlineClipView {
    /**
     * Roundness is the corner radius in pixels.
     */
    float getRoundness();

    void setRoundness(float roundness);

    /**
     * A negative locked size means the full view size is used.
     */
    int getLockedWidth();

    void setLockedWidth(int width);

    int getLockedHeight();

    void setLockedHeight(int height);

    void setDummyRtl(boolean dummyRtl);

    void invalidate();
}
