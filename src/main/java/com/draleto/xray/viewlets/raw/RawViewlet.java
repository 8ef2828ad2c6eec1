/*
 * Shows a viewlet's raw data JSON as plain text in a vertically scrollable TextView, or a centred
 * error message when the data fails the checks. createViewlet first shows or hides the warning
 * icon according to whether the viewlet's variable values are set. It then validates viewletData
 * and builds either the text view or the empty view. On API 28 and later the text is laid out on a
 * new background thread with PrecomputedText and posted back to the view through a weak reference;
 * on older versions it is set directly.
 */
package com.draleto.xray.viewlets.raw;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.PrecomputedText;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;

import com.draleto.xray.R;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.ViewletType;
import com.draleto.xray.viewlets.Viewlet;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class RawViewlet extends Viewlet {

    /**
     * The inputs are stored straight into the inherited Viewlet fields; imageViewWarning may be
     * null, in which case the warning step in createViewlet is skipped.
     */
    public RawViewlet(Context context, ViewletData viewletData, ImageView imageViewWarning) {
        this.context = context;
        this.viewletData = viewletData;
        this.imageWarning = imageViewWarning;
    }

    @Override
    public View createViewlet(String jsonViewletData) {

        if (context == null) {
            return null;
        }

        // The icon is updated before the sufficiency check, so it reflects the variable state even
        // when the empty view is returned.
        if (viewletData != null && imageWarning != null) {
            if (!viewletData.variableValuesSet(null)) {
                TooltipCompat.setTooltipText(imageWarning, context.getString(R.string.variables_not_set));
                imageWarning.setVisibility(View.VISIBLE);
            } else {
                imageWarning.setVisibility(View.GONE);
            }
        }

        // jsonViewletData is only passed to isSufficientData, which does not read it; the text
        // shown comes from viewletData.getDataJson().
        if (!isSufficientData(jsonViewletData)) {
            return createEmptyViewlet();
        }

        TextView textView = new TextView(context);

        // PrecomputedText is built with this view's own text metrics params, so the measured
        // layout matches the view it is later set on.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            final PrecomputedText.Params textMetricsParams = textView.getTextMetricsParams();
            // A weak reference lets the background work avoid keeping the view alive if it is
            // dropped before the text is ready.
            final WeakReference<TextView> textRef = new WeakReference<>(textView);

            Executor backgroundExecutor =
                    (runnable) -> {
                        // Each execute call starts a fresh thread, with no pool behind it.
                        new Thread(runnable).start();
                    };

            backgroundExecutor.execute(() -> {
                final PrecomputedText precomputedText =
                        PrecomputedText.create(viewletData.getDataJson(), textMetricsParams);

                final TextView textView1 = textRef.get();
                if (textView1 != null) {
                    // setText has to run on the UI thread, so the result is posted back through
                    // the view rather than set from the worker thread.
                    textView1.post(() -> {

                        // The text view may have been garbage collected in the meantime.
                        final TextView textView2 = textRef.get();
                        if (textView2 != null) {
                            textView2.setText(precomputedText);
                        }
                    });
                }
            });
        } else {
            textView.setText(viewletData.getDataJson());
        }

        // The text view is wrapped so long JSON can be scrolled vertically.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.addView(textView);

        return scrollView;
    }

    /**
     * Builds the same scroll wrapper as the normal view, holding a centred error message instead
     * of data.
     */
    public View createEmptyViewlet() {
        TextView textView = new TextView(context);
        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        textView.setText(getErrorMessage());

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(textView);
        return scrollView;
    }

    private String getErrorMessage() {

        Resources res = context.getResources();
        String errorMessage = res.getString(R.string.error_raw_viewlet_cannot_render);

        // The no-data message is used only when rows is an empty list; a null rows list or null
        // viewletData keeps the generic cannot-render message.
        if (viewletData != null && viewletData.getRows() != null && viewletData.getRows().size() < 1) {
            errorMessage = res.getString(R.string.error_raw_viewlet_no_data);
        }

        return errorMessage;
    }

    @Override
    public boolean isSufficientData(String rawViewlet) {
         // Requires non-empty rows, non-null headers, id and name, and the RAW viewlet type; the
         // rawViewlet argument is not read.
         if (viewletData != null && viewletData.getRows() != null && viewletData.getRows().size() > 0 &&
           viewletData.getHeaders() != null &&
           viewletData.getId() != null && viewletData.getName() != null && viewletData.getViewletType().equals(ViewletType.RAW)) {
            return true;
         } else {
             return false;
         }
    }
}
