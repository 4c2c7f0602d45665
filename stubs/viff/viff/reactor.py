# Stand-in for VIFF's viff.reactor, written for this project (see
# viff/__init__.py for what it leaves out). Our Twisted stand-in has only one
# reactor, so there is nothing to install.


def install():
    pass
