/*
 * Carries one tracking call: an event type, positional argument slots and the time the item was
 * built. Callers fill the leading slots with one of the setters, and the dispatcher reads them
 * back by position. The meaning of each slot therefore depends on the event type, and writer and
 * reader must agree on the order.
 */
package com.alibaba.wukong.auth;

import java.util.Date;

public class MethodItem {
	private EventType eventType = null;
	private Object firstArg = null;
	private Object secondArg = null;
	private Object thirdArg = null;
	private Object fourthArg = null;
	private Object fifthArg = null;
	private Object sixthArg = null;
	private Object seventhArg = null;
	private Object eighthArg = null;
	
	/**
	 * Stamped when the item is constructed, so a handler that runs later still sees the time of
	 * the original call.
	 */
	private Date creationTime = new Date();
	
	public void setEventType(EventType methodEnum) {
		eventType = methodEnum;
	}
	public EventType getEventType() {
		return eventType;
	}

	public void setSingleArg(Object arg1) {
		firstArg = arg1;
	}
	public void setTwoArgs(Object arg1, Object arg2) {
		firstArg = arg1;
		secondArg = arg2;
	}
	public void setThreeArgs(Object arg1, Object arg2, Object arg3) {
		firstArg = arg1;
		secondArg = arg2;
		thirdArg = arg3;
	}
	public void setFourArgs(Object arg1, Object arg2, Object arg3, Object arg4) {
		firstArg = arg1;
		secondArg = arg2;
		thirdArg = arg3;
		fourthArg = arg4;
	}
	/**
	 * Like the shorter setters, this overwrites only the slots it names. The rest keep their
	 * values, which are null on a fresh item.
	 */
	public void setSixArgs(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6){
		firstArg = arg1;
		secondArg = arg2;
		thirdArg = arg3;
		fourthArg = arg4;
		fifthArg = arg5;
		sixthArg = arg6;
	}
	public Object getFirstArg() {
		return firstArg;
	}
	public Object getSecondArg() {
		return secondArg;
	}
	public Object getThirdArg() {
		return thirdArg;
	}
	public Object getFourthArg() {
		return fourthArg;
	}
	public Object getFifthArg() {
		return fifthArg;
	}
	public Object getSixthArg(){
		return sixthArg;
	}
	public Object getSeventhArg() {
		return seventhArg;
	}
	
	public Date getCreationTime() {
		return creationTime;
	}

}
