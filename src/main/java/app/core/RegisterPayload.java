package app.core;

/**
 * The push registration id of this device; an empty id tells the server to drop it.
 */
public class RegisterPayload extends HistoryRequest.Payload {
    private String mRegistrationId;

    public RegisterPayload() {
    }

    public RegisterPayload(String registrationId) {
        mRegistrationId = registrationId;
    }

    public String getRegistrationId() {
        return mRegistrationId;
    }

    public void setRegistrationId(String registrationId) {
        mRegistrationId = registrationId;
    }
}
