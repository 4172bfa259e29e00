/*
 * Describes one request for location info, identified by a location id and optionally by
 * coordinates, with force-update and background flags that the class only stores.
 */
package yo.lib.model.location;

import rs.lib.DebugLog;

public class ServerLocationInfoRequest {
	public static final String AUTO = "auto";
	public boolean background;
	public String clientItem;
	
	private boolean myIsValid = false;
    private boolean myIsForceUpdate = false;
    private boolean myIsBackground;
    private String myId;
	private float myLatitude = Float.NaN;
	private float myLongitude = Float.NaN;
	
	public ServerLocationInfoRequest(String locationId) {
        // Strips a leading "gn " marker, so "gn 123" becomes id "123".
        if (locationId != null && locationId.indexOf("gn ") == 0) {
            locationId = locationId.substring(3);
        }
		// "#home" is rejected outright. A null id is still accepted and marks the request valid.
		if("#home".equals(locationId)) throw new RuntimeException("Unexpected locationId: " + locationId);
		myId = locationId;
		myIsValid = true;
	}
	
	public String getId() {
		return myId;
	}
	
	public void setCoordinates(float latitude, float longitude) {
		// NaN in either coordinate is logged and ignored, leaving earlier coordinates and validity
		// unchanged.
		if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
            DebugLog.logSevere("setCoordinates(), unexpected params, lat=" + latitude + ", lon=" + longitude);
			return;
		}
		
		myLatitude = latitude;
		myLongitude = longitude;
		myIsValid = true;
	}
	
	public boolean haveCoordinates() {
		return !Float.isNaN(myLatitude) && !Float.isNaN(myLongitude);
	}
	
	public float getLatitude() {
		return myLatitude;
	}
	
	public float getLongitude() {
		return myLongitude;
	}
	
	public boolean isValid() {
		return myIsValid;
	}
	
	public void setForceUpdate(boolean value) {
		myIsForceUpdate = value;
	}
	
	public boolean isForceUpdate() {
		return myIsForceUpdate;
	}

	public void setBackground(boolean background) {
        this.myIsBackground = background;
	}

	public boolean isBackground() {
		return myIsBackground;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The id takes precedence; coordinates appear only when there is no id, and validity only
		// when there are neither.
		if(myId != null) {
			sb.append("id  \"").append(myId).append("\"");
		}
		else {
			if(Float.isNaN(myLatitude) && Float.isNaN(myLongitude)) {
				sb.append("valid=").append(myIsValid);
			}
			else {
				sb.append("lat=").append(myLatitude).append(", lon=").append(myLongitude);
			}
		}
		
		return sb.toString();
	}
}
