/*
 * A bottom bar built from the app's own snackbar layouts, with a dismiss button, text that
 * scrolls, an optional action button and a vertical scale animation. make and makeSmall differ
 * only in the layout they inflate. Long-pressing the text copies it to the clipboard, but
 * setAction turns that off, so the order of setText and setAction calls decides whether copying is
 * possible.
 */
package com.draleto.xray.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.draleto.xray.R;

public class CustomSnackbar extends BaseTransientBottomBar<CustomSnackbar> {

    /**
     * Every instance wires the dismiss button to close the bar; setDismissAction can later wrap
     * this handler with its own listener.
     */
    private CustomSnackbar(@NonNull ViewGroup parent, @NonNull View content, @NonNull CustomSnackbar.ContentViewCallback callback) {
        super(parent, content, callback);

        Button dismissButton = content.findViewById(R.id.snackbar_dismiss);
        dismissButton.setOnClickListener(v -> dismiss());
    }

    public static CustomSnackbar make(@NonNull ViewGroup parent, @Duration int duration) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View content = inflater.inflate(R.layout.snackbar, parent, false);
        final ContentViewCallback contentViewCallback = new ContentViewCallback(content);
        final CustomSnackbar instance = new CustomSnackbar(parent, content, contentViewCallback);
        // Clears the padding the base bar adds, so the inflated layout controls its own spacing.
        instance.getView().setPadding(0, 0, 0, 0);
        instance.setDuration(duration);
        return instance;
    }

    public static CustomSnackbar makeSmall(@NonNull ViewGroup parent, @Duration int duration) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View content = inflater.inflate(R.layout.snackbar_small, parent, false);
        final ContentViewCallback contentViewCallback = new ContentViewCallback(content);
        final CustomSnackbar instance = new CustomSnackbar(parent, content, contentViewCallback);
        instance.getView().setPadding(0, 0, 0, 0);
        instance.setDuration(duration);
        return instance;
    }

    /**
     * Returns this so calls can be chained after make.
     */
    public CustomSnackbar setText(@NonNull final CharSequence text) {
        TextView textView = getView().findViewById(R.id.snackbar_text);
        textView.setText(text);
        textView.setMovementMethod(new ScrollingMovementMethod());
        // Long-pressing copies the text as plain text and shows a toast; nothing happens if the
        // clipboard service is unavailable.
        textView.setOnLongClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("query text", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), R.string.toast_copied, Toast.LENGTH_SHORT).show();
            }
            return true;
        });
        return this;
    }

    public CustomSnackbar setAction(@NonNull final CharSequence text, final View.OnClickListener listener) {
        Button action = getView().findViewById(R.id.snackbar_action);
        action.setText(text);
        action.setVisibility(View.VISIBLE);
        // Runs the caller's listener first and then dismisses the bar.
        action.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        TextView textView = getView().findViewById(R.id.snackbar_text);
        if (textView != null) {
            // Turns off long-press copying on the text; calling setText later installs it again.
            textView.setOnLongClickListener(null);
        }
        return this;
    }

    public void setDismissAction(@NonNull final CharSequence text, final View.OnClickListener listener) {
        Button dismiss = getView().findViewById(R.id.snackbar_dismiss);
        dismiss.setText(text);
        // A null listener only relabels the button, and the dismiss handler set in the constructor
        // stays in place.
        if (listener != null) {
            dismiss.setOnClickListener(v -> {
                listener.onClick(v);
                dismiss();
            });
        }
    }

    /**
     * Animates the content view's vertical scale, from 0 to 1 when the bar comes in and from 1 to
     * 0 when it goes out, with the delay and duration the base bar gives.
     */
    private static class ContentViewCallback implements com.google.android.material.snackbar.ContentViewCallback {

        private View content;

        public ContentViewCallback(View content) {
            this.content = content;
        }

        @Override
        public void animateContentIn(int delay, int duration) {
            content.setScaleY(0f);
            ViewCompat.animate(content).scaleY(1f).setDuration(duration).setStartDelay(delay);
        }

        @Override
        public void animateContentOut(int delay, int duration) {
            content.setScaleY(1f);
            ViewCompat.animate(content).scaleY(0f).setDuration(duration).setStartDelay(delay);
        }
    }
}
