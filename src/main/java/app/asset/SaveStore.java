/*
 * Holds one in-memory save buffer, kept as record 1 of a named record store, with a static cursor
 * that all readers and writers share. Callers call load or create, then read or write fields in a
 * fixed order that advances position, then call save. Only a buffer made by create is written
 * back; save after load just discards the buffer.
 */
package app.asset;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveStore {
	static boolean loaded;
	static int position;
	static byte[] buffer;
	static String storeName;

	/**
	 * Returns false when the store cannot be opened or read, but loaded is already true, so a
	 * later save writes nothing.
	 */
	public static boolean load(String name) {
		storeName = name;
		loaded = true;
		position = 0;
		try {
			buffer = readRecord(name);
			return true;
		} catch (RecordStoreException e) {
		}
		return false;
	}

	public static void create(String name, int size) {
		buffer = null;
		System.gc();
		storeName = name;
		buffer = new byte[size];
		position = 0;
		loaded = false;
	}

	public static void save() {
		if (!loaded) {
			writeRecord(storeName, buffer, buffer.length);
		}
		buffer = null;
		position = 0;
	}
	
	public static int readInt(){
		int value;
		// Java evaluates arguments left to right, so the bytes are passed in stored order; reading
		// past the buffer's end throws ArrayIndexOutOfBoundsException.
		value=app.image.ImageLoader.bytesToInt(buffer[position++], buffer[position++], buffer[position++],buffer[position++]);
		return value;
	}
	
	public static short readShort(){
		short value;
		value=app.image.ImageLoader.bytesToShort(buffer[position++], buffer[position++]);
		return value;
	}
	
	public static byte readByte(){
		byte value;
		value=buffer[position++];
		return value;
	}
	
	/**
	 * Little-endian: 0x01020304 is stored as 04 03 02 01, the order readInt consumes.
	 */
	public static void writeInt(int value){
		buffer[position++]=(byte)(value&0x000000ff);
		buffer[position++]=(byte)((value>>8)&0x000000ff);
		buffer[position++]=(byte)((value>>16)&0x000000ff);
		buffer[position++]=(byte)((value>>24)&0x000000ff);
	}
	
	public static void writeShort(short value){
		buffer[position++]=(byte)(value&0x000000ff);
		buffer[position++]=(byte)((value>>8)&0x000000ff);
	}
	
	public static void writeByte(byte value){
		buffer[position++]=value;
	}

	public static byte[] readRecord(String name) throws RecordStoreException {
		System.out.println("******************************************读取："+name);
		RecordStore rms = null;
		byte[] rec = null;
		rms = RecordStore.openRecordStore(name, false);
		try {
			rec = (byte[]) rms.getRecord(1);
		} finally {
			rms.closeRecordStore();
		}
		return rec;
	}

	public static void writeRecord(String name, byte[] buf, int len) {
		System.out.println("******************************************保存："+name);
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore(name, true);
			// A new store has no records, so addRecord creates record 1, and setRecord then
			// overwrites it with the same bytes.
			if (rms.getNumRecords() == 0) {
				rms.addRecord(buf, 0, len);
			}
			rms.setRecord(1, buf, 0, len);
			rms.closeRecordStore();
			System.out.println("******************************************保存成功："+name);
		} catch (Exception e) {
			System.out.println("******************************************保存失败："+name);
			try {
				if (rms != null) {
					rms.closeRecordStore();
				}
			} catch (RecordStoreException e1) {
			}
		}
	}
}
