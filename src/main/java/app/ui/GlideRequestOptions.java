package app.ui;

import android.graphics.Bitmap;

/**
 * Request options whose chained calls keep returning this type.
 */
public final class GlideRequestOptions extends o7.h_2 {
    /**
     * Each override only narrows the return type so chained calls keep this class. A cast can hold
     * only if the superclass returns this object or another instance of this class. A base
     * instance would throw ClassCastException.
     */
    @Override
    public GlideRequestOptions l(y6.j_2 option) {
        return (GlideRequestOptions) super.l(option);
    }

    @Override
    public GlideRequestOptions o(f7.o_2 option) {
        return (GlideRequestOptions) super.o(option);
    }

    @Override
    public GlideRequestOptions q(int resourceId) {
        return (GlideRequestOptions) super.q(resourceId);
    }

    @Override
    public GlideRequestOptions s(w6.b_2 option) {
        return (GlideRequestOptions) super.s(option);
    }

    @Override
    public GlideRequestOptions W() {
        return (GlideRequestOptions) super.W();
    }

    @Override
    public GlideRequestOptions X() {
        return (GlideRequestOptions) super.X();
    }

    @Override
    public GlideRequestOptions Y() {
        return (GlideRequestOptions) super.Y();
    }

    @Override
    public GlideRequestOptions Z() {
        return (GlideRequestOptions) super.Z();
    }

    @Override
    public GlideRequestOptions c0(int value) {
        return (GlideRequestOptions) super.c0(value);
    }

    @Override
    public GlideRequestOptions d0(int width, int height) {
        return (GlideRequestOptions) super.d0(width, height);
    }

    @Override
    public GlideRequestOptions e0(int resourceId) {
        return (GlideRequestOptions) super.e0(resourceId);
    }

    @Override
    public GlideRequestOptions f0(com.bumptech.glide.g_2 option) {
        return (GlideRequestOptions) super.f0(option);
    }

    @Override
    public <Y> GlideRequestOptions k0(w6.g_2<Y> option, Y value) {
        return (GlideRequestOptions) super.k0(option, value);
    }

    @Override
    public GlideRequestOptions l0(w6.f_2 option) {
        return (GlideRequestOptions) super.l0(option);
    }

    @Override
    public GlideRequestOptions m0(float value) {
        return (GlideRequestOptions) super.m0(value);
    }

    @Override
    public GlideRequestOptions n0(boolean flag) {
        return (GlideRequestOptions) super.n0(flag);
    }

    @Override
    public GlideRequestOptions q0(w6.l_2<Bitmap> option) {
        return (GlideRequestOptions) super.q0(option);
    }

    @Override
    public GlideRequestOptions s0(boolean flag) {
        return (GlideRequestOptions) super.s0(flag);
    }

    @Override
    public GlideRequestOptions a(o7.a_2<?> other) {
        return (GlideRequestOptions) super.a(other);
    }

    @Override
    public GlideRequestOptions d() {
        return (GlideRequestOptions) super.d();
    }

    /**
     * The copy must keep this runtime class for the cast to succeed.
     */
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions k(Class<?> type) {
        return (GlideRequestOptions) super.k(type);
    }
}
