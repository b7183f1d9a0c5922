/*
 * Holds one entry of the sound list: a title, a type that is either a built-in clip index or -1
 * for a recording stored at path, and a length in seconds. Each item keeps the list that contains
 * it, so setting its playing or recording flag first clears both flags on every item in that list.
 */
package com.obdalix.fakecall;

import java.util.ArrayList;

public class SoundItem   {

	private String title;
	private int type;
	private String path;
	private long length;
	protected boolean isPlaying=false;
	protected boolean isRecord=false;
	private ArrayList<SoundItem> list=null;

	public SoundItem(String title,String path,int type,long length,ArrayList<SoundItem> list) {
		this.title=title;
		this.type=type;
		this.path=path;
		this.length=length;
		this.list=list;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getLength() {
		return length;
	}
	
	public String getLengthAsString() {
		return getLengthAsString(length);
	}
	
	/**
	 * Formats whole seconds as minutes and seconds: 75 gives "01:15" and 600 gives "10:00".
	 * Lengths of 100 minutes or more show three minute digits.
	 */
	static public String getLengthAsString(long len) {
		int seconds=(int)len;
		return String.format("%02d:%02d", seconds/60, seconds%60);
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Passing false still clears every item, which is how stopAssetSound resets all rows through
	 * one entry.
	 */
	public void setAsPlaying(boolean val) {
		for (int i=0; i < list.size(); i++) {
			list.get(i).isPlaying=false;
			list.get(i).isRecord=false;
		}
		this.isPlaying=val;
	}
	
	public boolean getIsPlaying() {
		return this.isPlaying;
	}
	
	public boolean getIsRecording() {
		return this.isRecord;
	}
	
	/**
	 * Clears both flags on all listed items, then sets the recording flag on this one only.
	 */
	public void setAsRecording(boolean val) {
		for (int i=0; i < list.size(); i++) {
			list.get(i).isPlaying=false;
			list.get(i).isRecord=false;
		}
		this.isRecord=val;
	}
}
