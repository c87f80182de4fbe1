/* Stand-in for the OAID SDK's native library libmsaoaidsec.so: empty, so that loadLibrary succeeds. */
