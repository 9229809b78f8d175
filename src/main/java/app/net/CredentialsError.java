package app.net;

import android.content.Intent;

/**
 * Error indicating that there was an authentication failure when performing a Request.
 */
public class CredentialsError extends RequestError {
    /**
     * If there is a resolution that can be used for the user to fix this auth exception, this
     * is the intent used for that.
     */
    public Intent resolutionIntent;

    public CredentialsError(NetworkResponse networkResponse) {
        super(networkResponse);
    }

    @Override
    public String getMessage(){
        // resolutionIntent is set after construction. Only a non-null intent replaces the
        // inherited message with this fixed prompt.
        if (resolutionIntent != null) return ("User needs to (re)enter credentials.");
        else return super.getMessage();
    }
}
