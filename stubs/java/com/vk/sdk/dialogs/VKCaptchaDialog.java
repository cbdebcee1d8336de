/*
 * Stand-in for the VK Android SDK's VKCaptchaDialog: shows a request's error on the top activity
 * and sends the request again when the user asks to. (The API stand-in reports every API error as
 * VKError.API_ERROR, so VKSdk never asks for a captcha.)
 */
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
    private final VKError _error;

    public VKCaptchaDialog(VKError error) {
        _error = error;
    }

    public void show() {
        new AlertDialog.Builder(VKUIHelper.getTopActivity())
                .setMessage(_error.errorMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Repeats the request unchanged; the VK SDK's dialog sends the typed
                        // captcha answer.
                        _error.request.repeat();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
