/*
 * Builds an about card into the host's content layout when invoked as a no-argument function. It
 * creates a centered vertical column holding the host's logo, its title string, the installed
 * package's version name and a fixed subtitle. After the column it adds one full-width ripple
 * button per link entry, and each button hands its click to a ViewClickHandler with the host and
 * that entry's path. Every view uses the host as its Context, and views are added in order, so the
 * column always sits above the buttons.
 */
package app.pairing;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.transfer2.RippleButton;
import selvivia.common.AppHelpers;
import com.selvivia.src.R;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Builds the about card with version info and action buttons.
 */
public final class AboutCardBuilder extends Lambda implements Function0 {
    /**
     * Host that supplies the content container and the logo and title resource ids, and serves as
     * the Context for every created view.
     */
    public final HostFragment activity;

    public AboutCardBuilder(HostFragment activity) {
        super(0);
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        HostFragment activity = this.activity;
        ViewGroup contentLayout = activity.getContent();
        int logo = activity.getLogoResId();
        int about = activity.getTitleResId();
        Resources resources = activity.getResources();
        LinearLayout infoColumn = new LinearLayout(activity);
        // Orientation 1 is vertical and gravity 1 centers children horizontally, so the logo and
        // texts stack down the middle.
        infoColumn.setOrientation(1);
        infoColumn.setGravity(1);
        ImageView logoView = new ImageView(activity);
        logoView.setImageResource(logo);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo gets a fixed square box sized from the dp64 dimension on both sides, and
        // FIT_CENTER keeps the image's aspect inside that box.
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                AppHelpers.getPixelDimension(resources, R.dimen.dp64),
                AppHelpers.getPixelDimension(resources, R.dimen.dp64));
        logoParams.bottomMargin = AppHelpers.getPixelDimension(resources, R.dimen.dp8);
        infoColumn.addView(logoView, logoParams);
        TextView title = new TextView(activity);
        int titlePad = AppHelpers.getPixelDimension(resources, R.dimen.dp6);
        title.setPadding(0, titlePad, 0, titlePad);
        // Gravity 17 is CENTER (horizontal 1 plus vertical 16); single line with end ellipsis
        // truncates a long title instead of wrapping it.
        title.setGravity(17);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setText(about);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension because that call
        // already returns pixels.
        title.setTextSize(0, resources.getDimension(R.dimen.sp18));
        title.setTextColor(resources.getColor(R.color.selvivia_text_primary));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the centered text spans the
        // full column.
        infoColumn.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView version = new TextView(activity);
        int versionPad = AppHelpers.getPixelDimension(resources, R.dimen.dp6);
        version.setPadding(0, versionPad, 0, versionPad);
        version.setGravity(17);
        version.setSingleLine(true);
        version.setEllipsize(TextUtils.TruncateAt.END);
        // Looks up this app's own package to read its versionName; NameNotFoundException is
        // checked, so it is passed through rethrow rather than declared.
        try {
            version.setText(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw rethrow(e);
        }
        version.setTextSize(0, resources.getDimension(R.dimen.sp18));
        version.setTextColor(resources.getColor(R.color.selvivia_text_primary));
        infoColumn.addView(version, new LinearLayout.LayoutParams(-1, -2));
        TextView subtitle = new TextView(activity);
        int subtitlePad = AppHelpers.getPixelDimension(resources, R.dimen.dp6);
        subtitle.setPadding(0, subtitlePad, 0, subtitlePad);
        subtitle.setText(R.string.src_subtitle);
        subtitle.setGravity(17);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setTextSize(0, resources.getDimension(R.dimen.sp16));
        subtitle.setTextColor(resources.getColor(R.color.selvivia_text_secondary));
        infoColumn.addView(subtitle, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        // The column gets 8dp above and below, separating it from earlier content and from the
        // buttons that follow.
        cardParams.topMargin = AppHelpers.getPixelDimension(resources, R.dimen.dp8);
        cardParams.bottomMargin = AppHelpers.getPixelDimension(resources, R.dimen.dp8);
        contentLayout.addView(infoColumn, cardParams);
        // Each pair maps a label string resource to the path handed to the click handler; list
        // order is the on-screen button order.
        for (Pair button : (List<Pair>) kotlin.collections.CollectionsKt.listOf(new Pair[]{
                new Pair<>(R.string.check_update, "/download"),
                new Pair<>(R.string.report_issue, "/about"),
                new Pair<>(R.string.sponsor, "/sponsor")})) {
            // The first element is a boxed integer, so it is unboxed through Number.
            int labelRes = ((Number) button.getFirst()).intValue();
            String url = (String) button.getSecond();
            RippleButton view = new RippleButton(activity);
            view.setText(labelRes);
            view.setOnClickListener(new ViewClickHandler(activity, url, 0));
            contentLayout.addView(view, new LinearLayout.LayoutParams(-1, -2));
        }
        return Unit.INSTANCE;
    }

    // Rethrows a checked exception unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception object is thrown as is;
        // the RuntimeException return is never produced and only lets callers write throw
        // rethrow(e).
        throw (T) thrown;
    }
}
