/*
 * Shows a hint text from the arguments in a dialog that cannot be cancelled and has one confirm
 * button, which calls the listener the caller set. The listener is a plain field and is not stored
 * in the arguments, so after the fragment is recreated it stays null until it is set again, and
 * confirming then only closes the dialog.
 */
package cn.calsaza.uikit.ui.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import cn.calsaza.uikit.R;

/**
 * Explains a permission before the system asks for it; confirming hands over to the listener.
 */
public class PermissionRequestHintDialogFragment extends DialogFragment {

    /**
     * Key of the hint text, shared by newInstance and onCreateDialog.
     */
    private static final String ARG_HINT = "hint";

    private OnConfirmListener onConfirmListener;

    public static PermissionRequestHintDialogFragment newInstance(String hint) {
        PermissionRequestHintDialogFragment fragment = new PermissionRequestHintDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HINT, hint);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches no longer dismiss the dialog, so confirm is the only
        // way out.
        setCancelable(false);
        return new AlertDialog.Builder(requireContext())
                .setMessage(requireArguments().getString(ARG_HINT))
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    // Without a listener, confirming only dismisses the dialog.
                    if (onConfirmListener != null) {
                        onConfirmListener.onConfirm();
                    }
                })
                .create();
    }

    public interface OnConfirmListener {

        void onConfirm();
    }
}
