/*
 * Subscribes the user to a box or removes it, showing the needed dialogs and reporting each stage
 * through an AddRemoveBoxListener that supplies the ids and receives the outcome. A
 * password-protected box first asks for a code on subscribe, or for confirmation on removal; then
 * inProgress is called and the server request is made. On server success, both paths refresh the
 * user's accounts, then the subscribed boxes, and end with a success callback carrying the cached
 * box list. A rejected request ends with failed plus an alert, while later refresh errors only
 * show an alert.
 */
package com.au.talrevio.tiqbiz.activities.common;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;

import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.Box;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;
import com.au.talrevio.tiqbiz.model.managers.BoxManager;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

import java.util.List;

public class AddRemoveBoxHelper {

    /**
     * Once inProgress has been called, the shown code follows it with exactly one of failed,
     * subscribeSuccess or unSubscribeSuccess.
     */
    public interface AddRemoveBoxListener {
        boolean hasPassword();
        String getBoxId();
        String getAccountId();
        String getAccountName();
        void inProgress();
        void subscribeSuccess(List<Box> observedBoxes);
        void unSubscribeSuccess(List<Box> observedBoxes);
        void failed();
    }


    public static void subscribeToBox(final Context activity, final AddRemoveBoxListener listener) {
        if (listener.hasPassword()) {
            showPasswordInputAlert(activity, listener);
        } else {
            // A box without a password is sent an empty password string.
            subscribeToBoxOnServer(activity, listener, "");
        }
    }

    private static void showPasswordInputAlert(final Context activity, final AddRemoveBoxListener listener) {
        ViewHelper.showCustomAlert(activity,
                "RESTRICTED BOX, ENTER CODE",
                "Don't have a code? Contact " + listener.getAccountName(),
                "OK",
                "",
                new ViewHelper.CustomAlertListener() {
                    @Override
                    public void onSaveClicked(final EditText passwordTextField) {
                        // A blank code is never sent. The validation alert's OK reopens this
                        // prompt, so the user loops here until a non-blank code is entered.
                        if (TextUtils.isEmpty(passwordTextField.getText().toString())) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("Validation error")
                                    .setMessage("Cannot be blank")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            showPasswordInputAlert(activity, listener);
                                        }
                                    }).show();
                        } else {
                            subscribeToBoxOnServer(activity, listener, passwordTextField.getText().toString());
                        }
                    }
                });
    }

    private static void subscribeToBoxOnServer(final Context activity, final AddRemoveBoxListener listener, String password) {
        // Called before the request so the caller can show progress. Nothing after this reopens
        // the password prompt, so a wrong code needs a fresh subscribeToBox call.
        listener.inProgress();
        BoxManager.subscribeToBox(activity, listener.getAccountId(), listener.getBoxId(), password, new UserManager.PasswordResponseHandler() {
            @Override
            public void handleResponse(String error, boolean invalidEmail, boolean incorrectPasswordError, boolean noConnection) {
                // The incorrect-password flag is checked before the error text, so a wrong code
                // gets the titled alert even if error text is also set.
                if (incorrectPasswordError) {
                    listener.failed();

                    new AlertDialog.Builder(activity)
                            .setTitle("Incorrect Password")
                            .setMessage(error)
                            .setPositiveButton("OK", null).show();
                } else if (!TextUtils.isEmpty(error)) {
                    listener.failed();

                    new AlertDialog.Builder(activity)
                            .setMessage(error)
                            .setPositiveButton("OK", null).show();
                } else {
                    // The subscription succeeded. The box refresh starts only after the account
                    // refresh has answered, and never starts at all if that refresh reports an
                    // error.
                    AccountManager.updateUserAccountsFromServer(activity, new StringResponseHandler() {
                        @Override
                        public void handleResponse(String error, boolean noConnection) {
                            // In this path an error from the account refresh stops the chain. The
                            // boxes are not refreshed; the cached list is reported as success,
                            // because the subscription itself went through.
                            if (!TextUtils.isEmpty(error)) {
                                new AlertDialog.Builder(activity)
                                        .setMessage(error)
                                        .setPositiveButton("OK", null).show();
                                listener.subscribeSuccess(BoxManager.getSubscribedBoxes(listener.getAccountId()));
                            } else {
                                BoxManager.updateSubscribedBoxesFromServer(activity, listener.getAccountId(), new StringResponseHandler() {
                                    @Override
                                    public void handleResponse(String error, boolean noConnection) {
                                        // The cached list is read before the error is checked, so
                                        // a failed box refresh still reports success with whatever
                                        // list was stored before.
                                        List<Box> boxes = BoxManager.getSubscribedBoxes(listener.getAccountId());
                                        if (!TextUtils.isEmpty(error)) {
                                            new AlertDialog.Builder(activity)
                                                    .setMessage(error)
                                                    .setPositiveButton("OK", null).show();
                                        }

                                        listener.subscribeSuccess(boxes);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    public static void unSubscribeToBox(final Context activity, final AddRemoveBoxListener listener) {
        // Only a locked box asks for confirmation. Cancel closes the dialog without calling the
        // listener, so inProgress is never reached.
        if (listener.hasPassword()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Remove box")
                    .setMessage("This box has a lock code associated with it, are you sure you want to remove it?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            unSubscribeToBoxOnServer(activity, listener);
                        }
                    }).show();
        } else {
            unSubscribeToBoxOnServer(activity, listener);
        }
    }

    private static void unSubscribeToBoxOnServer(final Context activity, final AddRemoveBoxListener listener) {
        // Unlike subscribing, no password is sent and there is no special case for an
        // incorrect-password error.
        listener.inProgress();
        BoxManager.unSubscribeToBox(activity, listener.getAccountId(), listener.getBoxId(), new StringResponseHandler() {
            @Override
            public void handleResponse(String error, boolean noConnection) {
                if (!TextUtils.isEmpty(error)) {
                    listener.failed();

                    new AlertDialog.Builder(activity)
                            .setMessage(error)
                            .setPositiveButton("OK", null).show();
                } else {
                    AccountManager.updateUserAccountsFromServer(activity, new StringResponseHandler() {
                        @Override
                        public void handleResponse(String error, boolean noConnection) {
                            // Unlike the subscribe path, an account refresh error here only shows
                            // an alert, and the box refresh still runs.
                            if (!TextUtils.isEmpty(error)) {
                                new AlertDialog.Builder(activity)
                                        .setMessage(error)
                                        .setPositiveButton("OK", null).show();
                            }

                            BoxManager.updateSubscribedBoxesFromServer(activity, listener.getAccountId(), new StringResponseHandler() {
                                @Override
                                public void handleResponse(String error, boolean noConnection) {
                                    List<Box> boxes = BoxManager.getSubscribedBoxes(listener.getAccountId());
                                    if (!TextUtils.isEmpty(error)) {
                                        new AlertDialog.Builder(activity)
                                                .setMessage(error)
                                                .setPositiveButton("OK", null).show();
                                    }

                                    // Reported as success even if either refresh failed, because
                                    // the removal itself went through; the alerts are the only
                                    // sign of those errors.
                                    listener.unSubscribeSuccess(boxes);
                                }
                            });
                        }
                    });
                }
            }
        });
    }
}
