/*
 * Holds four emblem strings read from the keys large, medium, small and bw_tank.
 */
package com.synorio.headquarters.data.models;

import java.io.Serializable;

public class EmblemsVO implements Serializable
{	
	public String large;
    public String medium;
    public String small;
    public String bw_tank;
}
