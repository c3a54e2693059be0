/*
 * Plain record of a person's id, name, email and phone number.
 */
package com.rentelix.android.elbil.domain;

public class Person {
	public int Id;
	public String Name;
	public String Email;
	public String Phone;
}
