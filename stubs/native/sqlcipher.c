/*
 * Stand-in for SQLCipher's native library, which exists only for Android ABIs. IDExpertApplication.onCreate loads
 * it (System.loadLibrary("sqlcipher")) and nothing of it is called, since no passphrase is ever passed; the build
 * compiles this empty library for the machine and the tests and the start put it on java.library.path.
 */
int sqlcipher_stand_in;
