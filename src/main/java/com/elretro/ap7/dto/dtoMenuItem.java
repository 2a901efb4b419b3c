/*
 * Public-field holder for one menu entry: a code, a display title and an integer icon reference.
 */
package com.elretro.ap7.dto;

public class dtoMenuItem {
	public String MenuCode;
	public String MenuTitle;
	public int MenuIcon;
	
	public dtoMenuItem() {
	}
	
	public dtoMenuItem(String aMenuCode, String aMenuTitle, int aMenuIcon) {
		MenuCode = aMenuCode;
		MenuTitle = aMenuTitle;
		MenuIcon = aMenuIcon;
	}
}
