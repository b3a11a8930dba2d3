// Stand-in for the support library's obfuscated android.support.v7.app.c (AppCompat's AlertDialog, not served by
// Maven Central): its builder c.a makes a framework android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The alert dialog, of which the activities only use the builder.
 */
public class c {

    /**
     * The alert dialog builder, under the obfuscated names the activities call.
     */
    public static class a {

        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * @return This builder, unchanged.
         */
        public a a() {
            return this;
        }

        /**
         * Sets the dialog's view.
         */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /**
         * Sets the positive button (OK).
         */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /**
         * Sets the negative button (Cancel).
         */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /**
         * Sets the message.
         */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * Sets the cancel listener.
         */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /**
         * @return The dialog made.
         */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
