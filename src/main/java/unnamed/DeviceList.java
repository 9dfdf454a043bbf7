/*
 * Holds the growable list that StoreHelper.getAllDevices appends decoded device entries to.
 */
package unnamed;

import java.util.Vector;

/**
 * 设备信息列表，用来保存DeviceInfo的列表
 */

public final class DeviceList {
    public Vector devices = new Vector();
}
