# Stand-in for Twisted's twisted.internet package, written for this project
# (see twisted/__init__.py for what it leaves out).
