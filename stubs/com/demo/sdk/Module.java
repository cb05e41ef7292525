// Stand-in for com.demo.sdk.Module (the camera module's SDK): the module's address and ports, with one
// Player and one Controller.
package com.demo.sdk;

import android.content.Context;

public class Module {

	private String _moduleIp;
	private int _playerPort = 554;
	private int _controllerPort = 80;
	private String _password;
	private final Player _player = new Player();
	private final Controller _controller = new Controller(this);

	public Module(Context context) {
	}

	public void setLogLevel(Enums.LogLevel level) {
	}

	public String getModuleIp() {
		return _moduleIp;
	}

	public void setModuleIp(String moduleIp) {
		_moduleIp = moduleIp;
	}

	public int getPlayerPort() {
		return _playerPort;
	}

	public void setPlayerPort(int playerPort) {
		_playerPort = playerPort;
	}

	public int getControllerPort() {
		return _controllerPort;
	}

	public void setControllerPort(int controllerPort) {
		_controllerPort = controllerPort;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public Player getPlayer() {
		return _player;
	}

	public Controller getController() {
		return _controller;
	}
}
