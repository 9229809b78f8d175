package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks whether to leave the liveness check. Leaving calls the activity's onExit; staying dismisses
 * the dialog.
 */
public class CancelLivenessDialog extends DialogFragment {
    public interface CancelListener {
        void onExit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage("Batalkan verifikasi wajah?")
                .setPositiveButton("Keluar", (dialog, which) -> ((CancelListener) requireActivity()).onExit())
                .setNegativeButton("Tetap di sini", (dialog, which) -> dismiss())
                .create();
    }
}
