// Stands in for the FancyGifDialog library's FancyGifDialog and its Builder. Written for this
// project from its caller, HexcodeActivity: build() shows a plain android.app.AlertDialog with the
// title, message, the gif resource in an ImageView, and the two buttons in the given colours.
package com.shashank.sony.fancygifdialoglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.ImageView;

public class FancyGifDialog {

    private FancyGifDialog() {
    }

    public static class Builder {

        private final Activity activity;
        private String title;
        private String message;
        private String positiveBtnText;
        private String negativeBtnText;
        private String positiveBtnBackground;
        private String negativeBtnBackground;
        private int gifResource;
        private boolean cancellable;
        private FancyGifDialogListener positiveListener;
        private FancyGifDialogListener negativeListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveBtnText(String positiveBtnText) {
            this.positiveBtnText = positiveBtnText;
            return this;
        }

        public Builder setNegativeBtnText(String negativeBtnText) {
            this.negativeBtnText = negativeBtnText;
            return this;
        }

        /** A colour string for Color.parseColor, e.g. "#EC202A". */
        public Builder setPositiveBtnBackground(String positiveBtnBackground) {
            this.positiveBtnBackground = positiveBtnBackground;
            return this;
        }

        /** A colour string for Color.parseColor, e.g. "#FFA9A7A8". */
        public Builder setNegativeBtnBackground(String negativeBtnBackground) {
            this.negativeBtnBackground = negativeBtnBackground;
            return this;
        }

        public Builder setGifResource(int gifResource) {
            this.gifResource = gifResource;
            return this;
        }

        public Builder isCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Builder OnPositiveClicked(FancyGifDialogListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public Builder OnNegativeClicked(FancyGifDialogListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        /** Shows the dialog and returns it. */
        public AlertDialog build() {
            // A plain ImageView shows a GIF resource as one still frame in this stub, unlike the
            // library, whose dialog plays the gif as an animation.
            ImageView gif = new ImageView(activity);
            gif.setImageResource(gifResource);
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(gif)
                    .setCancelable(cancellable)
                    .setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            if (positiveListener != null)
                                positiveListener.OnClick();
                        }
                    })
                    .setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            if (negativeListener != null)
                                negativeListener.OnClick();
                        }
                    })
                    .create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.parseColor(positiveBtnBackground));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.parseColor(negativeBtnBackground));
                }
            });
            dialog.show();
            return dialog;
        }
    }
}
