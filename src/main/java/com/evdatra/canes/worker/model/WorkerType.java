/*
 * Integer codes for user and worker categories, running from CUSTOMER at -1 through ALL at 4; the
 * class holds only constants.
 */
package com.evdatra.canes.worker.model;

/**
 * 工人类别
 */
public class WorkerType
{
	public static final int CUSTOMER = -1;
	/**
	 * 工人-泥瓦
	 */
	public static final int LABORERS = 0;
	/**
	 * 工人-管理员
	 */
	public static final int MANAGER = 1;
	public static final int DESINGER = 2;
	/**
	 * 监理
	 */
	public static final int SUPERVISION = 3;
	/**
	 * 所有类别
	 */
	public static final int ALL = 4;
}
