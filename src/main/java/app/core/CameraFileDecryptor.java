package app.core;

import java.security.GeneralSecurityException;

/**
 * Guards the encrypted camera resource. The key and cipher are not part of this build, so the
 * file cannot be decrypted here; callers catch the exception and load no cameras from it.
 */
class CameraFileDecryptor {

	/**
	 * Always throws, whatever the key and data; no caller gets bytes back.
	 */
	static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		throw new GeneralSecurityException("camera file cannot be decrypted in this build");
	}
}
