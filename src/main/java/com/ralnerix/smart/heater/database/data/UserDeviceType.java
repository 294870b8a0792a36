/*
 * Maps a client's operating system and app name to one of five fixed device kinds with numeric
 * ids, looked up either by name or by id. Lookups scan values() and return null when nothing
 * matches.
 */
package com.ralnerix.smart.heater.database.data;

public enum UserDeviceType {

	IosGlamox("ios-glamox", 0),
	IosAdax("ios-adax", 1),
	IosSlabs("ios-slabs", 2),
	AndroidGlamox("android-glamox", 3),
	AndroidAdax("android-adax", 4);

	private String name;
	private long id;

	private UserDeviceType(String name, long id) {
		this.name = name;
		this.id = id;
	}

	public static UserDeviceType getType(String os, String appName) {
		// Only the app name's first space-separated word is used, lowercased; for example "iOS"
		// and "Foo Bar" give "ios-foo", which matches no constant, so null is returned; a null
		// argument throws.
		String name = os.toLowerCase() + "-" + appName.split(" ")[0].toLowerCase();
		for (UserDeviceType userDeviceType : values()) {
			if (name.equals(userDeviceType.name)) {
				return userDeviceType;
			}
		}
		return null;
	}

	public static UserDeviceType getType(long id) {
		for (UserDeviceType userDeviceType : values()) {
			if (userDeviceType.id == id) {
				return userDeviceType;
			}
		}
		return null;
	}

	public long getId() {
		return id;
	}

	/**
	 * An unknown id yields false here instead of null.
	 */
	public static boolean isAndroid(long id) {
		UserDeviceType userDeviceType = getType(id);
		if (userDeviceType == null) {
			return false;
		}
		switch (userDeviceType) {
			case AndroidAdax:
			case AndroidGlamox:
				return true;
			default:
				return false;
		}
	}

}
