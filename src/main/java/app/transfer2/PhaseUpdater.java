/*
 * Receives each animator frame value as a Number, stores it as the LoadingDotsView's phase and
 * invalidates the view so onDraw redraws the dots.
 */
package app.transfer2;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class PhaseUpdater extends Lambda implements Function1 {
    public final LoadingDotsView view;
    public PhaseUpdater(LoadingDotsView loadingDotsView) {
        super(1);
        view = loadingDotsView;
    }
    @Override
    public Object invoke(Object v) {
        float phase = ((Number)v).floatValue();
        LoadingDotsView loadingDotsView = view;
        loadingDotsView.phase = phase;
        loadingDotsView.invalidate();
        return Unit.INSTANCE;
    }
}
