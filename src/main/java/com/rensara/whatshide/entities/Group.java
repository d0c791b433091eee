/*
 * Holds a group's id, name, member count and members, and is Serializable so it can travel as the
 * "GROUP" intent extra. The count is a separate field set through setMembersCount and is not
 * derived from the members list, so each is refreshed on its own.
 */
package com.rensara.whatshide.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named group of saved contacts. The member list is never null; DBHelper.listContactsInGroup
 * refills it.
 */
public class Group implements Serializable {

	private int id;
	private String name;
	private int membersCount;
	private ArrayList<Contact> members = new ArrayList<Contact>();

	public Group(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMembersCount() {
		return membersCount;
	}

	public void setMembersCount(int membersCount) {
		this.membersCount = membersCount;
	}

	public ArrayList<Contact> getMembers() {
		return members;
	}

	public void setMembers(ArrayList<Contact> members) {
		this.members = members;
	}

	@Override
	public String toString() {
		return "Group{id=" + id + ", name=" + name + ", membersCount=" + membersCount + "}";
	}
}
