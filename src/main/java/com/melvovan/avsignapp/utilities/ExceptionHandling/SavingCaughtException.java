package com.melvovan.avsignapp.utilities.ExceptionHandling;

import android.content.Context;

import com.melvovan.avsignapp.R;

import java.io.FileOutputStream;

/**
 * Keeps the last error: the short file is reported by the polls (ErrorMessage, ErrorTime), the
 * trace file is shown by the last-error dialogs. Each call replaces the previous message.
 */
public class SavingCaughtException {

    private Context context;

    public SavingCaughtException(Context context) {
        this.context = context;
    }

    public void saveErrorMessage(String message) {
        write(R.string.ERROR_MESSAGE_SHORT_FILE_NAME, message);
        write(R.string.ERROR_TRACE_FILE_NAME, message);
    }

    private void write(int fileNameId, String message) {
        try {
            FileOutputStream fOut = context.openFileOutput(context.getString(fileNameId), Context.MODE_PRIVATE);
            fOut.write(message.getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
