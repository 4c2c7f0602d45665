# Stand-in for VIFF's viff.runtime, written for this project (see
# viff/__init__.py for what it leaves out). Every value stays in the clear:
# input()/shamir_share() send the inputter's value to all other players, and
# open() resolves locally since every player already knows every value.
# No secret sharing, no SSL, no security at all.
#
# Wire format: after a "<id>\n" hello from the connecting (lower id) player,
# each message is a line "<call counter> <value>\n"; the sender is known
# from the connection.
import errno, socket, time
from twisted.internet import reactor
from twisted.internet.defer import Deferred, gatherResults
from viff.field import FieldElement

CONNECT_TIMEOUT = 10.0  # seconds to wait for all players to be up
DRAIN_TIMEOUT = 5.0     # seconds shutdown() waits for peers to close


class Share(Deferred):
    """A Deferred that fires with a field element. Arithmetic and comparisons
    return new Shares that fire once both operands have fired."""

    def __init__(self, runtime, field, value=None):
        Deferred.__init__(self)
        self.runtime, self.field = runtime, field
        if value is not None:
            self.callback(value if isinstance(value, FieldElement) else field(value))

    def _lift(self, other):
        if isinstance(other, Deferred):
            return other
        return Share(self.runtime, self.field, other)

    def _binop(self, other, f):
        result = Share(self.runtime, self.field)
        gatherResults([self, self._lift(other)]).addCallback(
            lambda xy: result.callback(f(xy[0], xy[1])))
        return result

    def __add__(self, o): return self._binop(o, lambda x, y: x + y)
    def __sub__(self, o): return self._binop(o, lambda x, y: x - y)
    def __mul__(self, o): return self._binop(o, lambda x, y: x * y)
    def __rsub__(self, o): return self._binop(o, lambda x, y: y - x)
    def __neg__(self): return self._binop(0, lambda x, y: -x)
    __radd__, __rmul__ = __add__, __mul__

    def _compare(self, other, test):
        return self._binop(other, lambda x, y: x.__class__(1 if test(x.signed(), y.signed()) else 0))

    # Signed comparisons; "3 >= s" becomes s.__le__(3) in Python.
    def __lt__(self, o): return self._compare(o, lambda a, b: a < b)
    def __le__(self, o): return self._compare(o, lambda a, b: a <= b)
    def __gt__(self, o): return self._compare(o, lambda a, b: a > b)
    def __ge__(self, o): return self._compare(o, lambda a, b: a >= b)


class _Peer(object):
    def __init__(self, sock):
        self.sock, self.rbuf, self.wbuf = sock, "", ""
        self.eof = self.write_closed = False


