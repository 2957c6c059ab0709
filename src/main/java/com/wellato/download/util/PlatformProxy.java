/*
 * Wraps a registry Platform so that reloadRegistry can swap it while request threads read its
 * fields. Field access goes through one ReentrantReadWriteLock. The lock halves are public so that
 * RegistryUtil can hold the write lock across its check of lastModified and the replacement.
 * Because that lock is reentrant, the setters and getLastModified can be called by the thread that
 * already holds the write lock.
 */
package com.wellato.download.util;

import com.wellato.download.util.registry.App;
import com.wellato.download.util.registry.CustomPattern;
import com.wellato.download.util.registry.OS;
import com.wellato.download.util.registry.Platform;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PlatformProxy {
	
	private Platform platform;
	/**
	 * Timestamp of the registry file that the current Platform was loaded from. reloadRegistry
	 * compares it with the file on disk.
	 */
	private long lastModified;
	
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	public ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
	public ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();

	public PlatformProxy(Platform platform) {
		this.platform = platform;
	}

	public void setLastModified(long lastModified) {
		wlock.lock();
		try {
			this.lastModified = lastModified;
		} finally {
			wlock.unlock();
		}
	}

	public long getLastModified() {
		rlock.lock();
		try {
			return this.lastModified;
		} finally {
			rlock.unlock();
		}
	}
	
	public void setPlatform(Platform platform) {
		wlock.lock();
		try {
			this.platform = platform;
		} finally {
			// Release the lock
			wlock.unlock();
		}
	}

	public Platform getPlatform() {
		// This getter takes the write lock, unlike the other getters, so it also waits for current
		// readers to finish.
		wlock.lock();
		try {
			return this.platform;
		} finally {
			// Release the lock
			wlock.unlock();
		}
	}
	
	public String getName() {
		rlock.lock();
		try {
			return platform.getName();
		} finally {
			// Release the lock
			rlock.unlock();
		}	}

	public String getUrlPrefix() {
		rlock.lock();
		try {
			return platform.getUrlPrefix();
		} finally {
			// Release the lock
			rlock.unlock();
		}	
	}

	public String getDefaultApp() {
		rlock.lock();
		try {
			return platform.getDefaultApp();
		} finally {
			// Release the lock
			rlock.unlock();
		}	
	}

	/**
	 * The read lock covers only fetching the list. The caller uses the returned list after the
	 * lock has been released.
	 */
	public List<OS> getOs() {
		rlock.lock();
		try {
			return platform.getOs();
		} finally {
			// Release the lock
			rlock.unlock();
		}	
	}

	public List<App> getApps() {
		rlock.lock();
		try {
			return platform.getApp();
		} finally {
			// Release the lock
			rlock.unlock();
		}	
	}

	public List<CustomPattern> getPatterns() {
		rlock.lock();
		try {
			return platform.getPattern();
		} finally {
			// Release the lock
			rlock.unlock();
		}	
		
	}

}
