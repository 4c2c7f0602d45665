# Stand-in for VIFF (Virtual Ideal Functionality Framework), written for this
# project so that generated VIFF programs can run without the real framework.
# It leaves out everything that makes VIFF secure: all values are kept in the
# clear and sent to every player, there is no secret sharing, no SSL, no
# preprocessing, no active/passive security, and only a few operations.
