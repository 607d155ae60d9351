/*
 * Mutable holder for a user's profile: age, sex, avatar, nickname, signature, bio, school and
 * company. All eight are strings that start empty, so a new profile returns "" from every getter
 * until set. Age is kept as text, so callers must parse it before any numeric use. No setter
 * checks or changes its value.
 */
package com.zenvanex.charge.model;

public class Profile {

	private String age = "";
	
	private String sex = "";
	
	private String avatar = "";
	
	private String nickname = "";
	
	private String signature = "";
	
	private String bio = "";
	
	private String school = "";
	
	private String company = "";

	public String getCompany() {
		return company;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getSignature() {
		return signature;
	}

	public String getAge() {
		return age;
	}

	public String getSex() {
		return sex;
	}

	public String getBio() {
		return bio;
	}

	public String getSchool() {
		return school;
	}

	public String getNickname() {
		return nickname;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	
}
