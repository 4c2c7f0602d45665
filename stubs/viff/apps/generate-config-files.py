# Stand-in for VIFF's apps/generate-config-files.py, written for this project
# (see viff/__init__.py for what it leaves out: no keys or certificates).
# Usage: python generate-config-files.py -n N -t T host1:port1 ... hostN:portN
# Writes player-1.ini ... player-N.ini into the current folder.
import sys
from optparse import OptionParser

parser = OptionParser(usage="%prog -n N -t T host1:port1 ... hostN:portN")
parser.add_option("-n", "--players", type="int", dest="n", help="number of players")
parser.add_option("-t", "--threshold", type="int", dest="t", default=1, help="threshold")
options, args = parser.parse_args()
if options.n is None or len(args) != options.n or not 0 <= options.t < options.n:
    parser.error("need -n N, 0 <= T < N and exactly N host:port arguments")
addresses = []
for arg in args:
    host, _, port = arg.rpartition(":")
    if not host or not port.isdigit():
        parser.error("bad host:port %r" % arg)
    addresses.append((host, int(port)))
for me in range(1, options.n + 1):
    f = open("player-%d.ini" % me, "w")
    f.write("# VIFF stand-in config for player %d of %d (threshold %d)\n[me]\nid = %d\n"
            % (me, options.n, options.t, me))
    for pid, (host, port) in enumerate(addresses, 1):
        f.write("\n[Player %d]\nhost = %s\nport = %d\n" % (pid, host, port))
    f.close()
