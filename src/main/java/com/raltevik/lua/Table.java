/*
 * Wraps a native table object as an opaque long handle: createTable allocates it with size hints,
 * setField overloads store strings or other tables under int or string keys, and release frees it
 * and zeroes the handle.
 */
package com.raltevik.lua;

public class Table {
	
	/**
	 * Native address passed to every native call; 0 after release, and no method checks for that.
	 */
	private long _pointer;
	
	public static Table createTable(int nofArrayElements, int nofDictionaryElements) {
		return new Table(_createTable(nofArrayElements, nofDictionaryElements));
	}
	
	private Table(long pointer) {
		super();
		_pointer = pointer;
	}
	
	public void release() {
		_release(_pointer);
		_pointer = 0;
	}
	
	public long getPointer() {
		return _pointer;
	}
	
	public void setField(int key, Table table) {
		// Reads table._pointer directly, so a null table throws NullPointerException before any
		// native call.
		_setField(_pointer, key, table._pointer);
	}
	
	public void setField(String key, Table table) {
		_setField(_pointer, key, table._pointer);
	}
	
	public void setField(int key, String value, boolean isWS) {
		// isWS is forwarded unchanged to the native side.
		_setField(_pointer, key, value, isWS);
	}
	
	public void setField(String key, String value, boolean isWS) {
		_setField(_pointer, key, value, isWS);
	}
	
	private static native long _createTable(int nofArrayElements, int nofDictionaryElements);
	private static native void _release(long pointer);
	private static native void _setField(long pointer, int key, long subTablePtr);
	private static native void _setField(long pointer, String key, long subTablePtr);
	private static native void _setField(long pointer, int key, String value, boolean isWS);
	private static native void _setField(long pointer, String key, String value, boolean isWS);
	
}
