# Stand-in for Twisted, written for this project: only the small part of
# twisted.internet (Deferred, gatherResults, a select() reactor) that the
# VIFF stand-in and generated VIFF programs use. No SSL, no protocols/factories,
# no logging framework, no threads.
