/*
 * Holds the fixed server endpoints: the REST base, the chat websocket address, and the media root
 * that UserHelper builds avatar URLs on.
 */
package com.synorio.headquarters.data;

public class Config
{
	public final static String restUrl = "https://headquarters.example/api";
	public final static String wsUrl = "wss://headquarters.example:8000/api/chat/websocket";
	public final static String mediaUrl = "https://headquarters.example/media/";
}
