package com.lanlaza.nexplayerengine;

/**
 * Part of the engine stand-in: a callback argument type that the stand-in never sends.
 */
public class NexPictureTimingInfo {
}
