/* Stand-in for the game's libbass and libbfgCrypto, which can't be had here: empty libraries, so
 * that System.loadLibrary finds them. Nothing of them is called from Java. */
