/*
 * Wraps a Material bottom sheet dialog that shows nine action rows from one layout. Each tap is
 * forwarded to a MessageActionListener, and then the sheet closes. The constructor inflates the
 * layout, binds the rows, builds the dialog and wires the clicks; showDialog and dismissDialog
 * open and close it. When the sheet is shown, its peek height is set to the content's height, and
 * dragging the sheet to hidden dismisses the dialog.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;


import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class MessageActionsDialog {
    public TextView action1View;
    public TextView action2View;
    public TextView action3View;
    public TextView action4View;
    public TextView action5View;
    public TextView action6View;
    public TextView action7View;
    public TextView action8View;
    public TextView action9View;

    public com.google.android.material.bottomsheet.BottomSheetDialog dialog;
    public BottomSheetBehavior behavior;

    /**
     * Every click lambda captures the listener, so it must be non-null before any row is tapped.
     */
    public MessageActionsDialog(Context context, MessageActionListener actionListener) {
        // Create view
        View bsMessageActions = View.inflate(context, R.layout.bs_message_actions, null);

        action1View = bsMessageActions.findViewById(R.id.action1ItemView);
        action2View = bsMessageActions.findViewById(R.id.action2ItemView);
        action3View = bsMessageActions.findViewById(R.id.action3ItemView);
        action4View = bsMessageActions.findViewById(R.id.action4ItemView);
        action5View = bsMessageActions.findViewById(R.id.action5ItemView);
        action6View = bsMessageActions.findViewById(R.id.action6ItemView);
        action7View = bsMessageActions.findViewById(R.id.action7ItemView);
        action8View = bsMessageActions.findViewById(R.id.action8ItemView);
        action9View = bsMessageActions.findViewById(R.id.action9ItemView);


        // Create new bottom-sheet
        dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(context);
        dialog.setOnShowListener((dialogInterface) -> {
            // The sheet container is looked up only when the dialog is shown, and the behavior is
            // attached to it there rather than in the constructor.
            FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            behavior = BottomSheetBehavior.from(bottomSheet);
            // Peeking at the content's height at show time lets the whole action list appear
            // without dragging it up.
            behavior.setPeekHeight(bsMessageActions.getHeight());

            behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Swiping the sheet out of view goes through dismissDialog, just as a row tap
                    // does.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismissDialog();
                    }
                }
            });
        });
        dialog.setContentView(bsMessageActions);
        // A transparent window background lets the layout's own background and shape show through.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Set The Listeners
        action1View.setOnClickListener((view) -> onAction1Click(actionListener, view));

        action2View.setOnClickListener((view) -> onAction2Click(actionListener, view));

        action3View.setOnClickListener((view) -> onAction3Click(actionListener, view));

        action4View.setOnClickListener((view) -> onAction4Click(actionListener, view));

        action5View.setOnClickListener((view) -> onAction5Click(actionListener, view));
        action6View.setOnClickListener((view) -> onAction6Click(actionListener, view));

        action7View.setOnClickListener((view) -> onAction7Click(actionListener, view));

        action8View.setOnClickListener((view) -> onAction8Click(actionListener, view));
        action9View.setOnClickListener((view) -> onAction9Click(actionListener, view));

    }

    // Click Listeners

    private void onAction1Click(MessageActionListener actionListener, View view) {
        // The listener runs before dismissal, so the sheet is still showing while it handles the
        // action.
        actionListener.onAction4();
        dismissDialog();
    }

    private void onAction2Click(MessageActionListener actionListener, View view) {
        actionListener.onAction6();
        dismissDialog();
    }

    private void onAction3Click(MessageActionListener actionListener, View view) {
        actionListener.onAction8();
        dismissDialog();
    }

    private void onAction4Click(MessageActionListener actionListener, View view) {
        actionListener.onAction9();
        dismissDialog();
    }

    private void onAction5Click(MessageActionListener actionListener, View view) {
        actionListener.onAction5();
        dismissDialog();
    }

    private void onAction6Click(MessageActionListener actionListener, View view) {
        actionListener.onAction3();
        dismissDialog();
    }

    private void onAction7Click(MessageActionListener actionListener, View view) {
        actionListener.onAction2();
        dismissDialog();
    }

    private void onAction8Click(MessageActionListener actionListener, View view) {
        actionListener.onAction7();
        dismissDialog();
    }

    private void onAction9Click(MessageActionListener actionListener, View view) {
        actionListener.onAction1();
        dismissDialog();
    }

    // End Of Click Listeners of Action items

    public final void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    public void showDialog() {
        if (dialog != null)
            dialog.show();
    }

    // Listeners Interface
    public interface MessageActionListener {
        /**
         * Called once per tap on the UI thread, before the dialog closes.
         */
        void onAction1();

        void onAction2();

        void onAction3();

        void onAction4();

        void onAction5();

        void onAction6();

        void onAction7();

        void onAction8();

        void onAction9();
    }
}
