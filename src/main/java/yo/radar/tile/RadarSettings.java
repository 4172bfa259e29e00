/*
 * One shared instance, created eagerly, holds the base URL, user and password. All three are null
 * until setup() stores them, and each setup() call replaces all three together.
 */
package yo.radar.tile;

/**
 * Radar server settings handed to the radar screen: the tile server base URL and the account
 * (network id as user, content provider id as password).
 */
public class RadarSettings {
    private static final RadarSettings instance = new RadarSettings();

    private String baseUrl;
    private String user;
    private String password;

    public static RadarSettings getInstance() {
        return instance;
    }

    public void setup(String baseUrl, String user, String password) {
        this.baseUrl = baseUrl;
        this.user = user;
        this.password = password;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
