/*
 * Gson fills accessToken and expiresIn from the JSON keys named in the annotations. timestamp and
 * authorization are transient, so Gson neither reads nor writes them, and they must be set by
 * hand.
 */
package yo.radar.foreca.model;

import com.google.gson.annotations.SerializedName;

/**
 * The Foreca access token answer; timestamp and authorization are set on receipt.
 */
public class ForecaToken {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("expires_in")
    public long expiresIn;
    public transient long timestamp;
    private transient String authorization;

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }
}
