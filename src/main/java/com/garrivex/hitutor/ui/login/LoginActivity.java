/*
 * Signs the user in with the user id and token fields, or skips the form when a session is still
 * open. A click connects through DemoApplication; on success it stores the logged-in flag and
 * moves on. proceed opens the avatar picker or the menu, depending on the stored avatar flag. It
 * then finishes this screen, so Back does not return to it.
 */
package com.garrivex.hitutor.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.core.IMKit;

import com.garrivex.hitutor.AppSettings;
import com.garrivex.hitutor.DemoApplication;
import com.garrivex.hitutor.ui.navigation.NavigateActivity;

import databinding.LoginBinding;

/**
 * The demo's first screen: signs in with a user id, and a token when there is one, then goes on
 * to the avatar picker, or to the menu once an avatar was chosen.
 */
public final class LoginActivity extends AppCompatActivity {
    private LoginBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A session still open in this process goes straight on.
        if (AppSettings.Companion.isLoggedIn(this) && !TextUtils.isEmpty(IMKit.getInstance().getToken())) {
            proceed();
            return;
        }
        binding = LoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.signInButton.setOnClickListener(this::onSignInClick);
    }

    private void onSignInClick(View view) {
        binding.errorText.setText("");
        // The button stays disabled until the answer arrives, so a second tap can't start another
        // connect. The listener re-enables it on both outcomes.
        binding.signInButton.setEnabled(false);
        String userId = binding.userIdInput.getText().toString().trim();
        String token = binding.tokenInput.getText().toString().trim();
        // DemoApplication posts the listener to the main thread, so the views can be touched
        // directly here.
        DemoApplication.Companion.connect(this, userId, token, (success, reason) -> {
            binding.signInButton.setEnabled(true);
            if (success) {
                AppSettings.Companion.setLoggedIn(this, true);
                proceed();
            } else {
                binding.errorText.setText(reason);
            }
        });
    }

    private void proceed() {
        boolean avatarChosen = AppSettings.Companion.isAvatarChosen(this);
        startActivity(new Intent(this, avatarChosen ? NavigateActivity.class : AvatarActivity.class));
        finish();
    }
}
