/*
 * Lists status values for code, each holding a single-character code, a color name and a display
 * label that the constructor stores and the getters return unchanged.
 */
package norbelio.codeStatus;

public enum TtStatus
{
	NOT_CHECKED_YET		('N',	"orange",		"** NOT CHECKED YET **"),
	WORK_IN_PROGRESS	('W',	"blue",			"wip"),
	PASS1				('1',	"green",		"pass1"),
	FUTURE				('F',	"gray", 		"future"),
	DEVELOPING			('D',	"blue",			"developing"),
	TESTING				('T',	"blue",			"testing"),
	LIVE				('L',	"yellow", 		"live"),
	RETIRED				('R',	"gray", 		"retired"),
	MAY_05_API			('5',	"magenta", 		"may05compliant");

	
	private char code;
	private String description;
	private String color;
	
	/**
	 * Arguments arrive as code, color, label, so the constants' columns must keep that order.
	 */
	TtStatus(char code, String color, String description)
	{
		this.code = code;
		this.color = color;
		this.description = description;
	}
	
	public char getCode() {
		return this.code;
	}

	public String getColor() {
		return this.color;
	}
	
	public String getDescription() {
		return this.description;
	}
}
