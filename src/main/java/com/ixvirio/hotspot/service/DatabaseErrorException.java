package com.ixvirio.hotspot.service;

/**
 * Signals a scan list database error.
 * 
 */
class DatabaseErrorException extends Exception {
  /**
   * Carries the ScanList that hit the error so the handler can reach it.
   */
  final ScanList scanList;

	public DatabaseErrorException(ScanList _scanList) {
		super();
		scanList = _scanList;
	}
}
