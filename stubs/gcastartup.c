/*
 * Stand-in for the camera app's native library (libgcastartup.so and its variants), which is not
 * part of this project. It exports nothing: it only has to be a shared library that System.load and
 * System.loadLibrary accept. The build pads it to 20 MiB so that every offset libPatcher writes lies
 * inside the file, past the ELF contents.
 */
