/*
 * An Observable used as a registry of the tasks on one screen.
 */
package cn.com.teldadex.utils;

import java.util.Observable;
import java.util.Observer;

/**
 * 界面的异步任务管理：界面销毁时通知各任务取消
 */
public class TaskManager extends Observable {

	public void addTask(Observer task) {
		addObserver(task);
	}

	/** 通知所有任务取消（0） */
	public void cancleAll() {
		setChanged();
		notifyObservers(Integer.valueOf(0));
		// Unregisters every observer after notifying, so a second cancleAll reaches nobody.
		deleteObservers();
	}
}
