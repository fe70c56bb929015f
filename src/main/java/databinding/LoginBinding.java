/*
 * Inflates the login layout with no parent and looks up the two inputs, the sign-in button and the
 * error text once, so LoginActivity works with typed fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivex.hitutor.R;

/**
 * View binding of layout login.
 */
public final class LoginBinding {
    private final LinearLayout rootView;
    public final EditText userIdInput;
    public final EditText tokenInput;
    public final Button signInButton;
    public final TextView errorText;

    private LoginBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.userIdInput = rootView.findViewById(R.id.userIdInput);
        this.tokenInput = rootView.findViewById(R.id.tokenInput);
        this.signInButton = rootView.findViewById(R.id.signInButton);
        this.errorText = rootView.findViewById(R.id.errorText);
    }

    public static LoginBinding inflate(LayoutInflater inflater) {
        // The cast requires the login layout's root to be a LinearLayout. The view stays detached
        // until setContentView.
        return new LoginBinding((LinearLayout) inflater.inflate(R.layout.login, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
