# Stand-in for VIFF's viff.config, written for this project (see
# viff/__init__.py for what it leaves out): no keys or certificates, just
# each player's id, host and port in an .ini file written by
# apps/generate-config-files.py:
#   [me]        id = 2
#   [Player 1]  host = localhost   port = 9001     (one section per player)
from ConfigParser import RawConfigParser


def load_config(path):
    """Returns (own id, {player id: (host, port)})."""
    cp = RawConfigParser()
    if not cp.read(path):
        raise IOError("cannot read VIFF config file %r" % path)
    players = {}
    for section in cp.sections():
        if section.startswith("Player "):
            players[int(section.split()[1])] = (cp.get(section, "host"), cp.getint(section, "port"))
    return cp.getint("me", "id"), players
