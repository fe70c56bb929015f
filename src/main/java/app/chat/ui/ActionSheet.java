/*
 * Presents a bottom sheet with two action rows and a cancel row, and reports the chosen action
 * through ActionSheetListener. The constructor gives every row a click handler that closes the
 * sheet, builds the dialog, and puts BottomSheetBehavior setup in the show listener, because the
 * sheet container is looked up on the dialog only once it is shown. Call show to open the sheet;
 * both show and dismissDialog do nothing while dialog is null.
 */
package app.chat.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.ui.LayoutRes;
import app.ui.ViewIds;

public class ActionSheet {

    public BottomSheetDialog dialog;
    /**
     * Null until the dialog has been shown once, because only onShow assigns it.
     */
    public BottomSheetBehavior behavior;

    public ActionSheet(Context ctx, final ActionSheetListener listener) {
        final View contentView = View.inflate(ctx, LayoutRes.action_sheet, null);

        contentView.findViewById(ViewIds.action_sheet_first).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dismiss, so it is called while the sheet is still
                // open.
                listener.onFirstAction();
                dismissDialog(ActionSheet.this);
            }
        });
        contentView.findViewById(ViewIds.action_sheet_second).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSecondAction();
                dismissDialog(ActionSheet.this);
            }
        });
        contentView.findViewById(ViewIds.action_sheet_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the sheet without calling the listener.
                dismissDialog(ActionSheet.this);
            }
        });

        dialog = new BottomSheetDialog(ctx);
        // allow user dismiss the dialog
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(ViewIds.bottom_sheet);
                behavior = BottomSheetBehavior.from(bottomSheet);
                // Uses the content's height at show time as the peek height, so the collapsed
                // sheet can show the whole content.
                behavior.setPeekHeight(contentView.getHeight());
                behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {

                    }

                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        // Reaching STATE_HIDDEN, as after a swipe down, closes the dialog the same
                        // way the buttons do.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            dismissDialog(ActionSheet.this);
                        }
                    }
                });
            }
        });

        dialog.setContentView(contentView);
        // After setContentView the content's parent is the dialog's sheet container. If the cast
        // or a null parent throws, the error is printed and the sheet keeps its default
        // background.
        try {
            ((ViewGroup) contentView.getParent()).setBackgroundResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The window background is also made transparent, so the inflated layout's own background
        // is what shows.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Static and null-checked, so the click handlers and the hidden-state callback can all share
     * it.
     */
    public static void dismissDialog(ActionSheet sheet) {
        if (sheet.dialog != null) {
            sheet.dialog.dismiss();
        }
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public interface ActionSheetListener {

        void onFirstAction();

        void onSecondAction();

    }

}
