package com.jalbelio.app.car;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;

/**
 * Shown as the root screen when the phone app has no stored car token or when the server URL
 * has not been configured. No interactive controls — the template has no actions.
 */
public class SignInScreen extends Screen {

    public SignInScreen(@NonNull CarContext carContext) {
        super(carContext);
    }

    /**
     * No actions are added, so this screen has nothing to tap; the text only asks the user to sign
     * in when parked.
     */
    @NonNull
    @Override
    public Template onGetTemplate() {
        return new MessageTemplate.Builder(
                "You're not signed in to OpsBoard. Sign in when you're parked.")
                .setTitle("OpsBoard")
                .build();
    }

}
