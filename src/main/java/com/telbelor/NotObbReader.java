package com.telbelor;

/**
 * Reader of the game's expansion (OBB) file; the native engine reads the file itself, by the path
 * from NeActivity.getObbFilePath.
 */
public class NotObbReader {
}