class Runtime(object):

    @staticmethod
    def add_options(parser):
        """Options of the real VIFF runtime that programs are run with; the
        stand-in accepts them and ignores them (it never uses SSL and always
        retries connecting for up to CONNECT_TIMEOUT seconds)."""
        parser.add_option("--ssl", action="store_true", dest="ssl", default=False)
        parser.add_option("--no-ssl", action="store_false", dest="ssl")
        parser.add_option("--no-socket-retry", action="store_false", dest="socket_retry", default=True)

    def __init__(self, player_id, players, threshold, options=None):
        self.id, self.players, self.threshold, self.options = player_id, players, threshold, options
        self.num_players = len(players)
        self._peers = {}      # player id -> _Peer
        self._counter = 0     # number of input/shamir_share calls so far
        self._received = {}   # (counter, sender) -> int that arrived before it was asked for
        self._waiting = {}    # (counter, sender) -> Share waiting for that value
        self._stopping = self._closed = False

    # -- the protocol API --------------------------------------------------

    def input(self, inputters, field, number=None):
        """Each inputter sends its number to all other players. Returns one
        Share, or a list of Shares (in inputter order) if several inputters."""
        self._counter += 1
        shares = []
        for pid in inputters:
            if pid not in self.players:
                raise ValueError("unknown inputter %r" % (pid,))
            key = (self._counter, pid)
            if pid == self.id:
                if number is None:
                    raise ValueError("player %d is an inputter but has no number" % self.id)
                share = Share(self, field, number)
                for peer in self._peers:
                    self._send(peer, "%d %d\n" % (self._counter, share.result.value))
            elif key in self._received:
                share = Share(self, field, self._received.pop(key))
            else:
                share = Share(self, field)
                self._waiting[key] = share
                if self._peers[pid].eof:
                    self._lost(pid)
            shares.append(share)
        return shares[0] if len(shares) == 1 else shares

    shamir_share = input

    def open(self, share, receivers=None):
        """Share firing with the value for players in receivers (None: all
        players) and with None for the others. No network traffic needed."""
        if not isinstance(share, Deferred):
            share = Share(self, share.__class__, share)
        result = Share(self, getattr(share, "field", None))

        def got(value):
            result.callback(value if receivers is None or self.id in receivers else None)
            return value
        share.addCallback(got)
        return result

    def shutdown(self):
        """Flush our messages, close the connections once every peer has closed
        too (or after DRAIN_TIMEOUT seconds) and stop the reactor."""
        if self._stopping:
            return
        self._stopping = True
        for pid in self._peers:
            self._flush(pid)
        self._maybe_stop()
        reactor.callLater(DRAIN_TIMEOUT, self._close_all)

    # -- networking ----------------------------------------------------------

    def _start(self, socks):
        for pid, sock in socks.items():
            sock.setblocking(0)
            sock.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
            self._peers[pid] = _Peer(sock)
            reactor.addReader(sock, lambda pid=pid: self._read(pid))

    def _send(self, pid, data):
        peer = self._peers[pid]
        if not (peer.write_closed or self._closed):
            peer.wbuf += data
            reactor.addWriter(peer.sock, lambda: self._flush(pid))

    def _flush(self, pid):
        peer = self._peers[pid]
        try:
            while peer.wbuf:
                peer.wbuf = peer.wbuf[peer.sock.send(peer.wbuf):]
        except socket.error as e:
            if e.errno in (errno.EAGAIN, errno.EWOULDBLOCK):
                return
            peer.wbuf = ""  # the peer is gone; it no longer needs our values
        reactor.removeWriter(peer.sock)
        if self._stopping and not peer.write_closed:
            peer.write_closed = True
            try:
                peer.sock.shutdown(socket.SHUT_WR)
            except socket.error:
                pass
            self._maybe_stop()

    def _read(self, pid):
        peer = self._peers[pid]
        try:
            data = peer.sock.recv(65536)
        except socket.error as e:
            if e.errno in (errno.EAGAIN, errno.EWOULDBLOCK):
                return
            data = ""
        if not data:
            peer.eof = True
            reactor.removeReader(peer.sock)
            if not self._stopping:
                self._lost(pid)
            self._maybe_stop()
            return
        peer.rbuf += data
        while "\n" in peer.rbuf:
            line, peer.rbuf = peer.rbuf.split("\n", 1)
            counter, value = [int(x) for x in line.split()]
            share = self._waiting.pop((counter, pid), None)
            if share is None:
                self._received[(counter, pid)] = value
            else:
                share.callback(share.field(value))

    def _lost(self, pid):
        for key in [k for k in self._waiting if k[1] == pid]:
            self._waiting.pop(key).errback(RuntimeError(
                "player %d closed its connection before sending its input" % pid))

    def _maybe_stop(self):
        if self._stopping and all(p.eof and p.write_closed for p in self._peers.values()):
            self._close_all()

    def _close_all(self):
        if self._closed:
            return
        self._closed = True
        for peer in self._peers.values():
            reactor.removeReader(peer.sock)
            reactor.removeWriter(peer.sock)
            peer.sock.close()
        reactor.stop()


def _connect(address, deadline):
    while True:
        try:
            return socket.create_connection(address, 1.0)
        except socket.error:
            if time.time() > deadline:
                raise
            time.sleep(0.05)


def create_runtime(id, players, threshold, options=None, runtime_class=None):
    """Connects to all other players (lower id connects to higher id, then says
    its id) and returns a Deferred that fires with the Runtime from the reactor."""
    runtime = (runtime_class or Runtime)(id, players, threshold, options)
    deadline = time.time() + CONNECT_TIMEOUT
    listener = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    listener.bind(("", players[id][1]))
    listener.listen(len(players))
    socks = {}
    for pid in sorted(players):
        if pid > id:
            socks[pid] = _connect(players[pid], deadline)
            socks[pid].sendall("%d\n" % id)
    while len(socks) < len(players) - 1:
        listener.settimeout(max(deadline - time.time(), 0.1))
        try:
            sock, _ = listener.accept()
        except socket.timeout:
            raise RuntimeError("player %d: timed out waiting for players %s to connect" % (
                id, sorted(set(p for p in players if p < id) - set(socks))))
        sock.settimeout(5.0)
        hello = ""
        while not hello.endswith("\n"):
            c = sock.recv(1)
            if not c:
                break
            hello += c
        if hello.strip().isdigit() and int(hello) < id and int(hello) not in socks:
            socks[int(hello)] = sock
        else:
            sock.close()  # not one of our players
    listener.close()
    runtime._start(socks)
    d = Deferred()
    reactor.callLater(0, d.callback, runtime)
    return d
