package com.soldavo.cloudcompanion.entity;

import com.demo.sdk.Enums;

import java.io.Serializable;

/**
 * One car of the list. Passed between screens as the "car" extra and stored as JSON under
 * "car_" + id.
 */
public class CarEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String ip;
	public String name;
	public boolean remote;
	public boolean direct;
	public String password;
	public int playPort;
	public int controlPort;
	/**
	 * 0 local (UDP), otherwise remote through the tunnels (TCP).
	 */
	public int type;
	public Enums.Pipe pipe = Enums.Pipe.H264_PRIMARY;
	public Enums.Resolution resolution;

	/**
	 * The "add car" row: a name only, no id.
	 */
	public CarEntity(String name) {
		this.name = name;
	}

	public CarEntity(String id, String ip, String name, boolean remote, boolean direct) {
		this.id = id;
		this.ip = ip;
		this.name = name;
		this.remote = remote;
		this.direct = direct;
	}

	/**
	 * The name shown for a car is the last part of its id, e.g. "RLC-000001" gives "000001".
	 */
	public static String getCarNameFromId(String id) {
		if (id == null) {
			return "";
		}
		return id.substring(id.lastIndexOf('-') + 1);
	}
}
