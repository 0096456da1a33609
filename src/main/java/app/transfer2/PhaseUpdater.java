package app.transfer2;

import j4.Unit;

import t4.Function1;

import u4.Lambda;

/**
 * Animation callback. It stores each phase on the view and forces a redraw.
 */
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
