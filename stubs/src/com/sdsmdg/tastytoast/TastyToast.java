// Stands in for the TastyToast library's TastyToast. Written for this project from its caller,
// HexcodeActivity: a plain android.widget.Toast with the text; the type (icon, colour) is ignored.
package com.sdsmdg.tastytoast;

import android.content.Context;
import android.widget.Toast;

public class TastyToast {

    public static final int LENGTH_LONG = Toast.LENGTH_LONG;
    public static final int SUCCESS = 1;
    public static final int CONFUSING = 6;

    private TastyToast() {
    }

    public static Toast makeText(Context context, String msg, int length, int type) {
        Toast toast = Toast.makeText(context, msg, length);
        toast.show();
        return toast;
    }
}
