/*
 * Holds one account entry as three strings (class, number and title), built with the no-argument
 * constructor and filled through the setters.
 */
package com.zenrelix.plansyscohada;

class Account {
	
	private String className;
	private String number;
	private String title;
	
	public Account() {
		
	}
	
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
