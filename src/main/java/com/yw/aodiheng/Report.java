package com.yw.aodiheng;

/**
 * The alarm report of one device (extra DeviceID): the alarm messages screen, which lists only
 * that device's alarms when it is given one.
 */
public class Report extends MsgCenter {
}
