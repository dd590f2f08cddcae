/*
 * Wraps one int given at construction as a DeviceInfo whose status is that int; name and
 * description are always null.
 */
package fr.mellaren.thorium.message;

import fr.mellaren.thorium.protocol.DeviceInfo;

public class FixedPayload implements DeviceInfo {
	private int value;

	public FixedPayload( int value) {
		this.value  = value;

	}

	@Override
	public int getStatus() {
		return value;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}
}
