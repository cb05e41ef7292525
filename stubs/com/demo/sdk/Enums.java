// Stand-in for com.demo.sdk.Enums (the camera module's SDK): the SDK's enumerations.
package com.demo.sdk;

public class Enums {

	public enum LogLevel { INFO }

	public enum Pipe { H264_PRIMARY, H264_SECONDARY }

	public enum State { IDLE, PLAYING }

	public enum Transport { UDP, TCP }

	public enum Action { CHANGE_VIDEO_RESOLUTION, UPDATE_PASSWORD }

	// Ordinals 0, 1, 2 stand for 320x240, 640x320, 1280x720.
	public enum Resolution { RES_320X240, RES_640X320, RES_1280X720 }
}
