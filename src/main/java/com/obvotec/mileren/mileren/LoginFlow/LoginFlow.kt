/*
 * Asks for a user name and email in a dialog, authenticates the name, stores the result with the
 * profile, and runs the activity's start routing again. start() puts the two fields in a vertical
 * layout inside a dialog that cannot be cancelled, so the sign-in button is the only way out.
 * Pressing it calls signIn, which returns quietly when the authenticator gives null, leaving the
 * user signed out with the dialog gone. Register and its nested Field declare no members.
 */
package com.obvotec.mileren.mileren.LoginFlow

import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.obvotec.mileren.mileren.BaseActivity
import com.obvotec.mileren.mileren.Data.User.UserProfile
import com.obvotec.mileren.mileren.R
import com.obvotec.mileren.mileren.services.AuthenticatorService

class Register {
    class Field
}

/**
 * Signs the user in through a dialog, then lets the activity route the user again.
 */
class SignInFlow(private val activity: BaseActivity) {

    fun start(email: String) {
        val userName = EditText(activity).apply { setHint(R.string.user_name) }
        val emailField = EditText(activity).apply {
            setHint(R.string.email)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // Pre-filled with the caller's email, so the user only edits it.
            setText(email)
        }
        val fields = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(userName)
            addView(emailField)
        }

        AlertDialog.Builder(activity)
            .setTitle(R.string.sign_in)
            .setView(fields)
            .setCancelable(false)
            .setPositiveButton(R.string.sign_in) { _, _ ->
                signIn(userName.text.toString(), emailField.text.toString())
            }
            .show()
    }

    private fun signIn(userName: String, email: String) {
        // The user name is passed exactly as typed, spaces included.
        val response = AuthenticatorService().signIn(userName) ?: return
        // Only the email is trimmed before it is stored with the response.
        activity.milerenApp().userProfileService.signIn(response, UserProfile(email.trim()))
        // Runs only after the user is stored, so the activity's routing sees a signed-in user.
        activity.navigateOnStart()
    }
}
