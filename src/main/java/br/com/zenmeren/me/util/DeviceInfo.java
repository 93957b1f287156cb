/*
 * Supplies one machine-unique UUID string; computing it may throw I/O or hashing errors.
 */
package br.com.zenmeren.me.util;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public interface DeviceInfo
{
	String getUniqueMachineUUID() throws IOException, NoSuchAlgorithmException;
}
