package app.util;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Toast helper for messages and errors shown to the user.
 */
public class ErrorReporter {
    /**
     * The view only supplies the context for the toast.
     */
    public static void show(View v, int resId, int duration) {
        Toast.makeText(v.getContext(), resId, duration).show();
    }

    /**
     * Only the exception message is shown, not its type or stack trace.
     */
    public static void Send(Exception e, Context ctx, int duration) {
        Toast.makeText(ctx, e.getMessage(), duration).show();
    }
}
