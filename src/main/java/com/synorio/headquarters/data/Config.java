package com.synorio.headquarters.data;

public class Config
{
	public final static String restUrl = "http://headquarters.example/api";
	public final static String wsUrl = "ws://headquarters.example:8000/api/chat/websocket";
	public final static String mediaUrl = "http://headquarters.example/media/";
}
