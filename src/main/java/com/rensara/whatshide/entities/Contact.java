package com.rensara.whatshide.entities;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A contact saved in the list: the WhatsApp number (digits with country code, no '+') and the name
 * to show. Two contacts are equal when their numbers are equal.
 */
public class Contact implements Serializable {

	private String number;
	private String name;
	// The profile photo is not serialized with the contact.
	private transient Bitmap image;
	private boolean exist;

	public Contact() {
	}

	public Contact(String number, String name) {
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public boolean isExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Contact))
			return false;
		String other = ((Contact) o).number;
		return number == null ? other == null : number.equals(other);
	}

	@Override
	public int hashCode() {
		return number == null ? 0 : number.hashCode();
	}
}
