/*
 * Plain holder of six string fields for the signed-in user, each with a getter and setter. Unlike
 * the list item types, it is not Serializable, so it cannot be put into an intent extra as it is.
 */
package com.zalvibex.prova.model;

/**
 * The signed-in user's profile (LOGIN reply and the "user_info" preferences); fields stay null until set.
 */
public class UserInfo {
	/**
	 * userName, role, permission and profile are separate strings; nothing in this class ties role
	 * to permission.
	 */
	private String userName;
	private String fullName;
	private String role;
	private String image;
	private String permission;
	private String profile;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	@Override
	public String toString() {
		// Prints every field, including permission and profile, so any log of this string carries
		// them too.
		return "UserInfo [userName=" + userName + ", fullName=" + fullName + ", role=" + role + ", image=" + image
				+ ", permission=" + permission + ", profile=" + profile + "]";
	}

}
