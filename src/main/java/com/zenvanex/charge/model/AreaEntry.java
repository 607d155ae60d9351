/*
 * Describes one entry in a tree of areas: a code, Chinese and English names, and a parent code
 * that links it to the entry above it, plus an initial letter and a level. Two constructors fill
 * separate sets of fields. One builds letter-index rows (initial and level); the other builds real
 * areas (code, names and parent code). The fields the chosen constructor leaves out keep their
 * empty or zero defaults.
 */
package com.zenvanex.charge.model;

public class AreaEntry {

	/**
	 * JSON array of 22 letter objects, each with type 1; the letters I, O, U and V are absent, so
	 * anything built from this array has no rows for them.
	 */
	public final static String INITIAL_LETTERS_JSON =
		"[" + 
			"{\"nameen\":\"A\",\"type\":1}," +
			"{\"nameen\":\"B\",\"type\":1}," +
			"{\"nameen\":\"C\",\"type\":1}," +
			"{\"nameen\":\"D\",\"type\":1}," +
			"{\"nameen\":\"E\",\"type\":1}," +
			"{\"nameen\":\"F\",\"type\":1}," +
			"{\"nameen\":\"G\",\"type\":1}," +
			"{\"nameen\":\"H\",\"type\":1}," +
			"{\"nameen\":\"J\",\"type\":1}," +
			"{\"nameen\":\"K\",\"type\":1}," +
			"{\"nameen\":\"L\",\"type\":1}," +
			"{\"nameen\":\"M\",\"type\":1}," +
			"{\"nameen\":\"N\",\"type\":1}," +
			"{\"nameen\":\"P\",\"type\":1}," +
			"{\"nameen\":\"Q\",\"type\":1}," +
			"{\"nameen\":\"R\",\"type\":1}," +
			"{\"nameen\":\"S\",\"type\":1}," +
			"{\"nameen\":\"T\",\"type\":1}," +
			"{\"nameen\":\"W\",\"type\":1}," +
			"{\"nameen\":\"X\",\"type\":1}," +
			"{\"nameen\":\"Y\",\"type\":1}," +
			"{\"nameen\":\"Z\",\"type\":1}" +
		"]";
	
	
	private String code = "";
	private String nameCn = "";
	private String nameEn = "";
	private String parentCode = "";
	private String initial = "";
	/**
	 * Has no explicit default, so it is 0 unless the initial/level constructor or setLevel sets
	 * it.
	 */
	private int level;
	
	public AreaEntry(){
		super();
	}
	
	public AreaEntry(String initial, int level){
		// Letter-index row: code, names and parent code stay empty strings.
		super();
		this.initial = initial;
		this.level = level;
	}

	public AreaEntry(String code, String nameCn, String nameEn, String parentCode){
		// Real area row: initial stays empty and level stays 0.
		super();
		this.code = code;
		this.nameCn = nameCn;
		this.nameEn = nameEn;
		this.parentCode = parentCode;
	}
	
	public String getParentCode() {
		return parentCode;
	}

	public String getNameCn() {
		return nameCn;
	}

	public String getInitial() {
		return initial;
	}

	public String getCode() {
		return code;
	}

	public String getNameEn() {
		return nameEn;
	}

	public int getLevel() {
		return level;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public void setNameCn(String nameCn) {
		this.nameCn = nameCn;
	}

	public void setInitial(String initial) {
		this.initial = initial;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
