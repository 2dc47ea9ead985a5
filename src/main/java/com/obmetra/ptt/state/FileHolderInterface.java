/*
 * Gives canned and history rows one way to report their file's path.
 */
package com.obmetra.ptt.state;

public interface FileHolderInterface {
	public String getFullFilepath();
}
