package com.lanlaza.nexplayerengine;

/**
 * Part of the engine stand-in: asked with the licence challenge before the key server is. A
 * non-empty answer is the licence.
 */
public interface INexDRMLicenseListener {
    byte[] onLicenseRequest(byte[] preLicenseData);
}
