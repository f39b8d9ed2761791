// Replacement for an unserved rate-dialog library: a dialog with a coloured header, icon, message, Rate and Exit.
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RateDialog {

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String rateText;
        private String exitText;
        private int headerColor = Color.DKGRAY;
        private int rateColor = Color.DKGRAY;
        private int exitColor = Color.DKGRAY;
        private DialogAnimation animation;
        private boolean cancelable;
        private int iconRes;
        private IconVisibility iconVisibility;
        private RateDialogListener rateListener;
        private RateDialogListener exitListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setHeaderColor(int color) {
            headerColor = color;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setExitText(String text) {
            exitText = text;
            return this;
        }

        public Builder setExitColor(int color) {
            exitColor = color;
            return this;
        }

        public Builder setRateText(String text) {
            rateText = text;
            return this;
        }

        public Builder setRateColor(int color) {
            rateColor = color;
            return this;
        }

        public Builder setAnimation(DialogAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setIcon(int iconRes, IconVisibility visibility) {
            this.iconRes = iconRes;
            iconVisibility = visibility;
            return this;
        }

        public Builder setOnRateClick(RateDialogListener listener) {
            rateListener = listener;
            return this;
        }

        public Builder setOnExitClick(RateDialogListener listener) {
            exitListener = listener;
            return this;
        }

        public Dialog show() {
            final Dialog dialog = new Dialog(context);
            dialog.setCancelable(cancelable);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

            TextView header = new TextView(context);
            header.setText(title);
            header.setTextColor(Color.WHITE);
            header.setTextSize(18);
            header.setBackgroundColor(headerColor);
            header.setPadding(pad, pad, pad, pad);
            root.addView(header);

            ImageView icon = new ImageView(context);
            if (iconVisibility == IconVisibility.Visible) {
                icon.setImageResource(iconRes);
            } else {
                icon.setVisibility(View.GONE);
            }
            icon.setPadding(pad, pad, pad, 0);
            root.addView(icon);

            TextView text = new TextView(context);
            text.setText(message);
            text.setTextColor(Color.BLACK);
            text.setPadding(pad, pad, pad, pad);
            root.addView(text);

            LinearLayout buttons = new LinearLayout(context);
            root.addView(buttons);
            addButton(dialog, buttons, rateText, rateColor, rateListener);
            addButton(dialog, buttons, exitText, exitColor, exitListener);

            dialog.setContentView(root);
            dialog.show();
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (animation == DialogAnimation.POP) {
                root.setScaleX(0.7f);
                root.setScaleY(0.7f);
                root.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
            }
            return dialog;
        }

        private void addButton(final Dialog dialog, LinearLayout parent, String label, int color,
                               final RateDialogListener listener) {
            Button button = new Button(context);
            button.setText(label);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(color);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    listener.onClick();
                }
            });
            parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
