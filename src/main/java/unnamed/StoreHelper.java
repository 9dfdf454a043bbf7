/*
 * Stores device entries and a language setting in the MIDP record stores devicedatabase and
 * languagedatabase. Each public method opens its store into the shared store field and converts
 * records to and from bytes through DeviceInfo or LocaleSetting write and read with Data streams.
 * In finally it closes the store and sets the field back to null. Failures become negative return
 * codes, printed messages or a default object instead of exceptions. Device updates and deletes
 * address records by device.id, which must hold the record ID that insertDeviceInfo returned.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 该类用来完成对RecordStore中devicedatabase和languagedatabase的操作
 * 功能包括:
 *  1.添加设备信息
 *  2.更新设备信息
 *  3.删除设备信息
 *  4.获得所有设备信息
 *  5.读取和设置语言
 */
public final class StoreHelper {
    /*==============变量声明===============*/
    //Database
    public RecordStore store = null;

    /*==============构造函数===============*/
    public StoreHelper(Display d, Displayable previousDisplayer) {

    }

    /**
     * Neither constructor keeps any state; the Display and Displayable passed to the other one are
     * ignored.
     */
    public StoreHelper() {

    }

    /*==============方法实现===============*/
    /**
     * 用来插入设备信息
     * @param device  设备信息DeviceInfo
     *
     * @return -1  所插入设备信息已经存在
     *         新纪录的ID  插入设备信息成功
     *         -2  数据库错误
     *         -3  设备数超过最大限制
     */
    public final int insertDeviceInfo(DeviceInfo device) {
        // Opened with create set, so the first insert creates the store. Returns -1 when hasDevice
        // reports the host, which it also does when reading existing records fails; -3 once 64
        // records exist; -2 on other store or stream errors; otherwise the new record ID.
        System.out.println("****添加设备信息:Call InsertDeviceInfo() in StoreHelper****");
        try{
            //打开RecordStore
            store = RecordStore.openRecordStore("devicedatabase", true);
            //判断所插入设备是否存在
            if(this.hasDevice(device.host)) {               //有相同元素，插入失败
                return -1;
            }
            // The limit counts records, so with 64 stored devices a 65th is refused before
            // anything is serialized.
            int num = store.getNumRecords();
            if(num < 64) {
                //插入设备信息
                ByteArrayOutputStream  bos = new ByteArrayOutputStream();
                DataOutputStream       dos = new DataOutputStream(bos);
                device.write(dos);
                byte[] data = bos.toByteArray();
                // The returned record ID is positive and is passed to DeviceInfo.read as id when
                // records are read back. deleteDeviceInfo and updateDeviceInfo use device.id as
                // the record ID.
                return store.addRecord(data, 0, data.length);
            } else {
                return -3;
            }
        } catch (RecordStoreNotFoundException e) {
            return -2;
        } catch (RecordStoreException e) {
            return -2;
        } catch (IOException e) {
            return -2;
        } finally {
            // Runs after each return above as well, so every outcome that opened the store also
            // closes it.
            try {
                if(store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (RecordStoreNotOpenException e) {
                System.out.println("insertDeviceInfo() 关闭RecordStore异常");
            } catch (RecordStoreException e) {
                System.out.println("insertDeviceInfo() 关闭RecordStore异常");
            }
        }
    }

    /**
     * 判断主机名为host的设备是否已经存在，如设备不存在返回false
     * @param host 主机名
     * @return 如果存在或数据库出错则返回true，否则返回false
     */
    private boolean hasDevice(String host) {
        // Precondition: store is already open, and only insertDeviceInfo calls this. Every record
        // is decoded in full, so the cost grows with the number of devices.
        try {
            //获得所有记录
            RecordEnumeration re = store.enumerateRecords(null, null, true);
            //遍历所有纪录
            while(re.hasNextElement()) {
                //获得下个纪录的纪录ID
                int id = re.nextRecordId();
                //获得ID对应的纪录byte数组
                byte[] data = store.getRecord(id);
                //把byte[]组合成read()方法中参数类型
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                // Records are decoded through the same DeviceInfo.read path as getAllDevices, and
                // hosts are compared exactly, case included, with equals.
                DataInputStream dis = new DataInputStream(bis);
                //读出数据，放到DeviceInfo对象中
                DeviceInfo device = new DeviceInfo();
                device.read(id, dis);
                //判断是否为要找的设备
                if(device.host.equals(host)) return true;
            }
            return false;
        } catch (RecordStoreNotFoundException e) {
            // Store and stream errors report true, so insertDeviceInfo returns -1 and adds
            // nothing.
            return true;
        } catch (RecordStoreException e){
            return true;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * 用来获得所有设备信息
     * @param devicelist    在方法中添加设备信息
     * @return  1   成功获得所有设备数据
     *         -1   数据库操作出错
     */
    public final int getAllDevices(DeviceList devicelist) {
        // Appends to devicelist.devices without clearing it, so two calls with the same list
        // double the entries; on an error, the devices read so far stay in the list and -1 is
        // returned. Create is set, so a missing store is created empty and the call yields 1 with
        // nothing added.
        try {
            //打开RecordStore
            store = RecordStore.openRecordStore("devicedatabase", true);
            //获得所有记录
            RecordEnumeration re = store.enumerateRecords(null, null, true);
            //遍历所有纪录
            while(re.hasNextElement()) {
                //创建一个新的设备信息对象
                DeviceInfo device = new DeviceInfo();
                //获得下个纪录的ID
                int id = re.nextRecordId();
                //获得ID对应的记录byte数组
                byte[] data = store.getRecord(id);
                //把byte[]组合成read()方法中参数类型
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                //读出数据，放到DeviceInfo对象中
                device.read(id, dis);
                //添加设备信息到Vector中
                devicelist.devices.addElement(device);
            }
            return 1;
        } catch (RecordStoreNotFoundException e) {
            return -1;
        } catch (RecordStoreException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        } finally {
            try {
                //关闭RecordStore
                if(store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (RecordStoreNotOpenException e) {
                System.out.println("getAllDevice() 关闭RecordStore异常");
            } catch (RecordStoreException e) {
                System.out.println("getAllDevice() 关闭RecordStore异常");
            }
        }
    }

    /**
     * 删除指定设备信息
     * @param device  待删除设备
     * @return 1  成功删除设备信息
     *         -1  数据库操作错误
     */
     public final int deleteDeviceInfo(DeviceInfo device) {
        //获得设备信息
        int id = device.id;
        // Opened without create, so a missing store gives -1; an ID not in the store raises a
        // RecordStoreException subtype and also gives -1, and 1 is returned only after
        // deleteRecord completes.
        try {
            //打开RecordStore
            store = RecordStore.openRecordStore("devicedatabase", false);
            //删除纪录
            store.deleteRecord(id);
        } catch (RecordStoreNotFoundException e) {
            return -1;
        } catch (RecordStoreException e) {
            return -1;
        } finally {
            try {
                //关闭RecordStore
                if(store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (RecordStoreNotOpenException e) {
                System.out.println("deleteDeviceInfo() 关闭RecordStore异常");
            } catch (RecordStoreException e) {
                System.out.println("deleteDeviceInfo() 关闭RecordStore异常");
            }
        }
        return 1;
    }

    /**
     * 得到用户设置的语言
     * @return 语言设置；没有纪录或出错时为新建的语言设置对象
     */
    public final LocaleSetting getLanguage()
    {
        // Returned as newly built when the store is missing or unreadable; every record found is
        // passed to read on this same object.
        LocaleSetting setting = new LocaleSetting();
        try {
            //打开RecordStore
            store = RecordStore.openRecordStore("languagedatabase", false);
            //获得所有记录
            RecordEnumeration re = store.enumerateRecords(null, null, true);
            //遍历所有纪录
            while(re.hasNextElement()) {
                //获得下个纪录的ID
                int id = re.nextRecordId();
                //获得ID对应的记录byte数组
                byte[] data = store.getRecord(id);
                //把byte[]组合成read()方法中参数类型
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                //读出数据，放到LocaleSetting对象中
                setting.read(id, dis);
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            // Errors are silent here, so the caller cannot tell a missing store from a failed
            // read.
            ;
        } catch (RecordStoreException rse) {
            ;
        } catch (IOException e) {
        }finally{
            try {
                //关闭RecordStore
                if(store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (RecordStoreNotOpenException e) {
                System.out.println("getLanguage() 关闭RecordStore异常");
            } catch (RecordStoreException e) {
                System.out.println("getLanguage() 关闭RecordStore异常");
            }
        }
        return setting;
    }

    /**
     * 设置当前语言
     * @param language  语言代码
     */
    public final void setLanguage(String language)
    {
        //找到当前语言设置，设置到其中
        LocaleSetting ls = getLanguage();
        // getLanguage has already closed the store and set the field to null before it is
        // reopened here.
        try {
            // A recordId of -1 is taken as no stored record, so the first save creates the
            // store and adds one record.
            if (ls.recordId == -1){//不存在纪录
                store = RecordStore.openRecordStore("languagedatabase", true);
                ByteArrayOutputStream  bos = new ByteArrayOutputStream();
                DataOutputStream       dos = new DataOutputStream(bos);
                ls.language = language;
                ls.write(dos);
                byte[] data = bos.toByteArray();
                // The new record ID is not kept; the next getLanguage finds the record by
                // enumerating the store.
                store.addRecord(data, 0, data.length);
            }else{
                // This overwrites record recordId in place rather than adding another record.
                store = RecordStore.openRecordStore("languagedatabase", false);
                ByteArrayOutputStream  bos = new ByteArrayOutputStream();
                DataOutputStream       dos = new DataOutputStream(bos);
                ls.language = language;
                ls.write(dos);
                byte[] data = bos.toByteArray();
                store.setRecord(ls.recordId, data, 0, data.length);
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            // Failures are only printed, and the caller gets no result to check.
            System.out.println("getLanguage() RecordStoreNotFoundException");
        } catch (RecordStoreException rse) {
            System.out.println("getLanguage() RecordStoreException");
        } catch (IOException ie) {
            System.out.println("getLanguage() IOException");
        }finally{
            try {
                //关闭RecordStore
                if(store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (RecordStoreNotOpenException e) {
                System.out.println("setLanguage() 关闭RecordStore异常");
            } catch (RecordStoreException e) {
                System.out.println("setLanguage() 关闭RecordStore异常");
            }
        }
    }

    /**
     * 更新设备信息
     * @param device - 待更新设备对象
     *  @return 1  更新成功
     *          -1  更新失败
     */
    public final int updateDeviceInfo(DeviceInfo device) {
        // Opened with create set, so against a missing store setRecord fails on the unknown ID and
        // -1 is returned; a DeviceInfo whose id matches no stored record is rejected rather than
        // added.
        System.out.println("****添加设备信息:Call updateDeviceInfo() in StoreHelper****");
        try{
            //打开RecordStore
            store = RecordStore.openRecordStore("devicedatabase", true);
            //更新设备信息
            ByteArrayOutputStream  bos = new ByteArrayOutputStream();
            DataOutputStream       dos = new DataOutputStream(bos);
            device.write(dos);
            byte[] data = bos.toByteArray();
            store.setRecord(device.id, data, 0, data.length);
        } catch (RecordStoreNotFoundException e) {
            return -1;
        } catch (RecordStoreException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        } finally {
            try {
                if(store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (RecordStoreNotOpenException e) {
                System.out.println("updateDeviceInfo() 关闭RecordStore异常");
            } catch (RecordStoreException e) {
                System.out.println("updateDeviceInfo() 关闭RecordStore异常");
            }
        }
        // Reached only when setRecord completed without an exception.
        return 1;
    }
}
