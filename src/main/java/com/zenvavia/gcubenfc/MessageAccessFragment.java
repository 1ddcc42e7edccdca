/*
 * Shows a yes/no dialog whose body is an HTML-formatted message passed in through newInstance and
 * kept in the fragment arguments. onCreate reads the message back. onCreateDialog inflates the
 * custom layout and wires both buttons to this fragment. onClick reports the choice to the
 * Confirmable given by setConfirmable, then dismisses the dialog. The callback is not kept in the
 * arguments, so it has to be set on each instance that is shown.
 */
package com.zenvavia.gcubenfc;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.view.View;

public class MessageAccessFragment extends AppCompatDialogFragment implements View.OnClickListener {
    private static final String ARG_DIALOG_MAIN_MSG = "dialog_main_msg";

    private Confirmable mConfirmable;
    private String mMainMsg;

    /**
     * The message travels in the arguments bundle so the system can restore it when it recreates
     * the fragment; a plain constructor argument would be lost then.
     */
    public static MessageAccessFragment newInstance(String mainMsg) {
        Bundle args = new Bundle();
        args.putString(ARG_DIALOG_MAIN_MSG, mainMsg);
        MessageAccessFragment fragment = new MessageAccessFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMainMsg = getArguments().getString(ARG_DIALOG_MAIN_MSG);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.custom_message_dialog_layout, null);
        rootView.findViewById(R.id.bt_next).setOnClickListener(this);
        rootView.findViewById(R.id.bt_cancel).setOnClickListener(this);
        /**
         *  Setting message
         */
       ((AppCompatTextView)rootView.findViewById(R.id.tv_main_message)).setText(Html.fromHtml(mMainMsg));
        if(mMainMsg!=null && !mMainMsg.isEmpty())
            ((AppCompatTextView)rootView.findViewById(R.id.tv_main_message)).setText(Html.fromHtml(mMainMsg));
        builder.setView(rootView);
        Dialog dialog = builder.create();
        // A transparent window background lets only the custom layout's own drawing show instead
        // of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Tapping outside closes the dialog without reaching onClick, so the Confirmable gets no
        // call in that case.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void dismissDialog() {
        dismiss();
    }

    public void setConfirmable(Confirmable confirm) {
        mConfirmable = confirm;
    }

    @Override
    public void onClick(View v) {
        // Next reports true and Cancel reports false, and the dialog is dismissed after the
        // callback either way; with no Confirmable set, the buttons only dismiss.
        switch (v.getId()) {
            case R.id.bt_cancel:
                if (mConfirmable != null){
                    mConfirmable.onConfirm(false);
                }
                dismissDialog();
                break;
            case R.id.bt_next:
                if (mConfirmable != null){
                    mConfirmable.onConfirm(true);
                }
                dismissDialog();
                break;
        }
    }
}
